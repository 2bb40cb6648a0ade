// Stand-in for the B4J runtime, written from the callers in com.elranex.garmedor: a JavaFX Pane (also a form's root pane).
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.BA;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

public class PaneWrapper<T extends Pane> extends NodeWrapper<T> {
    /** Adds the node at (left, top); a width or height below 0 keeps the node's own size. */
    public void AddNode(Node node, double left, double top, double width, double height) {
        getObject().getChildren().add(node);
        node.relocate(left, top);
        if (node instanceof Region) {
            if (width >= 0)
                ((Region) node).setPrefWidth(width);
            if (height >= 0)
                ((Region) node).setPrefHeight(height);
        }
    }

    public void setPrefWidth(double w) {
        getObject().setPrefWidth(w);
    }

    public void setPrefHeight(double h) {
        getObject().setPrefHeight(h);
    }

    public static class ConcretePaneWrapper extends PaneWrapper<Pane> {
        public void Initialize(BA ba, String eventName) {
            init(ba, eventName, new Pane());
        }
    }
}
