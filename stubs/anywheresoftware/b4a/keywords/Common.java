// Stand-in for the B4J runtime, written from the callers: the language keywords (constants, math, logging, calling subs, resumable subs).
package anywheresoftware.b4a.keywords;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;
import anywheresoftware.b4j.objects.FxBA;
import java.lang.reflect.Method;
import java.util.Locale;
import javafx.animation.PauseTransition;
import javafx.util.Duration;

/**
 * Supplies the language keywords as static members: constants, math and number formatting, logging
 * to standard output, and calling subs by name. callSub first offers the call to a resumable sub
 * waiting on the target's BA, then to the class's own callSub, and then to a public method named
 * with an underscore plus the lower-case name. CallSubDelayed runs the same path later on the FX
 * event queue. WaitFor parks a resumable sub as a waiter, Sleep parks it on a PauseTransition, and
 * both resume it through the event queue.
 */
public class Common {
    public static final boolean True = true;
    public static final boolean False = false;
    public static final Object Null = null;
    public static final String CRLF = "\n";
    public static final String QUOTE = "\"";
    public static final String TAB = "\t";
    public static final Locale stringLocale = Locale.US;
    public static final File File = new File();
    public static final DateTime DateTime_2 = new DateTime();
    public static final DateTime DateTime = DateTime_2;
    public static final Regex Regex = new Regex();
    /** The screen density; no caller reads a scaled size, so nothing keeps it. */
    public static void setDensity(double dpi) {
    }

    /**
     * The id and the color are ignored in this stub; only the message is printed, to standard
     * output.
     */
    public static void LogImpl(String id, String message, int color) {
        System.out.println(message);
    }

    public static void LogDebug(String message) {
        System.out.println(message);
    }

    public static boolean Not(boolean b) {
        return !b;
    }

    public static double Max(double a, double b) {
        return Math.max(a, b);
    }

    public static double Min(double a, double b) {
        return Math.min(a, b);
    }

    public static double Abs(double a) {
        return Math.abs(a);
    }

    public static long Round(double a) {
        return Math.round(a);
    }

    public static double Round2(double a, int digits) {
        return new java.math.BigDecimal(Double.toString(a)).setScale(digits, java.math.RoundingMode.HALF_UP).doubleValue();
    }

    public static double Floor(double a) {
        return Math.floor(a);
    }

    public static double Ceil(double a) {
        return Math.ceil(a);
    }

    public static double SinD(double deg) {
        return Math.sin(Math.toRadians(deg));
    }

    public static double CosD(double deg) {
        return Math.cos(Math.toRadians(deg));
    }

