/*
 * An immutable wrapper around the raw updategram text; no parsing happens here.
 */
package DrasaVio;

/** The text of an updategram (an XML document of sync blocks) sent as a statement. */
public class Updategram {
    private final String text;

    public Updategram(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
