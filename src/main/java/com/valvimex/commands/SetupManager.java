/*
 * Runs an admin setup workflow entirely in chat. It prints panels of clickable text whose buttons
 * run /creativelog subcommands. It also captures the next chat message from an admin who was
 * prompted for a webhook URL, a bot channel ID, a bot token or a username. Each start method
 * records the admin's UUID in one of six pending maps or sets. onChat checks these in a fixed
 * order, cancels the message so others never receive it, and hands the work to the main server
 * thread through the scheduler. Saved values go to Settings, the custom-logger store or the watch
 * manager, and then the matching panel is reopened.
 */
package com.valvimex.commands;

import com.valvimex.CreativeLoggerPlugin;
import com.valvimex.config.Settings;
import com.valvimex.custom.CustomLogger;
import com.valvimex.discord.BotCheck;
import com.valvimex.discord.DiscordWebhook;
import com.valvimex.log.LogCategory;
import com.valvimex.watch.WatchEntry;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Handles the in-game setup workflow: chat-based panels and chat input.
 *
 * Flow:
 *   1. An input flow is started for the admin (e.g. setting a webhook)
 *   2. The admin is told to paste the webhook URL in chat
 *   3. AsyncChatEvent fires -> SetupManager cancels the message so it is not broadcast
 *   4. Webhook is saved to settings and the panel is reopened
 */
public class SetupManager implements Listener {

    /**
     * Gives access to settings, the watch manager, custom loggers, the setup GUI and the
     * scheduler. Every panel and flow fetches these through this reference at call time; the class
     * holds no copies of them.
     */
    private final CreativeLoggerPlugin plugin;

    /** Players currently waiting to paste a webhook URL. */
    private final Map<UUID, LogCategory> awaitingWebhook = new ConcurrentHashMap<>();

    /** Players awaiting a webhook URL paste for a custom logger (player -> custom logger id). */
    private final Map<UUID, String> awaitingCustomWebhook = new ConcurrentHashMap<>();

    /** Players awaiting a player NAME to add to the exempt list. */
    private final Set<UUID> awaitingExemptName = ConcurrentHashMap.newKeySet();
    /** Players awaiting a username to add to the watch list. */
    private final Set<UUID> awaitingWatchName = ConcurrentHashMap.newKeySet();

    /** Players awaiting a webhook URL paste for a specific watched player (admin -> subject uuid). */
    private final Map<UUID, UUID> awaitingWatchWebhook = new ConcurrentHashMap<>();

    /** Players awaiting the Discord bot token paste. */
    private final Set<UUID> awaitingBotToken = ConcurrentHashMap.newKeySet();

    /**
     * Stores the plugin only. onChat receives nothing until this instance is registered as a
     * listener with the server's plugin manager.
     */
    public SetupManager(CreativeLoggerPlugin plugin) {
        this.plugin = plugin;
    }

