// Stand-in for the MOKKA upload server (upload.mokka.hu:5099), for trying the two commands on this
// machine; it is not part of the product. Start it with: java stubs/MokkaServer.java [port]

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MokkaServer {

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 5099;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("A MOKKA helyettesítő szerver figyel: 127.0.0.1:" + port);
            while (true) {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(10000);
                    socket.getOutputStream().write(answer(socket.getInputStream()).getBytes(StandardCharsets.UTF_8));
                } catch (final IOException | RuntimeException e) {
                    System.err.println(e);
                }
            }
        }
    }

    private static String answer(final InputStream in) throws IOException {
        final String requestLine = readLine(in);
        final Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
            final int colon = line.indexOf(':');
            if (0 < colon) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        // The whole body is read before any answer, so that closing does not reset the connection.
        final String length = headers.getOrDefault("content-length", "na");
        final byte[] body = length.matches("\\d+") ? in.readNBytes(Integer.parseInt(length)) : in.readAllBytes();

        if (requestLine == null || !requestLine.startsWith("POST /lorletor/marc_upload ")) {
            return reply("404 Not Found", "Ismeretlen cím: " + requestLine + "\n");
        }
        final Charset charset;
        try {
            charset = Charset.forName(headers.getOrDefault("x-content-charset", "ISO-8859-1"));
        } catch (final IllegalArgumentException e) {
            return reply("400 Bad Request", "Ismeretlen karakterkészlet: " + headers.get("x-content-charset") + "\n");
        }

        final StringBuilder lines = new StringBuilder();
        int count = 0;
        for (final String record : new String(body, charset).split("\u001D")) {
            if (record.isBlank()) {
                continue;
            }
            ++count;
            // The directory's 12-character entries follow the 24-character leader up to the first
            // field terminator; the fields follow it in the same order.
            final int end = Math.max(24, record.indexOf('\u001E'));
            final String[] fields = record.substring(end).split("\u001E", -1);
            String controlNumber = "";
            String title = "";
            for (int entry = 24, field = 1; entry + 12 <= end && field < fields.length; entry += 12, ++field) {
                final String tag = record.substring(entry, entry + 3);
                if (tag.equals("001")) {
                    controlNumber = fields[field];
                } else if (tag.equals("245")) {
                    for (final String subfield : fields[field].split("\u001F")) {
                        if (subfield.startsWith("a")) {
                            title = subfield.substring(1);
                            break;
                        }
                    }
                }
            }
            lines.append(controlNumber).append('\t').append(title).append('\n');
        }
        return reply("200 OK", "Könyvtár: " + headers.get("x-mokka-location") + ", beérkezett rekordok: " + count
                + "\n" + lines);
    }

    private static String reply(final String status, final String text) {
        return "HTTP/1.0 " + status + "\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + text;
    }

    /** Reads one ISO-8859-1 line without its CR LF; null at the end of the stream. */
    private static String readLine(final InputStream in) throws IOException {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1).replaceFirst("\r$", "");
    }
}
