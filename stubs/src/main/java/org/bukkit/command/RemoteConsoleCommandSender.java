// Stand-in for Paper's org.bukkit.command.RemoteConsoleCommandSender: a command sender over RCON.
package org.bukkit.command;

public interface RemoteConsoleCommandSender extends CommandSender {
}
