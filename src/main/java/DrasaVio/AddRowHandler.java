/*
 * Adds one row: it posts an Atom entry built from the request's update values to the worksheet's
 * list feed, and returns the entry the service answers as the single record.
 */
package DrasaVio;

import java.util.LinkedHashMap;

/** Appends a row of the values to insert to the list feed; answers the new row. */
class AddRowHandler extends RequestHandler {
    Record[] execute(BaseRequestBuilder b, Record p) throws SqlException {
        String url = AtomFeed.link(worksheet(b, p), "listfeed");
        return new Record[] { row(AtomFeed.send(context(b), "POST", url, rowEntry(new LinkedHashMap<String, String>(), updates(b)))) };
    }
}
