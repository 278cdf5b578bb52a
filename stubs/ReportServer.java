// Stand-in for the lifecycle report server (REPORT_URL), which can't be had here: an HTTP server
// on loopback that takes the POST to /apk_lifecycle_log.php, keeps and prints each body with its
// Cookie and User-Agent headers, and answers 200. Start by hand: java stubs/ReportServer.java PORT
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ReportServer implements AutoCloseable {
  /** One received report. */
  public static final class Report {
    public final String body;
    public final String cookie;
    public final String userAgent;

    Report(String body, String cookie, String userAgent) {
      this.body = body;
      this.cookie = cookie;
      this.userAgent = userAgent;
    }

    @Override
    public String toString() {
      return "Cookie: " + cookie + "\nUser-Agent: " + userAgent + "\n" + body;
    }
  }

  public final List<Report> reports = new CopyOnWriteArrayList<>();
  private final HttpServer server;

  public ReportServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/apk_lifecycle_log.php", exchange -> {
      Report report = new Report(
          new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
          exchange.getRequestHeaders().getFirst("Cookie"),
          exchange.getRequestHeaders().getFirst("User-Agent"));
      reports.add(report);
      System.out.println(report);
      byte[] ok = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, ok.length);
      exchange.getResponseBody().write(ok);
      exchange.close();
    });
    server.start();
  }

  /** The URL to hand the app as the vallemex.report.url system property. */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/apk_lifecycle_log.php";
  }

  @Override
  public void close() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    ReportServer server = new ReportServer(Integer.parseInt(args[0]));
    System.out.println("report server at " + server.url());
  }
}
