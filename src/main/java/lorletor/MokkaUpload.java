/*
 * Command-line uploader that sends MARC data to the fixed server upload.mokka.hu, port 5099, by
 * filling the parent's shared fields from the arguments and then calling its submit, whose reply
 * is printed.
 */
package lorletor;

import lorletor.tools.RemoteImport;

public class MokkaUpload extends RemoteImport {

    private static final String USAGE = "használat: java lorletor.MokkaUpload oszk_code [marc_file] [-cs charset]";

    private MokkaUpload(final String[] args) throws IllegalArgumentException {
        super("upload.mokka.hu", 5099);

        // The first plain argument becomes the catalog code, the second replaces standard input
        // with that file, and later ones are ignored; a trailing -cs with no value hits the
        // swallowed index error and is skipped.
        for (int i = 0; i < args.length; ++i) {
            final String arg = args[i];

            try {
                if (arg.equals("-?") || arg.equals("-h") || arg.equals(
                        "-help")) {
                    throw new IllegalArgumentException(USAGE);
                } else if (arg.equals("-cs")) {
                    charsetName = args[++i];
                } else if (catalogOszkCode == null) {
                    catalogOszkCode = arg;
                } else if (inputStream == System.in) {
                    setInputFile(arg);
                }
            } catch (final IndexOutOfBoundsException e) {}
        }
    }

    public static void main(final String[] args) {
        try {
            System.out.println(new MokkaUpload(args).submit());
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
