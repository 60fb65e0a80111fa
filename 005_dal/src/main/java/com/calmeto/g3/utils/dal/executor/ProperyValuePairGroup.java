/*
 * Collects property-value pairs and files them in a map under a key built by appending property
 * strings.
 */
package com.calmeto.g3.utils.dal.executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * groups property value pairs by the accumulated property value key
 */
public class ProperyValuePairGroup {

    private Map<String, List<ProperyValuePair>> pairsMap = new HashMap<String, List<ProperyValuePair>>();

    private List<ProperyValuePair> pairs = new ArrayList<ProperyValuePair>();

    private String propertyValueKey = "";

    private Object newObj;
    
    

    public void addPropertyValueKey(String property) {
        // Example: adding "a" then "b" gives the key "a_b_".
        propertyValueKey = propertyValueKey + property;
        propertyValueKey = propertyValueKey + "_";
    }

    public void addProperyValuePair(ProperyValuePair pair) {
        pairs.add(pair);
    }

    public void end(Object obj) {
        // A key seen before gets the current pairs appended; a new key stores the pairs list
        // itself, so pairs added afterwards also show up under it.
        if (pairsMap.containsKey(propertyValueKey)) {
            List<ProperyValuePair> list = pairsMap.get(propertyValueKey);
            list.addAll(pairs);
        } else {
            pairsMap.put(propertyValueKey, pairs);
        }
    }

    
    
    
}
