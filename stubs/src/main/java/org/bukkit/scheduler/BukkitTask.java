// Stand-in for the Bukkit API: a task queued on the scheduler.
package org.bukkit.scheduler;

public interface BukkitTask {
}
