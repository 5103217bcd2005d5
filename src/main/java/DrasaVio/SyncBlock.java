/*
 * Models the rows of one updategram sync block and turns each row into a statement with
 * bracket-quoted names and @ parameters. UpdategramParser fills items directly. Each Item works
 * out its kind from which of before and after is present, and builds its SET, WHERE, column and
 * value lists once in the constructor, so toSql and toMergeSql only join them.
 */
package DrasaVio;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * One sync block of an updategram: its rows, each a delete (before only), an insert (after only)
 * or an update (both).
 */
public class SyncBlock {
    /**
     * Package-visible so the parser can append items in the order the rows are read.
     */
    final List<Item> items = new ArrayList<Item>();

    public int size() {
        return items.size();
    }

    public Item get(int j) {
        return items.get(j);
    }

    /** All items are of one kind. */
    public boolean isUniform() {
        for (Item item : items) {
            // Each item is compared with the first one, and an empty block counts as uniform.
            if (item.kind != items.get(0).kind) {
                return false;
            }
        }
        return true;
    }

    /**
     * One row change. Values are parameters: @a0, @a1... the after attributes, @b0, @b1... the
     * before ones; parameters maps their names to the values.
     */
    public static class Item {
        public final String tableName;
        public final Hashtable<String, Object> parameters = new Hashtable<String, Object>();
        /** 'D'elete, 'I'nsert or 'U'pdate. */
        final char kind;
        private final List<String> set = new ArrayList<String>(), where = new ArrayList<String>();
        // the row's columns and values: the after attributes, then the before ones the after lack
        private final List<String> cols = new ArrayList<String>(), vals = new ArrayList<String>();

        Item(String tableName, String[][] before, String[][] after) {
            this.tableName = tableName;
            kind = before == null ? 'I' : after == null ? 'D' : 'U';
            // After attributes are added first, so a column present on both sides takes its after
            // parameter in cols and vals.
            add(after, "a", set);
            add(before, "b", where);
        }

        private void add(String[][] attrs, String prefix, List<String> pairs) {
            for (int i = 0; attrs != null && i < attrs.length; i++) {
                String col = "[" + attrs[i][0] + "]";
                // Each item has its own map, so names repeat across items. For example, after
                // id=5,name=x gives a0=5 and a1=x.
                parameters.put(prefix + i, attrs[i][1]);
                pairs.add(col + " = @" + prefix + i);
                // A column named on both sides is kept once. For example, after [id]=@a0 and
                // before [id]=@b0 put only @a0 in vals.
                if (!cols.contains(col)) {
                    cols.add(col);
                    vals.add("@" + prefix + i);
                }
            }
        }

        /** The statement of this change; with bulk, an INSERT of the row into the staging table [table#Temp]. */
        public String toSql(boolean bulk) {
            // Bulk mode ignores the kind and stages every row as an insert into the #Temp table,
            // which toMergeSql then copies.
            if (bulk || kind == 'I') {
                return "INSERT INTO [" + tableName + (bulk ? "#Temp" : "") + "] (" + String.join(", ", cols) + ") VALUES (" + String.join(", ", vals) + ")";
            }
            // Updates set the after values and match on every before value, for example UPDATE [T]
            // SET [id] = @a0 WHERE [id] = @b0.
            return (kind == 'D' ? "DELETE FROM [" + tableName + "]" : "UPDATE [" + tableName + "] SET " + String.join(", ", set)) + " WHERE " + String.join(" AND ", where);
        }

        /** The statement that inserts the rows staged in [table#Temp] into the table (bulk is for inserts only). */
        public String toMergeSql() {
            // The same column list names both the target columns and the staged columns, and it
            // comes from this one item.
            String c = String.join(", ", cols);
            return "INSERT INTO [" + tableName + "] (" + c + ") SELECT " + c + " FROM [" + tableName + "#Temp]";
        }
    }
}
