// Stand-in for the B4J runtime, written from the callers: reflective access to any Java object or class.
package anywheresoftware.b4j.object;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.ObjectWrapper;
import anywheresoftware.b4j.objects.FxBA;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import javafx.application.Platform;

public class JavaObject extends AbsObjectWrapper<Object> {

    public void InitializeStatic(String className) throws ClassNotFoundException {
        setObject(Class.forName(className, true, JavaObject.class.getClassLoader()));
    }

    public JavaObject InitializeNewInstance(String className, Object[] args) throws Exception {
        Class<?> c = Class.forName(className, true, JavaObject.class.getClassLoader());
        args = args == null ? new Object[0] : unwrap(args);
        Constructor<?> best = (Constructor<?>) pick(c.getConstructors(), args);
        if (best == null)
            throw new RuntimeException("Constructor not found: " + className + " with " + args.length + " arguments");
        setObject(call(best, null, args));
        return this;
    }

    public Object RunMethod(String name, Object[] args) throws Exception {
        Object o = getObject();
        args = args == null ? new Object[0] : unwrap(args);
        Method m = null;
        if (o instanceof Class)
            m = (Method) pick(staticMethods((Class<?>) o, name), args);
        if (m == null)
            m = (Method) pick(methods(o.getClass(), name), args);
        if (m == null)
            throw new RuntimeException("Method not found: " + name + " (" + args.length + " arguments) in "
                    + (o instanceof Class ? ((Class<?>) o).getName() : o.getClass().getName()));
        return call(m, Modifier.isStatic(m.getModifiers()) ? null : o, args);
    }

    public JavaObject RunMethodJO(String name, Object[] args) throws Exception {
        JavaObject jo = new JavaObject();
        jo.setObject(RunMethod(name, args));
        return jo;
    }

    public Object GetField(String name) throws Exception {
        Object o = getObject();
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        java.lang.reflect.Field f = c.getField(name);
        return f.get(Modifier.isStatic(f.getModifiers()) ? null : o);
    }

    public JavaObject GetFieldJO(String name) throws Exception {
        JavaObject jo = new JavaObject();
        jo.setObject(GetField(name));
        return jo;
    }

    /** A proxy of the interface whose calls raise eventName_Event(MethodName, Args) on the caller's module. */
    public Object CreateEvent(BA ba, String interfaceName, String eventName, Object defaultReturn) throws ClassNotFoundException {
        return proxy(ba, interfaceName, eventName, defaultReturn, false);
    }

    /** Like CreateEvent; the event is raised on the JavaFX thread. */
    public Object CreateEventFromUI(BA ba, String interfaceName, String eventName, Object defaultReturn) throws ClassNotFoundException {
        return proxy(ba, interfaceName, eventName, defaultReturn, true);
    }

