/*
 * Stand-in for Bukkit's scheduler: tasks run on the server's ticks only, the earliest on the next
 * tick; a repeating task runs again every period ticks until cancelled.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable work) {
        return runTaskTimer(plugin, work, 0, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable work, long delay) {
        return runTaskTimer(plugin, work, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable work, long delay, long period) {
        BukkitTask task = new BukkitTask(plugin, work, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public void cancelTasks(Plugin plugin) {
        tasks.forEach(task -> task.cancelled |= task.owner == plugin);
    }

    /** Advances one tick and runs every task due on it. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (!task.cancelled && task.nextTick <= currentTick) {
                task.work.run();
                task.nextTick += Math.max(1, task.period);
                task.cancelled |= task.period <= 0;
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }
}
