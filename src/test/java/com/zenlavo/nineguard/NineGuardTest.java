/*
 * Integration tests that launch the org.bukkit.Server main class as a child JVM in a temporary
 * folder, type console lines into its stdin and collect every stdout and stderr line in a queue.
 * They also need a MySQL database named nineguard on localhost, whose three tables are dropped
 * before each test so the plugin must create them again. start, play, type, next and expect drive
 * the server; after each test, closing stdin stops it, and sql reads outcomes straight from the
 * database.
 */
package com.zenlavo.nineguard;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test types console lines into the stand-in server, started as the README starts it. */
class NineGuardTest {

    private static final Path CONFIG = Path.of("src/main/resources/config.yml");

    private final BlockingQueue<String> output = new LinkedBlockingQueue<>();
    private Connection connection;
    @TempDir
    private Path folder;
    private Process server;
    private Writer console;

    @BeforeEach
    void dropTables() throws Exception {
        connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/nineguard", "nineguard", "nineguard");
        sql("DROP TABLE IF EXISTS joinguard_blacklist, joinguard_logins, joinguard_alt_whitelist");
    }

    @AfterEach
    void stopServer() throws Exception {
        // Closing stdin ends the server's read loop, which then queues stop, so waitFor returns
        // once the process exits.
        console.close();
        server.waitFor();
        connection.close();
    }

    @Test
    void enableWritesConfigAndCreatesTables() throws Exception {
        start();
        // No changes were passed, so this file is the one the plugin wrote itself.
        assertEquals(Files.readString(CONFIG), Files.readString(folder.resolve("plugins/9Guard/config.yml")));
        assertEquals("3", sql("SELECT COUNT(*) FROM information_schema.tables WHERE table_name LIKE 'joinguard%'"));
        type("stop");
        assertEquals(0, server.waitFor());
    }

