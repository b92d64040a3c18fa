// Stand-in for Paper's org.bukkit.command.PluginCommandYamlParser: the commands a plugin.yml declares.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PluginCommandYamlParser {
    public static List<Command> parse(Plugin plugin) {
        List<Command> commands = new ArrayList<>();
        plugin.getDescription().getCommands().forEach((name, spec) -> {
            if (name.contains(":")) return;
            PluginCommand command = new PluginCommand(name.toLowerCase(Locale.ENGLISH), plugin);
            // Reads only usage, permission and aliases, while Bukkit also sets description and
            // permission-message.
            Map<String, Object> s = spec == null ? Map.of() : spec;
            if (s.get("usage") != null) command.setUsage(s.get("usage").toString());
            if (s.get("permission") != null) command.setPermission(s.get("permission").toString());
            List<String> aliases = new ArrayList<>();
            for (Object a : s.get("aliases") instanceof List<?> list ? list : s.get("aliases") == null ? List.of() : List.of(s.get("aliases"))) {
                if (!a.toString().contains(":")) aliases.add(a.toString().toLowerCase(Locale.ENGLISH));
            }
            command.setAliases(aliases);
            commands.add(command);
        });
        return commands;
    }
}
