// Stand-in for the SDK API server's force-update call, serving on 127.0.0.1:
//   java stubs/UpdateServer.java PORT stubs/release.json
// GET /forceupdate/<publisher>?pfid=..&vc=N answers 200 {"ret":"0","msg":"<the release file as a string>"}
// when N is below the release's versionCode, else 200 {"ret":"1",...}; any other request gets 404.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        Path release = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            Matcher vc = Pattern.compile("(?:^|&)vc=(\\d+)").matcher(String.valueOf(uri.getQuery()));
            int status = 404;
            String answer = "";
            if (exchange.getRequestMethod().equals("GET") && uri.getPath().matches("/forceupdate/[^/]+") && vc.find()) {
                String text = new String(Files.readAllBytes(release), StandardCharsets.UTF_8);
                Matcher latest = Pattern.compile("\"versionCode\"\\s*:\\s*(\\d+)").matcher(text);
                latest.find();
                status = 200;
                answer = Integer.parseInt(vc.group(1)) < Integer.parseInt(latest.group(1))
                        ? "{\"ret\":\"0\",\"msg\":" + quote(text) + "}"
                        : "{\"ret\":\"1\",\"msg\":\"up to date\"}";
            }
            System.out.println(exchange.getRequestMethod() + " " + uri + " -> " + status + " " + answer);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("UpdateServer on 127.0.0.1:" + args[0]);
    }

    // the text as a JSON string
    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < ' ') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
