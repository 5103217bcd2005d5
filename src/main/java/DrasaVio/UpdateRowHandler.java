/*
 * Performs a read-modify-write of one list-feed row. It fetches the entry at rowlink and collects
 * its gsx values in document order. It then PUTs the entry that rowEntry builds from those values
 * and the statement's updates, and returns the row that comes back.
 */
package DrasaVio;

import java.util.LinkedHashMap;
import java.util.Map;
import org.w3c.dom.Element;

/** Updates the row at rowlink: reads it, puts the new values over it and sends the whole row back. */
class UpdateRowHandler extends RequestHandler {
    Record[] execute(BaseRequestBuilder b, Record p) throws SqlException {
        String link = p.get("rowlink");
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (Element e : AtomFeed.children(AtomFeed.get(context(b), link), AtomFeed.GSX, null)) {
            values.put(e.getLocalName(), e.getTextContent());
        }
        return new Record[] { row(AtomFeed.send(context(b), "PUT", link, rowEntry(values, updates(b)))) };
    }
}
