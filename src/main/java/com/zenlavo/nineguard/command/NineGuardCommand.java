/*
 * Runs the 9guard command: it validates the list, action and argument count on the calling thread,
 * then does the database work on Bukkit's async pool and sends a single colour-coded reply. Add
 * first deletes any row with the same UUID or nick, remove matches nicks in any case, and list
 * reads rows ordered by added_at. Failures from DatabaseManager arrive as -1 or null and become
 * reply text.
 */
package com.zenlavo.nineguard.command;

import com.zenlavo.nineguard.NineGuardPlugin;
import com.zenlavo.nineguard.database.DatabaseManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * /9guard: fills joinguard_blacklist and joinguard_alt_whitelist off the main thread.
 */
public class NineGuardCommand implements CommandExecutor {

    private static final String USAGE = "&6Użycie 9Guard:\n&e/9guard blacklist add <nick> <powód...> | remove <nick> | list"
        + "\n&e/9guard altwhitelist add <nick> | remove <nick> | list";

    private final NineGuardPlugin plugin;
    private final DatabaseManager db;

    public NineGuardCommand(NineGuardPlugin plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Both words are lowercased, and a missing one becomes an empty string, which matches
        // nothing and leads to the usage text.
        String list = args.length > 0 ? args[0].toLowerCase() : "";
        String action = args.length > 1 ? args[1].toLowerCase() : "";
        boolean blacklist = list.equals("blacklist");
        // A blacklist entry also needs a reason, so its add takes one argument more.
        boolean complete = action.equals("list") || action.equals("remove") && args.length > 2
            || action.equals("add") && args.length > (blacklist ? 3 : 2);
        // && binds tighter than ||, so each action has its own length check: 'blacklist add
        // Griefer' (three arguments) shows usage, while 'altwhitelist add Alt' passes.
        if (!complete || !(blacklist || list.equals("altwhitelist"))) {
            send(sender, USAGE);
            return true;
        }
        // Only these two fixed names are concatenated into SQL; user input always goes in as
        // parameters.
        String table = blacklist ? "joinguard_blacklist" : "joinguard_alt_whitelist";
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> send(sender, switch (action) {
            case "add" -> add(sender.getName(), table, blacklist, args);
            // A failed statement returns -1, so it also ends in the no-such-entry reply.
            case "remove" -> db.executeUpdate("DELETE FROM " + table + " WHERE LOWER(nick) = LOWER(?)", args[2]) > 0
                ? "&aUsunięto wpis: &f" + args[2] : "&cNie ma takiego wpisu: &f" + args[2];
            // Only list reaches this branch, since the check above admits no other action.
            default -> list(table, blacklist);
        }));
        return true;
    }

    /**
     * Replaces any entry with the same UUID or nick; the reason is the rest of the line.
     */
    private String add(String addedBy, String table, boolean blacklist, String[] args) {
        String nick = args[2];
        String uuid = Bukkit.getOfflinePlayer(nick).getUniqueId().toString();
        long now = System.currentTimeMillis();
        // Deleting first keeps one row per player, so re-adding replaces the old reason; the
        // delete's result is unchecked and the insert runs regardless.
        db.executeUpdate("DELETE FROM " + table + " WHERE uuid = ? OR LOWER(nick) = LOWER(?)", uuid, nick);
        // The reason joins everything after the nick: 'blacklist add Griefer za cheaty' stores 'za
        // cheaty'.
        int added = blacklist
            ? db.executeUpdate("INSERT INTO joinguard_blacklist (uuid, nick, reason, added_by, added_at) VALUES (?, ?, ?, ?, ?)",
                uuid, nick, String.join(" ", Arrays.copyOfRange(args, 3, args.length)), addedBy, now)
            : db.executeUpdate("INSERT INTO joinguard_alt_whitelist (uuid, nick, added_by, added_at) VALUES (?, ?, ?, ?)",
                uuid, nick, addedBy, now);
        // Both 0 and the -1 failure value give the database-error reply.
        return added > 0 ? "&aDodano wpis: &f" + nick : "&cBłąd bazy danych.";
    }

    private String list(String table, boolean withReason) {
        List<String> entries = db.query("SELECT * FROM " + table + " ORDER BY added_at", rs -> readEntries(rs, withReason));
        return entries == null || entries.isEmpty() ? "&7Lista jest pusta."
            : "&6Wpisy (" + entries.size() + "):\n" + String.join("\n", entries);
    }

    private static List<String> readEntries(ResultSet rs, boolean withReason) {
        List<String> entries = new ArrayList<>();
        try {
            // An SQLException partway through keeps the rows read so far, each like '&fGriefer &7-
            // za cheaty'.
            while (rs.next()) {
                entries.add("&f" + rs.getString("nick") + (withReason ? " &7- " + rs.getString("reason") : ""));
            }
        } catch (SQLException ignored) {}
        return entries;
    }

    private static void send(CommandSender sender, String message) {
        // Every & becomes §, including any typed into a nick or reason.
        sender.sendMessage(message.replace("&", "§"));
    }
}
