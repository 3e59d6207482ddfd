/*
 * Stand-in for the GeoServer REST calls that GeoServerRegistrationService makes. GeoServer is a map
 * server and is not rebuilt here: this keeps each uploaded shapefile ZIP in a folder, one file per
 * data store, and answers for the layer of the same name while that file is there. Every request
 * needs Basic auth with the user and password it was started with.
 *
 * Start: java -cp stubs/target/stubs.jar stubs.geoserver.GeoServerStandIn PORT USER PASSWORD FOLDER
 */
package stubs.geoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** A localhost HTTP server answering GeoServer's layer, data store and shapefile upload calls. */
public class GeoServerStandIn {

  private static final Pattern LAYER = Pattern.compile(".*/rest/workspaces/([^/]+)/layers/([^/]+)");
  private static final Pattern STORE =
      Pattern.compile(".*/rest/workspaces/([^/]+)/datastores/([^/]+)");
  private static final Pattern UPLOAD =
      Pattern.compile(".*/rest/workspaces/([^/]+)/datastores/([^/]+)/file\\.shp");

  private final HttpServer server;
  private final String authorization;
  private final Path folder;
  private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

  public GeoServerStandIn(int port, String user, String password, Path folder) throws IOException {
    this.authorization = "Basic " + Base64.getEncoder()
        .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    this.folder = folder;
    this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 4) {
      System.err.println("Usage: GeoServerStandIn PORT USER PASSWORD FOLDER");
      System.exit(2);
    }
    GeoServerStandIn standIn =
        new GeoServerStandIn(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args[3]));
    standIn.start();
    System.out.println("GeoServer stand-in on http://localhost:" + standIn.getPort() + "/geoserver");
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** Every request so far, as "METHOD uri". */
  public List<String> getRequests() {
    return requests;
  }

  /** Where the ZIP of a data store is kept; its layer is registered while the file exists. */
  public Path storeZip(String workspace, String name) {
    return folder.resolve(workspace).resolve(name + ".zip");
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    requests.add(method + " " + exchange.getRequestURI());
    Matcher matcher;
    int status;
    if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      status = 401;
    } else if (method.equals("GET") && (matcher = LAYER.matcher(path)).matches()) {
      status = Files.exists(storeZip(matcher.group(1), matcher.group(2))) ? 200 : 404;
    } else if (method.equals("DELETE") && (matcher = STORE.matcher(path)).matches()) {
      status = Files.deleteIfExists(storeZip(matcher.group(1), matcher.group(2))) ? 200 : 404;
    } else if (method.equals("PUT") && (matcher = UPLOAD.matcher(path)).matches()) {
      status = upload(exchange, storeZip(matcher.group(1), matcher.group(2)));
    } else {
      status = 404;
    }
    System.out.println(method + " " + exchange.getRequestURI() + " -> " + status);
    byte[] body = ("HTTP " + status).getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** Keeps a ZIP that holds a .shp entry: 201; anything else: 400. */
  private int upload(HttpExchange exchange, Path zip) throws IOException {
    byte[] body = exchange.getRequestBody().readAllBytes();
    if (!"application/zip".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
      return 400;
    }
    boolean hasShp = false;
    try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(body))) {
      for (ZipEntry entry; (entry = entries.getNextEntry()) != null; ) {
        hasShp |= entry.getName().toLowerCase().endsWith(".shp");
      }
    } catch (IOException e) {
      return 400;
    }
    if (!hasShp) {
      return 400;
    }
    Files.createDirectories(zip.getParent());
    Files.write(zip, body);
    return 201;
  }
}
