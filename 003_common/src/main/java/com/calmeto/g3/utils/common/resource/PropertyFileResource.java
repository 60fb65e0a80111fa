/*
 * Merges one or more property resources into one insertion-ordered map and serves lookups by exact
 * key or by key prefix. The array constructor loads each named resource in array order through
 * ResourceLoader and OrderedProperties, so a key that appears in a later file overwrites the
 * earlier value. Prefix views are built on first request and cached in filterMap. A resource that
 * is missing or fails to read raises YeepayRuntimeException from the constructor.
 */
package com.calmeto.g3.utils.common.resource;

import com.calmeto.g3.utils.common.exception.YeepayRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyFileResource {

    private Map<String, String> propertyMap = new LinkedHashMap<>();
    /**
     * Cache of prefix views keyed by the prefix; an entry is never rebuilt, so it reflects
     * propertyMap as it was when first requested.
     */
    private Map<String, Map> filterMap = new LinkedHashMap<>();

    public String getText(String key) {
        return this.propertyMap.get(key);

    }

    /**
     * Returns the backing map itself, so changes made by the caller are seen by getText.
     */
    public Map<String, String> getTextMap() {
        return this.propertyMap;
    }

    /**
     * For prefix "db." a key "db.url" appears as "url" with its value; the map is stored in
     * filterMap and the same instance is returned on later calls.
     */
    public Map<String, String> getTextMap(String filter) {
        Map filterTextMap = this.filterMap.get(filter);
        if (filterTextMap == null) {
            filterTextMap = new LinkedHashMap<>();
            Iterator<String> i = this.propertyMap.keySet().iterator();
            while (i.hasNext()) {
                String key = i.next();
                // An empty filter matches every key, and substring(0) keeps each key whole, giving
                // a copy of all entries.
                if (key.startsWith(filter)) {
                    filterTextMap.put(key.substring(filter.length()), this.propertyMap.get(key));
                }
            }
            this.filterMap.put(filter, filterTextMap);
        }
        return filterTextMap;
    }

    public PropertyFileResource() {
    }

    public PropertyFileResource(String[] resources) {
        for (String resource : resources) {
            this.loadFile(resource);
        }
    }

    private void loadFile(String resourceName) {
        InputStream inputStream = ResourceLoader.loadResource(resourceName);

        if (inputStream == null)
            throw new YeepayRuntimeException("resource not found : " + resourceName);

        OrderedProperties op = new OrderedProperties();
        List<AbstractMap.SimpleEntry<String, String>> entries = new ArrayList<>();
        try {
            op.loadList(inputStream, entries);
        } catch (IOException e) {
            throw new YeepayRuntimeException("read resource fail : " + e.getMessage(), e);
        }
        // Copying in list order lets a repeated key end with its last value, while LinkedHashMap
        // keeps the position where the key was first inserted.
        for (AbstractMap.SimpleEntry<String, String> entry : entries) {
            propertyMap.put(entry.getKey(), entry.getValue());
        }

    }

}
