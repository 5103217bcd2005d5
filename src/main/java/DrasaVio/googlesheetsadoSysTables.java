package DrasaVio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;

/** The operation of sys_tables: the worksheets of the Spreadsheet (or of all), limited by Tables. */
public class googlesheetsadoSysTables implements Operation {
    public Record[] execute(ScriptEngine engine, Record input) throws SqlException {
        List<String> only = Arrays.asList(StringUtils.split(StringUtils.orDefault(input.get("Tables"), "").toLowerCase(), ","));
        List<Record> rows = new ArrayList<Record>();
        for (Map.Entry<String, Element> e : AtomFeed.worksheets(engine.getContext(), input.get("Spreadsheet")).entrySet()) {
            if (only.isEmpty() || only.contains(e.getKey().toLowerCase())) {
                Record r = new Record();
                r.set("TableName", e.getKey());
                r.set("Id", AtomFeed.lastSegment(AtomFeed.text(e.getValue(), AtomFeed.ATOM, "id")));
                r.set("CatalogName", "GoogleSheets");
                r.set("SchemaName", "GoogleSheets");
                r.set("Type", "TABLE");
                rows.add(r);
            }
        }
        return rows.toArray(new Record[0]);
    }
}
