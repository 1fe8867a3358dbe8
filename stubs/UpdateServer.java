// Stand-in for the SDK API server's force-update call, reached over HTTPS through a proxy on 127.0.0.1:
//   java stubs/UpdateServer.java PORT stubs/release.json
// It takes the app's CONNECT, answers it for any host with the certificate in stubs/sdkapi.p12 (sdkapi.example,
// trusted by the tests' JVM), then serves one request on the tunnel.
// GET /forceupdate/<publisher>?pfid=..&vc=N answers 200 {"ret":"0","msg":"<the release file as a string>"}
// when N is below the release's versionCode, else 200 {"ret":"1",...}; any other request gets 404.
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        Path release = Paths.get(args[1]);
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance(new File("stubs/sdkapi.p12"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        SSLSocketFactory factory = tls.getSocketFactory();
        ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("UpdateServer on 127.0.0.1:" + args[0]);
        while (true) {
            try (Socket client = proxy.accept()) {
                String connect = head(client.getInputStream());
                if (!connect.startsWith("CONNECT ")) {
                    System.out.println(connect + " -> refused: not a CONNECT");
                    continue;
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                SSLSocket tunnel = (SSLSocket) factory.createSocket(client, null, client.getPort(), false);
                tunnel.setUseClientMode(false);
                String[] request = head(tunnel.getInputStream()).split(" ");
                URI uri = new URI(request[1]);
                Matcher vc = Pattern.compile("(?:^|&)vc=(\\d+)").matcher(String.valueOf(uri.getQuery()));
                int status = 404;
                String answer = "";
                if (request[0].equals("GET") && uri.getPath().matches("/forceupdate/[^/]+") && vc.find()) {
                    String text = new String(Files.readAllBytes(release), StandardCharsets.UTF_8);
                    Matcher latest = Pattern.compile("\"versionCode\"\\s*:\\s*(\\d+)").matcher(text);
                    latest.find();
                    status = 200;
                    answer = Integer.parseInt(vc.group(1)) < Integer.parseInt(latest.group(1))
                            ? "{\"ret\":\"0\",\"msg\":" + quote(text) + "}"
                            : "{\"ret\":\"1\",\"msg\":\"up to date\"}";
                }
                System.out.println(request[0] + " https://" + connect.split(" ")[1] + uri + " -> " + status + " " + answer);
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                OutputStream out = tunnel.getOutputStream();
                out.write(("HTTP/1.1 " + status + " \r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                tunnel.close();
            } catch (Exception e) {
                System.out.println("refused: " + e);
            }
        }
    }

    // the first line of a request, read up to the blank line that ends its head
    private static String head(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int b;
        while (head.indexOf("\r\n\r\n") < 0 && (b = in.read()) >= 0) {
            head.append((char) b);
        }
        return head.substring(0, head.indexOf("\r\n"));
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
