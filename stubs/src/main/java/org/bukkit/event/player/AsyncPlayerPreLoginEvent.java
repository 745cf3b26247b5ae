// Stand-in for the Bukkit API, not the real one.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;

public class AsyncPlayerPreLoginEvent {

    public enum Result {
        KICK_OTHER
    }

    private final String name;
    private final InetAddress address;
    private final UUID uniqueId;
    private String kickMessage;

    public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uniqueId) {
        this.name = name;
        this.address = address;
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public InetAddress getAddress() {
        return address;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    public void disallow(Result result, String message) {
        // The result is ignored and only the message kept; Bukkit also records the result.
        this.kickMessage = message;
    }
}
