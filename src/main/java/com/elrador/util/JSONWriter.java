/*
 * Appends everything to one StringBuilder. value picks a form by runtime type and recurses into
 * map values, collection elements and array items. Whatever matches no branch is written as its
 * quoted toString, and string escapes text so the output is plain ASCII.
 */
package com.elrador.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes maps, lists, arrays, strings, numbers and booleans as JSON text.
 */
public class JSONWriter {
    public String write(Object object) {
        StringBuilder buf = new StringBuilder();
        value(buf, object);
        return buf.toString();
    }

    private void value(StringBuilder buf, Object object) {
        if (object == null) {
            buf.append("null");
        } else if (object instanceof Boolean || object instanceof Number) {
            // Written by toString: Long 5 gives 5 and Double 1.0 gives 1.0, which JSONReader reads
            // back as a Double because of the dot.
            buf.append(object);
        } else if (object instanceof Map) {
            buf.append('{');
            Iterator<?> it = ((Map<?, ?>) object).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
                // Keys of any type become strings, so Integer 3 becomes "3" and a null key becomes
                // the string "null".
                string(buf, String.valueOf(entry.getKey()));
                buf.append(':');
                value(buf, entry.getValue());
                // The comma goes only between entries, so an empty map writes {}.
                if (it.hasNext()) {
                    buf.append(',');
                }
            }
            buf.append('}');
        } else if (object instanceof Collection) {
            buf.append('[');
            Iterator<?> it = ((Collection<?>) object).iterator();
            while (it.hasNext()) {
                value(buf, it.next());
                if (it.hasNext()) {
                    buf.append(',');
                }
            }
            buf.append(']');
        } else if (object.getClass().isArray()) {
            buf.append('[');
            int length = Array.getLength(object);
            for (int i = 0; i < length; i++) {
                if (i > 0) {
                    buf.append(',');
                }
                value(buf, Array.get(object, i));
            }
            buf.append(']');
        } else {
            string(buf, object.toString());
        }
    }

    private void string(StringBuilder buf, String s) {
        buf.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': buf.append("\\\""); break;
                case '\\': buf.append("\\\\"); break;
                case '\b': buf.append("\\b"); break;
                case '\f': buf.append("\\f"); break;
                case '\n': buf.append("\\n"); break;
                case '\r': buf.append("\\r"); break;
                case '\t': buf.append("\\t"); break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        buf.append(String.format("\\u%04x", (int) c));
                    } else {
                        buf.append(c);
                    }
            }
        }
        buf.append('"');
    }
}
