/*
 * Loads the plugin into a Server with a temporary plugins folder, records every root-logger
 * message and every message sent to a fake sender, and checks the plugin's HTTP /execute endpoint.
 * Each test writes a free port and a key into config.yml, dispatches the reload command, then
 * sends requests with the X-Connector-Key header. Commands accepted over HTTP are expected only to
 * be queued, and server.tick() runs them on the test thread. After each test the plugin is
 * disabled and the handler removed, so neither a listener nor log capture carries into the next
 * test.
 */
package fr.renrorel.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plugin as the stand-in server loads it, over HTTP on free loopback ports. */
class TabernaConnectorTest {

    /**
     * JUnit makes a new empty folder for each test, and the plugin's data folder becomes its
     * TabernaConnector subfolder, so every test starts with no config.
     */
    @TempDir
    Path plugins;
    final Server server = new Server();
    /**
     * Thread-safe lists, since records and messages may be added from threads other than the
     * test's, such as those serving HTTP.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    final List<String> messages = new CopyOnWriteArrayList<>();
    boolean admin = true;
    TabernaConnector plugin;

    /**
     * Keeps only the raw message text, without level or formatting, which is what the assertions
     * compare.
     */
    final StreamHandler handler = new StreamHandler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }
    };
    final CommandSender sender = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return admin;
        }

        @Override
        public void sendMessage(String message) {
            messages.add(message);
        }
    };

    @BeforeEach
    void load() throws Exception {
        // Both must come before load: the key warning is logged while the plugin enables, and
        // JavaPlugin.getCommand reaches the server through Bukkit.getServer().
        Logger.getLogger("").addHandler(handler);
        Bukkit.setServer(server);
        plugin = (TabernaConnector) server.load(getClass().getClassLoader(), plugins.toFile());
    }

    @AfterEach
    void disable() {
        // A second call after disableFreesThePort does nothing, because setEnabled only acts when
        // the state changes.
        plugin.setEnabled(false);
        Logger.getLogger("").removeHandler(handler);
    }

    @Test
    void startWritesConfigsAndWaitsForAKey() throws Exception {
        assertTrue(Files.readString(plugins.resolve("TabernaConnector/config.yml")).contains("secret-key: change-me-please"));
        assertTrue(Files.readString(plugins.resolve("bStats/config.yml")).contains("serverUuid"));
        assertTrue(log.contains(" Please change the 'secret-key' in config.yml!"));
        // The YAML text '' gives an empty key, and nothing is expected to listen on the new port.
        assertThrows(ConnectException.class, () -> new Socket("localhost", configureAndReload("''")).close());
    }

    @Test
    void reloadAppliesNewKeyAndPortForAdminsOnly() throws Exception {
        int port = configureAndReload("first-key");
        assertEquals("§aTaberna Connector config reloaded and HTTP server restarted!", messages.get(0));
        // A 400 rather than a 401 shows the key was accepted and only the missing command
        // rejected.
        assertEquals(400, post(port, "first-key", "{}").statusCode());

        admin = false;
        // Refused, so the port and key now in the file are not applied, and first-key still works
        // on the old port.
        configureAndReload("second-key");
        assertEquals("§cYou don't have permission.", messages.get(1));
        assertEquals(400, post(port, "first-key", "{}").statusCode());

        // Expected to answer with the usage line, which PluginCommand.execute sends with <command>
        // replaced by the label when the executor returns false.
        server.dispatchCommand(sender, "taberna-connector help");
        assertEquals("/taberna-connector reload", messages.get(2));
    }

    @Test
    void executeAnswersQueuedAndDispatchesOnTheNextTick() throws Exception {
        int port = configureAndReload("key");
        // The JSON escapes decode to say, a quoted hi, a newline and there, and the echoed command
        // must match that decoded text.
        HttpResponse<String> response = post(port, "key", "{\"command\": \"say \\\"hi\\\"\\nthere\"}");
        JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
        assertEquals(200, response.statusCode());
        assertEquals("queued", body.get("status").getAsString());
        assertEquals("say \"hi\"\nthere", body.get("command").getAsString());
        assertTrue(log.stream().noneMatch(line -> line.startsWith("Executing command")));

        // Runs the queued task here; the server has no say command, so dispatchCommand returns
        // false.
        server.tick();
        assertTrue(log.stream().anyMatch(line -> line.startsWith("Command execution result: false")));
        // reload is registered and PluginCommand.execute always returns true, so the next tick
        // logs true.
        post(port, "key", "{\"command\": \"taberna-connector reload\"}");
        server.tick();
        assertTrue(log.stream().anyMatch(line -> line.startsWith("Command execution result: true")));
    }

    @Test
    void badRequestsGetJsonErrors() throws Exception {
        int port = configureAndReload("key");
        // Each row is expected status, key and body; a null body sends a GET, a null key omits the
        // header, and KEY shows that case matters.
        String[][] cases = {{"405", "key", null}, {"401", null, "{}"}, {"401", "KEY", "{}"},
                {"400", "key", "[1]"}, {"400", "key", "{}"}, {"400", "key", "{\"command\": null}"}};
        for (String[] c : cases) {
            HttpResponse<String> response = post(port, c[1], c[2]);
            assertEquals(Integer.parseInt(c[0]), response.statusCode(), c[2]);
            assertTrue(JsonParser.parseString(response.body()).getAsJsonObject().has("error"));
        }
    }

    @Test
    void disableFreesThePort() throws Exception {
        int port = configureAndReload("key");
        plugin.setEnabled(false);
        assertThrows(ConnectException.class, () -> new Socket("localhost", port).close());
    }

    int configureAndReload(String key) throws Exception {
        int port;
        // Port 0 lets the system pick a free port, and the socket is closed so the plugin can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Replaces the whole file: port 50123 with key first-key gives port: 50123, then
        // secret-key: first-key on the next line.
        Files.writeString(plugins.resolve("TabernaConnector/config.yml"), "port: " + port + "\nsecret-key: " + key);
        // Sent as the test's sender, so whether it applies depends on the admin flag.
        server.dispatchCommand(sender, "taberna-connector reload");
        return port;
    }

    /** A GET when the body is null. */
    static HttpResponse<String> post(int port, String key, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/execute"));
        request = body == null ? request.GET() : request.POST(HttpRequest.BodyPublishers.ofString(body));
        request = key == null ? request : request.header("X-Connector-Key", key);
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