    public static boolean IsNumber(String s) {
        try {
            Double.parseDouble(s.trim());
            return !s.trim().isEmpty() && !s.trim().matches(".*[a-zA-Z].*");
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String NumberFormat(double n, int minInt, int maxFrac) {
        return NumberFormat2(n, minInt, maxFrac, 0, true);
    }

    public static String NumberFormat2(double n, int minInt, int maxFrac, int minFrac, boolean grouping) {
        java.text.DecimalFormat f = (java.text.DecimalFormat) java.text.NumberFormat.getInstance(Locale.US);
        f.setMinimumIntegerDigits(minInt);
        f.setMaximumFractionDigits(maxFrac);
        f.setMinimumFractionDigits(minFrac);
        f.setGroupingUsed(grouping);
        f.setRoundingMode(java.math.RoundingMode.HALF_UP);
        return f.format(n);
    }

    public static char Chr(int code) {
        return (char) code;
    }

    public static int Asc(char c) {
        return c;
    }

    public static String GetSystemProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static void ExitApplication() {
        System.exit(0);
    }

    public static List ArrayToList(Object[] items) {
        List l = new List();
        l.setObject(new java.util.ArrayList<>(java.util.Arrays.asList(items)));
        return l;
    }

    public static Map createMap(Object[] keysAndValues) {
        Map m = new Map();
        m.Initialize();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2)
            m.Put(keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    public static Exception LastException(BA ba) {
        return ba.lastException;
    }

    public static Object Sender(BA ba) {
        return BA.senderHolder.get();
    }

    // ---- calling subs by name ----

    /** The class module's own callSub first, then its sub _name (or the static sub of a code module). */
    public static Object CallSubNew(BA ba, Object component, String sub) throws Exception {
        return callSub(component, sub, new Object[0]);
    }

    public static Object CallSubNew2(BA ba, Object component, String sub, Object arg1) throws Exception {
        return callSub(component, sub, new Object[]{arg1});
    }

    public static Object CallSubNew3(BA ba, Object component, String sub, Object arg1, Object arg2) throws Exception {
        return callSub(component, sub, new Object[]{arg1, arg2});
    }

    public static void CallSubDelayed(BA ba, Object component, String sub) {
        later(component, sub, new Object[0]);
    }

    public static void CallSubDelayed2(BA ba, Object component, String sub, Object arg1) {
        later(component, sub, new Object[]{arg1});
    }

    public static boolean SubExists(BA ba, Object component, String sub) {
        return component != null && findSub(component, sub) != null;
    }

    private static void later(Object component, String sub, Object[] args) {
        FxBA.runLater(() -> {
            try {
                callSub(component, sub, args);
            } catch (Exception e) {
                BA.printException(e, true);
            }
        });
    }

    private static Object callSub(Object component, String sub, Object[] args) throws Exception {
        if (component == null)
            return null;
        BA target = baOf(component);
        if (target != null && target.resumeWaiter(null, sub, args))
            return null;
        if (component instanceof BA.SubDelegator) {
            Object r = ((BA.SubDelegator) component).callSub(sub, null, args);
            if (r != BA.SubDelegator.SubNotFound)
                return r;
        }
        Method m = findSub(component, sub);
        if (m == null)
            return null;
        return BA.invoke(m, component instanceof Class ? null : component, args);
    }

    private static BA baOf(Object component) {
        if (component instanceof B4AClass)
            return ((B4AClass) component).getBA();
        try {
            Object b = ((Class<?>) component).getField("ba").get(null);
            return b instanceof BA ? (BA) b : null;
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }

    private static Method findSub(Object component, String sub) {
        Class<?> c = component instanceof Class ? (Class<?>) component : component.getClass();
        String name = "_" + sub.toLowerCase();
        for (Method m : c.getMethods())
            if (m.getName().equals(name))
                return m;
        return null;
    }

    // ---- resumable subs ----

    /** The resumable rs continues when event is raised on ba by sender, or when the resumable sender completes. */
    public static void WaitFor(String event, BA ba, BA.ResumableSub rs, Object sender) {
        Object target = sender instanceof ResumableSubWrapper ? ((ResumableSubWrapper) sender).getObjectOrNull() : sender;
        if (event.equalsIgnoreCase("complete") && target instanceof BA.ResumableSub) {
            BA.waitComplete((BA.ResumableSub) target, rs, ba);
            return;
        }
        ba.addWaiter(event, rs, sender, ba);
    }

    public static void Sleep(BA ba, BA.ResumableSub rs, int ms) {
        if (ms <= 0) {
            FxBA.runLater(() -> BA.resumeNow(rs, ba, null));
            return;
        }
        Runnable start = () -> {
            PauseTransition p = new PauseTransition(Duration.millis(ms));
            // resumed from the event queue, not the animation pulse, so the sub may show a modal window
            p.setOnFinished(e -> FxBA.runLater(() -> BA.resumeNow(rs, ba, null)));
            p.play();
        };
        if (javafx.application.Platform.isFxApplicationThread())
            start.run();
        else
            FxBA.runLater(start);
    }

    public static void ReturnFromResumableSub(BA.ResumableSub rs, Object value) {
        BA.completeResumable(rs, value);
    }

    /** What a resumable sub returns to its caller. */
    public static class ResumableSubWrapper extends AbsObjectWrapper<BA.ResumableSub> {
    }
}
