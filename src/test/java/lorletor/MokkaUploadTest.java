/*
 * Tests the MokkaUpload command end to end by running it as a separate Java process and checking
 * its output streams and exit code. The upload test writes the shared MARC sample to a temporary
 * file and opens a one-shot loopback server on port 5099 through RemoteImportTest.serveOnce. It
 * then compares what the process printed with REPLY, and what the server received with the
 * expected headers and body. The help test checks only the usage line on standard error and the
 * exit status.
 */
package lorletor;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static lorletor.tools.RemoteImportTest.MARC;
import static lorletor.tools.RemoteImportTest.REPLY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import lorletor.tools.RemoteImportTest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MokkaUploadTest {

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    /** Runs MokkaUpload in its own JVM, with upload.mokka.hu pointed at this machine by stubs/hosts. */
    private static Process start(final String... args) throws Exception {
        // The child runs on the same Java installation as the tests and loads classes from
        // target/classes, so those classes must be compiled before this test runs.
        final List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=UTF-8",
                "-Djdk.net.hosts.file=stubs/hosts", "-cp", "target/classes", "lorletor.MokkaUpload"));
        command.addAll(List.of(args));
        final Process process = new ProcessBuilder(command).start();
        // Standard input ends at once, so a run that reads it instead of the file does not hang.
        process.getOutputStream().close();
        return process;
    }

    @Test
    public void uploadsFileToMokka() throws Exception {
        final File file = temp.newFile("records.mrc");
        Files.write(file.toPath(), MARC);
        // The socket is bound before the process starts, so the upload never reaches a port with
        // no listener; if port 5099 is already taken on loopback, the constructor throws and the
        // test fails.
        final Future<byte[]> request =
                RemoteImportTest.serveOnce(new ServerSocket(5099, 1, InetAddress.getLoopbackAddress()));

        final Process process = start("CODE", file.getPath(), "-cs", "UTF-8");

        // Reading standard output to its end blocks until the child closes it, so this comes
        // before waitFor; the expected text is REPLY followed by one line separator.
        assertEquals(REPLY + System.lineSeparator(), new String(process.getInputStream().readAllBytes(), UTF_8));
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        // ISO-8859-1 maps each byte to exactly one char, so the two-byte UTF-8 é in MARC is
        // compared byte for byte rather than decoded.
        final String sent = new String(request.get(10, TimeUnit.SECONDS), ISO_8859_1);
        // The charset header must come directly before the location header, and the location
        // header must be the last line of the header block.
        assertTrue(sent, sent.contains("\r\nX-Content-Charset: UTF-8\r\nX-MOKKA-Location: CODE\r\n\r\n"));
        assertTrue(sent, sent.endsWith("\r\n\r\n" + new String(MARC, ISO_8859_1)));
    }

    @Test
    public void printsUsageOnHelp() throws Exception {
        final Process process = start("-h");

        assertEquals("használat: java lorletor.MokkaUpload oszk_code [marc_file] [-cs charset]" + System.lineSeparator(),
                new String(process.getErrorStream().readAllBytes(), UTF_8));
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(255, process.exitValue());
    }
}
