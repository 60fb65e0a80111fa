package com.calmeto.g3.utils.common.json;

import java.io.StringWriter;

/**
 * A JSONStringer instance builds a JSON text into a string, which is
 * obtained with its <code>toString</code> method. For example,
 * 
 * <pre>
 * myString = new JSONStringer().object().key(&quot;JSON&quot;).value(&quot;Hello, World!&quot;)
 * 		.endObject().toString();
 * </pre>
 * 
 * which produces the string
 * 
 * <pre>
 * {&quot;JSON&quot;: &quot;Hello, World!&quot;}
 * </pre>
 * 
 * <p>
 * This can sometimes be easier than using a JSONObject to build a string.
 */
public class JSONStringer extends JSONWriter {
    /**
     * Make a fresh JSONStringer. It can be used to build one JSON text.
     */
    public JSONStringer() {
        // Output builds up in a StringWriter, so toString can return it directly.
        super(new StringWriter());
    }

    /**
     * Return the JSON text. This method is used to obtain the product of the 
     * JSONStringer instance. It will return <code>null</code> if the
     * construction of the JSON text is not done.
     * @return The JSON text.
     */
    @Override
    public String toString() {
        // Only mode 'd' means the text is complete. Any other mode returns null instead of partial
        // text.
        return this.mode == 'd' ? this.writer.toString() : null;
    }
}
