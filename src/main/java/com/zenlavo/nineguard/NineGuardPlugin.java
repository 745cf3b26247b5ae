/*
 * Entry point that wires the join guard together. onEnable writes the default config if it is
 * absent, opens the database and creates the three tables before registering the pre-login
 * listener and the 9guard command. It starts the live-kick watcher only when config enables it.
 * onDisable stops the watcher before closing the database, and both handles are null-checked
 * because either may never have been created.
 */
package com.zenlavo.nineguard;

import com.zenlavo.nineguard.command.NineGuardCommand;
import com.zenlavo.nineguard.database.DatabaseManager;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Lightweight, self-contained join guard: a minimal blacklist and an
 * alt-account detector.
 *
 * Keeps its own database connection so it stays independent of other plugins.
 */
public class NineGuardPlugin extends JavaPlugin {

    /**
     * Shared by the listener, the command and the watcher, and exposed through getDb.
     */
    private DatabaseManager db;
    private NineAltDetector altDetector;
    private BlacklistWatcher blacklistWatcher;

    @Override
    public void onEnable() {
        // Has to run before any getConfig read so the defaults file exists on first start.
        saveDefaultConfig();

        db = new DatabaseManager(this);
        db.connect();
        // Tables are created before the listener is registered, so the first login query finds
        // them.
        createTables();

        altDetector = new NineAltDetector(this, db);
        getServer().getPluginManager().registerEvents(altDetector, this);
        getCommand("9guard").setExecutor(new NineGuardCommand(this, db));

        // With the watcher off, new blacklist entries take effect only at a player's next login.
        if (getConfig().getBoolean("blacklist.live-kick.enabled", true)) {
            int interval = getConfig().getInt("blacklist.live-kick.interval-seconds", 5);
            blacklistWatcher = new BlacklistWatcher(this, db);
            blacklistWatcher.start(interval);
        }

        getLogger().info("9Guard włączony - własne, samodzielne połączenie z bazą. Alt-detector: "
            + getConfig().getBoolean("alt-detector.enabled", true)
            + ", blacklista: " + getConfig().getBoolean("blacklist.enabled", true));
    }

    @Override
    public void onDisable() {
        if (blacklistWatcher != null) {
            // Stopped before db.close so no new timer run starts against a closed connection.
            blacklistWatcher.stop();
        }
        if (db != null) {
            db.close();
        }
    }

    private void createTables() {
        // One blacklist row per UUID; the nick column allows the case-insensitive nick match.
        db.executeUpdate("""
            CREATE TABLE IF NOT EXISTS joinguard_blacklist (
                uuid VARCHAR(36) PRIMARY KEY,
                nick VARCHAR(16),
                reason VARCHAR(255),
                added_by VARCHAR(100),
                added_at BIGINT
            )
            """);
        // The composite key (uuid, ip) gives one row per account per address; 45 characters fits
        // the longest textual IPv6 form.
        db.executeUpdate("""
            CREATE TABLE IF NOT EXISTS joinguard_logins (
                uuid VARCHAR(36) NOT NULL,
                nick VARCHAR(16),
                ip VARCHAR(45) NOT NULL,
                last_seen BIGINT,
                PRIMARY KEY (uuid, ip)
            )
            """);
        // UUIDs listed here skip the alt-account check.
        db.executeUpdate("""
            CREATE TABLE IF NOT EXISTS joinguard_alt_whitelist (
                uuid VARCHAR(36) PRIMARY KEY,
                nick VARCHAR(16),
                added_by VARCHAR(100),
                added_at BIGINT
            )
            """);
    }

    public DatabaseManager getDb() {
        return db;
    }
}
