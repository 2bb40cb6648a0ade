// Stand-in for the B4J runtime, written from the callers in com.elranex.garmedor: TextField/TextArea raising <prefix>_TextChanged(old, new) and <prefix>_Action.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.BA;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;

public class TextInputControlWrapper<T extends TextInputControl> extends NodeWrapper<T> {
    protected void init(BA ba, String eventName, T control) {
        super.init(ba, eventName, control);
        control.textProperty().addListener((o, old, now) -> raise("_textchanged", old, now));
    }

    public String getText() {
        return getObject().getText();
    }

    public void setText(String text) {
        getObject().setText(text);
    }

    public void setPromptText(String text) {
        getObject().setPromptText(text);
    }

    public void setEditable(boolean b) {
        getObject().setEditable(b);
    }

    public void SelectAll() {
        getObject().selectAll();
    }

    public static class TextFieldWrapper extends TextInputControlWrapper<TextField> {
        public void Initialize(BA ba, String eventName) {
            init(ba, eventName, new TextField());
            getObject().setOnAction(e -> raise("_action"));
        }
    }

    public static class TextAreaWrapper extends TextInputControlWrapper<TextArea> {
        public void Initialize(BA ba, String eventName) {
            init(ba, eventName, new TextArea());
        }

        public void setWrapText(boolean wrap) {
            getObject().setWrapText(wrap);
        }
    }
}
