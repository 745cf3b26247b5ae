/*
 * Checks each login before it completes. On every async pre-login event it refuses blacklisted
 * accounts, then looks for other accounts seen from the same IP, and finally records the UUID/IP
 * pair so later logins can be compared against it. A blacklist refusal or an alt kick returns
 * early, so a refused login is never recorded. The alt check skips UUIDs listed in config or in
 * the alt whitelist table. Refusals and detections can post an embed to a Discord webhook, and alt
 * detections are also sent from the main thread to players holding nineguard.alerts.
 */
package com.zenlavo.nineguard;

import com.zenlavo.nineguard.database.DatabaseManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

public class NineAltDetector implements Listener {

    /**
     * One client shared by all webhook posts, with a 5 second connect limit; each request adds its
     * own 10 second timeout.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .build();

    private final NineGuardPlugin plugin;
    private final DatabaseManager db;

    public NineAltDetector(NineGuardPlugin plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    /**
     * AsyncPlayerPreLoginEvent fires off the main thread, so anything that touches online players
     * is handed back to the scheduler.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        FileConfiguration cfg = plugin.getConfig();
        String uuid = event.getUniqueId().toString();
        String name = event.getName();
        String ip = event.getAddress().getHostAddress();
        long now = System.currentTimeMillis();

        // --- WLASNA BLACKLISTA ---
        if (cfg.getBoolean("blacklist.enabled", true)) {
            // Matches by UUID or case-insensitive nick; only the first row's reason is used.
            // A failed query (null) refuses the login too.
            Optional<String> row = db.query(
                "SELECT reason FROM joinguard_blacklist WHERE uuid = ? OR LOWER(nick) = LOWER(?)",
                NineAltDetector::readReason,
                uuid, name
            );
            if (row == null || row.isPresent()) {
                // A non-null row is present at this point, so get() does not throw; a null row
                // gets a fixed database-error reason.
                String reason = row != null ? row.get() : "błąd bazy danych";
                String message = cfg.getString("blacklist.kick-message", "&cZostałeś zbanowany na tym serwerze.\n&7Powód: {reason}")
                    .replace("{reason}", reason).replace("&", "§");
                event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, message);
                sendWebhook(cfg, "discord-webhook.notify-blacklist-block", 0xE74C3C,
                    "🚫 Zablokowano wejście (blacklista)",
                    name + " (`" + uuid + "`) próbował wejść.\nPowód bana: " + reason);
                return;
            }
        }

        // --- DETEKTOR ALT-KONT ---
        if (cfg.getBoolean("alt-detector.enabled", true) && !isBypassed(cfg, uuid)) {
            int maxAccounts = cfg.getInt("alt-detector.max-accounts-per-ip", 1);
            // A limit of 0 or less turns the per-IP check off.
            if (maxAccounts > 0) {
                List<String> otherAccounts = db.query(
                    "SELECT DISTINCT uuid, nick FROM joinguard_logins WHERE ip = ? AND uuid != ? AND LOWER(nick) != LOWER(?)",
                    NineAltDetector::readNicks,
                    ip, uuid, name
                );

                // Compares the number of distinct other nicks with the limit. With the default of
                // 1, a single other nick on the IP triggers it; with 3, accounts A and B give 2,
                // which is below 3, and the login passes. A null list skips detection.
                if (otherAccounts != null && otherAccounts.size() >= maxAccounts) {
                    boolean kicked = handleAltDetected(cfg, event, name, otherAccounts);
                    // For any action other than KICK the player still gets in, and the login is
                    // recorded below.
                    if (kicked) return;
                }
            }
        }

        // --- ZAPISZ / ODSWIEZ LOGOWANIE ---
        recordLogin(uuid, name, ip, now);
    }

    /**
     * The config bypass list is matched case-insensitively and checked first, so the whitelist
     * query is skipped for those UUIDs. A failed or empty query counts as not bypassed.
     */
    private boolean isBypassed(FileConfiguration cfg, String uuid) {
        List<String> bypass = cfg.getStringList("alt-detector.bypass-uuids");
        for (String b : bypass) {
            if (b.equalsIgnoreCase(uuid)) return true;
        }
        Boolean whitelisted = db.query(
            "SELECT 1 FROM joinguard_alt_whitelist WHERE uuid = ?",
            NineAltDetector::hasNext,
            uuid
        );
        return Boolean.TRUE.equals(whitelisted);
    }

