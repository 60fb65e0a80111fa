package com.calmeto.g3.utils.common.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

/**
 * JSON text from JSONStringer, JSONUtils and JSONObject.
 */
public class JsonTest {

    public static class Bean {
        public String getName() {
            return "n\"1";
        }
    }

    @Test
    public void stringerBuildsJsonText() {
        JSONStringer stringer = new JSONStringer();
        stringer.object().key("a").value(1).key("b").array().value("x").value(true).object().endObject().endArray();
        // not complete yet
        assertNull(stringer.toString());
        stringer.key("c").value((JSONString) () -> "{\"raw\":0}").endObject();
        assertEquals("{\"a\":1,\"b\":[\"x\",true,{}],\"c\":{\"raw\":0}}", stringer.toString());
        try {
            new JSONStringer().object().value(1);
            fail("a value without a key is out of sequence");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void utilsAndObjectGiveJsonText() {
        assertEquals("{\"name\":\"n\\\"1\"}", JSONUtils.toJsonString(new Bean()));
        assertEquals("[1,\"a\"]", JSONUtils.toJsonString(Arrays.asList(1, "a")));
        JSONObject object = new JSONObject();
        object.put("id", 7);
        object.put("tags", Arrays.asList("p", "q"));
        assertEquals("{\"id\":7,\"tags\":[\"p\",\"q\"]}", object.toString());
    }
}
