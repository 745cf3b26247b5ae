// Stand-in for the Bukkit API, not the real one.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class Bukkit {

    private static final Server server = new Server();

    public static Server getServer() {
        return server;
    }

    /**
     * The server doubles as scheduler; Bukkit returns a BukkitScheduler.
     */
    public static Server getScheduler() {
        return server;
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.players;
    }

    /** Every player here has the offline-mode UUID of their nick. */
    public static Player getOfflinePlayer(String nick) {
        return new Player(nick, UUID.nameUUIDFromBytes(("OfflinePlayer:" + nick).getBytes(StandardCharsets.UTF_8)));
    }
}
