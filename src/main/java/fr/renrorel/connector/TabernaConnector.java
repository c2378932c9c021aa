/*
 * Bukkit plugin that runs an embedded HTTP server whose /execute context hands requests to
 * CommandHttpHandler. Starting reads port, secret-key and debug from the config and builds the
 * server and its thread pool; onDisable and the reload subcommand tear both down through
 * stopHttpServer. The server and executor fields are the shared state: stopHttpServer nulls them
 * so a later start can rebuild them, and reload re-reads the config before restarting so new
 * settings take effect.
 */
package fr.renrorel.connector;

import com.sun.net.httpserver.HttpServer;

import org.bstats.bukkit.Metrics;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class TabernaConnector extends JavaPlugin {

    private HttpServer server;
    private ExecutorService executor;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so startHttpServer has values
        // to read.
        saveDefaultConfig();

        // Initialize bStats
        int pluginId = 29509; // bStats plugin ID for Taberna Connector
        new Metrics(this, pluginId);

        // Register /taberna-connector reload command
        this.getCommand("taberna-connector").setExecutor(this);

        startHttpServer();
    }

    @Override
    public void onDisable() {
        stopHttpServer();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only the reload subcommand is handled; returning false otherwise makes Bukkit show the
        // command's usage.
        if (command.getName().equalsIgnoreCase("taberna-connector") && args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("taberna-connector.admin")) {
                sender.sendMessage("§cYou don't have permission.");
                return true;
            }
            // The config is reloaded first so the restart sees new values, and the server is
            // stopped before starting so the old one releases the port.
            reloadConfig();
            stopHttpServer();
            startHttpServer();
            sender.sendMessage("§aTaberna Connector config reloaded and HTTP server restarted!");
            return true;
        }
        return false;
    }

    private void startHttpServer() {
        // When a key is missing, the port defaults to 8081 and debug to off.
        int port = getConfig().getInt("port", 8081);
        String secretKey = getConfig().getString("secret-key");
        boolean debugMode = getConfig().getBoolean("debug", false);

        // On this path server and executor stay null, so nothing listens until a reload with a
        // different key.
        if (secretKey == null || secretKey.isBlank() || secretKey.equals("change-me-please")) {
            getLogger().warning("--------------------------------------------------");
            getLogger().warning(" TabernaConnector: Security Warning");
            getLogger().warning(" Please change the 'secret-key' in config.yml!");
            getLogger().warning(" The HTTP server will not start until it is set.");
            getLogger().warning("--------------------------------------------------");
            return;
        }

        if (debugMode) {
            getLogger().info("Debug mode is ENABLED - verbose logging active");
        }

        try {
            // Binds every interface on the port; a backlog of 0 selects the system default.
            server = HttpServer.create(new InetSocketAddress(port), 0);
            server.createContext("/execute", new CommandHttpHandler(this, secretKey, debugMode));
            // The cached pool adds a thread per concurrent request and reuses idle ones.
            executor = Executors.newCachedThreadPool();
            server.setExecutor(executor);
            server.start();
            getLogger().info("Taberna Connector HTTP Server started on port " + port);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not start HTTP Server on port " + port, e);
        }
    }

    private void stopHttpServer() {
        if (server != null) {
            // stop(0) closes the listener without waiting for open exchanges; shutdownNow below
            // then interrupts any handler still running.
            server.stop(0);
            server = null;
            getLogger().info("Taberna Connector HTTP Server stopped.");
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
