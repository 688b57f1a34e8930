package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 替身（stand-in）：聊天服务器，只监听本机回环地址。
 * GET /users/{用户名}/{appKey} 与 GET /groups/{群组ID} 返回 putRecord 存入的 JSON，没有时 404；
 * POST /retract/{uid}/{服务器消息ID} 撤回消息，同一路径第二次撤回返回 409。
 */
public class ChatServerStub {

    private final HttpServer server;
    private final Map<String, String> records = new ConcurrentHashMap<String, String>();
    private final Set<String> retracted = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private ChatServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if ("POST".equals(exchange.getRequestMethod())) {
                    boolean first = retracted.add(path);
                    respond(exchange, first ? 200 : 409, first ? "{}" : "already retracted");
                } else {
                    String record = records.get(path);
                    respond(exchange, record != null ? 200 : 404, record != null ? record : "not found");
                }
            }
        });
        server.start();
    }

    /** 在本机回环地址的 port 端口启动 */
    public static ChatServerStub start(int port) throws IOException {
        return new ChatServerStub(port);
    }

    /** 存入一条记录，如 putRecord("/users/bob/appkey", "{\"userName\":\"bob\",\"nickname\":\"Bob\"}") */
    public void putRecord(String path, String json) {
        records.put(path, json);
    }

    public void stop() {
        server.stop(0);
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
