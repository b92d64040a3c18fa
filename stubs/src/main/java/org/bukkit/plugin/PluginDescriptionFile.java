// Stand-in for Paper's org.bukkit.plugin.PluginDescriptionFile: a plugin's plugin.yml (name, version, main, commands,
// depend, softdepend).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<String> depend;
    private final List<String> softDepend;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        // Only a missing name or main is rejected; Bukkit throws its checked
        // InvalidDescriptionException and also requires a version, which here becomes the text
        // "null" when missing.
        if (!(new Yaml().load(stream) instanceof Map<?, ?> map) || map.get("name") == null || map.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs at least name and main");
        }
        name = map.get("name").toString();
        version = String.valueOf(map.get("version"));
        main = map.get("main").toString();
        depend = names(map.get("depend"));
        softDepend = names(map.get("softdepend"));
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            cmds.forEach((k, v) -> commands.put(k.toString(), v instanceof Map<?, ?> m ? (Map<String, Object>) m : null));
        }
    }

    @Override public String getName() { return name; }
    @Override public String getVersion() { return version; }
    public String getMain() { return main; }

    /** "NAME vVERSION". */
    public String getFullName() { return name + " v" + version; }
    public Map<String, Map<String, Object>> getCommands() { return commands; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }

    private static List<String> names(Object list) {
        return list instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of();
    }
}
