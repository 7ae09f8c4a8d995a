/*
 * Stand-in for the two servers the library talks to and that can't be had here: an OAuth2 auth
 * service and a REST resource server. Not part of the library; run it with
 * "java stubs/server/StubServer.java [port]" (default 8089). It listens on 127.0.0.1 only.
 *
 * POST .../token takes HTTP Basic client credentials and a form body with grant_type
 * client_credentials, password (username and password) or refresh_token (a refresh_token issued
 * here), and answers a new random access token and refresh token, which it remembers. Any other
 * request with a Bearer token not issued here, or expired, gets 401 with error code 40120;
 * otherwise it is answered 200 with an echo of its method, path, headers and body.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {

    private static final int EXPIRES_IN = 3600;

    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        StubServer stubServer = new StubServer();
        try (ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Stub server listening on http://127.0.0.1:" + port);
            while (true) {
                Socket socket = serverSocket.accept();
                new Thread(() -> stubServer.handle(socket)).start();
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            StringBuilder echo = new StringBuilder(String.join(" ", requestLine)).append('\n');
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                echo.append(line).append('\n');
            }
            String body = new String(readBody(in, headers), StandardCharsets.UTF_8);
            String method = requestLine[0];
            String target = requestLine[1];
            String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            String authorization = headers.get("authorization");
            if ("POST".equals(method) && path.endsWith("/token")) {
                token(out, authorization, parseForm(body));
                return;
            }
            if (authorization != null && authorization.startsWith("Bearer ")
                    && accessTokens.getOrDefault(authorization.substring("Bearer ".length()), 0L)
                            < System.currentTimeMillis()) {
                send(out, 401, "application/json", "{\"code\":\"40120\",\"message\":\"Invalid bearer token\"}");
                return;
            }
            send(out, 200, "text/plain", echo.append('\n').append(body).toString());
        } catch (IOException | RuntimeException e) {
            System.err.println("Request failed: " + e);
        }
    }

    private void token(OutputStream out, String authorization, Map<String, String> form) throws IOException {
        String[] client = decodeBasic(authorization);
        if (client == null || client[0].isEmpty() || client[1].isEmpty()) {
            sendError(out, "invalid_client", "HTTP Basic client credentials are required");
            return;
        }
        if (form.get("client_id") != null && !form.get("client_id").equals(client[0])) {
            sendError(out, "invalid_client", "client_id does not match the client credentials");
            return;
        }
        String grantType = String.valueOf(form.get("grant_type"));
        if ("password".equals(grantType)) {
            if (isBlank(form.get("username")) || isBlank(form.get("password"))) {
                sendError(out, "invalid_request", "username and password are required");
                return;
            }
        } else if ("refresh_token".equals(grantType)) {
            if (!refreshTokens.remove(String.valueOf(form.get("refresh_token")))) {
                sendError(out, "invalid_grant", "refresh_token was not issued here");
                return;
            }
        } else if (!"client_credentials".equals(grantType)) {
            sendError(out, "unsupported_grant_type", "Unsupported grant_type " + grantType);
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, System.currentTimeMillis() + EXPIRES_IN * 1000L);
        refreshTokens.add(refreshToken);
        send(out, 200, "application/json", "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"bearer\","
                + "\"expires_in\":" + EXPIRES_IN + ",\"refresh_token\":\"" + refreshToken + "\"}");
    }

    private static String[] decodeBasic(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length()).trim()),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = credentials.indexOf(':');
        return colon < 0 ? null : new String[] { credentials.substring(0, colon), credentials.substring(colon + 1) };
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.trim().split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static void sendError(OutputStream out, String code, String message) throws IOException {
        send(out, 400, "application/json", "{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}");
    }

    private static void send(OutputStream out, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String reason = status == 200 ? "OK" : status == 401 ? "Unauthorized" : "Bad Request";
        // Every answer closes the connection, so each socket serves exactly one request, unlike a
        // default HTTP/1.1 server, which keeps connections open for further requests.
        String head = "HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + contentType
                + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("Connection closed in the request head");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        // Only Content-Length is read. A chunked request body, which an HTTP/1.1 server must
        // accept, is taken as empty here and its chunks are left unread.
        int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
        byte[] body = in.readNBytes(length);
        if (body.length < length) {
            throw new IOException("Connection closed in the request body");
        }
        return body;
    }
}
