// Stand-in for the B4J runtime, written from the callers in com.elranex.garmedor: a JavaFX Button raising <prefix>_Click.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.BA;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;

public class ButtonWrapper extends NodeWrapper<Button> {
    public void Initialize(BA ba, String eventName) {
        init(ba, eventName, new Button());
        getObject().setOnAction(e -> raise("_click"));
    }

    public String getText() {
        return getObject().getText();
    }

    public void setText(String text) {
        getObject().setText(text);
    }

    public static class RadioButtonWrapper extends NodeWrapper<RadioButton> {
        public void Initialize(BA ba, String eventName) {
            // No listener here, so no <prefix>_SelectedChange(Selected) event, unlike B4J's
            // RadioButton, which raises one.
            init(ba, eventName, new RadioButton());
        }

        public void setText(String text) {
            getObject().setText(text);
        }

        public void setSelected(boolean b) {
            getObject().setSelected(b);
        }

        public boolean getSelected() {
            return getObject().isSelected();
        }
    }
}
