// Stand-in for the B4J runtime, written from the callers in com.elranex.garmedor: a JavaFX Label.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.BA;
import javafx.scene.control.Label;

public class LabelWrapper extends NodeWrapper<Label> {
    public void Initialize(BA ba, String eventName) {
        init(ba, eventName, new Label());
    }

    public String getText() {
        return getObject().getText();
    }

    public void setText(String text) {
        getObject().setText(text);
    }

    public void setWrapText(boolean wrap) {
        getObject().setWrapText(wrap);
    }
}
