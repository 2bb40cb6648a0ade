// Stand-in for the B4J runtime, written from the callers in com.elranex.garmedor: base of the JavaFX node wrappers.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;

public class NodeWrapper<T extends Node> extends AbsObjectWrapper<T> {
    protected BA ba;
    protected String eventName;

    /** Keeps the node and the event prefix; mouse events go to the subs the module has. */
    protected void init(BA ba, String eventName, T node) {
        setObject(node);
        this.ba = ba;
        this.eventName = eventName.toLowerCase();
        mouse(MouseEvent.MOUSE_CLICKED, "_mouseclicked");
        mouse(MouseEvent.MOUSE_PRESSED, "_mousepressed");
        mouse(MouseEvent.MOUSE_RELEASED, "_mousereleased");
        mouse(MouseEvent.MOUSE_DRAGGED, "_mousedragged");
        mouse(MouseEvent.MOUSE_MOVED, "_mousemoved");
    }

    private void mouse(javafx.event.EventType<MouseEvent> type, String suffix) {
        if (ba.subExists(eventName + suffix))
            getObject().addEventHandler(type, e -> raise(suffix, new MouseEventWrapper(e)));
    }

    protected Object raise(String suffix, Object... args) {
        return ba.raiseEvent(getObject(), eventName + suffix, args);
    }

    public Object getTag() {
        return getObject().getUserData();
    }

    public void setTag(Object tag) {
        getObject().setUserData(tag);
    }

    public boolean getVisible() {
        return getObject().isVisible();
    }

    public void setVisible(boolean v) {
        getObject().setVisible(v);
    }

    public boolean getEnabled() {
        return !getObject().isDisabled();
    }

    public void setEnabled(boolean v) {
        getObject().setDisable(!v);
    }

    public void setTooltipText(String text) {
        ((Control) getObject()).setTooltip(new Tooltip(text));
    }

    public void setStyle(String css) {
        getObject().setStyle(css);
    }

    public void RequestFocus() {
        getObject().requestFocus();
    }

    public static class MouseEventWrapper extends AbsObjectWrapper<MouseEvent> {
        public MouseEventWrapper() {
        }

        MouseEventWrapper(MouseEvent e) {
            setObject(e);
        }

        public int getClickCount() {
            return getObject().getClickCount();
        }

        public double getX() {
            return getObject().getX();
        }

        public double getY() {
            return getObject().getY();
        }
    }

    public static class ConcreteEventWrapper extends AbsObjectWrapper<Event> {
        public void Consume() {
            getObject().consume();
        }
    }
}
