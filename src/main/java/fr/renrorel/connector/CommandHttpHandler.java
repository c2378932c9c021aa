/*
 * Serves an HTTP endpoint that accepts an authenticated JSON POST and runs its command on the
 * server console. handle checks the method, then compares the X-Connector-Key header with the
 * configured key, reads the UTF-8 body, takes the command field, and schedules the dispatch on the
 * main server thread through the Bukkit scheduler. Each rejection writes a JSON error through
 * sendResponse. A 200 reply only means the command was queued: its outcome is logged later by the
 * scheduled task and never returned to the caller. escapeJson keeps echoed text from breaking the
 * hand-built JSON replies.
 */
package fr.renrorel.connector;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class CommandHttpHandler implements HttpHandler {

    private final JavaPlugin plugin;
    /**
     * Compared with String.equals against the header and fixed for this handler's lifetime, so a
     * new key applies only when a new handler is built.
     */
    private final String secretKey;
    private final boolean debugMode;

    public CommandHttpHandler(JavaPlugin plugin, String secretKey, boolean debugMode) {
        this.plugin = plugin;
        this.secretKey = secretKey;
        this.debugMode = debugMode;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (debugMode) {
                plugin.getLogger().info("[DEBUG] Received " + exchange.getRequestMethod() + " request from " + exchange.getRemoteAddress());
            }

            // Only POST passes; any other method, e.g. GET, gets 405 before the key is looked at,
            // so no body is read.
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                if (debugMode) {
                    plugin.getLogger().warning("[DEBUG] Rejected non-POST request: " + exchange.getRequestMethod());
                }
                sendResponse(exchange, 405, "{\"error\": \"Method Not Allowed\"}");
                return;
            }

            // getFirst returns null when the header is absent; if the header is repeated, only its
            // first value is checked.
            String authHeader = exchange.getRequestHeaders().getFirst("X-Connector-Key");

            if (debugMode) {
                plugin.getLogger().info("[DEBUG] Auth header present: " + (authHeader != null));
            }

            // A missing or mismatched key is logged at warning level whether or not debug mode is
            // on, together with the caller's address.
            if (authHeader == null || !authHeader.equals(secretKey)) {
                plugin.getLogger().warning("Unauthorized access attempt from " + exchange.getRemoteAddress());
                sendResponse(exchange, 401, "{\"error\": \"Unauthorized\"}");
                return;
            }

            String requestBody;
            try {
                InputStreamReader isr = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8);
                BufferedReader br = new BufferedReader(isr);
                // Lines are rejoined with \n, so CRLF endings become LF; an empty body yields an
                // empty string, which the parse step below rejects with 400.
                requestBody = br.lines().collect(Collectors.joining("\n"));

                if (debugMode) {
                    plugin.getLogger().info("[DEBUG] Request body: " + requestBody);
                }
            } catch (Exception e) {
                plugin.getLogger().severe("Error reading request body: " + e.getMessage());
                if (debugMode) {
                    e.printStackTrace();
                }
                sendResponse(exchange, 400, "{\"error\": \"Failed to read request body\"}");
                return;
            }

            String command;
            try {
                // getAsJsonObject throws for a top-level array or primitive, and getAsString
                // throws for a nested object as the command value; both reach the catch and
                // produce 400.
                JsonObject json = JsonParser.parseString(requestBody).getAsJsonObject();
                if (!json.has("command")) {
                    if (debugMode) {
                        plugin.getLogger().warning("[DEBUG] Request missing 'command' field");
                    }
                    sendResponse(exchange, 400, "{\"error\": \"Missing 'command' field\"}");
                    return;
                }
                // A numeric value such as 5 is accepted and becomes the string "5".
                command = json.get("command").getAsString();

                if (debugMode) {
                    plugin.getLogger().info("[DEBUG] Parsed command: '" + command + "'");
                }
            } catch (Exception e) {
                plugin.getLogger().severe("Error parsing JSON: " + e.getMessage());
                if (debugMode) {
                    e.printStackTrace();
                }
                sendResponse(exchange, 400, "{\"error\": \"Invalid JSON: " + escapeJson(e.getMessage()) + "\"}");
                return;
            }

            // Schedule the command on the main thread
            try {
                // runTask queues the lambda for a later main-thread tick, so dispatchCommand runs
                // on the server thread rather than on the HTTP executor thread, and this thread
                // does not wait for it.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    try {
                        plugin.getLogger().info("Executing command via API: " + command);
                        long startTime = System.currentTimeMillis();
                        // Runs with the console sender's permissions; false means the command was
                        // not handled, which is different from the exception caught below.
                        boolean success = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                        long executionTime = System.currentTimeMillis() - startTime;

                        plugin.getLogger().info("Command execution result: " + success + " (took " + executionTime + "ms)");

                        if (!success && debugMode) {
                            plugin.getLogger().warning("[DEBUG] Command failed to execute properly: " + command);
                        }
                    } catch (Exception e) {
                        plugin.getLogger().severe("Exception during command execution: " + e.getMessage());
                        if (debugMode) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                // Reached when the scheduler refuses the task, e.g. when the plugin is already
                // disabled; the client then gets 500 instead of "queued".
                plugin.getLogger().severe("Failed to schedule command execution: " + e.getMessage());
                if (debugMode) {
                    e.printStackTrace();
                }
                sendResponse(exchange, 500, "{\"error\": \"Failed to schedule command: " + escapeJson(e.getMessage()) + "\"}");
                return;
            }

            // Sent right after scheduling, so the 200 can arrive before the command has run; the
            // command text is echoed escaped.
            sendResponse(exchange, 200, "{\"status\": \"queued\", \"command\": \"" + escapeJson(command) + "\"}");

            if (debugMode) {
                plugin.getLogger().info("[DEBUG] Response sent successfully");
            }

        } catch (Exception e) {
            plugin.getLogger().severe("Unexpected error in CommandHttpHandler: " + e.getMessage());
            if (debugMode) {
                e.printStackTrace();
            }
            // This can fail again, e.g. if headers were already sent before the exception; that
            // second failure is only logged.
            try {
                sendResponse(exchange, 500, "{\"error\": \"Internal server error: " + escapeJson(e.getMessage()) + "\"}");
            } catch (IOException responseError) {
                plugin.getLogger().severe("Failed to send error response: " + responseError.getMessage());
            }
        }
    }

    // Escapes a value for embedding inside a JSON string literal
    private static String escapeJson(String value) {
        // String.valueOf turns a null exception message into "null" instead of throwing.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private void sendResponse(HttpExchange exchange, int statusCode, String response) throws IOException {
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // Uses the UTF-8 byte length rather than the char count, so Content-Length stays correct
        // for multi-byte text; closing the stream below ends the exchange.
        exchange.sendResponseHeaders(statusCode, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
