package com.calmeto.g3.utils.common.json;

import java.util.LinkedHashMap;

/**
 * A JSON object as an ordered map of names to values; toString gives its JSON text.
 */
public class JSONObject extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = -2399283545237016837L;

    @Override
    public String toString() {
        return JSONUtils.toJsonString(this);
    }
}
