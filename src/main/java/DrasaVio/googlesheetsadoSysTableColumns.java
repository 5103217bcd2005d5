/*
 * Builds the column list of one worksheet. In direct mode it returns the cached table's columns.
 * Otherwise it reads the worksheet entry and fetches its cells feed, limited to the requested
 * range and, with a header, to the header plus the scan depth. It then fills two maps keyed by
 * column number: names from row 1 or from column letters, and types merged cell by cell through
 * typeOf and merge. The online result starts with the read-only Id key column, then one record per
 * column in ascending column order.
 */
package DrasaVio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.w3c.dom.Element;

/**
 * The operation of sys_tablecolumns: the columns of a worksheet (TableName, or query:table). Id
 * first, then the header cells without spaces (Header=true) or the column letters; types come
 * from a scan of the first RowScanDepth rows unless TypeDetectionScheme is None.
 */
public class googlesheetsadoSysTableColumns implements Operation {
    /**
     * The number types run from narrowest to widest, and merge keeps the later one. So int with
     * double gives double, and currency outranks all of them.
     */
    private static final List<String> NUMBERS = List.of("int", "long", "double", "currency");

    public Record[] execute(ScriptEngine engine, Record input) throws SqlException {
        ConnectionContext ctx = engine.getContext();
        String name = StringUtils.orDefault(input.get("TableName"), input.get("query:table"));
        if (StringUtils.isNullOrEmpty(name)) {
            throw Errors.create("ScriptException", "Missing required input: {0}", new Object[] { "TableName" });
        }
        // A name like Sheet1#A1:C9 splits into the worksheet name and a cell range. Without '#',
        // range stays null and the whole sheet is read.
        String[] table = StringUtils.split(name, "#");
        String range = table.length > 1 ? table[1] : null;
        if (ctx.isDirectMode()) {
            // Offline: the columns of the cached table
            try {
                return ctx.cacheConnection.columnsOf(table[0]).toArray(new Record[0]);
            } catch (Exception e) {
                throw future.wrap(e);
            }
        }
        Element ws = AtomFeed.worksheet(ctx, input.get("Spreadsheet"), table[0]);
        boolean header = StringUtils.toBoolean(input.get("Header"), true);
        boolean scan = !"None".equalsIgnoreCase(input.get("TypeDetectionScheme"));
        // With the default 15 and a header, depth is 16: the header row plus 15 data rows to scan.
        int depth = StringUtils.toInt(input.get("RowScanDepth"), 15) + (header ? 1 : 0);
        TreeMap<Integer, String> names = new TreeMap<Integer, String>();
        Map<Integer, String> types = new HashMap<Integer, String>();
        // max-row is sent only with a header. Without one, every cell of the range is fetched,
        // though types still come only from rows up to depth.
        String url = AtomFeed.link(ws, "cellsfeed") + AtomFeed.query("range", range, "max-row", header ? String.valueOf(depth) : null);
        for (Element e : AtomFeed.entries(AtomFeed.get(ctx, url))) {
            Element c = AtomFeed.child(e, AtomFeed.GS, "cell");
            int row = Integer.parseInt(c.getAttribute("row")), col = Integer.parseInt(c.getAttribute("col"));
            // Only row 1 names columns in header mode. A column with no header cell in the feed
            // gets no entry and is left out even if lower rows hold data.
            if (header && row == 1) {
                // a header "id" reads as _id, as the rows do
                names.put(col, c.getTextContent().replace(" ", "").replaceAll("(?i)^id$", "_id"));
            } else if (scan && row <= depth) {
                // Each further cell's type is merged with what the column already has. One text
                // cell among numbers therefore makes the column string.
                types.merge(col, typeOf(c.getTextContent()), googlesheetsadoSysTableColumns::merge);
            }
            // Without a header, every column seen in any row is marked present; its letter is
            // filled in below.
            if (!header) {
                names.put(col, "");
            }
        }
        // For a colCount of 5 this adds key 5, and the loop below then fills A to E. With a range
        // and no cells, nothing is added and only Id is returned.
        if (!header && names.isEmpty() && range == null) {
            // no used cells: the letters up to the worksheet's column count
            names.put(StringUtils.toInt(AtomFeed.text(ws, AtomFeed.GS, "colCount"), 0), "");
        }
        if (!header && !names.isEmpty()) {
            // the letters from A (or the range's first used column) up to the last used one
            for (int col = range == null ? 1 : names.firstKey(); col <= names.lastKey(); col++) {
                names.put(col, CellRange.columnName(col - 1));
            }
        }
        List<Record> columns = new ArrayList<Record>();
        columns.add(column("Id", "string", true));
        String id = AtomFeed.text(ws, AtomFeed.ATOM, "id");
        // The Id column carries the worksheet's feed link, which is the entry's id with its last
        // path segment cut off.
        columns.get(0).set("other:feedlink", id.substring(0, id.lastIndexOf('/')));
        for (Map.Entry<Integer, String> n : names.entrySet()) {
            String type = types.getOrDefault(n.getKey(), "string");
            // Currency is reported as decimal in DataType, while CalculatedDataType keeps
            // currency. Columns with no scanned cell default to string.
            Record r = column(n.getValue(), type.equals("currency") ? "decimal" : type, false);
            r.set("other:CalculatedDataType", type);
            columns.add(r);
        }
        return columns.toArray(new Record[0]);
    }

    /**
     * One flag sets both IsKey and IsReadOnly, so only the Id column is read-only and gets a
     * description.
     */
    private static Record column(String name, String type, boolean key) {
        Record r = new Record();
        r.set("ColumnName", name);
        r.set("DataType", type);
        r.set("SystemDataType", type);
        r.set("IsKey", String.valueOf(key));
        r.set("IsReadOnly", String.valueOf(key));
        r.set("Description", key ? "The row's identifier." : "");
        return r;
    }

    /** The type a cell's shown value reads as: int, long, double, boolean, currency, datetime or string. */
    static String typeOf(String v) {
        // Up to 18 digits with an optional minus; fewer than 10 characters is int. So '123456789'
        // is int but '-123456789', at 10 characters, is long. 19 or more digits fall through to
        // double.
        if (v.matches("-?\\d{1,18}")) {
            return v.length() < 10 ? "int" : "long";
        }
        // Forms such as '1.5', '.5', '3.' and '2e10' read as double.
        if (v.matches("-?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
            return "double";
        }
        if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")) {
            return "boolean";
        }
        // A currency sign before or after the digits, with optional thousands commas, as in
        // '$1,200.50' or '85 €'. The plain-number tests come first, so '1200' stays int.
        if (v.matches("-?\\p{Sc}\\s?-?[\\d,]*\\.?\\d+|-?[\\d,]*\\.?\\d+\\s?\\p{Sc}")) {
            return "currency";
        }
        // Anything DateParser accepts is datetime; every value it rejects ends as string.
        try {
            DateParser.parse(v);
            return "datetime";
        } catch (SqlException e) {
            return "string";
        }
    }

    /** The type that holds the values of both types: the wider number, else string. */
    static String merge(String a, String b) {
        if (a.equals(b)) {
            return a;
        }
        // A number type mixed with boolean, datetime or string gives string. Two number types give
        // the wider: long with currency gives currency.
        return NUMBERS.contains(a) && NUMBERS.contains(b) ? NUMBERS.get(Math.max(NUMBERS.indexOf(a), NUMBERS.indexOf(b))) : "string";
    }
}
