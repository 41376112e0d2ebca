/*
 * Uploads a MARC stream to a server as a hand-built HTTP/1.0 POST over a raw socket and returns
 * the reply text as received. The constructors and setInputFile fill the protected fields (host,
 * port, input stream, charset, catalog code), which submit then reads, so all setup must come
 * before submit. Submit reads the input stream to its end before waiting for the reply.
 */
package lorletor.tools;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

public class RemoteImport {

    protected static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
    private static final String USAGE = "használat: java lorletor.tools.RemoteImport [-in marc_file] [-cs charset] [+mime oszk_code] szerver port";
    protected InputStream inputStream = System.in;
    protected String charsetName;
    protected String catalogOszkCode;
    protected String host;
    protected Integer port;

    protected RemoteImport(final String host, final Integer port) {
        this.host = host;
        this.port = port;
    }

    public RemoteImport(final InputStream inputStream, final String charsetName, final String catalogOszkCode,
            final String host, final Integer port) {
        this.inputStream = inputStream;
        this.charsetName = charsetName;
        this.catalogOszkCode = catalogOszkCode;
        this.host = host;
        this.port = port;
    }

    /**
     * Options -in, -cs and +mime consume the next argument; the first plain argument is the host
     * and each later one is parsed as the port, the last winning. For example, "-cs UTF-8 srv
     * 2100" gives host srv and port 2100, while "srv 0" or "srv x" fails as a bad port.
     */
    public RemoteImport(final String[] args) throws IllegalArgumentException {
        for (int i = 0; i < args.length; ++i) {
            final String arg = args[i];

            // An option given last without a value throws out of bounds on args[++i]; that is
            // swallowed and, with i already past the end, the loop stops, leaving the field unset.
            try {
                if (arg.equals("-?") || arg.equals("-h") || arg.equals(
                        "-help")) {
                    throw new IllegalArgumentException(USAGE);
                } else if (arg.equals("-in")) {
                    setInputFile(args[++i]);
                } else if (arg.equals("-cs")) {
                    charsetName = args[++i];
                } else if (arg.equals("+mime")) {
                    catalogOszkCode = args[++i];
                } else if (host == null) {
                    host = arg;
                } else {
                    try {
                        final int p = Integer.parseInt(args[i]);
                        if (p <= 0) {
                            throw new IllegalArgumentException(
                                    "Hibás portszám: " + p);
                        }
                        port = p;
                    } catch (final NumberFormatException e) {
                        throw new IllegalArgumentException(
                                "Hibás portszám: " + args[i]);
                    }
                }
            } catch (final IndexOutOfBoundsException e) {}
        }

        // Only host and port are required; an unset catalog code later appears in the header as
        // the text null.
        if (host == null) {
            throw new IllegalArgumentException(
                    "Kérem, adja meg a szerver nevét vagy IP címét.");
        }
        if (port == null) {
            throw new IllegalArgumentException(
                    "Kérem, adja meg a szerver portszámát.");
        }
    }

    /**
     * Turns a missing file into IllegalArgumentException so main prints just the message.
     */
    public final void setInputFile(final String path)
            throws IllegalArgumentException {
        try {
            inputStream = new FileInputStream(path);
        } catch (final FileNotFoundException e) {
            throw new IllegalArgumentException(
                    "A megadott fájl nem létezik: " + path);
        }
    }

    public String submit() throws IOException {
        final Socket socket = new Socket(host, port);
        try {
            // Each later read of the reply waits at most 10 seconds, then throws
            // SocketTimeoutException, an IOException passed on to the caller.
            socket.setSoTimeout(10000);

            long contentLength = -1L;
            // Only a file stream has a known size, taken from its channel; any other stream, or a
            // failed size lookup, sends the length as na.
            if (inputStream instanceof FileInputStream) {
                try {
                    contentLength =
                            ((FileInputStream)inputStream).getChannel()
                                    .size();
                } catch (final IOException e) {
                    // A fájlméret nem meghatarozhato
                }
            }

            final OutputStream outputStream = socket.getOutputStream();
            final StringBuilder header = new StringBuilder();
            header.append("POST /lorletor/marc_upload HTTP/1.0\r\n");
            header.append("MIME-Version: 1.0\r\n");
            header.append("Content-Type: application/x-marc\r\n");
            header.append("Content-Length: ").append(
                    0L <= contentLength ? Long.toString(contentLength) : "na")
                    .append("\r\n");
            if (charsetName != null) {
                header.append("X-Content-Charset: ").append(charsetName)
                        .append("\r\n");
            }
            header.append("X-MOKKA-Location: ").append(catalogOszkCode).append(
                    "\r\n");
            header.append("\r\n");
            // Header lines end in CRLF and are encoded as ISO-8859-1, so characters outside
            // Latin-1 in the charset or catalog code are replaced with ? during encoding.
            outputStream.write(header.toString().getBytes(ISO_8859_1));

            // Tartalom küldése
            byte[] buffer = new byte[1024];
            // Copies in chunks of up to 1024 bytes until read returns -1, flushing each chunk; a
            // 2500-byte file goes out as 1024, 1024 and 452 bytes, after which output is shut down
            // so the server sees the end of the body.
            for (int n = 0; 0 < (n = inputStream.read(buffer));) {
                outputStream.write(buffer, 0, n);
                outputStream.flush();
            }
            // A szerver számára jelezzük hogy nem küldünk mást
            socket.shutdownOutput();

            // Server válaszának fogadása.
            final InputStream replyStream = socket.getInputStream();

            // Várakozás a szerver válaszára
            for (int i = 10; replyStream.available() == 0
                    && !socket.isInputShutdown() && 0 <= --i;) {
                // Polls at most 10 times, 500 ms apart, so up to 5 seconds pass before reading.
                try {
                    Thread.sleep(500L);
                } catch (final InterruptedException e) {}
            }

            final StringBuilder buf = new StringBuilder();
            // A later reply is still read: reads block until the 10-second timeout.
            final InputStreamReader reader =
                    new InputStreamReader(replyStream, "UTF-8");
            // Decodes the reply as UTF-8 one char at a time until end of stream; nothing is
            // parsed, so the returned string includes the status line and headers.
            for (int n = 0; 0 <= (n = reader.read());) {
                buf.append((char)n);
            }
            return buf.toString();

        } finally {
            // Runs on every path, so the socket is closed even when writing or reading throws.
            socket.close();
        }
    }

    /**
     * Argument errors print only their message and other failures a stack trace; both exit with
     * -1, and success exits with 0.
     */
    public static void main(final String[] args) {
        try {
            System.out.println(new RemoteImport(args).submit());
        } catch (final IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(-1);
        } catch (final Throwable e) {
            e.printStackTrace(System.err);
            System.exit(-1);
        }
        System.exit(0);
    }
}
