package DrasaVio;

/**
 * A contact's email address: gd:email in XML, email#, emailtype#, emailprimary# as fields.
 */
class EmailAddress implements FeedEntry {
    private final String address;
    private final EmailLabelType type;
    private final boolean primary;

    EmailAddress(String address, EmailLabelType type, boolean primary) {
        this.address = address;
        this.type = type;
        this.primary = primary;
    }

    EmailLabelType getType() {
        return type;
    }

    boolean isPrimary() {
        return primary;
    }

    public String toXml() {
        return "<gd:email rel='" + type.rel() + "' address='" + StringUtils.escapeXml(address) + (primary ? "' primary='true'/>" : "'/>");
    }

    void writeTo(FieldWriter w) throws SqlException {
        w.writeField("email#", address);
        w.writeField("emailtype#", type.name().toLowerCase());
        w.writeField("emailprimary#", String.valueOf(primary));
    }
}
