// Stand-in for the B4J runtime, written from the callers in com.elranex.garmedor: a JavaFX CheckBox raising <prefix>_CheckedChange(checked).
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.BA;
import javafx.scene.control.CheckBox;

public class CheckboxWrapper extends NodeWrapper<CheckBox> {
    public void Initialize(BA ba, String eventName) {
        init(ba, eventName, new CheckBox());
        getObject().selectedProperty().addListener((o, old, now) -> raise("_checkedchange", now));
    }

    public boolean getChecked() {
        return getObject().isSelected();
    }

    public void setChecked(boolean checked) {
        getObject().setSelected(checked);
    }

    public void setText(String text) {
        getObject().setText(text);
    }
}
