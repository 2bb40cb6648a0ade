// Stand-in for the B4J runtime, written from the callers in com.elranex.garmedor: a JavaFX ListView (items are text or nodes) raising <prefix>_SelectedIndexChanged(index).
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;

public class ListViewWrapper extends NodeWrapper<ListView<Object>> {
    public void Initialize(BA ba, String eventName) {
        ListView<Object> lv = new ListView<>();
        init(ba, eventName, lv);
        lv.setCellFactory(x -> new ListCell<>() {
            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(!empty && item instanceof Node ? (Node) item : null);
                setText(empty || item == null || item instanceof Node ? null : String.valueOf(item));
            }
        });
        lv.getSelectionModel().selectedIndexProperty().addListener((o, old, now) -> raise("_selectedindexchanged", now.intValue()));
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
