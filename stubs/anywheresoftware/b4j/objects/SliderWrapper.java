// Stand-in for the B4J runtime, written from the callers in com.elranex.garmedor: a JavaFX Slider raising <prefix>_ValueChange(value).
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.BA;
import javafx.scene.control.Slider;

public class SliderWrapper extends NodeWrapper<Slider> {
    public void Initialize(BA ba, String eventName) {
        init(ba, eventName, new Slider());
        getObject().valueProperty().addListener((o, old, now) -> raise("_valuechange", now.doubleValue()));
    }

    public double getValue() {
        return getObject().getValue();
    }

    public void setValue(double v) {
        getObject().setValue(v);
    }

    public double getMinValue() {
        return getObject().getMin();
    }

    public void setMinValue(double v) {
        getObject().setMin(v);
    }

    public double getMaxValue() {
        return getObject().getMax();
    }

    public void setMaxValue(double v) {
        getObject().setMax(v);
    }
}
