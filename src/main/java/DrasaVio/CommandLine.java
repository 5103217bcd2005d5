/*
 * Turns the command-line arguments into options and starts the service. parse reads -connection
 * with the argument after it and the other known options as flags. run prints the title and starts
 * the daemon with the connection string, or with an empty one when none was given.
 */
package DrasaVio;

import java.util.List;

/** The command-line program's options, and the service run when none of the others is given. */
public class CommandLine {
    public static final String NODE_ID_OPTION = "-nodeid";
    public static final String VERSION_OPTION = "-version";
    public static final String LICENSE_OPTION = "-license";
    public static final String CONNECTION_OPTION = "-connection";
    static final String USAGE = "options: -nodeid, -version, -license, -connection <connection string>";

    public static CommandLineOptions parse(String[] argv) throws Exception {
        CommandLineOptions options = new CommandLineOptions();
        for (int i = 0; i < argv.length; i++) {
            // A trailing -connection with no value falls through to the error below.
            if (argv[i].equals(CONNECTION_OPTION) && i + 1 < argv.length) {
                options.put(CONNECTION_OPTION, argv[++i]);
            } else if (List.of(NODE_ID_OPTION, VERSION_OPTION, LICENSE_OPTION).contains(argv[i])) {
                options.put(argv[i], "");
            } else {
                throw new Exception("Unknown or incomplete option " + argv[i] + "; " + USAGE);
            }
        }
        return options;
    }

    public static void run(Daemon daemon, CommandLineOptions options, String title) throws Exception {
        System.out.println(title);
        daemon.start(options.getOrDefault(CONNECTION_OPTION, ""));
    }
}
