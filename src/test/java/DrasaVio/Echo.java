/*
 * A test Operation that returns a single copy of its input, with ggl:echo set from out.
 */
package DrasaVio;

/** Answers its input plus ggl:echo = out. */
public class Echo implements Operation {
    public Record[] execute(ScriptEngine engine, Record input) {
        Record r = input.copy();
        r.set("ggl:echo", input.get("out"));
        return new Record[] { r };
    }
}
