/*
 * Holds one related person of a contact, rendered as a gContact:relation element or written as
 * three fields on a FieldWriter.
 */
package DrasaVio;

/**
 * A related person: gContact:relation rel in XML, relation#, relationtype#, relationprimary# as
 * fields (the feed has no primary flag for relations).
 */
class Relation implements FeedEntry {
    private final String name;
    private final RelationLabelType type;
    private final boolean primary;

    Relation(String name, RelationLabelType type, boolean primary) {
        this.name = name;
        this.type = type;
        this.primary = primary;
    }

    RelationLabelType getType() {
        return type;
    }

    boolean isPrimary() {
        return primary;
    }

    public String toXml() {
        // primary is left out of the XML; only the rel and the escaped name are written.
        return "<gContact:relation rel='" + type.rel() + "'>" + StringUtils.escapeXml(name) + "</gContact:relation>";
    }

    /**
     * primary is written as the text true or false and the type lower-cased, so the primary flag
     * survives only in the fields.
     */
    void writeTo(FieldWriter w) throws SqlException {
        w.writeField("relation#", name);
        w.writeField("relationtype#", type.name().toLowerCase());
        w.writeField("relationprimary#", String.valueOf(primary));
    }
}
