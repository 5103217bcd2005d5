/*
 * Holds one postal address of a contact as a single formatted text, rendered as a
 * gd:structuredPostalAddress element or written as three fields on a FieldWriter.
 */
package DrasaVio;

/**
 * A contact's postal address, kept as one formatted text: gd:structuredPostalAddress with
 * gd:formattedAddress in XML, address#, addresstype#, addressprimary# as fields.
 */
class PostalAddress implements FeedEntry {
    private final String address;
    private final PostalLabelType type;
    private final boolean primary;

    PostalAddress(String address, PostalLabelType type, boolean primary) {
        this.address = address;
        this.type = type;
        this.primary = primary;
    }

    PostalLabelType getType() {
        return type;
    }

    boolean isPrimary() {
        return primary;
    }

    public String toXml() {
        // The whole escaped text goes into gd:formattedAddress, and no street, city or other
        // structured parts are written; primary='true' is added only for the primary address.
        return "<gd:structuredPostalAddress rel='" + type.rel() + (primary ? "' primary='true'>" : "'>") + "<gd:formattedAddress>" + StringUtils.escapeXml(address) + "</gd:formattedAddress></gd:structuredPostalAddress>";
    }

    /**
     * primary is written as the text true or false and the type lower-cased, so WORK is written as
     * work.
     */
    void writeTo(FieldWriter w) throws SqlException {
        w.writeField("address#", address);
        w.writeField("addresstype#", type.name().toLowerCase());
        w.writeField("addressprimary#", String.valueOf(primary));
    }
}
