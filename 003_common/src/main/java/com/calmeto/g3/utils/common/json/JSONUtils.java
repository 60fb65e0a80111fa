package com.calmeto.g3.utils.common.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON text from Java objects, through Jackson.
 */
public class JSONUtils {

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Beans by their getters, maps as objects, collections and arrays as arrays; null gives "null".
     * A value Jackson cannot write throws IllegalArgumentException.
     */
    public static String toJsonString(Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("to json fail : " + e.getMessage(), e);
        }
    }
}