    /** Opens the main setup panel for a player. */
    public void openPanel(Player player) {
        // Builds the main panel fresh on each call from current Settings. It prints one row per
        // LogCategory, then, for editors only, the navigation buttons and the admins line.
        Settings s = plugin.getSettings();
        // Edit rights decide the whole layout. Editors get clickable toggle, webhook and test
        // buttons; everyone else gets coloured status text with no click events at all.
        boolean canEdit = s.isConfigAdmin(player);

        player.sendMessage(Component.empty());
        Component header = Component.text("  \u2699 CreativeLogger Setup",
                        NamedTextColor.AQUA).decorate(TextDecoration.BOLD);
        // The suffix turns bold off explicitly, because an appended Adventure child inherits the
        // parent's decorations and would otherwise render bold too.
        if (!canEdit) header = header.append(Component.text(" (read-only)",
                NamedTextColor.GRAY).decoration(TextDecoration.BOLD, false));
        player.sendMessage(header);
        if (canEdit) {
            // Editors see a usage hint, while read-only viewers are told how to gain edit access
            // instead.
            player.sendMessage(Component.text(
                    "  Click to toggle categories or set webhook URLs.",
                    NamedTextColor.GRAY));
        } else {
            player.sendMessage(Component.text(
                    "  Add your name to admins: in admins.yml for edit access.",
                    NamedTextColor.GRAY));
        }
        player.sendMessage(Component.empty());

        // Rows follow the enum's declaration order, so adding a LogCategory adds a row here with
        // no other change in this method.
        for (LogCategory cat : LogCategory.values()) {
            boolean on         = s.isEnabled(cat);
            // An empty string means no destination is set. getWebhook must not return null,
            // because isEmpty is called on its result directly.
            String  dest       = s.getWebhook(cat);
            boolean hasWebhook = !dest.isEmpty();
            // One stored string holds either a webhook URL or a bot channel ID. isChannelId picks
            // the label, so a saved channel ID shows [Bot ✓] and a saved webhook URL shows
            // [Webhook ✓].
            boolean viaBot     = DiscordWebhook.isChannelId(dest);
            String  setLabel   = viaBot ? "[Bot ✓]" : "[Webhook ✓]";

            Component row = Component.text(
                    "  " + cat.getEmoji() + " " + cat.getKey(), NamedTextColor.WHITE);

            if (canEdit) {
                // The panel changes no state itself; clicking only runs the toggle subcommand with
                // the category key. The label and colour reflect isEnabled at render time.
                Component toggle = Component.text(
                                on ? " [ON] " : " [OFF]",
                                on ? NamedTextColor.GREEN : NamedTextColor.RED)
                        .clickEvent(ClickEvent.runCommand("/creativelog toggle " + cat.getKey()))
                        .hoverEvent(HoverEvent.showText(Component.text(
                                on ? "Click to disable" : "Click to enable", NamedTextColor.GRAY)));
                // Shown red as [No Webhook] when dest is empty. The hover text changes depending
                // on whether a destination already exists.
                Component webhookBtn = Component.text(
                                hasWebhook ? setLabel : "[No Webhook]",
                                hasWebhook ? NamedTextColor.GREEN : NamedTextColor.RED)
                        .clickEvent(ClickEvent.runCommand(
                                "/creativelog setwebhook " + cat.getKey()))
                        .hoverEvent(HoverEvent.showText(Component.text(
                                hasWebhook ? "Click to update the webhook URL / channel ID"
                                           : "Click to set a webhook URL or bot channel ID",
                                NamedTextColor.GRAY)));
                row = row.append(toggle).append(webhookBtn);
                // A Test link is added only when a destination exists, so an unset category never
                // offers one.
                if (hasWebhook) {
                    Component testBtn = Component.text(" [Test]", NamedTextColor.YELLOW)
                            .clickEvent(ClickEvent.runCommand("/creativelog test " + cat.getKey()))
                            .hoverEvent(HoverEvent.showText(Component.text(
                                    "Send a test message to this webhook", NamedTextColor.GRAY)));
                    row = row.append(testBtn);
                }
            } else {
                // Read-only: show status without clickable buttons
                Component toggle = Component.text(on ? " ON" : " OFF",
                        on ? NamedTextColor.GREEN : NamedTextColor.RED);
                // The read-only status mirrors the edit labels without brackets. For example, a
                // stored channel ID shows '  Bot ✓' and an empty one shows '  No Webhook'.
                Component webhookStatus = Component.text(
                        hasWebhook ? (viaBot ? "  Bot ✓" : "  Webhook ✓") : "  No Webhook",
                        hasWebhook ? NamedTextColor.GREEN : NamedTextColor.RED);
                row = row.append(toggle).append(webhookStatus);
            }

            // Each category is sent as its own chat message, one line per row.
            player.sendMessage(row);
        }

        player.sendMessage(Component.empty());

        // Navigation buttons and the admins line are shown only to editors; read-only viewers stop
        // after the category list.
        if (canEdit) {
            // Reload button
            player.sendMessage(Component.text("  ", NamedTextColor.GRAY)
                    .append(Component.text("/creativelog reload",
                                    NamedTextColor.WHITE)
                            .clickEvent(ClickEvent.runCommand("/creativelog reload"))
                            .hoverEvent(HoverEvent.showText(
                                    Component.text("Reload config from file",
                                            NamedTextColor.GRAY))))
                    .append(Component.text(" — reload config from file",
                            NamedTextColor.DARK_GRAY)));

            // Chat buttons can only run commands, so navigation to the exempt panel goes through
            // the exempt subcommand rather than a direct method call.
            player.sendMessage(Component.text("  ", NamedTextColor.GRAY)
                    .append(Component.text("[Exempt Players]", NamedTextColor.AQUA)
                            .clickEvent(ClickEvent.runCommand("/creativelog exempt"))
                            .hoverEvent(HoverEvent.showText(Component.text(
                                    "Manage players excluded from logging", NamedTextColor.GRAY))))
                    .append(Component.text(" — players excluded from logging",
                            NamedTextColor.DARK_GRAY)));

            player.sendMessage(Component.text("  ", NamedTextColor.GRAY)
                    .append(Component.text("[Custom Loggers]", NamedTextColor.AQUA)
                            .clickEvent(ClickEvent.runCommand("/creativelog custom"))
                            .hoverEvent(HoverEvent.showText(Component.text(
                                    "Your own loggers from custom-loggers.yml", NamedTextColor.GRAY))))
                    .append(Component.text(" — your own loggers", NamedTextColor.DARK_GRAY)));

            // Admins status line
            List<String> admins = s.getAdmins();
            // The warning reports an empty admins list as open to all OPs. Otherwise the names are
            // joined with commas, so two entries print as 'Admins: first, second'.
            if (admins.isEmpty()) {
                player.sendMessage(Component.text(
                        "  ⚠ Unlocked — all OPs have access. Add your name to admins: in admins.yml to restrict.",
                        NamedTextColor.YELLOW));
            } else {
                player.sendMessage(Component.text(
                        "  Admins: " + String.join(", ", admins), NamedTextColor.DARK_GRAY));
            }
        }
        player.sendMessage(Component.empty());
    }

    /**
     * Starts a chat-based webhook input flow for the given category.
     */
    public void startWebhookInput(Player player, LogCategory category) {
        // Records which category the admin's next chat message belongs to. Calling again for
        // another category overwrites the entry, so only the latest prompt gets answered.
        awaitingWebhook.put(player.getUniqueId(), category);
        player.sendMessage(Component.empty());
        player.sendMessage(Component.text("  Paste the Discord webhook URL (or a channel ID for the bot) for ", NamedTextColor.YELLOW)
                .append(Component.text(category.getEmoji() + " " + category.getKey(), NamedTextColor.WHITE))
                .append(Component.text(" in chat:", NamedTextColor.YELLOW)));
        // onChat matches 'clear' and 'cancel' case-insensitively after trimming, so ' Cancel '
        // also backs out.
        player.sendMessage(Component.text(
                "  Type 'clear' to remove it, or 'cancel' to go back.", NamedTextColor.GRAY));
        player.sendMessage(Component.empty());
    }

    /** Prompts the admin to paste the bot token in chat. */
    public void startBotTokenInput(Player player) {
        // A set rather than a map, because the token is global and needs no target. Calling twice
        // leaves the same single entry.
        awaitingBotToken.add(player.getUniqueId());
        player.sendMessage(Component.empty());
        player.sendMessage(Component.text("  Paste the Discord bot token in chat:", NamedTextColor.YELLOW));
        // onChat cancels the chat message so other players never receive it. The messages
        // handleBotTokenInput sends afterwards do not repeat the typed input.
        player.sendMessage(Component.text(
                "  It is not shown to anyone else and is not logged.", NamedTextColor.GRAY));
        player.sendMessage(Component.text(
                "  Type 'clear' to remove it, or 'cancel' to go back.", NamedTextColor.GRAY));
        player.sendMessage(Component.empty());
    }

