// Stand-in for the B4J runtime, written from the callers: a module's event table, event raising and value conversions.
package anywheresoftware.b4a;

import anywheresoftware.b4j.objects.FxBA;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Keeps a module's table of subs, built by reflection from its public methods whose names start
 * with an underscore and keyed in lower case. raiseEvent2 first hands an event to a resumable sub
 * waiting for it; otherwise it invokes the matching sub, with the sender set in a thread-local and
 * restored afterwards. Before the call, fit wraps raw objects, unwraps wrappers and converts
 * numbers and strings to suit each parameter. A resumable sub waits either in a per-event list or
 * on a child's completion, and it continues through the FX event queue.
 */
public class BA {
    public HashMap<String, Method> htSubs;
    public final Object eventsTarget;
    public final String className;
    public static final ThreadLocal<Object> senderHolder = new ThreadLocal<>();
    public Exception lastException;
    /** Resumable subs waiting for an event of this module: event (lower case) to waiters. */
    private final HashMap<String, ArrayList<Object[]>> waiters = new HashMap<>();

    public BA(String className, Object eventsTarget) {
        this.className = className;
        this.eventsTarget = eventsTarget;
    }

    public void loadHtSubs(Class<?> cls) {
        htSubs = new HashMap<>();
        for (Method m : cls.getDeclaredMethods()) {
            if (m.getName().startsWith("_") && Modifier.isPublic(m.getModifiers()))
                htSubs.put(m.getName().toLowerCase(), m);
        }
    }

    public boolean subExists(String sub) {
        return htSubs != null && htSubs.containsKey("_" + sub.toLowerCase());
    }

    public Object raiseEvent(Object sender, String event, Object... params) {
        return raiseEvent2(sender, false, event, false, params);
    }

    /** A resumable sub waiting for the event gets it; otherwise sub _event of the module runs. */
    public Object raiseEvent2(Object sender, boolean allowDuringPause, String event, boolean throwErrorIfMissing, Object... params) {
        String ev = event.toLowerCase();
        if (resumeWaiter(sender, ev, params))
            return null;
        Method m = htSubs == null ? null : htSubs.get("_" + ev);
        if (m == null) {
            if (throwErrorIfMissing)
                throw new RuntimeException("Sub _" + ev + " was not found.");
            return null;
        }
        Object old = senderHolder.get();
        senderHolder.set(sender);
        try {
            return invoke(m, eventsTarget, params);
        } finally {
            senderHolder.set(old);
        }
    }

    /** A resumable sub waiting for event (from sender, or with sender as first argument) continues; true if one did. */
    public boolean resumeWaiter(Object sender, String event, Object[] params) {
        ArrayList<Object[]> list = waiters.get(event.toLowerCase());
        if (list == null)
            return false;
        Object first = params != null && params.length > 0 ? params[0] : null;
        for (Iterator<Object[]> it = list.iterator(); it.hasNext(); ) {
            Object[] w = it.next();
            Object filter = w[1] instanceof ObjectWrapper ? ((ObjectWrapper<?>) w[1]).getObject() : w[1];
            if (filter == null || filter == sender || filter.equals(sender) || filter == first) {
                it.remove();
                Object old = senderHolder.get();
                senderHolder.set(sender);
                try {
                    resumeNow((ResumableSub) w[0], (BA) w[2], params);
                } finally {
                    senderHolder.set(old);
                }
                return true;
            }
        }
        return false;
    }

