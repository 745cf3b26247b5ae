// Stand-in for the Bukkit API, not the real one.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {

    private final UUID uniqueId;

    public Player(String name, UUID uniqueId) {
        super(name);
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public void kickPlayer(String message) {
        // Fires no kick or quit event, unlike Bukkit.
        Bukkit.getOnlinePlayers().remove(this);
        System.out.println("[" + getName() + "] kicked: " + message);
    }
}
