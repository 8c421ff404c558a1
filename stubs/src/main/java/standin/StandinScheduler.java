// Stand-in for a Spigot/Paper 1.21 server (see README), not a real one: just enough of it to load and drive a plug-in.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandinScheduler implements BukkitScheduler {
    private record ScheduledTask(long dueTick, Runnable task) implements BukkitTask {
    }

    private final List<ScheduledTask> tasks = new ArrayList<>();
    private long currentTick;

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0L);
    }

    @Override
    public synchronized BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        ScheduledTask scheduled = new ScheduledTask(currentTick + Math.max(1L, delay), task);
        tasks.add(scheduled);
        return scheduled;
    }

    // One server tick: runs, in the order they were queued, the tasks that are due.
    void tick() {
        List<ScheduledTask> due = new ArrayList<>();

        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.dueTick() <= currentTick && due.add(task));
        }

        due.forEach(task -> task.task().run());
    }
}
