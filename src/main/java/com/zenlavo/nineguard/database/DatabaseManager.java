/*
 * Wraps a single MySQL connection built from the config's database keys. Each call prepares a
 * statement with positional parameters, runs it and closes it; errors become null or -1 after a
 * warning, so callers branch on the return value. connect must run first: until a connection
 * exists, prepare throws and every call returns its failure value.
 */
package com.zenlavo.nineguard.database;

import com.zenlavo.nineguard.NineGuardPlugin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Function;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * The plugin's own JDBC connection. The pre-login threads, the watcher and the command share it, so
 * every call is synchronized; an SQL failure is only logged.
 */
public class DatabaseManager {

    private final NineGuardPlugin plugin;
    private Connection connection;

    public DatabaseManager(NineGuardPlugin plugin) {
        this.plugin = plugin;
    }

    public synchronized void connect() {
        FileConfiguration cfg = plugin.getConfig();
        String url = "jdbc:mysql://" + cfg.getString("database.host", "localhost") + ":"
            + cfg.getInt("database.port", 3306) + "/" + cfg.getString("database.name", "nineguard");
        try {
            // On failure the field keeps its earlier value, null on the first call.
            connection = DriverManager.getConnection(url, cfg.getString("database.user", "root"), cfg.getString("database.password", ""));
        } catch (SQLException e) {
            plugin.getLogger().severe("Nie udało się połączyć z bazą danych: " + e.getMessage());
        }
    }

    public synchronized void close() {
        try {
            if (connection != null) connection.close();
        } catch (SQLException ignored) {}
    }

    /** Null when the query fails. */
    public synchronized <T> T query(String sql, Function<ResultSet, T> reader, Object... params) {
        // Statement and result set close as soon as reader returns, so reader must copy the data
        // out rather than return the ResultSet.
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            return reader.apply(rs);
        } catch (SQLException e) {
            plugin.getLogger().warning("Błąd zapytania SQL: " + e.getMessage());
            return null;
        }
    }

    /** The number of rows changed, or -1 when the statement fails. */
    public synchronized int executeUpdate(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Błąd zapytania SQL: " + e.getMessage());
            return -1;
        }
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        // This throw reaches the callers' catch, giving null or -1.
        if (connection == null) throw new SQLException("brak połączenia z bazą danych");
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameter indexes start at 1.
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
