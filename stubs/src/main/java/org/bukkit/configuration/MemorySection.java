// Stand-in for Paper's org.bukkit.configuration.MemorySection (the real paper-api is not on Maven Central).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemoryConfiguration root;
    private final MemorySection parent;
    private final String path;
    private final String name;

    /** The root section; only for MemoryConfiguration. */
    protected MemorySection() {
        this.root = (MemoryConfiguration) this;
        this.parent = null;
        this.path = "";
        this.name = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.root = parent.root;
        this.parent = parent;
        this.path = parent.fullPath(name);
        this.name = name;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        ConfigurationSection defaults = defaultSection();
        if (defaults != null) {
            keys.addAll(defaults.getKeys(deep));
        }
        collect(this, "", deep, keys, null);
        return keys;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        ConfigurationSection defaults = defaultSection();
        if (defaults != null) {
            values.putAll(defaults.getValues(deep));
        }
        collect(this, "", deep, null, values);
        return values;
    }

    private static void collect(MemorySection s, String prefix, boolean deep, Set<String> keys, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : s.map.entrySet()) {
            String key = prefix + e.getKey();
            if (keys != null) {
                keys.add(key);
            } else {
                values.put(key, e.getValue());
            }
            if (deep && e.getValue() instanceof MemorySection child) {
                collect(child, key + ".", true, keys, values);
            }
        }
    }

    /** The defaults' section at this path, when the root copies defaults. */
    private ConfigurationSection defaultSection() {
        MemoryConfiguration defaults = root.getDefaults();
        if (defaults == null || !root.options().copyDefaults()) {
            return null;
        }
        return path.isEmpty() ? defaults : defaults.getConfigurationSection(path);
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return root.options().copyDefaults() ? contains(path) : get(path, null) != null;
    }

    @Override
    public String getCurrentPath() {
        return path;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public MemoryConfiguration getRoot() {
        return root;
    }

    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection s = holder(path, false);
        Object value = s == null ? null : s.map.get(lastKey(path));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        // A section or map is stored as a new section holding copies of its values, unlike
        // Bukkit's set, which stores the value itself.
        if (value instanceof ConfigurationSection section) {
            value = section.getValues(false);
        }
        if (value instanceof Map<?, ?> values) {
            MemorySection section = (MemorySection) createSection(path);
            values.forEach((k, v) -> section.set(String.valueOf(k), v));
            return;
        }
        MemorySection s = holder(path, value != null);
        if (s == null) {
            return;
        }
        if (value == null) {
            s.map.remove(lastKey(path));
        } else {
            s.map.put(lastKey(path), value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection s = holder(path, true);
        MemorySection section = new MemorySection(s, lastKey(path));
        s.map.put(section.name, section);
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return isScalar(value) ? value.toString() : def;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (isScalar(o)) {
                    result.add(String.valueOf(o));
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    result.add(m);
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public void addDefault(String path, Object value) {
        root.addDefault(fullPath(path), value);
    }

    private Object getDefault(String path) {
        MemoryConfiguration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath(path));
    }

    private String fullPath(String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    private static boolean isScalar(Object o) {
        return o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    /** The section holding the last key of the path; intermediate sections are made when create is true. */
    private MemorySection holder(String path, boolean create) {
        MemorySection s = this;
        int start = 0;
        // The separator is always '.', unlike Bukkit, where options().pathSeparator() can change
        // it.
        for (int dot; (dot = path.indexOf('.', start)) >= 0; start = dot + 1) {
            String key = path.substring(start, dot);
            if (s.map.get(key) instanceof MemorySection child) {
                s = child;
            } else if (create) {
                s = (MemorySection) s.createSection(key);
            } else {
                return null;
            }
        }
        return s;
    }
}
