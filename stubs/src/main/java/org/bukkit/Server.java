// Stand-in for a Bukkit server, not the real one: a main thread fed by the console, an async pool.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class Server {

    final List<Player> players = new CopyOnWriteArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4);
    private final CommandSender console = new CommandSender("CONSOLE");
    private JavaPlugin plugin;

    /** Runs console lines on the main thread; the end of input stops. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
        Server server = Bukkit.getServer();
        server.main.submit(() -> {
            server.plugin = JavaPlugin.load();
            server.plugin.onEnable();
            return null;
        }).get();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split(" +");
            server.main.execute(() -> server.handle(words));
        }
        server.main.execute(() -> server.handle(new String[] {"stop"}));
    }

    private void handle(String[] words) {
        switch (words[0]) {
            case "join" -> async.execute(() -> join(words[1], words[2]));
            case "op" -> players.stream().filter(p -> p.getName().equals(words[1])).forEach(p -> p.setOp(true));
            case "stop" -> {
                plugin.onDisable();
                System.exit(0);
            }
            default -> {
                Command command = plugin.getCommand(words[0]);
                if (command == null) System.out.println("Unknown command: " + words[0]);
                else command.getExecutor().onCommand(console, command, words[0], Arrays.copyOfRange(words, 1, words.length));
            }
        }
    }

    /** Fires the pre-login event off the main thread, then lets the player in or kicks them on it. */
    private void join(String nick, String ip) {
        try {
            Player player = Bukkit.getOfflinePlayer(nick);
            AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(nick, InetAddress.getByName(ip), player.getUniqueId());
            for (Listener listener : listeners) {
                for (Method method : listener.getClass().getMethods()) {
                    // Every annotated handler runs in registration order with no priority sort,
                    // unlike Bukkit, which calls handlers by EventPriority.
                    if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                        method.invoke(listener, event);
                    }
                }
            }
            main.execute(() -> {
                if (event.getKickMessage() != null) {
                    player.kickPlayer(event.getKickMessage());
                } else {
                    players.add(player);
                    System.out.println("[" + nick + "] joined");
                }
            });
        } catch (Exception e) {
            // A throwing handler stops this join here, while Bukkit logs it and runs the remaining
            // handlers.
            System.out.println("Error: " + e);
        }
    }

    /**
     * Returns the server itself, where Bukkit returns a separate PluginManager.
     */
    public Server getPluginManager() {
        return this;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        // The plugin argument is ignored; Bukkit refuses tasks from a disabled plugin.
        return cancelling(main.submit(task));
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        return cancelling(async.submit(task));
    }

    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        return cancelling(async.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS));
    }

    private static BukkitTask cancelling(Future<?> future) {
        return () -> future.cancel(false);
    }
}