    private static Object proxy(BA ba, String interfaceName, String eventName, Object defaultReturn, boolean ui) throws ClassNotFoundException {
        Class<?> intf = Class.forName(interfaceName, true, JavaObject.class.getClassLoader());
        String ev = eventName.toLowerCase() + "_event";
        Object[] self = new Object[1];
        self[0] = Proxy.newProxyInstance(JavaObject.class.getClassLoader(), new Class<?>[]{intf}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals": return p == a[0];
                    case "hashCode": return System.identityHashCode(p);
                    default: return "Proxy(" + interfaceName + ", " + eventName + ")";
                }
            }
            Object[] args = a == null ? new Object[0] : a;
            // Called on the JavaFX thread, this stub raises the event at once and returns the
            // handler's result; the B4X JavaObject instead always queues a CreateEventFromUI
            // event, like CallSubDelayed, and returns the default value.
            if (ui && !Platform.isFxApplicationThread()) {
                FxBA.runLater(() -> ba.raiseEvent(self[0], ev, m.getName(), args));
                return defaultReturn;
            }
            Object r = ba.raiseEvent(self[0], ev, m.getName(), args);
            if (r == null || m.getReturnType() == void.class)
                return m.getReturnType() == void.class ? null : defaultReturn;
            return fitArg(m.getReturnType(), r);
        });
        return self[0];
    }

    // ---- overload look-up ----

    private static Object[] unwrap(Object[] args) {
        Object[] r = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            r[i] = args[i] instanceof ObjectWrapper ? ((ObjectWrapper<?>) args[i]).getObject() : args[i];
        return r;
    }

    private static java.util.List<Method> staticMethods(Class<?> c, String name) {
        java.util.List<Method> r = new java.util.ArrayList<>();
        for (Method m : c.getMethods())
            if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()))
                r.add(m);
        return r;
    }

    /** Public methods of c by name, each taken from a public type so that it can be called. */
    private static java.util.List<Method> methods(Class<?> c, String name) {
        java.util.List<Method> r = new java.util.ArrayList<>();
        for (Method m : c.getMethods()) {
            if (!m.getName().equals(name))
                continue;
            Method pm = publicVersion(m.getDeclaringClass(), m);
            if (pm != null)
                r.add(pm);
        }
        return r;
    }

    private static Method publicVersion(Class<?> c, Method m) {
        if (c == null)
            return null;
        if (Modifier.isPublic(c.getModifiers()) && c.getModule().isExported(c.getPackageName())) {
            try {
                return c.getMethod(m.getName(), m.getParameterTypes());
            } catch (NoSuchMethodException e) {
                // not here
            }
        }
        for (Class<?> i : c.getInterfaces()) {
            Method r = publicVersion(i, m);
            if (r != null)
                return r;
        }
        return publicVersion(c.getSuperclass(), m);
    }

    private static Executable pick(Object candidates, Object[] args) {
        Executable best = null;
        int bestScore = -1;
        Iterable<? extends Executable> list = candidates instanceof Executable[]
                ? java.util.Arrays.asList((Executable[]) candidates) : (java.util.List<Method>) candidates;
        for (Executable e : list) {
            Class<?>[] types = e.getParameterTypes();
            if (types.length != args.length)
                continue;
            int score = 0;
            for (int i = 0; i < types.length && score >= 0; i++) {
                int s = match(types[i], args[i]);
                score = s < 0 ? -1 : score + s;
            }
            if (score > bestScore) {
                bestScore = score;
                best = e;
            }
        }
        return best;
    }

    private static final java.util.List<Class<?>> NUMERIC = java.util.List.of(Byte.class, Short.class, Integer.class,
            Long.class, Float.class, Double.class);

    /** How well a fits parameter type t: exact 5, subtype 4, widening number 3, Object 2, narrowing number 1, no -1. */
    private static int match(Class<?> t, Object a) {
        if (a == null)
            return t.isPrimitive() ? -1 : 2;
        Class<?> w = t.isPrimitive() ? box(t) : t;
        if (w == a.getClass())
            return 5;
        if (w == Object.class)
            return 2;
        if (w.isInstance(a))
            return 4;
        int from = NUMERIC.indexOf(a.getClass()), to = NUMERIC.indexOf(w);
        if (from >= 0 && to >= 0)
            return from < to ? 3 : 1;
        if (t.isArray() && a.getClass().isArray() && !t.getComponentType().isPrimitive() && !a.getClass().getComponentType().isPrimitive())
            return 1;
        return -1;
    }

    private static Class<?> box(Class<?> p) {
        return p == int.class ? Integer.class : p == long.class ? Long.class : p == double.class ? Double.class
                : p == float.class ? Float.class : p == boolean.class ? Boolean.class : p == char.class ? Character.class
                : p == short.class ? Short.class : p == byte.class ? Byte.class : Void.class;
    }

    private static Object fitArg(Class<?> t, Object a) {
        if (a == null)
            return null;
        Class<?> w = t.isPrimitive() ? box(t) : t;
        if (w.isInstance(a))
            return a;
        if (a instanceof Number && Number.class.isAssignableFrom(w))
            return BA.numberCast(w, a);
        if (t.isArray() && a.getClass().isArray()) {
            Object[] src = (Object[]) a;
            Object[] dst = (Object[]) java.lang.reflect.Array.newInstance(t.getComponentType(), src.length);
            for (int i = 0; i < src.length; i++)
                dst[i] = fitArg(t.getComponentType(), src[i]);
            return dst;
        }
        return a;
    }

    private static Object call(Executable e, Object target, Object[] args) throws Exception {
        Class<?>[] types = e.getParameterTypes();
        Object[] fitted = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            fitted[i] = fitArg(types[i], args[i]);
        try {
            if (e instanceof Constructor)
                return ((Constructor<?>) e).newInstance(fitted);
            return ((Method) e).invoke(target, fitted);
        } catch (InvocationTargetException ex) {
            Throwable t = ex.getCause();
            if (t instanceof Exception)
                throw (Exception) t;
            throw new RuntimeException(t);
        }
    }
}
