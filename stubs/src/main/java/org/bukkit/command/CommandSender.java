// Stand-in for the Bukkit API, not the real one: an op has every permission.
package org.bukkit.command;

public class CommandSender {

    private final String name;
    private boolean op;

    public CommandSender(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /**
     * Only the op flag counts here; Bukkit also weighs set permissions and defaults.
     */
    public boolean hasPermission(String permission) {
        return op;
    }

    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + message);
    }
}
