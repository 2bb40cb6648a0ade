// Stand-in for the B4J runtime, written from the callers: the module context of a JavaFX app.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.BA;
import javafx.application.Application;
import javafx.application.Platform;

public class FxBA extends BA {
    public static Application application;

    public FxBA(String packageName, String className, Object eventsTarget) {
        super(className, eventsTarget);
    }

    /** Runs r on the JavaFX thread (later); before the toolkit starts it runs at once. */
    public static void runLater(Runnable r) {
        try {
            Platform.runLater(r);
        } catch (IllegalStateException e) {
            r.run();
        }
    }
}
