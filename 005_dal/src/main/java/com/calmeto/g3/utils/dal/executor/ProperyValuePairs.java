/*
 * Gathers values per function name, in the order they are added, and holds one extra object
 * alongside them.
 */
package com.calmeto.g3.utils.dal.executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <b>properyValuePairs collects values per function name</b><br/>
 * 
 */
public class ProperyValuePairs {

    private Map<String, List<Object>> funcValueList = new HashMap<String, List<Object>>();

    private Object newObj;

    public void addFuncValueList(String fcName, Object fColumnValue) {
        // The first value for a name creates its list; later values append to it.
        if (!funcValueList.containsKey(fcName)) {
            List<Object> fValues = new ArrayList<Object>();
            fValues.add(fColumnValue);
            funcValueList.put(fcName, fValues);
        } else {
            List<Object> fValues = funcValueList.get(fcName);
            fValues.add(fColumnValue);
        }
    }

    public List<Object> getFuncValueList(String fcName) {
        List<Object> list = funcValueList.get(fcName);
        // An unknown name gets a new empty list that is not stored, so adding to it leaves the map
        // unchanged.
        if (list == null) {
            list = new ArrayList<Object>();
        }
        return list;
    }

    public Object getNewObj() {
        return newObj;
    }

    public void setNewObj(Object newObj) {
        this.newObj = newObj;
    }

}
