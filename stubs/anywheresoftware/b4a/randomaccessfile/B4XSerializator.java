// Stand-in for the B4J runtime, written from the callers: turns Maps, Lists, arrays, strings, numbers, byte arrays and
// record types into bytes and back. Own format (big-endian, DataOutputStream): one tag byte per value -
// 0 null, 1 string (int length + UTF-8), 2 int, 3 long, 4 double, 5 float, 6 boolean, 7 byte[] (int length + bytes),
// 8 map (int count, key, value...), 9 list (int count, items), 10 Object[] (int count, items), 11 record
// (string: binary class name e.g. com.elranex.garmedor.main$_dbresult, int count, (string name, value)...),
// 12 short, 13 byte, 14 char.
package anywheresoftware.b4a.randomaccessfile;

import anywheresoftware.b4a.ObjectWrapper;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The B4X B4XSerializator writes a compressed format shared by B4A, B4i and B4J, so bytes written
 * by this stub cannot be read by it, and its bytes cannot be read here.
 */
public class B4XSerializator {

    public byte[] ConvertObjectToBytes(Object o) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        write(out, o);
        out.flush();
        return b.toByteArray();
    }

    public Object ConvertBytesToObject(byte[] data) throws Exception {
        return read(new DataInputStream(new ByteArrayInputStream(data)));
    }

    private static void str(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String str(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private void write(DataOutputStream out, Object o) throws IOException {
        if (o instanceof ObjectWrapper)
            o = ((ObjectWrapper<?>) o).getObject();
        if (o == null) {
            out.write(0);
        } else if (o instanceof String) {
            out.write(1);
            str(out, (String) o);
        } else if (o instanceof Integer) {
            out.write(2);
            out.writeInt((Integer) o);
        } else if (o instanceof Long) {
            out.write(3);
            out.writeLong((Long) o);
        } else if (o instanceof Double) {
            out.write(4);
            out.writeDouble((Double) o);
        } else if (o instanceof Float) {
            out.write(5);
            out.writeFloat((Float) o);
        } else if (o instanceof Boolean) {
            out.write(6);
            out.writeBoolean((Boolean) o);
        } else if (o instanceof byte[]) {
            out.write(7);
            out.writeInt(((byte[]) o).length);
            out.write((byte[]) o);
        } else if (o instanceof java.util.Map) {
            out.write(8);
            out.writeInt(((java.util.Map<?, ?>) o).size());
            for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) o).entrySet()) {
                write(out, e.getKey());
                write(out, e.getValue());
            }
        } else if (o instanceof java.util.List) {
            out.write(9);
            out.writeInt(((java.util.List<?>) o).size());
            for (Object x : (java.util.List<?>) o)
                write(out, x);
        } else if (o instanceof Object[]) {
            out.write(10);
            out.writeInt(((Object[]) o).length);
            for (Object x : (Object[]) o)
                write(out, x);
        } else if (o instanceof Short) {
            out.write(12);
            out.writeShort((Short) o);
        } else if (o instanceof Byte) {
            out.write(13);
            out.writeByte((Byte) o);
        } else if (o instanceof Character) {
            out.write(14);
            out.writeChar((Character) o);
        } else {
            out.write(11);
            str(out, o.getClass().getName());
            ArrayList<Field> fields = new ArrayList<>();
            for (Field f : o.getClass().getFields())
                if (!Modifier.isStatic(f.getModifiers()))
                    fields.add(f);
            out.writeInt(fields.size());
            for (Field f : fields) {
                str(out, f.getName());
                try {
                    write(out, f.get(o));
                } catch (IllegalAccessException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object read(DataInputStream in) throws Exception {
        int tag = in.read();
        switch (tag) {
            case 0: return null;
            case 1: return str(in);
            case 2: return in.readInt();
            case 3: return in.readLong();
            case 4: return in.readDouble();
            case 5: return in.readFloat();
            case 6: return in.readBoolean();
            case 7: {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return b;
            }
            case 8: {
                int n = in.readInt();
                LinkedHashMap<Object, Object> m = new LinkedHashMap<>();
                for (int i = 0; i < n; i++)
                    m.put(read(in), read(in));
                return m;
            }
            case 9: {
                int n = in.readInt();
                ArrayList<Object> l = new ArrayList<>();
                for (int i = 0; i < n; i++)
                    l.add(read(in));
                return l;
            }
            case 10: {
                Object[] a = new Object[in.readInt()];
                for (int i = 0; i < a.length; i++)
                    a[i] = read(in);
                return a;
            }
            case 11: {
                String cls = str(in);
                int n = in.readInt();
                LinkedHashMap<String, Object> values = new LinkedHashMap<>();
                for (int i = 0; i < n; i++)
                    values.put(str(in), read(in));
                Class<?> c;
                try {
                    c = Class.forName(cls);
                } catch (ClassNotFoundException e) {
                    return values;
                }
                Object o = c.getDeclaredConstructor().newInstance();
                for (java.util.Map.Entry<String, Object> e : values.entrySet()) {
                    Field f = c.getField(e.getKey());
                    Object v = e.getValue();
                    if (ObjectWrapper.class.isAssignableFrom(f.getType())) {
                        ObjectWrapper w = (ObjectWrapper) f.getType().getDeclaredConstructor().newInstance();
                        w.setObject(v);
                        v = w;
                    }
                    f.set(o, v);
                }
                return o;
            }
            case 12: return in.readShort();
            case 13: return in.readByte();
            case 14: return in.readChar();
            default: throw new IOException("Unknown value tag: " + tag);
        }
    }
}
