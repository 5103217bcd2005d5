/*
 * Maps each option given to its value; has tells only whether an option was given, so a flag with
 * value "" still counts.
 */
package DrasaVio;

import java.util.HashMap;

/** The options given on the command line, each with its value ("" for a flag). */
public class CommandLineOptions extends HashMap<String, String> {
    public boolean has(String option) {
        return containsKey(option);
    }
}
