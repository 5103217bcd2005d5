/*
 * Answers a read against a worksheet's list feed. A given rowid is fetched directly as one record;
 * otherwise a listfeed URL is built from the input's query, order and paging attributes. Each
 * returned entry then becomes a record through RequestHandler.row.
 */
package DrasaVio;

import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Element;

/** Reads rows of the list feed: the row rowid, or the rows of the structured query and paging. */
class SheetQueryHandler extends RequestHandler {
    Record[] execute(BaseRequestBuilder b, Record p) throws SqlException {
        if (!StringUtils.isNullOrEmpty(p.get("rowid"))) {
            return new Record[] { row(AtomFeed.get(context(b), p.get("rowid"))) };
        }
        String url = AtomFeed.link(worksheet(b, p), "listfeed") + AtomFeed.query("sq", p.get("query"), "orderby", p.get("OrderBy"),
            "reverse", p.get("Reverse"), "max-results", p.get("MaxResults"), "start-index", p.get("Start"));
        List<Record> rows = new ArrayList<Record>();
        for (Element e : AtomFeed.entries(AtomFeed.get(context(b), url))) {
            rows.add(row(e));
        }
        return rows.toArray(new Record[0]);
    }
}
