// Stand-in for the B4J runtime, written from the callers in com.elranex.garmedor: a window (Stage) with an AnchorPane root, raising <prefix>_CloseRequest(EventData), <prefix>_Closed and <prefix>_Resize(width, height).
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class Form {
    public Stage stage;
    private AnchorPane root;

    public void Initialize(BA ba, String eventName, double width, double height) {
        initWithStage(ba, new Stage(), width, height, eventName);
    }

    /** The main form, on the application's primary stage. */
    public void initWithStage(BA ba, Stage stage, double width, double height) {
        initWithStage(ba, stage, width, height, "mainform");
    }

    private void initWithStage(BA ba, Stage stage, double width, double height, String eventName) {
        this.stage = stage;
        root = new AnchorPane();
        Scene scene = new Scene(root, width, height);
        stage.setScene(scene);
        String ev = eventName.toLowerCase();
        stage.setOnCloseRequest(e -> ba.raiseEvent(this, ev + "_closerequest",
                AbsObjectWrapper.ConvertToWrapper(new NodeWrapper.ConcreteEventWrapper(), e)));
        stage.setOnHidden(e -> {
            ba.raiseEvent(this, ev + "_closed");
            // the program ends with its main form, whatever other windows are open
            if (ev.equals("mainform"))
                javafx.application.Platform.exit();
        });
        if (ba.subExists(ev + "_resize")) {
            scene.widthProperty().addListener((o, a, b) -> ba.raiseEvent(this, ev + "_resize", scene.getWidth(), scene.getHeight()));
            scene.heightProperty().addListener((o, a, b) -> ba.raiseEvent(this, ev + "_resize", scene.getWidth(), scene.getHeight()));
        }
    }

    public PaneWrapper.ConcretePaneWrapper getRootPane() {
        return (PaneWrapper.ConcretePaneWrapper) AbsObjectWrapper.ConvertToWrapper(new PaneWrapper.ConcretePaneWrapper(), root);
    }

    public List getStylesheets() {
        return (List) AbsObjectWrapper.ConvertToWrapper(new List(), stage.getScene().getStylesheets());
    }

    public void Show() {
        stage.show();
    }

    public void ShowAndWait() {
        stage.showAndWait();
    }

    public void Close() {
        stage.close();
    }

    public void SetOwner(Form owner) {
        stage.initOwner(owner.stage);
    }

    public void SetWindowSizeLimits(double minWidth, double minHeight, double maxWidth, double maxHeight) {
        stage.setMinWidth(minWidth);
        stage.setMinHeight(minHeight);
        stage.setMaxWidth(maxWidth);
        stage.setMaxHeight(maxHeight);
    }

    public String getTitle() {
        return stage.getTitle();
    }

    public void setTitle(String title) {
        stage.setTitle(title);
    }

    public void setResizable(boolean b) {
        stage.setResizable(b);
    }

    public void setAlwaysOnTop(boolean b) {
        stage.setAlwaysOnTop(b);
    }

    public double getWindowLeft() {
        return stage.getX();
    }

    public void setWindowLeft(double x) {
        stage.setX(x);
    }

    public double getWindowTop() {
        return stage.getY();
    }

    public void setWindowTop(double y) {
        stage.setY(y);
    }

    public double getWindowWidth() {
        return stage.getWidth();
    }

    public void setWindowWidth(double w) {
        stage.setWidth(w);
    }

    public double getWindowHeight() {
        return stage.getHeight();
    }

    public void setWindowHeight(double h) {
        stage.setHeight(h);
    }
}
