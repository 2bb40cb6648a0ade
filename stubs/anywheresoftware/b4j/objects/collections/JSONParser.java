// Stand-in for the B4J runtime, written from the callers in com.elranex.garmedor: JSON text to Map/List and back.
package anywheresoftware.b4j.objects.collections;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.ObjectWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class JSONParser {
    private String s;
    private int p;

    public void Initialize(String text) {
        s = text;
        p = 0;
    }

    public Map NextObject() {
        return (Map) AbsObjectWrapper.ConvertToWrapper(new Map(), expect('{'));
    }

    private Object expect(char c) {
        Object v = value();
        if (s.charAt(p - 1) != (c == '{' ? '}' : ']'))
            throw new RuntimeException("JSON: expected " + c);
        return v;
    }

    private char peek() {
        while (p < s.length() && Character.isWhitespace(s.charAt(p)))
            p++;
        if (p >= s.length())
            throw new RuntimeException("JSON: unexpected end of text");
        return s.charAt(p);
    }

    private void want(char c) {
        if (peek() != c)
            throw new RuntimeException("JSON: expected '" + c + "' at " + p);
        p++;
    }

    private Object value() {
        char c = peek();
        if (c == '{') {
            p++;
            LinkedHashMap<Object, Object> m = new LinkedHashMap<>();
            if (peek() == '}') {
                p++;
                return m;
            }
            do {
                String k = string();
                want(':');
                m.put(k, value());
            } while (more('}'));
            return m;
        }
        if (c == '[') {
            p++;
            ArrayList<Object> l = new ArrayList<>();
            if (peek() == ']') {
                p++;
                return l;
            }
            do
                l.add(value());
            while (more(']'));
            return l;
        }
        if (c == '"')
            return string();
        int start = p;
        while (p < s.length() && ",:]} \t\r\n".indexOf(s.charAt(p)) < 0)
            p++;
        String w = s.substring(start, p);
        switch (w) {
            case "true": return true;
            case "false": return false;
            case "null": return null;
        }
        if (w.matches("-?\\d+")) {
            long l = Long.parseLong(w);
            return l == (int) l ? (Object) (int) l : (Object) l;
        }
        try {
            return Double.parseDouble(w);
        } catch (NumberFormatException e) {
            throw new RuntimeException("JSON: bad value '" + w + "' at " + start);
        }
    }

    private boolean more(char close) {
        char c = peek();
        p++;
        if (c == ',')
            return true;
        if (c == close)
            return false;
        throw new RuntimeException("JSON: expected ',' or '" + close + "' at " + (p - 1));
    }

    private String string() {
        // Keys and string values must be in double quotes here, while the B4J parser, which is
        // built on org.json, also accepts single-quoted strings and unquoted keys.
        want('"');
        StringBuilder sb = new StringBuilder();
        for (char c; (c = s.charAt(p++)) != '"'; ) {
            if (c == '\\') {
                c = s.charAt(p++);
                switch (c) {
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'u': c = (char) Integer.parseInt(s.substring(p, p + 4), 16); p += 4; break;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static class JSONGenerator {
        private Object root;

        public void Initialize(Map map) {
            root = map.getObject();
        }

        public void Initialize2(List list) {
            root = list.getObject();
        }

        @Override
        public String toString() {
            return ToString();
        }

        public String ToString() {
            StringBuilder sb = new StringBuilder();
            write(sb, root, -1, 0);
            return sb.toString();
        }

        public String ToPrettyString(int indent) {
            StringBuilder sb = new StringBuilder();
            write(sb, root, indent, 0);
            return sb.toString();
        }

        private static void newline(StringBuilder sb, int indent, int level) {
            // Any indent of 0 or more breaks lines, so ToPrettyString(0) puts each entry on its
            // own line with no indentation; the org.json writer behind B4J adds newlines and the
            // space after ':' only for an indent above 0.
            if (indent >= 0)
                sb.append('\n').append(" ".repeat(indent * level));
        }

        private static void write(StringBuilder sb, Object v, int indent, int level) {
            if (v instanceof ObjectWrapper)
                v = ((ObjectWrapper<?>) v).getObject();
            if (v instanceof Object[])
                v = java.util.Arrays.asList((Object[]) v);
            if (v instanceof java.util.Map) {
                sb.append('{');
                boolean first = true;
                for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) v).entrySet()) {
                    sb.append(first ? "" : ",");
                    first = false;
                    newline(sb, indent, level + 1);
                    quote(sb, String.valueOf(e.getKey()));
                    sb.append(indent >= 0 ? ": " : ":");
                    write(sb, e.getValue(), indent, level + 1);
                }
                if (!first)
                    newline(sb, indent, level);
                sb.append('}');
            } else if (v instanceof java.util.List) {
                sb.append('[');
                boolean first = true;
                for (Object o : (java.util.List<?>) v) {
                    sb.append(first ? "" : ",");
                    first = false;
                    newline(sb, indent, level + 1);
                    write(sb, o, indent, level + 1);
                }
                if (!first)
                    newline(sb, indent, level);
                sb.append(']');
            } else if (v == null)
                sb.append("null");
            else if (v instanceof Double || v instanceof Float)
                sb.append(BA.NumberToString(((Number) v).doubleValue()));
            else if (v instanceof Number || v instanceof Boolean)
                sb.append(v);
            else
                quote(sb, String.valueOf(v));
        }

        private static void quote(StringBuilder sb, String str) {
            sb.append('"');
            for (char c : str.toCharArray()) {
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    case '\b': sb.append("\\b"); break;
                    case '\f': sb.append("\\f"); break;
                    default:
                        if (c < 0x20)
                            sb.append(String.format("\\u%04x", (int) c));
                        else
                            sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
