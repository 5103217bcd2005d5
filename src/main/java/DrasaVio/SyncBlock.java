package DrasaVio;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * One sync block of an updategram: its rows, each a delete (before only), an insert (after only)
 * or an update (both).
 */
public class SyncBlock {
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
        private final String[] before;
        private final String[] after;
        /** 'D'elete, 'I'nsert or 'U'pdate. */
        private final char kind;

        Item(String tableName, String[][] before, String[][] after) {
            this.tableName = tableName;
            this.before = names(before, "b");
            this.after = names(after, "a");
            kind = before == null ? 'I' : after == null ? 'D' : 'U';
        }

        private String[] names(String[][] attrs, String prefix) {
            if (attrs == null) {
                return new String[0];
            }
            String[] names = new String[attrs.length];
            for (int i = 0; i < attrs.length; i++) {
                names[i] = attrs[i][0];
                parameters.put(prefix + i, attrs[i][1]);
            }
            return names;
        }

        /**
         * The statement of this change; with bulk, an INSERT of the row's values (the after ones,
         * and the before ones the after lack) into the staging table [table#Temp].
         */
        public String toSql(boolean bulk) {
            if (bulk || kind == 'I') {
                List<String> cols = new ArrayList<String>();
                List<String> vals = new ArrayList<String>();
                for (int i = 0; i < after.length; i++) {
                    cols.add("[" + after[i] + "]");
                    vals.add("@a" + i);
                }
                for (int i = 0; i < before.length; i++) {
                    if (!cols.contains("[" + before[i] + "]")) {
                        cols.add("[" + before[i] + "]");
                        vals.add("@b" + i);
                    }
                }
                return "INSERT INTO [" + tableName + (bulk ? "#Temp" : "") + "] (" + String.join(", ", cols) + ") VALUES (" + String.join(", ", vals) + ")";
            }
            return (kind == 'D' ? "DELETE FROM [" + tableName + "]" : "UPDATE [" + tableName + "] SET " + list(after, "a", ", ")) + " WHERE " + list(before, "b", " AND ");
        }

        private static String list(String[] names, String prefix, String separator) {
            List<String> parts = new ArrayList<String>();
            for (int i = 0; i < names.length; i++) {
                parts.add("[" + names[i] + "] = @" + prefix + i);
            }
            return String.join(separator, parts);
        }

        /** The statement that applies the rows staged in [table#Temp] to the table. */
        public String toMergeSql() {
            String source = " SELECT * FROM [" + tableName + "#Temp]";
            return (kind == 'I' ? "INSERT INTO [" : kind == 'U' ? "UPDATE [" : "DELETE FROM [") + tableName + "]" + source;
        }
    }
}
