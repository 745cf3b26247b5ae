/*
 * Kicks players who are already online once they appear in the blacklist table. start cancels any
 * earlier timer and schedules checkOnlinePlayers on an asynchronous repeating task. Each run reads
 * the whole table into a UUID map and a lowercase-nick map, then schedules a main-thread task that
 * checks every online player against them and kicks any match with the configured message. stop
 * ends the timer and does nothing when none is running.
 */
package com.zenlavo.nineguard;

import com.zenlavo.nineguard.database.DatabaseManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Natychmiastowy kick graczy juz zalogowanych, jesli trafia na czarna liste po wejsciu.
 *
 * Sprawdzenia odpalane w tle (async), sam kick wywolywany z powrotem na glowny watek.
 */
public class BlacklistWatcher {

    private final NineGuardPlugin plugin;
    private final DatabaseManager db;
    /**
     * Handle of the running timer, or null when stopped; start and stop keep at most one timer
     * alive.
     */
    private BukkitTask task;

    public BlacklistWatcher(NineGuardPlugin plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    public void start(int intervalSeconds) {
        stop();
        // Interval in server ticks at 20 per second, with values below 1 raised to 1 second: 5
        // gives 100 ticks, 0 or -3 gives 20. The same value is both the first delay and the
        // period.
        long ticks = Math.max(intervalSeconds, 1) * 20L;
        this.task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::checkOnlinePlayers, ticks, ticks);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void checkOnlinePlayers() {
        // Skips reading the full table when nobody is online.
        if (Bukkit.getOnlinePlayers().isEmpty()) return;

        Map<String, String> byUuid = new HashMap<>();
        Map<String, String> byNick = new HashMap<>();
        // The maps are filled through the result-set callback; nick keys are stored lowercased so
        // the lookup below can lowercase the player's name and match case-insensitively.
        db.query("SELECT uuid, nick, reason FROM joinguard_blacklist", rs -> readBlacklistMaps(rs, byUuid, byNick));

        if (byUuid.isEmpty() && byNick.isEmpty()) return;

        FileConfiguration cfg = plugin.getConfig();
        String template = cfg.getString("blacklist.kick-message", "&cZostałeś zbanowany na tym serwerze.\n&7Powód: {reason}");

        // Kicking has to happen on the main thread, so the matching loop is handed there; both
        // maps are fully built before this task is scheduled.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player online : Bukkit.getOnlinePlayers()) {
                String reason = byUuid.get(online.getUniqueId().toString());
                // A UUID match wins; the nick map is only a fallback.
                if (reason == null) reason = byNick.get(online.getName().toLowerCase());
                if (reason != null) {
                    // The & to § conversion runs after the reason is inserted, so an & inside a
                    // reason also becomes a color code.
                    String message = template.replace("{reason}", reason).replace("&", "§");
                    online.kickPlayer(message);
                    plugin.getLogger().info("[9Guard] Natychmiastowy kick (blacklista): " + online.getName() + " - powód: " + reason);
                }
            }
        });
    }

    /**
     * Returns Void only to fit the query callback shape. An SQLException stops reading and keeps
     * the rows already copied, with no error reported. Rows with a null uuid or nick are left out
     * of that map, and a later row with the same key overwrites an earlier one.
     */
    private static Void readBlacklistMaps(ResultSet rs, Map<String, String> byUuid, Map<String, String> byNick) {
        try {
            while (rs.next()) {
                String uuid = rs.getString("uuid");
                String nick = rs.getString("nick");
                String reason = rs.getString("reason");
                if (uuid != null) byUuid.put(uuid, reason);
                if (nick != null) byNick.put(nick.toLowerCase(), reason);
            }
        } catch (SQLException ignored) {}
        return null;
    }
}
