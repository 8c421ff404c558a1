// Stand-in for the Spigot/Paper 1.21 API (see README): only what ReductStructure and the stand-in server call.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

// Tasks run on the server's main thread: runTask at the next tick, runTaskLater after the given ticks.
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
}
