package com.elmevia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's two servers, one small HTTPS server on 127.0.0.1:443 (the JVM's
 * jdk.net.hosts.file points both names here; its javax.net.ssl.trustStore is standin.p12):
 * <ul>
 * <li>content-cdn.example: GET /v1/work/examples lists the clips in the examples folder
 * (each &lt;id&gt;.mp4 with its &lt;id&gt;.png thumbnail) as the examples JSON, or answers the
 * folder's list.json as it is when it holds one; GET
 * /v1/work/examples/&lt;file&gt; serves that file. No examples folder answers 404.</li>
 * <li>file-storage.example: a multipart POST to / stores the "file" part under the storage
 * folder at the path its "key" part names; GET /&lt;path&gt; serves it back.</li>
 * </ul>
 * Start it from the project folder with {@code java -cp target/classes
 * com.elmevia.standin.StandInServer [storage folder]}.
 */
public final class StandInServer {
  public static final File HOME = new File("stubs/com/elmevia/standin");
  public static final File EXAMPLES = new File(HOME, "examples");
  private static final String EXAMPLES_PATH = "/v1/work/examples";

  private final File examplesDir;
  private final File storageDir;
  private HttpsServer server;
  private ExecutorService executor;

  public StandInServer(File examplesDir, File storageDir) {
    this.examplesDir = examplesDir;
    this.storageDir = storageDir;
  }

  public static void main(String[] args) throws Exception {
    File storage = new File(args.length > 0 ? args[0] : "target/file-storage");
    new StandInServer(EXAMPLES, storage).start();
    System.out.println("Stand-in server on https://127.0.0.1:443, storing into " + storage);
  }

  public File getStorageDir() {
    return storageDir;
  }

  public void start() throws Exception {
    char[] password = "standin".toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(new File(HOME, "standin.p12"))) {
      keyStore.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    executor = Executors.newCachedThreadPool();
    server.setExecutor(executor);
    server.createContext("/", this::handle);
    server.start();
  }

  public void stop() {
    if (server != null) {
      server.stop(0);
      executor.shutdownNow();
      server = null;
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
      String path = exchange.getRequestURI().getPath();
      if (host.equals("content-cdn.example") && path.equals(EXAMPLES_PATH)) {
        if (!examplesDir.isDirectory()) {
          send(exchange, 404, new byte[0]);
        } else if (new File(examplesDir, "list.json").isFile()) {
          sendFile(exchange, new File(examplesDir, "list.json"));
        } else {
          send(exchange, 200, examplesJson().getBytes(StandardCharsets.UTF_8));
        }
      } else if (host.equals("content-cdn.example") && path.startsWith(EXAMPLES_PATH + "/")) {
        sendFile(exchange, new File(examplesDir, path.substring(EXAMPLES_PATH.length() + 1)));
      } else if (host.equals("file-storage.example") && exchange.getRequestMethod().equals("POST")) {
        upload(exchange);
      } else if (host.equals("file-storage.example")) {
        sendFile(exchange, new File(storageDir, path.substring(1)));
      } else {
        send(exchange, 404, new byte[0]);
      }
    } finally {
      exchange.close();
    }
  }

  /** {"data":{"packages":[{"id":1,"thumbnail":"...1.png","video_path":"...1.mp4"},...]}} */
  private String examplesJson() {
    String[] clips = examplesDir.list((dir, name) -> name.endsWith(".mp4"));
    Arrays.sort(clips);
    StringBuilder json = new StringBuilder("{\"data\":{\"packages\":[");
    for (int i = 0; i < clips.length; i++) {
      String id = clips[i].substring(0, clips[i].length() - 4);
      String base = "https://content-cdn.example" + EXAMPLES_PATH + "/" + id;
      json.append(i == 0 ? "" : ",").append("{\"id\":").append(id)
          .append(",\"thumbnail\":\"").append(base).append(".png\"")
          .append(",\"video_path\":\"").append(base).append(".mp4\"}");
    }
    return json.append("]}}").toString();
  }

  /** Stores the "file" part at the path the "key" part names; a key naming a folder is refused. */
  private void upload(HttpExchange exchange) throws IOException {
    String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
    int at = type.indexOf("boundary=");
    if (at < 0) {
      send(exchange, 400, new byte[0]);
      return;
    }
    byte[] body = readAll(exchange.getRequestBody());
    byte[] delimiter = ("\r\n--" + type.substring(at + 9).replace("\"", ""))
        .getBytes(StandardCharsets.ISO_8859_1);
    String key = null;
    byte[] file = null;
    // The body starts with the delimiter less its CRLF; each part runs to the next delimiter.
    int start = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
    while (start >= 0) {
      int partStart = start + delimiter.length;
      int end = indexOf(body, delimiter, partStart);
      if (end < 0) {
        break;
      }
      int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
      String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
      byte[] content = Arrays.copyOfRange(body, headersEnd + 4, end);
      if (headers.contains("name=\"key\"")) {
        key = new String(content, StandardCharsets.UTF_8);
      } else if (headers.contains("name=\"file\"")) {
        file = content;
      }
      start = end + 2;
    }
    if (key == null || file == null || key.isEmpty() || key.endsWith("/")) {
      send(exchange, 400, new byte[0]);
      return;
    }
    File target = new File(storageDir, key);
    target.getParentFile().mkdirs();
    Files.write(target.toPath(), file);
    send(exchange, 200, ("{\"key\":\"" + key + "\"}").getBytes(StandardCharsets.UTF_8));
  }

  private static void sendFile(HttpExchange exchange, File file) throws IOException {
    if (file.isFile()) {
      send(exchange, 200, Files.readAllBytes(file.toPath()));
    } else {
      send(exchange, 404, new byte[0]);
    }
  }

  private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) {
        if (data[i + j] != pattern[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }
}