    private boolean handleAltDetected(FileConfiguration cfg, AsyncPlayerPreLoginEvent event, String name, List<String> otherAccounts) {
        // The action is upper-cased, so "kick" also kicks; any other value only sends alerts.
        String action = cfg.getString("alt-detector.action", "KICK").toUpperCase();
        String joinedNicks = String.join(", ", otherAccounts);

        boolean kicked = false;
        if ("KICK".equals(action)) {
            String message = cfg.getString("alt-detector.kick-message", "&cWykryto konto alternatywne z tego samego adresu IP.")
                .replace("&", "§");
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, message);
            kicked = true;
        }

        sendWebhook(cfg, "discord-webhook.notify-alt-detected", 0xE67E22,
            "⚠️ Wykryto alt-konto",
            name + " - IP już widziane u: **" + joinedNicks + "**\nAkcja: " + action);

        // Online players are read and messaged on the main thread because this code runs on the
        // pre-login thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            String alertMsg = "§c[9Guard] §7" + name + " §7(IP już widziane u: §f" + joinedNicks + "§7) - akcja: §f" + action;
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.hasPermission("nineguard.alerts")) {
                    online.sendMessage(alertMsg);
                }
            }
            // Strips each § together with the character after it, so the console log is plain
            // text.
            plugin.getLogger().info(alertMsg.replaceAll("§.", ""));
        });

        return kicked;
    }

    private void sendWebhook(FileConfiguration cfg, String enabledPath, int color, String title, String description) {
        // Needs the global switch (off by default), the per-event switch (on by default) and a
        // non-blank URL.
        if (!cfg.getBoolean("discord-webhook.enabled", false)) return;
        if (!cfg.getBoolean(enabledPath, true)) return;

        String url = cfg.getString("discord-webhook.url", "");
        if (url == null || url.isBlank()) return;

        // The JSON is built by hand, so title and description go through jsonEscape; color is the
        // integer RGB value, such as 0xE74C3C.
        String json = "{\"embeds\":[{\"title\":\"" + jsonEscape(title) + "\",\"description\":\"" + jsonEscape(description) + "\",\"color\":" + color + "}]}";

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .timeout(Duration.ofSeconds(10))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(json))
            .build();

        // The post is not awaited: the response body is discarded and a failure is only logged, so
        // login handling never waits for Discord.
        HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.discarding())
            .exceptionally(ex -> {
                plugin.getLogger().warning("Nie udało się wysłać webhooka Discord: " + ex.getMessage());
                return null;
            });
    }

    private static String jsonEscape(String text) {
        // Backslashes are doubled first so the backslashes added for quotes and newlines are not
        // escaped a second time; carriage returns are dropped.
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
    }

    /**
     * Keeps one row per UUID and IP, matching the table's composite key: an existing pair gets its
     * nick and last_seen refreshed, and a new pair is inserted. If the existence check fails,
     * hasNext yields false and an insert is attempted.
     */
    private void recordLogin(String uuid, String name, String ip, long now) {
        Boolean exists = db.query(
            "SELECT 1 FROM joinguard_logins WHERE uuid = ? AND ip = ?",
            NineAltDetector::hasNext,
            uuid, ip
        );
        if (Boolean.TRUE.equals(exists)) {
            db.executeUpdate("UPDATE joinguard_logins SET nick = ?, last_seen = ? WHERE uuid = ? AND ip = ?",
                name, now, uuid, ip);
        } else {
            db.executeUpdate("INSERT INTO joinguard_logins (uuid, nick, ip, last_seen) VALUES (?, ?, ?, ?)",
                uuid, name, ip, now);
        }
    }

    /**
     * An empty Optional means no matching row or a null reason; null means an SQLException.
     */
    private static Optional<String> readReason(ResultSet rs) {
        try {
            return rs.next() ? Optional.ofNullable(rs.getString("reason")) : Optional.empty();
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Any SQLException reads as "no row".
     */
    private static Boolean hasNext(ResultSet rs) {
        try {
            return rs.next();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Keeps only the nick column, dropping null and repeated nicks in first-seen order, because
     * DISTINCT over (uuid, nick) can return the same nick under several UUIDs. An SQLException
     * keeps the nicks read so far.
     */
    private static List<String> readNicks(ResultSet rs) {
        List<String> nicks = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        try {
            while (rs.next()) {
                String nick = rs.getString("nick");
                if (nick != null && seen.add(nick)) nicks.add(nick);
            }
        } catch (SQLException ignored) {}
        return nicks;
    }
}
