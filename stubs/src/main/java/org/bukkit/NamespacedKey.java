// Stand-in for the Spigot/Paper 1.21 API (see README): only what ReductStructure and the stand-in server call.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    // "minecraft:monument", or "monument" in the minecraft namespace.
    public static NamespacedKey fromString(String string) {
        // Accepts any text; Bukkit returns null for invalid characters.
        int colon = string.indexOf(':');
        return colon < 0 ? new NamespacedKey("minecraft", string) : new NamespacedKey(string.substring(0, colon), string.substring(colon + 1));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey key && toString().equals(key.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
