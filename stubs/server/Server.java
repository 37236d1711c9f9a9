// Stands in for the app's own server: the encrypted API (HOST), the image host (IMAGE_HOST) and the photo upload socket (FILE_HOST).
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Server {

    private final Api api;
    private final HttpServer http;
    private final ServerSocket files;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "server");
        t.setDaemon(true);
        return t;
    });

    public static void main(String[] args) throws IOException {
        Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Integer.parseInt(args[1]) : 2000);
        System.out.println("server on http://127.0.0.1:" + s.httpPort() + ", uploads on 127.0.0.1:" + s.filePort());
    }

    /** Port 0 takes any free port; httpPort() and filePort() tell the bound ones. */
    public static Server start(int httpPort, int filePort) throws IOException {
        return new Server(httpPort, filePort);
    }

    private Server(int httpPort, int filePort) throws IOException {
        try (InputStreamReader in = new InputStreamReader(Server.class.getResourceAsStream("/server/data.json"), UTF_8)) {
            api = new Api(JsonParser.parseReader(in).getAsJsonObject());
        }
        InetAddress local = InetAddress.getByName("127.0.0.1");
        files = new ServerSocket(filePort, 50, local);
        http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        pool.execute(this::accept);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int filePort() {
        return files.getLocalPort();
    }

    public void stop() {
        http.stop(0);
        try {
            files.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            if (path.startsWith("/min/") || path.startsWith("/max/")) {
                byte[] image = api.image(path.substring(path.lastIndexOf('/') + 1), path.startsWith("/min/"));
                x.sendResponseHeaders(image == null ? 404 : 200, image == null ? -1 : image.length);
                if (image != null)
                    x.getResponseBody().write(image);
                return;
            }
            String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
            String status = "1", reply = null;
            Api.Session session = null;
            try {
                if (path.equals("/user/getKey")) {
                    String text = "";
                    for (String pair : body.split("&"))
                        if (pair.startsWith("text="))
                            text = URLDecoder.decode(pair.substring(5), UTF_8);
                    BigInteger n = new BigInteger(JsonParser.parseString(text).getAsJsonObject().get("key").getAsString(), 16);
                    reply = rsa(api.getKey(), n);
                } else {
                    session = api.session(x.getRequestHeaders().getFirst("X-User-ID"));
                    JsonObject q;
                    try {
                        String text = body.substring(body.indexOf('=') + 1).replaceAll("\\s", "");
                        q = JsonParser.parseString(new String(aes(Cipher.DECRYPT_MODE, session.key, Base64.getUrlDecoder().decode(text)), UTF_8)).getAsJsonObject();
                    } catch (Exception e) {
                        throw new Api.Fail("402");
                    }
                    String json = api.call(path, session, q);
                    if (json != null)
                        reply = Base64.getUrlEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, session.key, json.getBytes(UTF_8)));
                }
            } catch (Api.Fail f) {
                status = f.status;
            } catch (Exception e) {
                System.err.println("server: " + path + ": " + e);
                status = "0";
            }
            byte[] out = reply == null || !status.equals("1") ? new byte[0] : reply.getBytes(UTF_8);
            x.getResponseHeaders().set("X-Status", status);
            x.getResponseHeaders().set("Cache-Control", "no-store");
            x.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            x.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            x.getResponseBody().write(out);
        } finally {
            x.close();
        }
    }

    /** The plaintext is cut into chunks of at most 117 bytes, each RSA/PKCS#1 encrypted under (n, 65537); the blocks go as lower-case hex. */
    static String rsa(String text, BigInteger n) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, BigInteger.valueOf(65537))));
        byte[] data = text.getBytes(UTF_8);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < data.length; i += 117)
            hex.append(HexFormat.of().formatHex(cipher.doFinal(data, i, Math.min(117, data.length - i))));
        return hex.toString();
    }

    static byte[] aes(int mode, String keyHex, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(HexFormat.of().parseHex(keyHex), "AES"));
        return cipher.doFinal(data);
    }

    private void accept() {
        while (!files.isClosed()) {
            try {
                Socket socket = files.accept();
                pool.execute(() -> upload(socket));
            } catch (IOException ignored) {
            }
        }
    }

    /** Header: 12 bytes xid, 12 bytes photo pid, 8 bytes length; the server answers the offset it holds, takes the rest, then answers the length. */
    private void upload(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] head = new byte[32];
            in.readFully(head);
            long length = ByteBuffer.wrap(head, 24, 8).getLong();
            Api.Photo photo = api.pendingPhoto(HexFormat.of().formatHex(head, 0, 12), HexFormat.of().formatHex(head, 12, 24));
            if (photo == null || length < 0 || length > 64 << 20)
                return;
            synchronized (photo) {
                ByteArrayOutputStream raw = photo.raw;
                if (raw.size() > length)
                    raw.reset();
                out.writeLong(raw.size());
                out.flush();
                byte[] buffer = new byte[8192];
                while (raw.size() < length) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, length - raw.size()));
                    if (n < 0)
                        return;
                    raw.write(buffer, 0, n);
                }
                if (photo.max == null) {
                    byte[] bytes = raw.toByteArray();
                    photo.min = scale(bytes, true);
                    photo.max = scale(bytes, false);
                }
                out.writeLong(length);
                out.flush();
            }
        } catch (IOException e) {
            System.err.println("server: upload: " + e);
        }
    }

    /** min: 128x128 as the client's own drafts; max: at most 1080 wide. */
    static byte[] scale(byte[] raw, boolean min) throws IOException {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(raw));
        if (src == null || !min && src.getWidth() <= 1080)
            return raw;
        int w = min ? 128 : 1080, h = min ? 128 : src.getHeight() * 1080 / src.getWidth();
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(dst, "jpg", out);
        return out.toByteArray();
    }
}
