/*
 * Builds one Atom batch feed containing an update entry for each cell. It posts the feed to the
 * /batch address of the worksheet's cells feed, and fails if any returned entry lacks status 200.
 */
package DrasaVio;

import org.w3c.dom.Element;

/** Writes the cells row#/col#/value# in one batch of the cells feed; answers a record with the row. */
class UpdateMultiCellsHandler extends RequestHandler {
    Record[] execute(BaseRequestBuilder b, Record p) throws SqlException {
        String feed = AtomFeed.link(worksheet(b, p), "cellsfeed");
        StringBuilder sb = new StringBuilder("<feed" + AtomFeed.NS + "><id>" + feed + "</id>");
        // The loop count comes from col#, and row# and value# are read at the same index, so the
        // three lists must line up.
        for (int i = 0; i < p.count("col#"); i++) {
            // Cell ids take the R<row>C<col> form, so row 3, col 2 gives .../R3C2.
            String row = p.getAt("row#", i), col = p.getAt("col#", i), cell = feed + "/R" + row + "C" + col;
            // batch:id is the loop index, which ties each response entry to its cell.
            sb.append("<entry><batch:id>").append(i).append("</batch:id><batch:operation type=\"update\"/><id>").append(cell)
                .append("</id><link rel=\"edit\" type=\"application/atom+xml\" href=\"").append(cell).append("\"/><gs:cell row=\"").append(row)
                .append("\" col=\"").append(col).append("\" inputValue=\"").append(StringUtils.escapeXml(p.getAt("value#", i))).append("\"/></entry>");
        }
        for (Element e : AtomFeed.entries(AtomFeed.send(context(b), "POST", feed + "/batch", sb + "</feed>"))) {
            Element status = AtomFeed.child(e, AtomFeed.BATCH, "status");
            // The first failing entry stops the loop, and its reason becomes the error text.
            if (!"200".equals(status.getAttribute("code"))) {
                throw Errors.create("Google Exception", "Cell update failed: {0}", new Object[] { status.getAttribute("reason") });
            }
        }
        Record r = new Record();
        // Only the first row# is reported back, even when the cells span several rows.
        r.set("row", p.getAt("row#", 0));
        return new Record[] { r };
    }
}
