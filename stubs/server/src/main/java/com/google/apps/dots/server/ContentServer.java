// Stands in for the app's content server: an HTTP server on this machine that answers, under
// <base>/producer, the API calls of the app's DotsClient, SyncResponseHandler and AttachmentStore.
package com.google.apps.dots.server;

import com.google.protos.dots.DotsShared.ApplicationSummaryResults;
import com.google.protos.dots.DotsShared.Post;
import com.google.protos.dots.DotsShared.PostSummaryResults;
import com.google.protos.dots.DotsSync.SyncRequestHeader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ContentServer {
  private static final String API = "/producer/api/";
  private static final String ATTACHMENT = "/producer/attachment/";
  private static final String PROTO = "application/x-protobuf";

  private final HttpServer http;
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private final Content content;
  private final UserState state;

  private ContentServer(HttpServer http, Content content) {
    this.http = http;
    this.content = content;
    state = new UserState(content);
    http.createContext(API, this::handleApi);
    http.createContext(ATTACHMENT, this::handleAttachment);
    http.setExecutor(executor);
  }

  /** Starts on the loopback address; port 0 picks a free port. */
  public static ContentServer start(int port, File dataDir) throws IOException {
    HttpServer http = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    ContentServer server = new ContentServer(http,
        new Content(dataDir, "http://127.0.0.1:" + http.getAddress().getPort()));
    http.start();
    return server;
  }

  /** Arguments: [port, default any] [data folder, default stubs/server/data]. */
  public static void main(String[] args) throws IOException {
    ContentServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
        new File(args.length > 1 ? args[1] : "stubs/server/data"));
    System.out.println(server.getBaseUrl());
  }

  public int getPort() {
    return http.getAddress().getPort();
  }

  /** The custom server URL to give the app. */
  public String getBaseUrl() {
    return "http://127.0.0.1:" + getPort();
  }

  /** The user's state; read it under its lock. */
  public UserState getState() {
    return state;
  }

  public void stop() {
    http.stop(0);
    executor.shutdownNow();
  }

  private void handleApi(HttpExchange exchange) throws IOException {
    try {
      if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
        send(exchange, 401, null, null);
        return;
      }
      if (upgradeRequired(exchange.getRequestHeaders().getFirst("X-Dots-Upgrade-Version"))) {
        exchange.getResponseHeaders().set("X-Dots-Upgrade-Required", "true");
        send(exchange, 204, null, null);
        return;
      }
      String path = exchange.getRequestURI().getPath().substring(API.length());
      Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
      boolean post = exchange.getRequestMethod().equals("POST");
      byte[] body;
      if (post && path.equals("v2/sync")) {
        SyncRequestHeader request = SyncRequestHeader.parseFrom(exchange.getRequestBody());
        synchronized (state) {
          body = state.sync(request);
        }
      } else if (!post && path.startsWith("appsummary/")) {
        ContentData.Edition edition = content.edition(path.substring("appsummary/".length()));
        ApplicationSummaryResults.Builder results = ApplicationSummaryResults.newBuilder();
        if (edition != null) {
          results.addResultBuilder().setSummary(Content.appSummary(edition));
        }
        body = edition == null ? null : results.build().toByteArray();
      } else if (!post && path.startsWith("posts/")) {
        Post found = content.posts.get(path.substring("posts/".length()));
        body = found == null ? null
            : content.postResult(found, "true".equals(query.get("preview"))).toByteArray();
      } else if (!post && path.equals("posts") && query.containsKey("q")) {
        ContentData.Edition family =
            query.containsKey("appFamilyId") ? content.edition(query.get("appFamilyId")) : null;
        PostSummaryResults.Builder results = PostSummaryResults.newBuilder();
        for (Post candidate : content.posts.values()) {
          if ((family == null || family.getApplication().getAppId().equals(candidate.getAppId()))
              && Content.matches(query.get("q"), Content.text(candidate))) {
            results.addSummaryBuilder().setSummary(candidate.getSummary());
          }
        }
        body = results.build().toByteArray();
      } else {
        send(exchange, 404, null, null);
        return;
      }
      // No content when the id names nothing.
      send(exchange, body == null ? 204 : 200, body, PROTO);
    } catch (Exception e) {
      e.printStackTrace();
      send(exchange, 500, null, null);
    }
  }

  /** <base>/producer/attachment/<attachment id>/<transform>: the file, which the app transforms. */
  private void handleAttachment(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring(ATTACHMENT.length());
    File file = content.attachmentFile(path.split("/")[0]);
    if (file == null) {
      send(exchange, 404, null, null);
    } else {
      String type = URLConnection.guessContentTypeFromName(file.getName());
      send(exchange, 200, Files.readAllBytes(file.toPath()),
          type == null ? "application/octet-stream" : type);
    }
  }

  private boolean upgradeRequired(String clientVersion) {
    if (!content.settings.hasMinimumUpgradeVersion()) {
      return false;
    }
    try {
      return Integer.parseInt(clientVersion) < content.settings.getMinimumUpgradeVersion();
    } catch (NumberFormatException e) {
      return true;
    }
  }

  private static Map<String, String> query(String rawQuery) {
    Map<String, String> query = new HashMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        String[] keyValue = pair.split("=", 2);
        query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
            keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
      }
    }
    return query;
  }

  /** The app takes a 200, 204 or 302 without X-Producer for a captive network, i.e. offline. */
  private static void send(HttpExchange exchange, int status, byte[] body, String type)
      throws IOException {
    exchange.getResponseHeaders().set("X-Producer", "content-server stand-in");
    if (body == null || body.length == 0) {
      exchange.sendResponseHeaders(status, -1);
    } else {
      exchange.getResponseHeaders().set("Content-Type", type);
      if (type.equals(PROTO)) {
        exchange.getResponseHeaders().set("X-Dots-Proto-Length", Integer.toString(body.length));
      }
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
    exchange.close();
  }
}
