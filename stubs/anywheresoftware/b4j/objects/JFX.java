// Stand-in for the B4J runtime, written from the callers in com.elranex.garmedor: JavaFX helpers (screens, images, clipboard, opening documents).
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.streams.File;
import java.io.IOException;
import java.io.InputStream;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.paint.Paint;
import javafx.stage.Screen;

public class JFX {
    public static final ClipboardWrapper Clipboard = new ClipboardWrapper();

    public static ScreenWrapper getPrimaryScreen() {
        return (ScreenWrapper) AbsObjectWrapper.ConvertToWrapper(new ScreenWrapper(), Screen.getPrimary());
    }

    public static List getScreens() {
        return (List) AbsObjectWrapper.ConvertToWrapper(new List(), new java.util.ArrayList<Object>(Screen.getScreens()));
    }

    public static ImageViewWrapper.ImageWrapper LoadImage(String dir, String file) throws IOException {
        try (InputStream in = File.OpenInput(dir, file).getObject()) {
            return image(new Image(in));
        }
    }

    /** The image scaled down to fit width x height, keeping its ratio. */
    public static ImageViewWrapper.ImageWrapper LoadImageSample(String dir, String file, double width, double height) throws IOException {
        try (InputStream in = File.OpenInput(dir, file).getObject()) {
            return image(new Image(in, width, height, true, true));
        }
    }

    private static ImageViewWrapper.ImageWrapper image(Image img) throws IOException {
        if (img.isError())
            throw new IOException(img.getException());
        return (ImageViewWrapper.ImageWrapper) AbsObjectWrapper.ConvertToWrapper(new ImageViewWrapper.ImageWrapper(), img);
    }

    public static void ShowExternalDocument(String uri) {
        FxBA.application.getHostServices().showDocument(uri);
    }

    /** A screen; the bounds are those of its usable area. */
    public static class ScreenWrapper extends AbsObjectWrapper<Screen> {
        public double getMinX() {
            return getObject().getVisualBounds().getMinX();
        }

        public double getMinY() {
            return getObject().getVisualBounds().getMinY();
        }

        public double getMaxX() {
            return getObject().getVisualBounds().getMaxX();
        }

        public double getMaxY() {
            return getObject().getVisualBounds().getMaxY();
        }
    }

    public static class PaintWrapper extends AbsObjectWrapper<Paint> {
    }

    public static class ClipboardWrapper {
        public static void SetString(String text) {
            ClipboardContent c = new ClipboardContent();
            c.putString(text);
            javafx.scene.input.Clipboard.getSystemClipboard().setContent(c);
        }
    }
}
