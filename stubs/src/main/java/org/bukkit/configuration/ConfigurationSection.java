// Stand-in for the Spigot/Paper 1.21 API (see README): only what ReductStructure and the stand-in server call.
package org.bukkit.configuration;

import java.util.Map;
import java.util.Set;

// Paths are '.'-separated: "players.<uuid>.enabled".
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    Map<String, Object> getValues(boolean deep);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    String getString(String path, String def);

    ConfigurationSection getConfigurationSection(String path);
}
