// Stand-in for the B4J runtime, written from the callers in com.elranex.garmedor: a JavaFX TableView of Object[] rows (cell values are text or nodes) raising <prefix>_SelectedRowChanged(index, row) and the mouse events.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class TableViewWrapper extends NodeWrapper<TableView<Object[]>> {
    public void Initialize(BA ba, String eventName) {
        TableView<Object[]> tv = new TableView<>();
        init(ba, eventName, tv);
        tv.getSelectionModel().selectedIndexProperty().addListener((o, old, now) ->
                raise("_selectedrowchanged", now.intValue(), tv.getSelectionModel().getSelectedItem()));
    }

    /** One column per name; column i shows value i of each row. */
    public void SetColumns(List names) {
        getObject().getColumns().clear();
        for (int i = 0; i < names.getSize(); i++) {
            final int c = i;
            TableColumn<Object[], Object> col = new TableColumn<>(String.valueOf(names.Get(i)));
            col.setCellValueFactory(f -> new ReadOnlyObjectWrapper<>(c < f.getValue().length ? f.getValue()[c] : null));
            col.setCellFactory(x -> new TableCell<>() {
                @Override
                protected void updateItem(Object item, boolean empty) {
                    super.updateItem(item, empty);
                    setGraphic(!empty && item instanceof Node ? (Node) item : null);
                    setText(empty || item == null || item instanceof Node ? null : String.valueOf(item));
                }
            });
            getObject().getColumns().add(col);
        }
    }

    public void SetColumnWidth(int column, double width) {
        getObject().getColumns().get(column).setPrefWidth(width);
    }

    public List getItems() {
        return (List) AbsObjectWrapper.ConvertToWrapper(new List(), getObject().getItems());
    }

    public int getSelectedRow() {
        return getObject().getSelectionModel().getSelectedIndex();
    }

    public void setSelectedRow(int index) {
        if (index < 0)
            getObject().getSelectionModel().clearSelection();
        else
            getObject().getSelectionModel().select(index);
    }

    /** The selected row's values, or null when no row is selected. */
    public Object[] getSelectedRowValues() {
        return getObject().getSelectionModel().getSelectedItem();
    }
}
