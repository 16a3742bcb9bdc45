/* Stand-in for Bukkit's BukkitTask: a scheduled task that runs on ticks until cancelled. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    final Plugin owner;
    final Runnable work;
    final long period;
    long nextTick;
    boolean cancelled;

    BukkitTask(Plugin owner, Runnable work, long nextTick, long period) {
        this.owner = owner;
        this.work = work;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
