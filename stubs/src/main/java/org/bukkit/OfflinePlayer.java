// Stand-in for the Spigot/Paper 1.21 API (see README): only what ReductStructure and the stand-in server call.
package org.bukkit;

public interface OfflinePlayer {
    // Null for a player that the server has never seen.
    String getName();
}