    /** Returns true if the player is in the middle of any setup chat-input flow. */
    public boolean isAwaiting(UUID uuid) {
        // Covers all six pending collections. The order here does not matter for the result,
        // unlike the order of checks in onChat.
        return awaitingWebhook.containsKey(uuid) || awaitingCustomWebhook.containsKey(uuid)
                || awaitingExemptName.contains(uuid) || awaitingWatchWebhook.containsKey(uuid)
                || awaitingBotToken.contains(uuid) || awaitingWatchName.contains(uuid);
    }

    // ─── Watch-list flow ──────────────────────────────────────────────────────────

    /** Prompts the admin to type a username in chat to start watching them. */
    public void startWatchNameInput(Player player) {
        // Adding to a set is idempotent, so clicking the add button twice still consumes only the
        // next single message as a name.
        awaitingWatchName.add(player.getUniqueId());
        player.sendMessage(Component.empty());
        player.sendMessage(Component.text(
                "  Type the username of the player to watch in chat:", NamedTextColor.YELLOW));
        // This flow has no 'clear' keyword; any text other than 'cancel' is treated as a username.
        player.sendMessage(Component.text("  Type 'cancel' to go back.", NamedTextColor.GRAY));
        player.sendMessage(Component.empty());
    }

    /** Prompts the admin to paste a webhook (or 'clear') for a watched player. */
    public void startWatchWebhookInput(Player player, UUID subject) {
        // If the subject is not on the watch list, the method returns silently. No pending state
        // is created, so the admin's chat is not intercepted.
        WatchEntry e = plugin.getWatchManager().get(subject);
        if (e == null) return;
        // Maps admin to watched subject, so one admin edits one subject's webhook at a time. A
        // later call replaces the earlier subject.
        awaitingWatchWebhook.put(player.getUniqueId(), subject);
        player.sendMessage(Component.empty());
        player.sendMessage(Component.text("  Paste the webhook URL (or channel ID) for ", NamedTextColor.YELLOW)
                .append(Component.text(e.getName(), NamedTextColor.WHITE))
                .append(Component.text(" in chat:", NamedTextColor.YELLOW)));
        // Here 'clear' empties the subject's own webhook; the prompt tells the admin that the
        // shared player-watch channel is then used.
        player.sendMessage(Component.text(
                "  Type 'clear' to use the shared player-watch channel, or 'cancel'.", NamedTextColor.GRAY));
        player.sendMessage(Component.empty());
    }

