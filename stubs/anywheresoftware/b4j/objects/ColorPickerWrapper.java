// Stand-in for the B4J runtime, written from the callers in com.elranex.garmedor: a JavaFX ColorPicker raising <prefix>_ValueChanged(PaintWrapper).
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import javafx.scene.control.ColorPicker;

public class ColorPickerWrapper extends NodeWrapper<ColorPicker> {
    public void Initialize(BA ba, String eventName) {
        init(ba, eventName, new ColorPicker());
        getObject().valueProperty().addListener((o, old, now) ->
                raise("_valuechanged", AbsObjectWrapper.ConvertToWrapper(new JFX.PaintWrapper(), now)));
    }
}
