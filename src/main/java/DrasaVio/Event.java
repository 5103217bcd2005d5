package DrasaVio;

/**
 * A dated event: gContact:event (labelled when a label is given, else its rel) with gd:when
 * startTime in XML; event#, eventlabel#, eventtype# as fields.
 */
class Event implements FeedEntry {
    private final String label;
    private final String startDate;
    private final EventType type;

    Event(String label, String startDate, EventType type) {
        this.label = label;
        this.startDate = startDate;
        this.type = type;
    }

    String getLabel() {
        return label;
    }

    public String toXml() {
        return "<gContact:event " + (label.isEmpty() ? "rel='" + type.rel() : "label='" + StringUtils.escapeXml(label))
                + "'><gd:when startTime='" + StringUtils.escapeXml(startDate) + "'/></gContact:event>";
    }

    void writeTo(FieldWriter w) throws SqlException {
        w.writeField("event#", startDate);
        w.writeField("eventlabel#", label);
        w.writeField("eventtype#", type.name().toLowerCase());
    }
}
