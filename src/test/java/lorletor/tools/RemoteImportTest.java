/*
 * Tests RemoteImport, which posts a MARC file or stream to a host and port and returns the
 * server's raw reply, against a throwaway loopback server. It also supplies REPLY, MARC and
 * serveOnce to MokkaUploadTest. Each test starts serveOnce before submitting, then compares the
 * returned reply with REPLY and the captured request with the text from header followed by the
 * body. Argument errors are checked through the messages of the IllegalArgumentException that the
 * constructor throws.
 */
package lorletor.tools;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoteImportTest {

    /**
     * The ö and á in REPLY are sent as UTF-8, so a reply equal to REPLY shows that the client
     * decoded it as UTF-8.
     */
    public static final String REPLY = "HTTP/1.0 200 OK\r\n\r\nKönyvtár: CODE\n";
    /**
     * The string is 27 characters but 28 bytes because é takes two bytes in UTF-8, so the first
     * test expects a Content-Length of 28.
     */
    public static final byte[] MARC = "00026nam a2200025   4500\u001Eé\u001D".getBytes(UTF_8);

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    /** Reads what one client sends until it shuts down its output, then answers REPLY and closes. */
    public static Future<byte[]> serveOnce(final ServerSocket server) {
        return serveOnce(server, 0L);
    }

    /**
     * The task runs on its own thread, and the returned future yields the captured bytes, or wraps
     * any failure so that get reports it. readAllBytes returns only after the client shuts down
     * its output. The delay therefore begins after the whole request has arrived, while the client
     * waits for the answer. Closing both sockets marks the end of the reply.
     */
    private static Future<byte[]> serveOnce(final ServerSocket server, final long delayMillis) {
        final FutureTask<byte[]> request = new FutureTask<>(() -> {
            try (ServerSocket s = server; Socket socket = s.accept()) {
                final byte[] sent = socket.getInputStream().readAllBytes();
                Thread.sleep(delayMillis);
                socket.getOutputStream().write(REPLY.getBytes(UTF_8));
                return sent;
            }
        });
        new Thread(request).start();
        return request;
    }

    private static ServerSocket listen() throws Exception {
        // Port 0 lets the system choose a free port, which the tests read back with getLocalPort;
        // a backlog of 1 is enough for the single client.
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    /**
     * length is the literal Content-Length text, and charsetLine is either a whole header line
     * ending in CR LF or empty when no charset is sent.
     */
    private static String header(final String length, final String charsetLine) {
        return "POST /lorletor/marc_upload HTTP/1.0\r\nMIME-Version: 1.0\r\nContent-Type: application/x-marc\r\n"
                + "Content-Length: " + length + "\r\n" + charsetLine + "X-MOKKA-Location: CODE\r\n\r\n";
    }

    @Test
    public void sendsFileFromArgumentsAndReturnsReply() throws Exception {
        final File file = temp.newFile("records.mrc");
        Files.write(file.toPath(), MARC);
        final ServerSocket server = listen();
        final Future<byte[]> request = serveOnce(server);

        // The arguments follow the command-line form: -in file, -cs charset, +mime code, then host
        // and port.
        final String reply = new RemoteImport(new String[] {"-in", file.getPath(), "-cs", "UTF-8", "+mime", "CODE",
                "127.0.0.1", Integer.toString(server.getLocalPort())}).submit();

        assertEquals(REPLY, reply);
        assertEquals(header(Integer.toString(MARC.length), "X-Content-Charset: UTF-8\r\n") + new String(MARC, ISO_8859_1),
                new String(request.get(10, TimeUnit.SECONDS), ISO_8859_1));
    }

    @Test
    public void sendsStreamOfUnknownLengthWithoutCharset() throws Exception {
        final ServerSocket server = listen();
        final Future<byte[]> request = serveOnce(server);

        // With a stream and a null charset, the expected header carries "na" as the Content-Length
        // and has no X-Content-Charset line.
        final String reply = new RemoteImport(new ByteArrayInputStream(MARC), null, "CODE", "127.0.0.1",
                server.getLocalPort()).submit();

        assertEquals(REPLY, reply);
        assertEquals(header("na", "") + new String(MARC, ISO_8859_1),
                new String(request.get(10, TimeUnit.SECONDS), ISO_8859_1));
    }

    @Test
    public void waitsForReplySlowerThanFiveSeconds() throws Exception {
        final ServerSocket server = listen();
        // The server answers 6000 ms after reading the request, so this test passes only if the
        // client keeps waiting for more than five seconds.
        serveOnce(server, 6000L);

        assertEquals(REPLY, new RemoteImport(new ByteArrayInputStream(MARC), null, "CODE", "127.0.0.1",
                server.getLocalPort()).submit());
    }

    @Test
    public void rejectsBadArguments() {
        // nincs.mrc is never created in the temporary folder, so this path always points to a
        // missing file.
        final String missing = new File(temp.getRoot(), "nincs.mrc").getPath();
        assertRejected("használat: java lorletor.tools.RemoteImport [-in marc_file] [-cs charset] [+mime oszk_code]"
                + " szerver port", "-h");
        assertRejected("Kérem, adja meg a szerver nevét vagy IP címét.");
        assertRejected("Kérem, adja meg a szerver portszámát.", "host");
        // Both a non-numeric port and port 0 give the same message, ending with the port text as
        // given.
        assertRejected("Hibás portszám: x", "host", "x");
        assertRejected("Hibás portszám: 0", "host", "0");
        assertRejected("A megadott fájl nem létezik: " + missing, "-in", missing, "host", "1");
    }

    /**
     * The message must match exactly, so a change to any Hungarian wording breaks these tests.
     */
    private static void assertRejected(final String message, final String... args) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, () -> new RemoteImport(args)).getMessage());
    }
}
