// Stand-in for the platform's API server (MeooConfig.baseUrl), which can't be reached here.
// Serves the three endpoints that the app calls over HTTPS on localhost (plain HTTP when no
// keystore is given), answers from its own data and keeps each JSON body that it receives, one
// line each in its record file.
//
// Start: java stubs/apiserver/ApiServer.java PORT KEYSTORE.p12 RECORD_FILE [LATEST_CODE LATEST_NAME]
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer {
  public static final String RUNTIME_EVENT_PATH = "/api/agent/app-runtime-event";
  public static final String CRASH_REPORT_PATH = "/api/agent/crash-report";
  private static final Pattern UPDATE_INFO_PATH =
      Pattern.compile("/api/agent/build/apk/([^/]+)/update-info");
  private static final Pattern VERSION_CODE = Pattern.compile("(?:^|&)currentVersionCode=(\\d+)");
  private static final char[] PASSWORD = "changeit".toCharArray();

  private final HttpServer server;
  private final Path recordFile;
  private final long latestVersionCode;
  private final String latestVersionName;
  private final List<String[]> received = new ArrayList<>();
  private volatile boolean available = true;

  public ApiServer(int port, String keystore, Path recordFile, long latestVersionCode,
      String latestVersionName) throws Exception {
    this.recordFile = recordFile;
    this.latestVersionCode = latestVersionCode;
    this.latestVersionName = latestVersionName;
    InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
    if (keystore == null) {
      server = HttpServer.create(address, 0);
    } else {
      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(keystore)) {
        keys.load(in, PASSWORD);
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keys, PASSWORD);
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(kmf.getKeyManagers(), null, null);
      HttpsServer https = HttpsServer.create(address, 0);
      https.setHttpsConfigurator(new HttpsConfigurator(tls));
      server = https;
    }
    server.createContext("/api/agent/", this::handle);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  /** While unavailable, every endpoint answers 503; POST bodies are still recorded. */
  public void setAvailable(boolean available) {
    this.available = available;
  }

  /** The JSON bodies received on a path, oldest first. */
  public synchronized List<String> received(String path) {
    List<String> bodies = new ArrayList<>();
    for (String[] entry : received) {
      if (entry[0].equals(path)) {
        bodies.add(entry[1]);
      }
    }
    return bodies;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String method = exchange.getRequestMethod();
    Matcher update = UPDATE_INFO_PATH.matcher(path);
    if (method.equals("POST")
        && (path.equals(RUNTIME_EVENT_PATH) || path.equals(CRASH_REPORT_PATH))) {
      record(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      answer(exchange, available ? 200 : 503, "{\"success\":" + available + "}");
    } else if (method.equals("GET") && update.matches()) {
      answer(exchange, available ? 200 : 503, available ? updateInfo(exchange) : "{\"success\":false}");
    } else {
      answer(exchange, 404, "{\"success\":false,\"message\":\"not found\"}");
    }
  }

  private String updateInfo(HttpExchange exchange) {
    String query = exchange.getRequestURI().getRawQuery();
    Matcher current = VERSION_CODE.matcher(query == null ? "" : query);
    long currentVersionCode = current.find() ? Long.parseLong(current.group(1)) : 0L;
    boolean updateAvailable = latestVersionCode > currentVersionCode;
    return "{\"success\":true,\"data\":{\"updateAvailable\":" + updateAvailable
        + ",\"latestVersion\":{\"versionCode\":" + latestVersionCode
        + ",\"versionName\":\"" + latestVersionName + "\"}"
        + ",\"downloadUrl\":\"https://localhost:" + server.getAddress().getPort()
        + "/downloads/app-" + latestVersionName + ".apk\"}}";
  }

  private synchronized void record(String path, String body) throws IOException {
    received.add(new String[] {path, body});
    if (recordFile != null) {
      Files.writeString(recordFile, "POST " + path + " " + body.replace('\n', ' ') + "\n",
          StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
  }

  private static void answer(HttpExchange exchange, int code, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  public static void main(String[] args) throws Exception {
    new ApiServer(Integer.parseInt(args[0]), args[1], Path.of(args[2]),
        args.length > 3 ? Long.parseLong(args[3]) : 2L, args.length > 4 ? args[4] : "1.1.0");
    System.out.println("API server stand-in on https://localhost:" + args[0]);
  }
}
