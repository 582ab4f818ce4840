/* Stand-in for the conversion server, which can't be had here. It keeps each upload by id,
 * converts it in the background into a one-page PDF whose text names the file and its byte count
 * (an empty upload fails), answers the state of an id and serves the PDF:
 *   POST /upload?id=ID&name=NAME  (the file as body)
 *   GET  /status?id=ID            converting, done or failed
 *   GET  /download?id=ID          the PDF
 * Run alone: java stubs/server/stub/ConversionServer.java PORT (0 takes a free port). */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConversionServer {

    private final HttpServer server;
    private final ExecutorService converter = Executors.newSingleThreadExecutor();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, String> states = new ConcurrentHashMap<>();
    private final Map<String, byte[]> pdfs = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        System.out.println("Conversion server stand-in at " + new ConversionServer(Integer.parseInt(args[0])).getUrl());
    }

    public ConversionServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload", this::upload);
        server.createContext("/status", exchange -> {
            String state = states.get(id(exchange));
            answer(exchange, state == null ? null : state.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/download", exchange -> answer(exchange, pdfs.get(id(exchange))));
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public byte[] getUpload(String id) {
        return uploads.get(id);
    }

    public String getState(String id) {
        return states.get(id);
    }

    public void stop() {
        server.stop(0);
        converter.shutdownNow();
    }

    private void upload(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String id = query.get("id");
        String name = query.get("name");
        byte[] file = exchange.getRequestBody().readAllBytes();
        if (id == null || !"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, null);
            return;
        }
        uploads.put(id, file);
        states.put(id, "converting");
        converter.execute(() -> {
            if (file.length == 0) {
                states.put(id, "failed");
            } else {
                pdfs.put(id, pdf(name + ": " + file.length + " bytes"));
                states.put(id, "done");
            }
        });
        answer(exchange, new byte[0]);
    }

    /* 200 with the body, or 404 when there is none */
    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private static String id(HttpExchange exchange) {
        return query(exchange).get("id");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /* A one-page PDF showing the text */
    static byte[] pdf(String text) {
        String content = "BT /F1 12 Tf 72 720 Td ("
                + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
