// Stand-in for the B4J runtime, written from the callers in com.elranex.garmedor: a JavaFX ComboBox raising <prefix>_SelectedIndexChanged(index, value).
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;
import javafx.scene.control.ComboBox;

public class ComboBoxWrapper extends NodeWrapper<ComboBox<Object>> {
    public void Initialize(BA ba, String eventName) {
        ComboBox<Object> cb = new ComboBox<>();
        init(ba, eventName, cb);
        cb.getSelectionModel().selectedIndexProperty().addListener((o, old, now) ->
                raise("_selectedindexchanged", now.intValue(), cb.getSelectionModel().getSelectedItem()));
    }

    public List getItems() {
        return (List) AbsObjectWrapper.ConvertToWrapper(new List(), getObject().getItems());
    }

    public int getSelectedIndex() {
        return getObject().getSelectionModel().getSelectedIndex();
    }

    public void setSelectedIndex(int index) {
        if (index < 0)
            getObject().getSelectionModel().clearSelection();
        else
            getObject().getSelectionModel().select(index);
    }
}
