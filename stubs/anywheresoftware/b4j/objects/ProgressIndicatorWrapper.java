// Stand-in for the B4J runtime, written from the callers in com.elranex.garmedor: JavaFX ProgressIndicator and ProgressBar.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.BA;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;

public class ProgressIndicatorWrapper extends NodeWrapper<ProgressIndicator> {
    public void setProgress(double p) {
        getObject().setProgress(p);
    }

    public static class ProgressBarWrapper extends ProgressIndicatorWrapper {
        public void Initialize(BA ba, String eventName) {
            init(ba, eventName, new ProgressBar());
        }
    }
}
