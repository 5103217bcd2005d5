package DrasaVio;

/** A test operation: answers its input, plus `ggl:echo` = the input's `out`. */
public class EchoOperation implements Operation {
    public Record[] execute(ScriptEngine engine, Record input) {
        Record r = input.copy();
        r.set("ggl:echo", input.get("out"));
        return new Record[] { r };
    }
}
