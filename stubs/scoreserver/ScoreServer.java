/*
 * handle is synchronized, so concurrent requests read and change the list one at a time; a new
 * entry goes after every entry scoring at least as much, so equal scores keep the order they were
 * submitted in.
 */
package scoreserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/*
 * Stand-in for the score server: an HTTP server on this machine's loopback address that keeps
 * the submitted scores in memory. GET /scores answers the table sorted by score; a POST of
 * name, score and level (form-encoded) stores the entry and answers its rank, then the table.
 * Usage: ScoreServer PORT
 */
public class ScoreServer
{

  private final List<String[]> entries = new ArrayList<>();

  public static void main(final String[] args) throws IOException
  {
    start(Integer.parseInt(args[0]));
  }

  public static HttpServer start(final int port) throws IOException
  {
    final ScoreServer scores = new ScoreServer();
    final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/scores", scores::handle);
    server.start();
    return server;
  }

  private synchronized void handle(final HttpExchange exchange) throws IOException
  {
    final StringBuilder answer = new StringBuilder();
    if (exchange.getRequestMethod().equals("POST"))
    {
      final Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      final String[] entry = {form.get("name"), form.get("score"), form.get("level")};
      int rank = 0;
      while (rank < entries.size() && Integer.parseInt(entries.get(rank)[1]) >= Integer.parseInt(entry[1]))
        rank++;
      entries.add(rank, entry);
      answer.append("Rank ").append(rank + 1).append('\n');
    }
    for (int i = 0; i < entries.size(); i++)
    {
      final String[] entry = entries.get(i);
      answer.append(i + 1).append(". ").append(entry[0]).append("  ").append(entry[1]).append("  level ").append(entry[2]).append('\n');
    }
    final byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
    exchange.sendResponseHeaders(200, body.length);
    final OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  private static Map<String, String> parse(final String form)
  {
    final Map<String, String> values = new HashMap<>();
    for (final String pair : form.split("&"))
    {
      final int equals = pair.indexOf('=');
      if (equals > 0)
        values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
    }
    return values;
  }

}
