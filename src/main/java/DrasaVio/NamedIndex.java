/*
 * Pairs a mutable text label with an integer index; constructors given fewer arguments fall back
 * to an empty label and index 0.
 */
package DrasaVio;

public class NamedIndex extends CloneableBase {
    /**
     * The label of a Named Index.
     */
    private String label;

    /**
     * The index of the label.
     */
    private int index;

    /**
     * Delegates to the two-argument constructor, so a default instance gets a non-null empty
     * label.
     */
    public NamedIndex() {
        this("", 0);
    }

    public NamedIndex(String label) {
        this(label, 0);
    }

    public NamedIndex(String label, int index) {
        this.label = label;
        this.index = index;
    }

    public String getLabel() {
        return label;
    }

    public int getIndex() {
        return index;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
