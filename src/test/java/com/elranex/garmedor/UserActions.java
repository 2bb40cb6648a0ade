package com.elranex.garmedor;

import static com.elranex.garmedor.AppHarness.fx;
import static com.elranex.garmedor.AppHarness.waitFor;

import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Test helpers of the sign-in, users, settings and logs tests: answer the program's own dialogs as a user would. */
final class UserActions {
    private UserActions() {}

    /** Starts a sub on the FX thread without waiting for it (it may wait in a dialog). */
    static void later(Callable<?> c) {
        Platform.runLater(() -> {
            try { c.call(); } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    static Stage window(String title) {
        for (Window w : Window.getWindows())
            if (w instanceof Stage s && s.isShowing() && title.equals(s.getTitle())) return s;
        return null;
    }

    /**
     * Waits for the window titled so, fills its fields by their label (label text, value; a check box takes
     * "true"/"false", a combo the text shown) and presses the button whose text starts with the given text.
     */
    static void answer(String title, String button, String... labelValue) throws Exception {
        waitFor(() -> fx(() -> window(title) != null), 30);
        fx(() -> {
            Parent root = window(title).getScene().getRoot();
            for (int i = 0; i < labelValue.length; i += 2) fill(root, labelValue[i], labelValue[i + 1]);
            Button b = (Button) find(root, n -> n instanceof Button x && x.getText() != null && x.getText().startsWith(button));
            if (b == null) throw new AssertionError("no button " + button + " in " + title);
            b.fire();
            return null;
        });
    }

    /** The texts of every label and button of the window, one a line. */
    static String labelsOf(String title) throws Exception {
        return fx(() -> {
            StringBuilder sb = new StringBuilder();
            collect(window(title).getScene().getRoot(), sb);
            return sb.toString();
        });
    }

    private static void collect(Node n, StringBuilder sb) {
        if (n instanceof Labeled l && l.getText() != null) sb.append(l.getText()).append('\n');
        if (n instanceof Parent p) for (Node c : p.getChildrenUnmodifiable()) collect(c, sb);
    }

    private static void fill(Parent root, String label, String value) {
        Node l = find(root, n -> n instanceof Label x && x.getStyleClass().contains("field-label")
                && x.getText() != null && x.getText().startsWith(label));
        if (l == null) throw new AssertionError("no field " + label);
        Node field = find(l.getParent(), n -> n instanceof TextInputControl || n instanceof CheckBox || n instanceof ComboBox);
        if (field instanceof TextInputControl t) t.setText(value);
        else if (field instanceof CheckBox c) c.setSelected(Boolean.parseBoolean(value));
        else if (field instanceof ComboBox<?> c) {
            for (int i = 0; i < c.getItems().size(); i++)
                if (String.valueOf(c.getItems().get(i)).equals(value)) c.getSelectionModel().select(i);
        }
    }

    interface Is { boolean test(Node n); }

    static Node find(Node n, Is is) {
        if (is.test(n)) return n;
        if (n instanceof javafx.scene.control.ScrollPane sp && sp.getContent() != null) return find(sp.getContent(), is);
        if (n instanceof Parent p)
            for (Node c : p.getChildrenUnmodifiable()) {
                Node f = find(c, is);
                if (f != null) return f;
            }
        return null;
    }

    /** Fires the page's button that carries this tag (B4J buttons keep their tag as user data). */
    static void press(Object pageRoot, String tag) {
        Button b = (Button) find((Node) pageRoot, n -> n instanceof Button && tag.equals(n.getUserData()));
        if (b == null) throw new AssertionError("no button " + tag);
        b.fire();
    }
}
