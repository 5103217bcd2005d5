/*
 * Passes every sys_data input to a new GoogleSheetsRequestBuilder and returns its rows unchanged,
 * so no builder state outlives a call.
 */
package DrasaVio;

/** The operation of sys_data: reads and changes the rows of a worksheet (action Get, Post, Merge, Delete). */
public class googlesheetsadoSysData implements Operation {
    public Record[] execute(ScriptEngine engine, Record input) throws SqlException {
        return new GoogleSheetsRequestBuilder().run(engine, input);
    }
}
