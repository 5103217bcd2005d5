package DrasaVio;

import java.util.TreeMap;
import org.w3c.dom.Element;

/**
 * Reads cells of the cells feed (range, or minrow to maxrow) as one record per row: rss:title
 * "Row:n" and ggl:letter = the shown value, or the input (formula) with ShowFormula.
 */
class GetRangeHandler extends RequestHandler {
    Record[] execute(BaseRequestBuilder b, Record p) throws SqlException {
        String url = AtomFeed.link(worksheet(b, p), "cellsfeed") + AtomFeed.query("range", p.get("range"), "min-row", p.get("minrow"), "max-row", p.get("maxrow"));
        boolean formula = StringUtils.toBoolean(p.get("ShowFormula"), false);
        TreeMap<Integer, Record> rows = new TreeMap<Integer, Record>();
        for (Element e : AtomFeed.entries(AtomFeed.get(context(b), url))) {
            Element c = AtomFeed.child(e, AtomFeed.GS, "cell");
            Record r = rows.computeIfAbsent(Integer.valueOf(c.getAttribute("row")), n -> new Record());
            r.set("rss:title", "Row:" + c.getAttribute("row"));
            r.set("ggl:" + CellRange.columnName(Integer.parseInt(c.getAttribute("col")) - 1), formula ? c.getAttribute("inputValue") : c.getTextContent());
        }
        return rows.values().toArray(new Record[0]);
    }
}