    /** Calls a sub, fitting the arguments to its parameters (wrapping raw objects, converting numbers). */
    public static Object invoke(Method m, Object target, Object[] params) {
        Class<?>[] types = m.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++)
            args[i] = fit(types[i], params != null && i < params.length ? params[i] : null);
        try {
            m.setAccessible(true);
            return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object fit(Class<?> t, Object v) {
        if (t.isPrimitive()) {
            if (t == boolean.class)
                return v != null && ObjectToBoolean(v);
            if (t == char.class)
                return v == null ? (char) 0 : ObjectToChar(v);
            return numberCast(t, v == null ? 0 : v);
        }
        if (v == null || t.isInstance(v))
            return v;
        if (ObjectWrapper.class.isAssignableFrom(t)) {
            try {
                ObjectWrapper w = (ObjectWrapper) t.getDeclaredConstructor().newInstance();
                w.setObject(v instanceof ObjectWrapper ? ((ObjectWrapper) v).getObject() : v);
                return w;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        if (v instanceof ObjectWrapper && t.isInstance(((ObjectWrapper) v).getObject()))
            return ((ObjectWrapper) v).getObject();
        if (t == String.class)
            return ObjectToString(v);
        if (Number.class.isAssignableFrom(t) && (v instanceof Number || v instanceof String)) {
            Class<?> p = t == Integer.class ? int.class : t == Long.class ? long.class : t == Float.class ? float.class
                    : t == Short.class ? short.class : t == Byte.class ? byte.class : double.class;
            return numberCast(p, v);
        }
        return v;
    }

    public void addWaiter(String event, ResumableSub rs, Object sender, BA resumeBa) {
        waiters.computeIfAbsent(event.toLowerCase(), k -> new ArrayList<>()).add(new Object[]{rs, sender, resumeBa});
    }

    /** rs continues with result[0] = the value child returns, once child completes. */
    public static void waitComplete(ResumableSub child, ResumableSub rs, BA ba) {
        child.waiter = rs;
        child.waiterBa = ba;
        FxBA.runLater(child::deliver);
    }

    public static void completeResumable(ResumableSub rs, Object value) {
        rs.completed = true;
        rs.returnValue = value;
        FxBA.runLater(rs::deliver);
    }

    /** Continues a resumable sub; an error ends it and is printed, as an event handler's error would be. */
    public static void resumeNow(ResumableSub rs, BA ba, Object[] result) {
        try {
            rs.resume(ba, result);
        } catch (Exception e) {
            printException(e, true);
        }
    }

    public static boolean isShellModeRuntimeCheck(BA ba) {
        // Gives a fixed false in this stub, so callers never take a shell-mode path.
        return false;
    }

    public static void printException(Throwable e, boolean fullTrace) {
        if (e instanceof InvocationTargetException && e.getCause() != null)
            e = e.getCause();
        if (fullTrace)
            e.printStackTrace();
        else
            System.err.println(e);
    }

    public void setLastException(Exception e) {
        if (e instanceof InvocationTargetException && e.getCause() instanceof Exception)
            e = (Exception) e.getCause();
        lastException = e;
    }

    public static boolean fastSubCompare(String s1, String s2) {
        return s1.equalsIgnoreCase(s2);
    }

    public static String TypeToString(Object o, boolean noFields) {
        StringBuilder sb = new StringBuilder("[");
        for (java.lang.reflect.Field f : o.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers()))
                continue;
            if (sb.length() > 1)
                sb.append(", ");
            try {
                sb.append(f.getName()).append('=').append(f.get(o));
            } catch (IllegalAccessException e) {
                sb.append(f.getName());
            }
        }
        return sb.append(']').toString();
    }

    public static int switchObjectToInt(Object test, Object... values) {
        if (test instanceof Number) {
            double d = ((Number) test).doubleValue();
            for (int i = 0; i < values.length; i++)
                if (values[i] instanceof Number && ((Number) values[i]).doubleValue() == d)
                    return i;
            return -1;
        }
        for (int i = 0; i < values.length; i++)
            if (values[i] == null ? test == null : values[i].equals(test))
                return i;
        return -1;
    }

    // ---- conversions ----

    public static String ObjectToString(Object o) {
        if (o instanceof Double || o instanceof Float)
            return NumberToString(((Number) o).doubleValue());
        return String.valueOf(o);
    }

    public static String NumberToString(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 1e15)
            return Long.toString((long) d);
        String s = Double.toString(d);
        if (s.contains("E"))
            s = new java.math.BigDecimal(d).stripTrailingZeros().toPlainString();
        return s;
    }

    public static String NumberToString(long l) {
        return Long.toString(l);
    }

    public static double ObjectToNumber(Object o) {
        if (o instanceof Number)
            return ((Number) o).doubleValue();
        if (o instanceof Boolean)
            throw new NumberFormatException("Boolean is not a number");
        if (o instanceof Character)
            return Double.parseDouble(o.toString());
        return Double.parseDouble(String.valueOf(o).trim());
    }

    public static long ObjectToLongNumber(Object o) {
        if (o instanceof Number && !(o instanceof Double) && !(o instanceof Float))
            return ((Number) o).longValue();
        if (o instanceof String && ((String) o).trim().matches("[-+]?\\d+"))
            return Long.parseLong(((String) o).trim().replace("+", ""));
        return (long) ObjectToNumber(o);
    }

    public static boolean ObjectToBoolean(Object o) {
        if (o instanceof Boolean)
            return (Boolean) o;
        return Boolean.parseBoolean(String.valueOf(o));
    }

    public static char ObjectToChar(Object o) {
        if (o instanceof Character)
            return (Character) o;
        if (o instanceof Number)
            return (char) ((Number) o).intValue();
        return String.valueOf(o).charAt(0);
    }

    @SuppressWarnings("unchecked")
    public static <T> T numberCast(Class<T> c, Object o) {
        return (T) cast(c, o);
    }

    private static Object cast(Class<?> c, Object o) {
        if (c == Object.class || c == String.class)
            return o;
        Number n = o instanceof Number ? (Number) o : o instanceof Character ? (int) (Character) o : ObjectToNumber(o);
        if (c == int.class || c == Integer.class)
            return n.intValue();
        if (c == long.class || c == Long.class)
            return n.longValue();
        if (c == float.class || c == Float.class)
            return n.floatValue();
        if (c == short.class || c == Short.class)
            return n.shortValue();
        if (c == byte.class || c == Byte.class)
            return n.byteValue();
        return n.doubleValue();
    }

    // ---- nested types ----

    public interface IterableList {
        int getSize();

        Object Get(int index);
    }

    public interface SubDelegator {
        Object SubNotFound = new Object();

        Object callSub(String sub, Object sender, Object[] args) throws Exception;
    }

    /** A sub that pauses (Sleep / Wait For) and continues later from state. */
    public abstract static class ResumableSub {
        public int state;
        public int catchState;
        public boolean completed;
        Object returnValue;
        BA waiterBa;
        ResumableSub waiter;

        public abstract void resume(BA ba, Object[] result) throws Exception;

        /** Hands the return value to the waiting resumable once both are there. */
        void deliver() {
            if (completed && waiter != null) {
                ResumableSub w = waiter;
                waiter = null;
                resumeNow(w, waiterBa, new Object[]{returnValue});
            }
        }
    }
}
