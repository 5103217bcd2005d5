package DrasaVio;

/**
 * An item that writes itself as an element of an Atom feed entry.
 */
interface FeedEntry {
    String toXml();
}
