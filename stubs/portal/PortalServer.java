// Stand-in for the portal (jbox.php), which can't be had: a small HTTP server on a port of this
// machine. jbox.php?service=S&action=A answers with the page S/A.xml of its folder, each ${name} in
// it replaced by that request parameter (from the query string or the POST body), gzip-compressed
// and in cp1251 as the MIDlet reads pages. Any other path answers the file of that path in the
// folder, as it is (images). The last field of a POST body is an upload: it is decoded
// from base64 and ${name} becomes its byte count. The MIDlet reaches it as its HTTP proxy.
package portal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PortalServer {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)\\}");

    /** Usage: PortalServer PORT FOLDER */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("portal stand-in on port " + args[0] + ", pages from " + args[1]);
    }

    public static HttpServer start(int port, final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        try {
            Map<String, String> params = new HashMap<>();
            URI uri = exchange.getRequestURI();
            read(uri.getRawQuery(), params, false);
            read(new String(readAll(exchange.getRequestBody()), "ISO-8859-1").trim(), params, true);
            boolean portal = uri.getPath().endsWith("/jbox.php");
            File page = portal ? new File(folder, params.get("service") + "/" + params.get("action") + ".xml") : new File(folder, uri.getPath());
            if (!page.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (!portal) {
                send(exchange, Files.readAllBytes(page.toPath()), "application/octet-stream");
                return;
            }
            Matcher m = PLACEHOLDER.matcher(new String(Files.readAllBytes(page.toPath()), "UTF-8"));
            StringBuffer text = new StringBuffer();
            while (m.find()) {
                String value = params.get(m.group(1));
                m.appendReplacement(text, Matcher.quoteReplacement(value == null ? "" : escape(value)));
            }
            m.appendTail(text);
            ByteArrayOutputStream gzip = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
                out.write(text.toString().getBytes("windows-1251"));
            }
            send(exchange, gzip.toByteArray(), "text/xml");
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** name=value pairs split by '&', %xx-decoded as cp1251; a POST body's last field is an upload. */
    private static void read(String pairs, Map<String, String> params, boolean lastIsUpload) throws IOException {
        if (pairs == null || pairs.isEmpty()) return;
        String[] fields = pairs.split("&");
        for (int i = 0; i < fields.length; i++) {
            int eq = fields[i].indexOf('=');
            if (eq < 1) continue;
            String name = fields[i].substring(0, eq), value = decode(fields[i].substring(eq + 1));
            if (lastIsUpload && i == fields.length - 1) value = String.valueOf(Base64.getMimeDecoder().decode(value).length);
            params.put(name, value);
        }
    }

    private static String decode(String value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '%' && i + 2 < value.length()) {
                bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c == '+' ? ' ' : c);
            }
        }
        return new String(bytes.toByteArray(), "windows-1251");
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
