package com.dradavan.shadowalien.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/**
 * Stand-in for the game's notification server, on this machine's loopback. Its data file maps
 * each account token it knows to {items, preferences}. GET /shadow-alien/api/notifications?page=1
 * answers 401 without a known Bearer token, else 200 with that account's items and preferences
 * and serverNow, the current time; 500 when the data file can't be read.
 */
public final class NotificationServer implements AutoCloseable {
  private final HttpServer server;

  public NotificationServer(Path data) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/shadow-alien/api/notifications", exchange -> {
      int status;
      byte[] body = new byte[0];
      try {
        JSONObject accounts = new JSONObject(Files.readString(data));
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        JSONObject account = authorization.startsWith("Bearer ") ? accounts.optJSONObject(authorization.substring(7)) : null;
        if (!"page=1".equals(exchange.getRequestURI().getQuery())) {
          status = 404;
        } else if (account == null) {
          status = 401;
        } else {
          body = new JSONObject()
            .put("items", account.getJSONArray("items"))
            .put("preferences", account.getJSONObject("preferences"))
            .put("serverNow", System.currentTimeMillis())
            .toString().getBytes(StandardCharsets.UTF_8);
          status = 200;
        }
      } catch (Exception error) {
        status = 500;
      }
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
  }

  /** The base address to give the app's shadowalien.notifications setting. */
  public String base() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
