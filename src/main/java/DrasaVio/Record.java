/*
 * Stores attributes in an ordered map from lower-cased base name to an Entry holding one or more
 * string values. Every read and write goes through key(), which drops a trailing # and
 * lower-cases, so Phone#, phone and PHONE share one entry. put is the single write path: a plain
 * name replaces the values and a # name appends. Raw entries hold escaped XML text, decoded by get
 * and getAt but returned as stored by getRaw.
 */
package DrasaVio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * An item of named attributes, as the script engine passes them around. Names match
 * case-insensitively; a name ending in '#' appends a value to a multi-valued attribute, and
 * getAt reads the i-th value. Setting null removes the attribute. A value stored raw (as the
 * feed's XML text) is decoded when read through get.
 */
public class Record {
    /**
     * name is the spelling first used, without its #; raw applies to all values of the entry.
     */
    private static class Entry {
        String name;
        List<String> values = new ArrayList<String>();
        boolean raw;
    }

    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<String, Entry>();

    private static String key(String name) {
        // For example key("Email#") is email, the same key as "EMAIL".
        return (name.endsWith("#") ? name.substring(0, name.length() - 1) : name).toLowerCase();
    }

    public String get(String name) {
        return getAt(name, 0);
    }

    public String getAt(String name, int i) {
        Entry e = entries.get(key(name));
        // A missing name or an index past the last value gives null rather than an error.
        if (e == null || i >= e.values.size()) {
            return null;
        }
        return e.raw ? decode(e.values.get(i)) : e.values.get(i);
    }

    public int count(String name) {
        Entry e = entries.get(key(name));
        return e == null ? 0 : e.values.size();
    }

    public void set(String name, String value) {
        put(name, value, false);
    }

    /** Stores the value as the feed's escaped XML text; get decodes it. */
    public void setRaw(String name, String value) {
        put(name, value, true);
    }

    private void put(String name, String value, boolean raw) {
        String k = key(name);
        // A null under a # name is appended rather than removing anything, which keeps the indexes
        // of parallel multi-valued attributes aligned; only a plain name with null removes the
        // attribute.
        if (value == null && !name.endsWith("#")) {
            entries.remove(k);
            return;
        }
        Entry e = entries.get(k);
        if (e == null) {
            e = new Entry();
            // The first spelling used stays the display name that keys and findKeys return.
            e.name = name.endsWith("#") ? name.substring(0, name.length() - 1) : name;
            entries.put(k, e);
        }
        // A plain name replaces all earlier values: set("a","1") then set("a#","2") gives [1, 2],
        // and a later set("a","3") gives [3].
        if (!name.endsWith("#")) {
            e.values.clear();
        }
        // The flag belongs to the whole entry, so the latest write decides how every value of it
        // is decoded.
        e.raw = raw;
        e.values.add(value);
    }

    /** The attribute names, in the order they were first set. */
    public String[] keys() {
        List<String> names = new ArrayList<String>();
        for (Entry e : entries.values()) {
            names.add(e.name);
        }
        return names.toArray(new String[0]);
    }

    /** The names matching a pattern where '*' stands for any text, ignoring case. */
    public String[] findKeys(String pattern) {
        // The pattern is literal text between \Q and \E; each * closes the quote, inserts .* and
        // reopens it, so phone* matches both phone and phonetype.
        Pattern p = Pattern.compile(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
        List<String> names = new ArrayList<String>();
        for (Entry e : entries.values()) {
            // Matching runs against display names, which never carry a #.
            if (p.matcher(e.name).matches()) {
                names.add(e.name);
            }
        }
        return names.toArray(new String[0]);
    }

    public boolean hasRawValues() {
        for (Entry e : entries.values()) {
            if (e.raw) {
                return true;
            }
        }
        return false;
    }

    public String getRaw(String name) {
        Entry e = entries.get(key(name));
        // Returns the first value as stored, without decoding it.
        return e == null || e.values.isEmpty() ? null : e.values.get(0);
    }

    /** Decodes the XML character references and entities of a raw value. */
    public String decode(String raw) {
        return raw == null ? null : StringUtils.unescapeXml(raw);
    }

    public Record copy() {
        Record r = new Record();
        for (Entry e : entries.values()) {
            Entry c = new Entry();
            c.name = e.name;
            c.raw = e.raw;
            c.values.addAll(e.values);
            // Each value list is copied, so appending to the copy leaves this record unchanged;
            // entry order is kept.
            r.entries.put(key(e.name), c);
        }
        return r;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Entry e : entries.values()) {
            sb.append(sb.length() > 0 ? ", " : "").append(e.name).append('=').append(e.values);
        }
        return sb.toString();
    }
}
