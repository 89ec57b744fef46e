// Stand-in for the chat backend behind getAPIBaseURL (a remote server that can't be had here): a
// plain HTTP server on 127.0.0.1 that answers POST /chats/getCustomerPhone from its own phone
// numbers. Point the module at it with the system property talroza.apiBaseUrl = getBaseUrl().
package chatbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatBackendServer implements AutoCloseable {
  private final HttpServer server;
  private final Map<String, String> phonesByChatroomId = new ConcurrentHashMap<>();

  public ChatBackendServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/chats/getCustomerPhone", this::getCustomerPhone);
    server.start();
  }

  public String getBaseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void putPhone(String chatroomId, String phone) {
    phonesByChatroomId.put(chatroomId, phone);
  }

  private void getCustomerPhone(HttpExchange exchange) throws IOException {
    try {
      if (!"POST".equals(exchange.getRequestMethod())) {
        respond(exchange, 405, new JSONObject().put("error", "POST only"));
      } else if (exchange.getRequestHeaders().getFirst("x-talroza-token") == null) {
        respond(exchange, 401, new JSONObject().put("error", "Missing x-talroza-token"));
      } else {
        JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject data = new JSONObject();
        String phone = phonesByChatroomId.get(request.optString("chatroomId"));
        if (phone != null) data.put("phone", phone);
        respond(exchange, 200, new JSONObject().put("data", data));
      }
    } catch (JSONException e) {
      respond(exchange, 400, new JSONObject());
    }
  }

  private static void respond(HttpExchange exchange, int status, JSONObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
