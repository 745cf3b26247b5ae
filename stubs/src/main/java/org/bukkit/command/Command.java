// Stand-in for the Bukkit API, not the real one: a command that plugin.yml declares.
package org.bukkit.command;

/**
 * Holds the executor itself, which Bukkit keeps on PluginCommand.
 */
public class Command {

    private CommandExecutor executor;

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }
}