    /** Adds a player to the watch list by name (online, else by offline lookup). */
    public void addWatchByName(Player admin, String input) {
        // Name resolution runs in an async scheduler task. Only the result is handed back to the
        // main thread through runTask, where messages and GUI calls happen.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // getPlayerExact only matches a whole name of an online player, not a prefix. Anything
            // else falls through to the offline lookup.
            Player online = plugin.getServer().getPlayerExact(input);
            UUID id;
            String label;
            if (online != null) {
                id = online.getUniqueId();
                label = online.getName();
            } else {
                // When the offline record has no stored name, the typed input becomes the label.
                // For example, input 'abc' with no known name is added as 'abc'.
                OfflinePlayer off = plugin.getServer().getOfflinePlayer(input);
                id = off.getUniqueId();
                label = off.getName() != null ? off.getName() : input;
            }
            // Each branch above assigns id and label exactly once, which lets this lambda capture
            // them.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // A failed resolution reopens the watch list rather than re-arming the prompt.
                // awaitingWatchName was already cleared by onChat, so the admin must click add
                // again.
                if (id == null) {
                    admin.sendMessage(Component.text(
                            "  Couldn't resolve a player named '" + input + "'.", NamedTextColor.RED));
                    plugin.getSetupGui().openWatchList(admin);
                    return;
                }
                // Finishing on the main thread keeps the watch-list change and GUI opening out of
                // the async task.
                finishAddWatch(admin, id, label);
            });
        });
    }

    /** Adds a player to the watch list and opens their per-player panel. */
    public void finishAddWatch(Player admin, UUID id, String label) {
        // A duplicate add changes nothing; the admin is sent straight to the existing entry's
        // panel instead.
        if (plugin.getWatchManager().get(id) != null) {
            admin.sendMessage(Component.text("  " + label + " is already watched.", NamedTextColor.YELLOW));
            plugin.getSetupGui().openWatchPlayer(admin, id);
            return;
        }
        // The entry is added before openWatchPlayer is called with its id, so the per-player panel
        // opens for an entry that now exists.
        plugin.getWatchManager().add(id, label, "commands");
        admin.sendMessage(Component.text("  Now watching ", NamedTextColor.GREEN)
                .append(Component.text(label, NamedTextColor.WHITE))
                .append(Component.text(" — choose what to log:", NamedTextColor.GREEN)));
        plugin.getSetupGui().openWatchPlayer(admin, id);
    }

    // ─── Custom loggers panel ─────────────────────────────────────────────────

    /** Opens the custom-loggers panel for a player. */
    public void openCustomPanel(Player player) {
        // Renders every custom logger with toggle, webhook and test links, followed by reload and
        // back buttons.
        player.sendMessage(Component.empty());
        player.sendMessage(Component.text("  \uD83E\uDDE9 Custom Loggers", NamedTextColor.AQUA)
                .decorate(TextDecoration.BOLD));
        player.sendMessage(Component.text(
                "  Defined in custom-loggers.yml. Toggle, test, or set webhooks here.", NamedTextColor.GRAY));
        player.sendMessage(Component.empty());

        // The list is read again on every call, so reopening the panel after a change shows the
        // current state.
        List<CustomLogger> loggers =
                plugin.getCustomLoggers().all();

        // With no loggers defined, a hint line replaces the rows and only the footer buttons
        // follow.
        if (loggers.isEmpty()) {
            player.sendMessage(Component.text(
                    "  (none defined yet — add some in custom-loggers.yml)", NamedTextColor.DARK_GRAY));
        } else {
            for (CustomLogger cl : loggers) {
                boolean on = cl.isEnabled();
                // The trigger label is the lowercased type name plus ':event' when an event is
                // set. For example, type ABC with event 'x' shows '(abc:x)', and with an empty
                // event it shows '(abc)'.
                String trigger = cl.getType().name().toLowerCase()
                        + (cl.getEvent().isEmpty() ? "" : ":" + cl.getEvent());
                // A logger with an empty emoji gets a fallback symbol, so every row starts with a
                // marker before its id.
                Component row = Component.text(
                        "  " + (cl.getEmoji().isEmpty() ? "\u2022" : cl.getEmoji()) + " " + cl.getId(),
                        NamedTextColor.WHITE)
                        .append(Component.text(" (" + trigger + ")", NamedTextColor.DARK_GRAY));
                // Runs the custom toggle subcommand with the logger id; the label and colour
                // mirror isEnabled at render time.
                row = row.append(Component.text(on ? " [ON] " : " [OFF]",
                                on ? NamedTextColor.GREEN : NamedTextColor.RED)
                        .clickEvent(ClickEvent.runCommand("/creativelog custom toggle " + cl.getId()))
                        .hoverEvent(HoverEvent.showText(Component.text(
                                on ? "Click to disable" : "Click to enable", NamedTextColor.GRAY))));
                // Uses the same bot-or-webhook labelling as the main panel, but based on this
                // logger's own stored destination.
                row = row.append(Component.text(
                                cl.hasWebhook() ? (DiscordWebhook.isChannelId(cl.getWebhook())
                                            ? "[Bot ✓]" : "[Webhook ✓]") : "[No Webhook]",
                                cl.hasWebhook() ? NamedTextColor.GREEN : NamedTextColor.RED)
                        .clickEvent(ClickEvent.runCommand(
                                "/creativelog custom setwebhook " + cl.getId()))
                        .hoverEvent(HoverEvent.showText(Component.text(
                                "Click to set this logger's webhook URL or bot channel ID",
                                NamedTextColor.GRAY))));
                // A Test link only appears when hasWebhook is true.
                if (cl.hasWebhook()) {
                    row = row.append(Component.text(" [Test]", NamedTextColor.YELLOW)
                            .clickEvent(ClickEvent.runCommand(
                                    "/creativelog custom test " + cl.getId()))
                            .hoverEvent(HoverEvent.showText(Component.text(
                                    "Send a test message to this webhook", NamedTextColor.GRAY))));
                }
                // Each logger is sent as one chat line.
                player.sendMessage(row);
            }
        }

        player.sendMessage(Component.empty());
        // Reload runs the same reload subcommand as the main panel. Back runs setup, which the
        // hover text describes as returning to the main panel.
        player.sendMessage(Component.text("  ", NamedTextColor.GRAY)
                .append(Component.text("[Reload file]", NamedTextColor.WHITE)
                        .clickEvent(ClickEvent.runCommand("/creativelog reload"))
                        .hoverEvent(HoverEvent.showText(Component.text(
                                "Re-read custom-loggers.yml", NamedTextColor.GRAY))))
                .append(Component.text("  "))
                .append(Component.text("[Back]", NamedTextColor.GRAY)
                        .clickEvent(ClickEvent.runCommand("/creativelog setup"))
                        .hoverEvent(HoverEvent.showText(Component.text(
                                "Back to main panel", NamedTextColor.GRAY)))));
        player.sendMessage(Component.empty());
    }

    /**
     * Starts a chat-based webhook input flow for a custom logger id.
     * Mirrors {@link #startWebhookInput} but saves to the custom loggers.
     */
    public void startCustomWebhookInput(Player player, String id) {
        // Keyed by admin, valued by logger id. The id is stored as given, and onChat later passes
        // it unchanged to setWebhook.
        awaitingCustomWebhook.put(player.getUniqueId(), id);
        player.sendMessage(Component.empty());
        player.sendMessage(Component.text("  Paste the Discord webhook URL (or a channel ID for the bot) for custom logger ", NamedTextColor.YELLOW)
                .append(Component.text(id, NamedTextColor.WHITE))
                .append(Component.text(" in chat:", NamedTextColor.YELLOW)));
        player.sendMessage(Component.text(
                "  Type 'clear' to remove it, or 'cancel' to go back.", NamedTextColor.GRAY));
        player.sendMessage(Component.empty());
    }

    // ─── Exempt-player panel ──────────────────────────────────────────────────

    /** The exempt list: every player exempt from logging. */
    public void openExemptPanel(Player player) {
        // Lists exempt players in the iteration order of getExemptNames. Each row has a count of
        // hidden categories and edit and remove links that carry the player's UUID.
        Settings s = plugin.getSettings();
        player.sendMessage(Component.empty());
        player.sendMessage(Component.text("  \uD83D\uDEAB Exempt Players", NamedTextColor.AQUA)
                .decorate(TextDecoration.BOLD));
        player.sendMessage(Component.text(
                "  Listed players are skipped for the categories you choose.", NamedTextColor.GRAY));
        player.sendMessage(Component.empty());

        Map<UUID, String> names = s.getExemptNames();
        // An empty map prints a placeholder line, and only the add and back buttons follow.
        if (names.isEmpty()) {
            player.sendMessage(Component.text("  (no players exempt yet)", NamedTextColor.DARK_GRAY));
        } else {
            for (Map.Entry<UUID, String> e : names.entrySet()) {
                UUID id = e.getKey();
                // The count is the size of the player's exempt category set. Three hidden
                // categories show '(3 hidden)', and a listed player with none shows '(0 hidden)'.
                int count = s.getExemptCategories(id).size();
                // The links pass the UUID rather than the display name, so the subcommands receive
                // the same identifier the settings are keyed by.
                Component row = Component.text("  • ", NamedTextColor.GRAY)
                        .append(Component.text(e.getValue(), NamedTextColor.WHITE))
                        .append(Component.text(" (" + count + " hidden) ", NamedTextColor.DARK_GRAY))
                        .append(Component.text("[Edit]", NamedTextColor.YELLOW)
                                .clickEvent(ClickEvent.runCommand("/creativelog exempt view " + id))
                                .hoverEvent(HoverEvent.showText(Component.text(
                                        "Choose which categories to hide", NamedTextColor.GRAY))))
                        .append(Component.text(" "))
                        .append(Component.text("[Remove]", NamedTextColor.RED)
                                .clickEvent(ClickEvent.runCommand("/creativelog exempt remove " + id))
                                .hoverEvent(HoverEvent.showText(Component.text(
                                        "Remove from the exempt list", NamedTextColor.GRAY))));
                // Each exempt player is sent as one chat line.
                player.sendMessage(row);
            }
        }

        player.sendMessage(Component.empty());
        // Adding goes through the 'exempt add' subcommand, because a chat click can only run a
        // command, not call startExemptNameInput directly.
        player.sendMessage(Component.text("  ", NamedTextColor.GRAY)
                .append(Component.text("[+ Add Player]", NamedTextColor.GREEN)
                        .clickEvent(ClickEvent.runCommand("/creativelog exempt add"))
                        .hoverEvent(HoverEvent.showText(Component.text(
                                "Type a username to exempt", NamedTextColor.GRAY))))
                .append(Component.text("  "))
                .append(Component.text("[Back]", NamedTextColor.GRAY)
                        .clickEvent(ClickEvent.runCommand("/creativelog setup"))
                        .hoverEvent(HoverEvent.showText(Component.text(
                                "Back to main panel", NamedTextColor.GRAY)))));
        player.sendMessage(Component.empty());
    }

    /** A single player's exemption settings: one toggle per category. */
    public void openExemptPlayerPanel(Player player, UUID target) {
        // Renders one toggle per exemptable category for a single target UUID, plus bulk and back
        // buttons.
        Settings s = plugin.getSettings();
        // If the UUID has no stored name, the title shows the raw UUID string instead.
        String name = s.getExemptNames().getOrDefault(target, target.toString());
        // The hidden set is read once. The toggles show its state at render time, so the panel
        // must be reopened to reflect a change.
        EnumSet<LogCategory> cats = s.getExemptCategories(target);

        player.sendMessage(Component.empty());
        player.sendMessage(Component.text("  \uD83D\uDEAB Exempt: ", NamedTextColor.AQUA)
                .decorate(TextDecoration.BOLD)
                .append(Component.text(name, NamedTextColor.WHITE)));
        player.sendMessage(Component.text(
                "  Click a category to hide/show this player's actions.", NamedTextColor.GRAY));
        player.sendMessage(Component.empty());

        for (LogCategory cat : LogCategory.values()) {
            // Categories that are not exemptable are skipped entirely and never get a toggle.
            if (!cat.isExemptable()) continue;
            boolean hidden = cats.contains(cat);
            // The toggle command carries both identifiers, in the form 'exempt toggle <uuid>
            // <key>'. The label reads [HIDDEN] in red when the category is in the set and [logged]
            // in green when it is not.
            Component row = Component.text("  " + cat.getEmoji() + " " + cat.getKey(), NamedTextColor.WHITE)
                    .append(Component.text(hidden ? " [HIDDEN]" : " [logged]",
                                    hidden ? NamedTextColor.RED : NamedTextColor.GREEN)
                            .clickEvent(ClickEvent.runCommand(
                                    "/creativelog exempt toggle " + target + " " + cat.getKey()))
                            .hoverEvent(HoverEvent.showText(Component.text(
                                    hidden ? "Click to start logging this again" : "Click to hide this category",
                                    NamedTextColor.GRAY))));
            player.sendMessage(row);
        }

        player.sendMessage(Component.empty());
        // Hide all and Log all act on the target's whole category set, through 'exempt all' and
        // 'exempt none' respectively.
        player.sendMessage(Component.text("  ", NamedTextColor.GRAY)
                .append(Component.text("[Hide all]", NamedTextColor.RED)
                        .clickEvent(ClickEvent.runCommand("/creativelog exempt all " + target))
                        .hoverEvent(HoverEvent.showText(Component.text("Hide every category", NamedTextColor.GRAY))))
                .append(Component.text("  "))
                .append(Component.text("[Log all]", NamedTextColor.GREEN)
                        .clickEvent(ClickEvent.runCommand("/creativelog exempt none " + target))
                        .hoverEvent(HoverEvent.showText(Component.text("Stop hiding any category", NamedTextColor.GRAY))))
                .append(Component.text("  "))
                .append(Component.text("[Back]", NamedTextColor.GRAY)
                        .clickEvent(ClickEvent.runCommand("/creativelog exempt"))
                        .hoverEvent(HoverEvent.showText(Component.text("Back to exempt list", NamedTextColor.GRAY)))));
        player.sendMessage(Component.empty());
    }

    /** Prompts the admin to type a player name in chat to add to the exempt list. */
    public void startExemptNameInput(Player player) {
        // Idempotent set add. onChat consumes the admin's next chat message as a name.
        awaitingExemptName.add(player.getUniqueId());
        player.sendMessage(Component.empty());
        player.sendMessage(Component.text(
                "  Type the username of the player to exempt in chat:", NamedTextColor.YELLOW));
        // This flow has no 'clear' keyword.
        player.sendMessage(Component.text("  Type 'cancel' to go back.", NamedTextColor.GRAY));
        player.sendMessage(Component.empty());
    }

    /** Resolves the typed name (online, else offline lookup) and adds the player to the exempt list. */
    private void handleExemptNameInput(Player admin, String input) {
        // Called straight from onChat, so it starts on the chat event's thread; every message and
        // GUI call is wrapped in runTask. The 'cancel' check ignores case, so 'CANCEL' also backs
        // out.
        if (input.equalsIgnoreCase("cancel")) {
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                admin.sendMessage(Component.text("  Cancelled.", NamedTextColor.GRAY));
                plugin.getSetupGui().openExemptList(admin);
            });
            return;
        }
        // Resolve the name -> UUID. Online first; otherwise an offline lookup.
        Player online = plugin.getServer().getPlayerExact(input);
        // Unlike addWatchByName, the name lookup below runs directly on the calling thread, before
        // the main-thread task is scheduled.
        UUID id;
        String label;
        if (online != null) {
            id = online.getUniqueId();
            label = online.getName();
        } else {
            // Offline fallback: the label prefers the stored name and otherwise uses the typed
            // text.
            OfflinePlayer off = plugin.getServer().getOfflinePlayer(input);
            id = off.getUniqueId();
            label = off.getName() != null ? off.getName() : input;
        }
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // On an unresolved name the admin returns to the exempt list. awaitingExemptName was
            // already cleared, so a retry needs the add button again.
            if (id == null) {
                admin.sendMessage(Component.text("  Couldn't resolve a player named '" + input + "'.", NamedTextColor.RED));
                plugin.getSetupGui().openExemptList(admin);
                return;
            }
            // addExempt receives the resolved UUID and label. The per-player panel opened next
            // lets the admin choose which categories to hide.
            plugin.getSettings().addExempt(id, label);
            admin.sendMessage(Component.text("  Added ", NamedTextColor.GREEN)
                    .append(Component.text(label, NamedTextColor.WHITE))
                    .append(Component.text(" — now choose what to hide:", NamedTextColor.GREEN)));
            plugin.getSetupGui().openExemptPlayer(admin, id);
        });
    }

    /**
     * At HIGH priority this runs after lowest, low and normal listeners, and only HIGHEST and
     * MONITOR listeners run after it. Pending flows are checked in a fixed order and the first
     * match consumes the message. So an admin pending in several flows answers the exempt-name
     * prompt first, then watch name, bot token, custom webhook, watch webhook, and the category
     * webhook last.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onChat(AsyncChatEvent event) {
        // Players with no pending prompt fall through every check, and their chat is left
        // untouched.
        UUID uuid = event.getPlayer().getUniqueId();

        // Exempt-list name entry — cancel, resolve the name, finish on main thread.
        if (awaitingExemptName.remove(uuid)) {
            // remove on the concurrent set succeeds for only one caller, so only one message
            // claims the prompt even if two arrive together.
            event.setCancelled(true);
            // The plain-text serializer flattens the chat component, and trim drops surrounding
            // spaces, so '  name ' becomes 'name'.
            String name = PlainTextComponentSerializer.plainText()
                    .serialize(event.message()).trim();
            handleExemptNameInput(event.getPlayer(), name);
            return;
        }

        // Watch-list name entry — cancel, then resolve and add.
        if (awaitingWatchName.remove(uuid)) {
            // Cancelling before anything else keeps the typed name out of public chat, even when
            // it turns out to be 'cancel'.
            event.setCancelled(true);
            String name = PlainTextComponentSerializer.plainText()
                    .serialize(event.message()).trim();
            Player player = event.getPlayer();
            // 'cancel' is handled here rather than in addWatchByName, so that method only ever
            // receives a name to look up.
            if (name.equalsIgnoreCase("cancel")) {
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    player.sendMessage(Component.text("  Cancelled.", NamedTextColor.GRAY));
                    plugin.getSetupGui().openWatchList(player);
                });
                return;
            }
            // addWatchByName does its own async resolution and main-thread hand-off, so nothing is
            // scheduled here.
            addWatchByName(player, name);
            return;
        }

        // Bot-token paste — cancel, then finish on main thread.
        if (awaitingBotToken.remove(uuid)) {
            // The token text is captured into the task below; cancelling the event stops it from
            // being broadcast.
            String input = PlainTextComponentSerializer.plainText()
                    .serialize(event.message()).trim();
            event.setCancelled(true);
            // handleBotTokenInput is run through runTask, on the main server thread.
            plugin.getServer().getScheduler().runTask(plugin,
                    () -> handleBotTokenInput(event.getPlayer(), input));
            return;
        }

        // Custom-logger webhook entry.
        if (awaitingCustomWebhook.containsKey(uuid)) {
            // Map-based flows only peek with containsKey here and remove the entry inside the
            // main-thread task. If a second message was queued before the first task ran, it finds
            // null there and is dropped.
            String input = PlainTextComponentSerializer.plainText()
                    .serialize(event.message()).trim();
            // Cancelled unconditionally, so even an invalid paste is never broadcast.
            event.setCancelled(true);
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                String id = awaitingCustomWebhook.remove(uuid);
                if (id == null) return;
                Player player = event.getPlayer();
                // 'cancel' leaves the logger's destination unchanged and only reopens the panel.
                if (input.equalsIgnoreCase("cancel")) {
                    player.sendMessage(Component.text("  Cancelled.", NamedTextColor.GRAY));
                    openCustomPanel(player);
                    return;
                }
                // 'clear' stores an empty string as the logger's destination.
                if (input.equalsIgnoreCase("clear")) {
                    plugin.getCustomLoggers().setWebhook(id, "");
                    player.sendMessage(Component.text("  Webhook cleared for ", NamedTextColor.YELLOW)
                            .append(Component.text(id + ".", NamedTextColor.WHITE)));
                    openCustomPanel(player);
                    return;
                }
                // Invalid input re-arms the prompt by putting the same id back, so the admin's
                // next message is tried again without clicking the button.
                if (!isValidDestination(input)) {
                    player.sendMessage(Component.text(
                            "  That doesn't look like a Discord webhook URL or channel ID.",
                            NamedTextColor.RED));
                    player.sendMessage(Component.text(
                            "  Paste a https://discord.com/api/webhooks/… URL, or a numeric channel ID (needs the optional bot: bot.enabled + bot.token in config.yml).",
                            NamedTextColor.GRAY));
                    awaitingCustomWebhook.put(uuid, id);
                    return;
                }
                // A valid destination is stored exactly as typed after trimming, whether it is a
                // URL or a channel ID.
                plugin.getCustomLoggers().setWebhook(id, input);
                player.sendMessage(Component.text((DiscordWebhook.isChannelId(input)
                        ? "  Bot channel" : "  Webhook") + " set for ", NamedTextColor.GREEN)
                        .append(Component.text(id + ".", NamedTextColor.WHITE)));
                // Warns only for channel IDs when no bot token is saved; webhook URLs never
                // trigger it.
                warnIfBotTokenMissing(player, input);
                openCustomPanel(player);
            });
            return;
        }

        // Player-watch entry — a watched player's own webhook.
        if (awaitingWatchWebhook.containsKey(uuid)) {
            // Uses the same peek-then-remove pattern as the custom-logger branch, keyed by the
            // watched subject's UUID.
            String input = PlainTextComponentSerializer.plainText()
                    .serialize(event.message()).trim();
            event.setCancelled(true);
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                UUID subject = awaitingWatchWebhook.remove(uuid);
                if (subject == null) return;
                Player player = event.getPlayer();
                WatchEntry e = plugin.getWatchManager().get(subject);
                // If the subject left the watch list between the prompt and the reply, the reply
                // is dropped with no message and no panel.
                if (e == null) return;
                if (input.equalsIgnoreCase("cancel")) {
                    player.sendMessage(Component.text("  Cancelled.", NamedTextColor.GRAY));
                    // On cancel the subject's panel reopens with its webhook unchanged.
                    plugin.getSetupGui().openWatchPlayer(player, subject);
                    return;
                }
                if (input.equalsIgnoreCase("clear")) {
                    // The entry is changed in place, and each such change is followed by a save()
                    // on the watch manager.
                    e.setWebhook("");
                    plugin.getWatchManager().save();
                    player.sendMessage(Component.text("  " + e.getName()
                            + " now goes to the shared player-watch channel.", NamedTextColor.YELLOW));
                    plugin.getSetupGui().openWatchPlayer(player, subject);
                    return;
                }
                // An invalid paste re-arms this prompt for the same subject, so the next message
                // is checked again.
                if (!isValidDestination(input)) {
                    player.sendMessage(Component.text(
                            "  That doesn't look like a Discord webhook URL or channel ID.", NamedTextColor.RED));
                    awaitingWatchWebhook.put(uuid, subject);
                    return;
                }
                e.setWebhook(input);
                plugin.getWatchManager().save();
                // The confirmation names the kind of destination: a channel ID reads 'bot
                // channel.', and a URL reads 'webhook.'.
                player.sendMessage(Component.text("  " + e.getName() + " now logs to their own "
                        + (DiscordWebhook.isChannelId(input) ? "bot channel." : "webhook."), NamedTextColor.GREEN));
                warnIfBotTokenMissing(player, input);
                plugin.getSetupGui().openWatchPlayer(player, subject);
            });
            return;
        }

        // Last branch: the category webhook flow, reached only when none of the earlier prompts
        // claimed the message.
        if (!awaitingWebhook.containsKey(uuid)) return;

        String input = PlainTextComponentSerializer.plainText()
                .serialize(event.message()).trim();

        // Stop the message from appearing in public chat
        event.setCancelled(true);

        // Re-enter game thread for Bukkit API work
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Removal happens on the main thread. null means an earlier queued message already
            // consumed the prompt.
            LogCategory cat = awaitingWebhook.remove(uuid);
            if (cat == null) return;
            Player player = event.getPlayer();

            // 'cancel' leaves the category's destination unchanged and reopens the main panel.
            if (input.equalsIgnoreCase("cancel")) {
                player.sendMessage(Component.text("  Cancelled.", NamedTextColor.GRAY));
                openPanel(player);
                return;
            }

            if (input.equalsIgnoreCase("clear")) {
                // 'clear' empties the category's destination but leaves per-player watch overrides
                // alone; only a newly set destination clears those.
                plugin.getSettings().setWebhook(cat, "");
                player.sendMessage(Component.text("  Webhook cleared for ", NamedTextColor.YELLOW)
                        .append(Component.text(cat.getEmoji() + " " + cat.getKey() + ".", NamedTextColor.WHITE)));
                openPanel(player);
                return;
            }

            // A destination must pass isValidDestination; otherwise nothing is saved.
            if (!isValidDestination(input)) {
                player.sendMessage(Component.text(
                        "  That doesn't look like a Discord webhook URL or channel ID.",
                        NamedTextColor.RED));
                player.sendMessage(Component.text(
                        "  Paste a https://discord.com/api/webhooks/… URL, or a numeric channel ID (needs the optional bot: bot.enabled + bot.token in config.yml).",
                        NamedTextColor.GRAY));
                // Putting the category back re-arms the prompt, so the admin can paste again
                // straight away.
                awaitingWebhook.put(uuid, cat);
                return;
            }

            // Saved to Settings for this category. For PLAYER_WATCH, the per-player overrides are
            // then cleared below.
            plugin.getSettings().setWebhook(cat, input);
            player.sendMessage(Component.text((DiscordWebhook.isChannelId(input)
                    ? "  Bot channel" : "  Webhook") + " set for ", NamedTextColor.GREEN)
                    .append(Component.text(cat.getEmoji() + " " + cat.getKey() + ".", NamedTextColor.WHITE)));
            warnIfBotTokenMissing(player, input);
            // Runs after the save, so its report follows the confirmation. It does nothing for any
            // category other than PLAYER_WATCH.
            clearWatchOverrides(player, cat);
            openPanel(player);
        });
    }

    /** Handles a pasted (or cleared/cancelled) bot token, then reopens the main menu. */
    private void handleBotTokenInput(Player player, String input) {
        // Runs on the main thread through onChat's runTask. 'cancel' and 'clear' are matched
        // regardless of case.
        if (input.equalsIgnoreCase("cancel")) {
            player.sendMessage(Component.text("  Cancelled.", NamedTextColor.GRAY));
            plugin.getSetupGui().openMain(player);
            return;
        }
        if (input.equalsIgnoreCase("clear")) {
            // 'clear' stores an empty token, which warnIfBotTokenMissing treats as missing.
            plugin.getSettings().setBotToken("");
            player.sendMessage(Component.text("  Bot token cleared.", NamedTextColor.YELLOW));
            plugin.getSetupGui().openMain(player);
            return;
        }
        // Strips a leading 'Bot ' in any case, so a value pasted with the Discord authorization
        // prefix is stored as the bare token. For example, 'bot abc' becomes 'abc'. Input shorter
        // than four characters never matches and is kept whole.
        String token = input.regionMatches(true, 0, "Bot ", 0, 4)
                ? input.substring(4).trim() : input;
        // The token is saved before verification, so it is kept even when the check below fails.
        plugin.getSettings().setBotToken(token);
        player.sendMessage(Component.text("  Token saved — checking it with Discord…", NamedTextColor.GRAY));
        // verifyAsync reports through this callback. The main menu reopens only after the result
        // arrives, whatever the outcome.
        BotCheck.verifyAsync(plugin, token, result -> {
            if (result.ok()) {
                player.sendMessage(Component.text("  ✔ Valid — bot: " + result.botName(), NamedTextColor.GREEN));
                // A valid token alone does not enable the bot, so the admin is reminded whenever
                // isBotEnabled is false.
                if (!plugin.getSettings().isBotEnabled()) {
                    player.sendMessage(Component.text(
                            "  The bot is still off — left-click the Discord Bot item to enable it.",
                            NamedTextColor.YELLOW));
                }
            } else {
                // A failed check shows the error text from the verification result; the token
                // stays saved.
                player.sendMessage(Component.text("  ✘ " + result.error(), NamedTextColor.RED));
            }
            plugin.getSetupGui().openMain(player);
        });
    }

    /**
     * Watched players with their own webhook take precedence over the shared player-watch
     * channel, which would hide the change you just made. When PLAYER_WATCH gets a
     * destination, clear those per-player overrides so the whole list moves together.
     */
    private void clearWatchOverrides(Player player, LogCategory cat) {
        // Only PLAYER_WATCH has per-player overrides; every other category returns at once.
        if (cat != LogCategory.PLAYER_WATCH) return;
        // Entries are collected into a list first so they can be reported, cleared and counted.
        // Entries whose webhook is null or empty are not included.
        List<WatchEntry> overriding = plugin.getWatchManager()
                .all().stream()
                .filter(e -> e.getWebhook() != null && !e.getWebhook().isEmpty())
                .toList();
        // With nothing to clear, no save happens and no summary message is sent.
        if (overriding.isEmpty()) return;
        for (WatchEntry e : overriding) {
            // The old destination is shown before it is cleared, so the admin sees what each entry
            // used.
            player.sendMessage(Component.text("  Cleared " + e.getName() + "'s own destination: ",
                    NamedTextColor.YELLOW).append(Component.text(e.getWebhook(), NamedTextColor.GRAY)));
            // Clearing sets an empty string, which is what the filter above treats as having no
            // override.
            e.setWebhook("");
        }
        // One save after all the entries change, rather than one per entry.
        plugin.getWatchManager().save();
        // The plural suffix follows the count: 1 gives 'watched player', and 3 gives 'watched
        // players'.
        player.sendMessage(Component.text("  " + overriding.size() + " watched player"
                + (overriding.size() == 1 ? "" : "s") + " now use the destination you just set.",
                NamedTextColor.GREEN));
    }

    /** A bare channel ID needs the bot; without a token the setup is inert, so say so now. */
    private void warnIfBotTokenMissing(Player player, String dest) {
        // Checks only the saved token, not whether the bot is enabled. A URL never triggers the
        // warning, and a channel ID with an empty token always does.
        if (DiscordWebhook.isChannelId(dest) && plugin.getSettings().getBotToken().isEmpty()) {
            player.sendMessage(Component.text(
                    "  ⚠ The Discord bot is off — set bot.enabled: true and bot.token in"
                            + " config.yml, or nothing will be sent to this channel.",
                    NamedTextColor.RED));
        }
    }

    /** Accepts webhook URLs and bot channel IDs. */
    private static boolean isValidDestination(String input) {
        return DiscordWebhook.isChannelId(input)
                || input.startsWith("https://discord.com/api/webhooks/")
                || input.startsWith("https://discordapp.com/api/webhooks/")
                || input.startsWith("https://ptb.discord.com/api/webhooks/")
                || input.startsWith("https://canary.discord.com/api/webhooks/");
    }
}
