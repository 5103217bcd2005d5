package DrasaVio;

/** Deletes the row at rowlink; answers a record holding the link. */
class DeleteRowHandler extends RequestHandler {
    Record[] execute(BaseRequestBuilder b, Record p) throws SqlException {
        AtomFeed.send(context(b), "DELETE", p.get("rowlink"), null);
        Record r = new Record();
        r.set("rowlink", p.get("rowlink"));
        return new Record[] { r };
    }
}
