/*
 * Children are untyped Objects, so callers must check each item's type before using it.
 */
package DrasaVio;

import java.util.ArrayList;
import java.util.List;

/** A node of a parsed statement: its sub-nodes and tokens (Literals) in source order. */
public class SqlNode {
    public List<Object> children = new ArrayList<Object>();
}
