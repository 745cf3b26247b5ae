// Stand-in for the Bukkit API, not the real one.
package org.bukkit.scheduler;

/**
 * Bukkit's task also has getTaskId, getOwner and isCancelled.
 */
public interface BukkitTask {

    void cancel();
}
