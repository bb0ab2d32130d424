/*
 * Parses by recursive descent over a shared cursor: read resets pos, value dispatches on the next
 * non-space character, and each helper leaves pos just past what it consumed. Any failure deep in
 * the parse is a runtime exception that read turns into null.
 */
package com.elrador.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON text: objects become HashMap, arrays ArrayList, integers Long, decimals Double,
 * and true, false, strings and null their Java values. Text that is not JSON reads as null.
 */
public class JSONReader {
    private String text;
    private int pos;

    public Object read(String string) {
        text = string;
        pos = 0;
        try {
            Object result = value();
            skipSpace();
            // Trailing text spoils the result: for "1 2" value stops at the 2, so null comes back;
            // a text that is just null also yields null.
            return pos == text.length() ? result : null;
        } catch (RuntimeException e) {
            // Also catches running off the end, as with an empty or unterminated text, where
            // charAt throws.
            return null;
        }
    }

    private Object value() {
        skipSpace();
        char c = text.charAt(pos);
        if (c == '{') {
            return object();
        } else if (c == '[') {
            return array();
        } else if (c == '"') {
            return string();
        } else if (c == '-' || Character.isDigit(c)) {
            return number();
        } else if (text.startsWith("true", pos)) {
            pos += 4;
            return Boolean.TRUE;
        } else if (text.startsWith("false", pos)) {
            pos += 5;
            return Boolean.FALSE;
        } else if (text.startsWith("null", pos)) {
            pos += 4;
            return null;
        }
        throw new IllegalArgumentException("Unexpected character at " + pos);
    }

    private Map<String, Object> object() {
        Map<String, Object> map = new HashMap<String, Object>();
        pos++;
        skipSpace();
        if (text.charAt(pos) == '}') {
            pos++;
            return map;
        }
        while (true) {
            skipSpace();
            // Keys must be quoted; string() rejects anything else, so a trailing comma as in
            // {"a":1,} fails here.
            String key = string();
            skipSpace();
            expect(':');
            // A repeated key keeps its last value, since HashMap.put overwrites.
            map.put(key, value());
            skipSpace();
            if (text.charAt(pos) == ',') {
                pos++;
            } else {
                expect('}');
                return map;
            }
        }
    }

    private List<Object> array() {
        List<Object> list = new ArrayList<Object>();
        pos++;
        skipSpace();
        if (text.charAt(pos) == ']') {
            pos++;
            return list;
        }
        while (true) {
            list.add(value());
            skipSpace();
            if (text.charAt(pos) == ',') {
                pos++;
            } else {
                expect(']');
                return list;
            }
        }
    }

    private String string() {
        expect('"');
        StringBuilder buf = new StringBuilder();
        while (true) {
            char c = text.charAt(pos++);
            if (c == '"') {
                return buf.toString();
            }
            if (c != '\\') {
                buf.append(c);
                continue;
            }
            c = text.charAt(pos++);
            switch (c) {
                case 'b': buf.append('\b'); break;
                case 'f': buf.append('\f'); break;
                case 'n': buf.append('\n'); break;
                case 'r': buf.append('\r'); break;
                case 't': buf.append('\t'); break;
                case 'u':
                    buf.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    pos += 4;
                    break;
                // Covers \" \\ and \/, and also keeps any other escaped character as itself, so \x
                // reads as x.
                default: buf.append(c);
            }
        }
    }

    private Number number() {
        int start = pos;
        boolean decimal = false;
        // Takes any run of these characters without checking JSON's number form, leaving
        // Long.valueOf or Double.valueOf to reject it: 1.5e3 reads as Double 1500.0, while 1-2 or
        // an integer past Long.MAX_VALUE throws and the whole read is null.
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
            decimal |= "eE.".indexOf(text.charAt(pos)) >= 0;
            pos++;
        }
        String number = text.substring(start, pos);
        return decimal ? (Number) Double.valueOf(number) : (Number) Long.valueOf(number);
    }

    private void expect(char c) {
        if (text.charAt(pos) != c) {
            throw new IllegalArgumentException("Expected " + c + " at " + pos);
        }
        pos++;
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }
}
