/*
 * Loads every script once, at construction, into a case-insensitive map. Built-in scripts go in
 * first, so Location files replace them by name. All later lookups only read that map.
 */
package DrasaVio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The scripts of the tables, views and procedures: the built-in ones and the `.rsd`/`.rsb` files
 * of the Location folder (a file wins over a built-in script). Names ignore case.
 */
public class SchemaStore {
    private final TreeMap<String, String> scripts = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public SchemaStore(String location) throws SqlException {
        ScriptRepository repository = ScriptRepository.getDefault();
        for (String name : repository.getScriptNames()) {
            scripts.put(name, repository.getScript(name));
        }
        // Matches .rsd and .rsb in any case, e.g. Users.RSD; an empty location, or a folder
        // listFiles cannot list (null), adds no files.
        File[] files = StringUtils.isNullOrEmpty(location) ? null : new File(location).listFiles((d, name) -> name.matches("(?i).*\\.rs[db]"));
        try {
            for (File f : files == null ? new File[0] : files) {
                // A put on a case-insensitive TreeMap keeps the existing key's spelling, so
                // removing the key first makes the map use the file's own name.
                scripts.remove(f.getName());
                scripts.put(f.getName(), Files.readString(f.toPath()));
            }
        } catch (IOException e) {
            // A read failure ends construction with the exception wrapped by future.wrap.
            throw future.wrap(e);
        }
    }

    public boolean contains(String fileName) {
        return scripts.containsKey(fileName);
    }

    public String getScript(String fileName) {
        return scripts.get(fileName);
    }

    public List<String> getNames() {
        return new ArrayList<String>(scripts.keySet());
    }
}
