/*
 * Lists worksheets as table rows. Offline they come from the cache's table names; otherwise they
 * come from the spreadsheet's worksheet feed, in the order the map holds them. They are then
 * filtered by the comma-separated Tables list.
 */
package DrasaVio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;

/** The operation of sys_tables: the worksheets of the Spreadsheet (or of all), limited by Tables. */
public class googlesheetsadoSysTables implements Operation {
    public Record[] execute(ScriptEngine engine, Record input) throws SqlException {
        // Both the filter names and each sheet name below are lowercased, so the Tables match
        // ignores case.
        List<String> only = Arrays.asList(StringUtils.split(StringUtils.orDefault(input.get("Tables"), "").toLowerCase(), ","));
        List<Record> rows = new ArrayList<Record>();
        Map<String, Element> sheets = new LinkedHashMap<String, Element>();
        if (engine.getContext().isDirectMode()) {
            // Offline: the tables of the cache
            for (String t : engine.getContext().cacheConnection.tableNames()) {
                // Cached tables have no feed entry, so their map value is null and their Id stays
                // null below.
                sheets.put(t, null);
            }
        } else {
            sheets = AtomFeed.worksheets(engine.getContext(), input.get("Spreadsheet"));
        }
        for (Map.Entry<String, Element> e : sheets.entrySet()) {
            // Tables that pass keep the map's order, because it is a LinkedHashMap both offline
            // and as the variable's declared type.
            if (only.isEmpty() || only.contains(e.getKey().toLowerCase())) {
                Record r = new Record();
                r.set("TableName", e.getKey());
                // Online, the Id is the last path segment of the worksheet entry's id.
                r.set("Id", e.getValue() == null ? null : AtomFeed.lastSegment(AtomFeed.text(e.getValue(), AtomFeed.ATOM, "id")));
                r.set("CatalogName", "GoogleSheets");
                r.set("SchemaName", "GoogleSheets");
                r.set("Type", "TABLE");
                rows.add(r);
            }
        }
        return rows.toArray(new Record[0]);
    }
}
