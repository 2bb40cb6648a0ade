// Stand-in for the B4J runtime, written from the callers: a timer on the JavaFX thread that raises <prefix>_Tick.
package anywheresoftware.b4a.objects;

import anywheresoftware.b4a.BA;
import javafx.animation.Animation;
import anywheresoftware.b4j.objects.FxBA;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.util.Duration;

public class Timer {
    private BA ba;
    private String event;
    private long interval;
    private Timeline timeline;
    private boolean enabled;

    public void Initialize(BA ba, String eventName, long interval) {
        setEnabled(false);
        this.ba = ba;
        this.event = eventName.toLowerCase() + "_tick";
        this.interval = interval;
    }

    public boolean IsInitialized() {
        return ba != null;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean on) {
        if (on == enabled)
            return;
        enabled = on;
        if (timeline != null) {
            timeline.stop();
            timeline = null;
        }
        if (on) {
            // ticks are raised from the event queue, not the animation pulse, so a tick may show a modal window
            timeline = new Timeline(new KeyFrame(Duration.millis(Math.max(1, interval)), e -> FxBA.runLater(() -> {
                if (enabled)
                    ba.raiseEvent(this, event);
            })));
            timeline.setCycleCount(Animation.INDEFINITE);
            timeline.play();
        }
    }
}
