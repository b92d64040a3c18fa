// Stand-in for Paper's org.bukkit.command.TabCompleter.
package org.bukkit.command;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface TabCompleter {
    @Nullable
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
