/*
 * Serves as the command-line entry point: it parses the arguments and handles one action, checked
 * in order: print the node id, print the version banner, run the interactive license installer, or
 * otherwise start the daemon. Any exception prints its message and ends the process with status
 * -1.
 */
package cdata.jdbc.googlesheets;

import DrasaVio.Licensing;
import DrasaVio.CommandLine;
import DrasaVio.CommandLineOptions;

import java.io.InputStreamReader;

public class GoogleSheetsDriverMain {
    public static void main(String[] argv) {
        try {
            CommandLineOptions options = CommandLine.parse(argv);

            if (options.has(CommandLine.NODE_ID_OPTION)) {
                System.out.println(Licensing.LIC_GETNODEID());
                return;
            } else if (options.has(CommandLine.VERSION_OPTION)) {
                System.out.println("\r\nNorthwind JDBC Driver for Google Spreadsheets 2015 (Build: 15.0.5816.0)\r\nCopyright (c) 2015 Northwind Labs - All rights reserved.");
                return;
            } else if (options.has(CommandLine.LICENSE_OPTION)) {
                googlesheets2015LicenseInstaller installer = new googlesheets2015LicenseInstaller();
                // The installer reads its answers from standard input, so this mode needs an
                // interactive console or piped input.
                installer.setResponseReader(new InputStreamReader(System.in));
                installer.install();
                return;
            } else {
                CommandLine.run(new googlesheets2015Daemon(), options, "Northwind JDBC Driver For Google Spreadsheets 2015");
            }

        }
        catch (Exception e)
        {
            System.out.println("Error: " + e.getMessage());
            System.exit(-1);
        }
    }
}
