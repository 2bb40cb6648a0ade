// Stand-in for the B4J runtime, written from the callers in com.elranex.garmedor: JavaFX MenuItem raising <prefix>_Action, and ContextMenu.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

public class MenuItemWrapper<T extends MenuItem> extends AbsObjectWrapper<T> {
    public Object getTag() {
        return getObject().getUserData();
    }

    public void setTag(Object tag) {
        getObject().setUserData(tag);
    }

    public void setEnabled(boolean v) {
        getObject().setDisable(!v);
    }

    public static class ConcreteMenuItemWrapper extends MenuItemWrapper<MenuItem> {
        public void Initialize(BA ba, String text, String eventName) {
            MenuItem mi = new MenuItem(text);
            setObject(mi);
            String ev = eventName.toLowerCase() + "_action";
            mi.setOnAction(e -> ba.raiseEvent(mi, ev));
        }
    }

    public static class ContextMenuWrapper extends AbsObjectWrapper<ContextMenu> {
        public void Initialize(BA ba, String eventName) {
            setObject(new ContextMenu());
        }

        public List getMenuItems() {
            return (List) AbsObjectWrapper.ConvertToWrapper(new List(), getObject().getItems());
        }
    }
}
