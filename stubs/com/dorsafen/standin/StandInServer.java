// Stand-in for the servers the app talks to (media CDN, analytics collector, DRM licence server,
// SSM session server), on 127.0.0.1 for the launcher and the tests. Media files come from
// src/test/resources/media; collector posts are recorded and answered with a settable status; the
// licence and SSM servers record each request and always refuse it.
package com.dorsafen.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandInServer {
  public static final int PORT = 18080;
  private static StandInServer instance;

  /** One request as the server received it. */
  public static final class Request {
    public final String method;
    public final String path;
    public final Map<String, List<String>> headers;
    public final String body;

    Request(String method, String path, Map<String, List<String>> headers, String body) {
      this.method = method;
      this.path = path;
      this.headers = headers;
      this.body = body;
    }

    public String header(String name) {
      List<String> values = headers.get(name);
      return values == null || values.isEmpty() ? null : values.get(0);
    }
  }

  private final File mediaRoot = new File("src/test/resources/media").getAbsoluteFile();
  private final List<Request> requests = new ArrayList<>();
  private volatile int collectorStatus = 200;

  private StandInServer() {}

  /**
   * Robolectric loads this class once for each sandbox (test configuration) in a JVM, and the port is
   * one: this property names the sandbox whose server has it, and a server that loses it stops.
   */
  private static final String OWNER = "com.dorsafen.standin.owner";
  private static final String SANDBOX = Integer.toHexString(System.identityHashCode(StandInServer.class));

  public static synchronized StandInServer start() throws IOException {
    if (instance == null || !SANDBOX.equals(System.getProperty(OWNER))) {
      System.setProperty(OWNER, SANDBOX);
      StandInServer server = new StandInServer();
      HttpServer http = bind();
      http.createContext("/", server::handle);
      http.setExecutor(Executors.newCachedThreadPool());
      http.start();
      Thread owner = new Thread(() -> {
        while (SANDBOX.equals(System.getProperty(OWNER))) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            return;
          }
        }
        http.stop(0);
      });
      owner.setDaemon(true);
      owner.start();
      instance = server;
    }
    return instance;
  }

  /** Several builds may share this machine: waits up to two minutes for the fixed port. */
  private static HttpServer bind() throws IOException {
    for (int attempt = 0; ; attempt++) {
      try {
        return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
      } catch (java.net.BindException e) {
        if (attempt == 240) {
          throw e;
        }
        try {
          Thread.sleep(500);
        } catch (InterruptedException interrupted) {
          Thread.currentThread().interrupt();
          throw e;
        }
      }
    }
  }

  public String url(String path) {
    return "http://127.0.0.1:" + PORT + path;
  }

  public synchronized List<Request> requests() {
    return new ArrayList<>(requests);
  }

  public synchronized void clear() {
    requests.clear();
    collectorStatus = 200;
  }

  public void collectorStatus(int status) {
    collectorStatus = status;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    synchronized (this) {
      requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestHeaders(), body));
    }
    try {
      if (path.startsWith("/media/")) {
        serveFile(exchange, new File(mediaRoot, path.substring("/media/".length())));
      } else if (path.startsWith("/collector/")) {
        send(exchange, collectorStatus, "{}".getBytes(StandardCharsets.UTF_8));
      } else if (path.startsWith("/licence/") || path.startsWith("/ssm/")) {
        send(exchange, 403, "{\"errorCode\":403,\"message\":\"refused\"}".getBytes(StandardCharsets.UTF_8));
      } else {
        send(exchange, 404, new byte[0]);
      }
    } finally {
      exchange.close();
    }
  }

  private void serveFile(HttpExchange exchange, File file) throws IOException {
    if (!file.isFile() || !file.getCanonicalPath().startsWith(mediaRoot.getCanonicalPath())) {
      send(exchange, 404, new byte[0]);
      return;
    }
    byte[] data = Files.readAllBytes(file.toPath());
    String range = exchange.getRequestHeaders().getFirst("Range");
    int from = 0;
    int to = data.length - 1;
    int status = 200;
    if (range != null && range.startsWith("bytes=")) {
      String[] bounds = range.substring(6).split("-", -1);
      from = Integer.parseInt(bounds[0]);
      if (!bounds[1].isEmpty()) {
        to = Math.min(to, Integer.parseInt(bounds[1]));
      }
      status = 206;
      exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
    }
    exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
    byte[] part = new byte[Math.max(0, to - from + 1)];
    System.arraycopy(data, from, part, 0, part.length);
    send(exchange, status, part);
  }

  private static String contentType(String name) {
    if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
    if (name.endsWith(".mpd")) return "application/dash+xml";
    if (name.endsWith(".mp4") || name.endsWith(".m4s")) return "video/mp4";
    if (name.endsWith(".ts")) return "video/mp2t";
    if (name.endsWith(".vtt")) return "text/vtt";
    if (name.endsWith(".jpg")) return "image/jpeg";
    return "application/octet-stream";
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    boolean head = "HEAD".equals(exchange.getRequestMethod());
    if (head) {
      exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
    }
    exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
    if (!head) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
  }
}
