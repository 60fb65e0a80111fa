package com.calmeto.g3.utils.common.json;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes one JSON text to a Writer through calls such as
 * object().key("a").value(1).endObject(). The mode tells what may come next: 'i' nothing written
 * yet, 'o' a key or the end of an object, 'k' the value of a key, 'a' a value or the end of an
 * array, 'd' done. A call out of order throws IllegalStateException. Values implementing
 * JSONString write their own text; other values are written by JSONUtils.
 */
public class JSONWriter {

    private static final int MAXDEPTH = 200;

    /** whether a comma must come before the next key or value */
    private boolean comma;

    protected char mode;

    protected Writer writer;

    /** the modes to return to when the open objects and arrays end */
    private final char[] stack = new char[MAXDEPTH];

    private int top;

    public JSONWriter(Writer writer) {
        this.comma = false;
        this.mode = 'i';
        this.top = 0;
        this.writer = writer;
    }

    public JSONWriter object() {
        open('o', "{");
        return this;
    }

    public JSONWriter array() {
        open('a', "[");
        return this;
    }

    public JSONWriter endObject() {
        return close('o', "}");
    }

    public JSONWriter endArray() {
        return close('a', "]");
    }

    public JSONWriter key(String key) {
        if (key == null) {
            throw new IllegalArgumentException("Null key.");
        }
        if (mode != 'o') {
            throw new IllegalStateException("Misplaced key.");
        }
        write((comma ? "," : "") + JSONUtils.toJsonString(key) + ":");
        comma = false;
        mode = 'k';
        return this;
    }

    public JSONWriter value(Object value) {
        String text;
        if (value instanceof JSONString) {
            text = ((JSONString) value).toJSONString();
        } else {
            text = JSONUtils.toJsonString(value);
        }
        append(text);
        return this;
    }

    private void open(char newMode, String text) {
        if (top == MAXDEPTH) {
            throw new IllegalStateException("Nesting too deep.");
        }
        append(text);
        stack[top++] = mode;
        mode = newMode;
        comma = false;
    }

    private JSONWriter close(char expected, String text) {
        if (mode != expected) {
            throw new IllegalStateException(expected == 'o' ? "Misplaced endObject." : "Misplaced endArray.");
        }
        write(text);
        mode = stack[--top];
        comma = true;
        return this;
    }

    /**
     * Writes a value where one may stand: at the start, after a key or inside an array.
     */
    private void append(String text) {
        if (mode == 'o' || mode == 'd') {
            throw new IllegalStateException("Value out of sequence.");
        }
        if (mode == 'a' && comma) {
            text = "," + text;
        }
        write(text);
        if (mode == 'i') {
            mode = 'd';
        } else if (mode == 'k') {
            mode = 'o';
        }
        comma = true;
    }

    private void write(String text) {
        try {
            writer.write(text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