    @Test
    void blacklistRefusesByUuidOrNickInAnyCaseAndPostsWebhook() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 takes a free port; the handler records method and body and answers 204 with no
        // body.
        HttpServer listener = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        listener.createContext("/", exchange -> {
            posts.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            exchange.sendResponseHeaders(204, -1);
        });
        listener.start();
        // Each pair replaces every occurrence of its first text in config.yml, here setting
        // enabled: true and pointing url at the listener.
        start("enabled: false", "enabled: true", "url: \"\"", "url: http://localhost:" + listener.getAddress().getPort());
        // The first row can match Steve only by UUID, the second Griefer only by nick.
        sql("INSERT INTO joinguard_blacklist (uuid, nick, reason) VALUES (?, 'Renamed', 'cheaty'), ('x', 'Griefer', 'spam')", uuid("Steve"));
        play("""
            join Steve 127.0.0.2
            < [Steve] kicked: §cZostałeś zbanowany na tym serwerze.
            < §7Powód: cheaty""");
        assertEquals("POST {\"embeds\":[{\"title\":\"🚫 Zablokowano wejście (blacklista)\",\"description\":\"Steve (`" + uuid("Steve")
            + "`) próbował wejść.\\nPowód bana: cheaty\",\"color\":15158332}]}", posts.poll(10, SECONDS));
        // The nick's case differs from the stored 'Griefer', so the match must ignore case.
        play("""
            join gRIEFER 127.0.0.2
            < [gRIEFER] kicked: §cZostałeś zbanowany na tym serwerze.
            < §7Powód: spam""");
        // With the table gone the lookup fails; the test still expects a kick and no login row.
        sql("DROP TABLE joinguard_blacklist");
        type("join Steve 127.0.0.2");
        assertTrue(expect("[Steve] ").contains("kicked"));
        assertEquals("0", sql("SELECT COUNT(*) FROM joinguard_logins"));
    }

    @Test
    void altOnSeenIpIsKickedUnlessBypassed() throws Exception {
        // The bypass UUID is written in upper case, so it must match regardless of case.
        start("bypass-uuids: []", "bypass-uuids: [" + uuid("Bypass").toUpperCase() + "]");
        play("""
            join Main 127.0.0.3
            < [Main] joined
            join Alt 127.0.0.3
            < [INFO] [9Guard] Alt (IP już widziane u: Main) - akcja: KICK
            < [Alt] kicked: §cWykryto konto alternatywne z tego samego adresu IP.
            join Bypass 127.0.0.3
            < [Bypass] joined""");
    }

    @Test
    void otherActionLetsAltInAndAlertsOps() throws Exception {
        // The action is written in lower case, yet the messages show ALERT.
        start("action: KICK", "action: alert");
        play("""
            join Main 127.0.0.4
            < [Main] joined
            op Main
            join Alt 127.0.0.4
            < [Main] §c[9Guard] §7Alt §7(IP już widziane u: §fMain§7) - akcja: §fALERT
            < [INFO] [9Guard] Alt (IP już widziane u: Main) - akcja: ALERT
            < [Alt] joined""");
    }

    @Test
    void loginKeepsOneRowPerUuidAndIp() throws Exception {
        start();
        // A row with the same UUID and IP but an old nick and last_seen 0 must be updated, not
        // duplicated; last_seen > 0 later prints as 1.
        sql("INSERT INTO joinguard_logins VALUES (?, 'OldNick', '127.0.0.5', 0)", uuid("Steve"));
        // Both joins run on the async pool in either order, hence two waits and ORDER BY ip in the
        // check.
        type("join Steve 127.0.0.5");
        type("join Steve 127.0.0.6");
        expect("[Steve] joined");
        expect("[Steve] joined");
        assertEquals("Steve 127.0.0.5 1,Steve 127.0.0.6 1",
            sql("SELECT GROUP_CONCAT(CONCAT_WS(' ', nick, ip, last_seen > 0) ORDER BY ip) FROM joinguard_logins"));
    }

    @Test
    void liveKickMatchesUuidFirstThenNick() throws Exception {
        // A one-second interval lets the periodic check kick within the 10-second waits.
        start("interval-seconds: 5", "interval-seconds: 1");
        type("join Steve 127.0.0.7");
        type("join Bob 127.0.0.8");
        expect("joined");
        expect("joined");
        // Steve matches the 'uuid' row by UUID and the 'STEVE' row by nick, and the expected
        // reason shows the UUID row wins; Bob matches only by nick.
        sql("INSERT INTO joinguard_blacklist (uuid, nick, reason) VALUES (?, 'Renamed', 'uuid'), ('x', 'STEVE', 'nick'), ('y', 'bob', 'nick')",
            uuid("Steve"));
        String kicks = expect("Natychmiastowy kick (blacklista): ") + expect("Natychmiastowy kick (blacklista): ");
        assertTrue(kicks.contains("Steve - powód: uuid") && kicks.contains("Bob - powód: nick"), kicks);
    }

    @Test
    void commandFillsBlacklistAndAltWhitelist() throws Exception {
        start();
        // The last line checks only the first usage line; the second stays unread in the queue.
        play("""
            9guard blacklist add Griefer za cheaty
            < [CONSOLE] §aDodano wpis: §fGriefer
            join Griefer 127.0.0.10
            < [Griefer] kicked: §cZostałeś zbanowany na tym serwerze.
            < §7Powód: za cheaty
            9guard blacklist list
            < [CONSOLE] §6Wpisy (1):
            < §fGriefer §7- za cheaty
            9guard blacklist remove gRIEFER
            < [CONSOLE] §aUsunięto wpis: §fgRIEFER
            join Griefer 127.0.0.10
            < [Griefer] joined
            9guard altwhitelist add Alt
            < [CONSOLE] §aDodano wpis: §fAlt
            join Alt 127.0.0.10
            < [Alt] joined
            9guard blacklist remove
            < [CONSOLE] §6Użycie 9Guard:""");
        // The console sender's name is stored as added_by, and added_at > 0 prints as 1.
        assertEquals("CONSOLE 1", sql("SELECT CONCAT_WS(' ', added_by, added_at > 0) FROM joinguard_alt_whitelist"));
    }

    /** Each pair of strings is replaced in the bundled config.yml, written before the start. */
    private void start(String... changes) throws Exception {
        String config = Files.readString(CONFIG);
        for (int i = 0; i < changes.length; i += 2) {
            config = config.replace(changes[i], changes[i + 1]);
        }
        // With no changes nothing is written, so the config in the folder must come from the
        // plugin itself.
        if (changes.length > 0) Files.writeString(Files.createDirectories(folder.resolve("plugins/9Guard")).resolve("config.yml"), config);
        // The child reuses the test's classpath and runs in the temp folder, so plugins/9Guard
        // lands there; merged stderr brings log lines into the same queue.
        server = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "org.bukkit.Server")
            .directory(folder.toFile()).redirectErrorStream(true).start();
        console = server.outputWriter(UTF_8);
        new Thread(() -> server.inputReader(UTF_8).lines().forEach(output::add)).start();
        // Blocks until the enable message, so no line is typed before onEnable ends.
        expect("9Guard włączony");
    }

    /** Types each line, but a line after "< " must be the next one printed. */
    private void play(String transcript) throws Exception {
        for (String line : transcript.split("\n")) {
            // The next line must match exactly; any line printed in between fails the test.
            if (line.startsWith("< ")) assertEquals(line.substring(2), next());
            else type(line);
        }
    }

    private void type(String line) throws IOException {
        console.write(line + "\n");
        console.flush();
    }

    private String next() throws InterruptedException {
        String line = output.poll(10, SECONDS);
        return line != null ? line : fail("the server printed nothing more");
    }

    private String expect(String text) throws InterruptedException {
        String line = next();
        // Lines not containing the text are skipped; each read still waits at most 10 seconds.
        return line.contains(text) ? line : expect(text);
    }

    private static String uuid(String nick) {
        return Bukkit.getOfflinePlayer(nick).getUniqueId().toString();
    }

    /** The first column of the first row, if the statement gives rows. */
    private String sql(String statement, Object... params) throws SQLException {
        PreparedStatement prepared = connection.prepareStatement(statement);
        for (int i = 0; i < params.length; i++) {
            prepared.setObject(i + 1, params[i]);
        }
        // execute is true only when the statement gives rows, so DDL and INSERT return null.
        ResultSet rs = prepared.execute() ? prepared.getResultSet() : null;
        return rs != null && rs.next() ? rs.getString(1) : null;
    }
}
