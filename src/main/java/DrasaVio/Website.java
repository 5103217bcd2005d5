/*
 * Holds one contact website and writes it either as a gContact:website element or as a website#
 * and websitetype# field pair.
 */
package DrasaVio;

/**
 * A contact's website: gContact:website href rel in XML, website# and websitetype# as fields.
 */
class Website implements FeedEntry {
    private final String href;
    private final WebsiteType type;

    Website(String href, WebsiteType type) {
        this.href = href;
        this.type = type;
    }

    WebsiteType getType() {
        return type;
    }

    public String toXml() {
        // href is escaped for the single-quoted attribute, and rel comes from the enum, so
        // HOME_PAGE gives home-page.
        return "<gContact:website href='" + StringUtils.escapeXml(href) + "' rel='" + type.rel() + "'/>";
    }

    void writeTo(FieldWriter w) throws SqlException {
        w.writeField("website#", href);
        // The field value is the lowercased enum name, so HOME_PAGE is written as home_page,
        // unlike rel.
        w.writeField("websitetype#", type.name().toLowerCase());
    }
}
