/*
 * Holds one phone number of a contact, rendered as a gd:phoneNumber element or written as three
 * fields on a FieldWriter.
 */
package DrasaVio;

/**
 * A contact's phone number: gd:phoneNumber in XML, phone#, phonetype#, phoneprimary# as fields.
 */
class PhoneNumber implements FeedEntry {
    private final String number;
    private final LabelType type;
    private final boolean primary;

    PhoneNumber(String number, LabelType type, boolean primary) {
        this.number = number;
        this.type = type;
        this.primary = primary;
    }

    LabelType getType() {
        return type;
    }

    boolean isPrimary() {
        return primary;
    }

    public String toXml() {
        // The rel is always written, primary='true' is added only for the primary number, and the
        // number text is XML-escaped.
        return "<gd:phoneNumber rel='" + type.rel() + (primary ? "' primary='true'>" : "'>") + StringUtils.escapeXml(number) + "</gd:phoneNumber>";
    }

    /**
     * primary is written as the text true or false, and the type lower-cased, so HOME_FAX is
     * written as home_fax.
     */
    void writeTo(FieldWriter w) throws SqlException {
        w.writeField("phone#", number);
        w.writeField("phonetype#", type.name().toLowerCase());
        w.writeField("phoneprimary#", String.valueOf(primary));
    }
}
