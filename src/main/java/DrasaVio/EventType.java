package DrasaVio;

/**
 * Kinds of event; rel() is the gContact rel value.
 */
enum EventType {
    ANNIVERSARY, OTHER;

    String rel() {
        return name().toLowerCase();
    }
}
