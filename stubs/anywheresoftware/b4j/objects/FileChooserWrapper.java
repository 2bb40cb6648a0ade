// Stand-in for the B4J runtime, written from the callers in com.elranex.garmedor: the JavaFX open/save file dialog.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.objects.collections.List;
import java.io.File;
import java.util.ArrayList;
import javafx.stage.FileChooser;

public class FileChooserWrapper extends AbsObjectWrapper<FileChooser> {
    public void Initialize() {
        setObject(new FileChooser());
    }

    public void setTitle(String title) {
        getObject().setTitle(title);
    }

    public void setInitialFileName(String name) {
        getObject().setInitialFileName(name);
    }

    public void setInitialDirectory(String dir) {
        getObject().setInitialDirectory(new File(dir));
    }

    /** Replaces the filters with one filter of the given patterns ("*.csv"). */
    public void SetExtensionFilter(String description, List extensions) {
        ArrayList<String> ext = new ArrayList<>();
        for (int i = 0; i < extensions.getSize(); i++)
            ext.add(String.valueOf(extensions.Get(i)));
        getObject().getExtensionFilters().setAll(new FileChooser.ExtensionFilter(description, ext));
    }

    /** The chosen path, or "" when cancelled. */
    public String ShowOpen(Form owner) {
        return path(getObject().showOpenDialog(owner.stage));
    }

    public String ShowSave(Form owner) {
        return path(getObject().showSaveDialog(owner.stage));
    }

    static String path(File f) {
        return f == null ? "" : f.getAbsolutePath();
    }
}
