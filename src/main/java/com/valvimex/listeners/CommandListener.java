/*
 * Logs commands typed by players, the server console and RCON under several log categories by
 * matching the lowercased command text against fixed prefixes and a configured watch list. All
 * three event handlers pass the sender and the slash-prefixed command to process. Before that, the
 * console and RCON handlers first call audit, which hands the raw command to the plugin's console
 * audit. process works out the actor name, id and location once and then runs independent checks.
 * One command can therefore produce several lines, for example a watched /give logged both as
 * GIVE_COMMANDS and COMMAND_SPY.
 */
package com.valvimex.listeners;

import com.valvimex.CreativeLoggerPlugin;
import com.valvimex.discord.ConsoleAudit;
import com.valvimex.log.LogCategory;
import com.valvimex.log.LogLine;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.RemoteServerCommandEvent;
import org.bukkit.event.server.ServerCommandEvent;

public class CommandListener implements Listener {

    private final CreativeLoggerPlugin plugin;

    public CommandListener(CreativeLoggerPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * ignoreCancelled is false, so commands another plugin cancelled are still logged, recording
     * attempts as well as executed commands.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        process(event.getPlayer(), event.getMessage());
    }

    /** Server console command. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onConsoleCommand(ServerCommandEvent event) {
        audit(event.getCommand(), "[server console]");
        // The console command text has no leading slash, so one is added to let the same prefix
        // checks in process match console and player input alike.
        process(event.getSender(), "/" + event.getCommand());
    }

    /** RCON command — comes in as its own event, distinct from plain console. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRemoteCommand(RemoteServerCommandEvent event) {
        audit(event.getCommand(), "[RCON " + event.getSender().getName() + "]");
        process(event.getSender(), "/" + event.getCommand());
    }

    // Commands that ConsoleAudit already knows as remote are skipped; everything
    // else is audited under the fallback actor.
    private void audit(String command, String fallbackActor) {
        ConsoleAudit audit = plugin.getConsoleAudit();
        if (audit == null) return;
        // A non-null actor means the console audit already accounts for this command as remote, so
        // it is not logged again under the fallback actor.
        String remoteActor = audit.consumeRemote(command);
        if (remoteActor != null) {
            return;
        }
        audit.log(fallbackActor, command);
    }

    private void process(CommandSender sender, String msg) {
        // Matching uses the lowercased text, but the original msg is what gets logged, so the
        // command keeps its case in the output.
        String lower = msg.toLowerCase();
        boolean isPlayer = sender instanceof Player;
        // Non-player senders are logged as "Console" with no id or location.
        String actor = isPlayer ? ((Player) sender).getName() : "Console";
        UUID actorId = isPlayer ? ((Player) sender).getUniqueId() : null;
        Location loc = isPlayer ? ((Player) sender).getLocation() : null;

        // /give
        if (lower.startsWith("/give ")) {
            emit(LogCategory.GIVE_COMMANDS, actorId, actor, msg, loc);
        }

        // op/deop
        if (lower.startsWith("/op ") || lower.startsWith("/deop ")) {
            emit(LogCategory.OP_CHANGES, actorId, actor, msg, loc);
        }

        // moderation commands — bans, kicks, mutes and warnings are logged as punishments.
        if (startsWithAny(lower, "/ban ", "/ban-ip ", "/banip ", "/kick ",
                "/tempban ", "/unban ", "/pardon ", "/pardon-ip ",
                "/mute ", "/tempmute ", "/unmute ", "/warn ", "/unwarn ")) {
            // Every prefix ends in a space, so a bare "/ban" with no argument, or an unlisted
            // command such as "/banlist", is not logged here.
            emit(LogCategory.PUNISHMENTS, actorId, actor, msg, loc);
        }

        // whitelist changes
        if (lower.startsWith("/whitelist ")) {
            // With a limit of 3, "/whitelist add Steve" splits into "/whitelist", "add", "steve";
            // only add and remove are logged, so "/whitelist list" or "/whitelist on" are ignored.
            String[] parts = lower.split("\\s+", 3);
            if (parts.length >= 2 && (parts[1].equals("add") || parts[1].equals("remove"))) {
                emit(LogCategory.WHITELIST, actorId, actor, msg, loc);
            }
        }

        // command spy (configured list)
        for (String watched : plugin.getSettings().getWatchedCommands()) {
            // Watched entries may be written with or without the slash, so "TP" and "/tp" both
            // become "/tp"; the equals-or-space test then matches "/tp" and "/tp Steve" but not
            // "/tpa".
            String w = (watched.startsWith("/") ? watched : "/" + watched).toLowerCase();
            if (lower.equals(w) || lower.startsWith(w + " ")) {
                emit(LogCategory.COMMAND_SPY, actorId, actor, msg, loc);
                // Stops at the first matching entry so a command emits at most one COMMAND_SPY
                // line even when several watched entries match it.
                break;
            }
        }
    }

    private void emit(LogCategory cat, UUID actorId, String actor, String command, Location loc) {
        LogLine line = LogLine.of(cat)
                .set("player", actor)
                .set("command", command);
        // loc is null for console and RCON senders, so their lines carry no location.
        if (loc != null) line.location(loc);
        line.send(plugin, actorId);
    }

    private static boolean startsWithAny(String s, String... prefixes) {
        for (String p : prefixes) if (s.startsWith(p)) return true;
        return false;
    }
}
