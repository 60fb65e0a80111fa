package com.calmeto.g3.utils.common.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.AbstractMap;
import java.util.List;
import java.util.Properties;

/**
 * Reads a properties file (UTF-8) keeping every entry in file order.
 */
public class OrderedProperties extends Properties {

    private static final long serialVersionUID = 5160271742432389462L;

    private transient List<AbstractMap.SimpleEntry<String, String>> entries;

    /**
     * Appends each entry of the stream to the list in the order the file has them; a key that
     * occurs twice is appended twice.
     */
    public synchronized void loadList(InputStream inputStream, List<AbstractMap.SimpleEntry<String, String>> list) throws IOException {
        this.entries = list;
        try {
            load(new InputStreamReader(inputStream, "UTF-8"));
        } finally {
            this.entries = null;
        }
    }

    @Override
    public synchronized Object put(Object key, Object value) {
        if (entries != null) {
            entries.add(new AbstractMap.SimpleEntry<String, String>((String) key, (String) value));
        }
        return super.put(key, value);
    }
}
