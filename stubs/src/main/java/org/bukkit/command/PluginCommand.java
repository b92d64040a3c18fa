// Stand-in for Paper's org.bukkit.command.PluginCommand: a plugin.yml command with its executor and tab completer.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    protected PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
        setUsage("");
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        String plugin = owningPlugin.getDescription().getFullName();
        if (!owningPlugin.isEnabled()) {
            throw new CommandException("Cannot execute command '" + commandLabel + "' in plugin " + plugin + " - plugin is disabled.");
        }
        if (!testPermission(sender)) return true;
        boolean success;
        try {
            // With no executor set, this gives false, unlike Bukkit, where the executor starts as
            // the owning plugin.
            success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing command '" + commandLabel + "' in plugin " + plugin, ex);
        }
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        }
        return success;
    }

    /** The completer's suggestions as it returns them; an empty list when it has none (null). */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter c = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
        try {
            // A null result gives an empty list here, while Bukkit then tries the executor and
            // falls back to player names.
            List<String> result = c == null ? null : c.onTabComplete(sender, this, alias, args);
            return result == null ? List.of() : result;
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception during tab completion for command '/" + alias + " "
                    + String.join(" ", args) + "' in plugin " + owningPlugin.getDescription().getFullName(), ex);
        }
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public CommandExecutor getExecutor() { return executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public TabCompleter getTabCompleter() { return completer; }
    public Plugin getPlugin() { return owningPlugin; }
}
