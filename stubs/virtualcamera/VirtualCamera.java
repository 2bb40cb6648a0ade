// Stand-in for a webcam (no camera device here): a device of webcam-capture's shape that generates its frames -
// a light backdrop, a head-and-shoulders figure and a frame counter. Camera uses it when the program runs with
// -Dgarmedor.camera=virtualcamera.VirtualCamera.
package virtualcamera;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;

public class VirtualCamera {
    private static final List<VirtualCamera> CAMS = List.of(new VirtualCamera());
    private Dimension size = new Dimension(640, 480);
    private boolean open;
    private int frame;

    public static List<VirtualCamera> getWebcams() {
        return CAMS;
    }

    public String getName() {
        return "Virtual camera";
    }

    public Dimension[] getViewSizes() {
        return new Dimension[]{new Dimension(320, 240), new Dimension(640, 480)};
    }

    public void setViewSize(Dimension d) {
        size = d;
    }

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
    }

    /** A new frame while open, else null. */
    public BufferedImage getImage() {
        if (!open) return null;
        int w = size.width, h = size.height;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(225, 228, 232));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(40, 70, 120));
        g.fillRoundRect(w / 4, h * 2 / 3, w / 2, h / 2, w / 5, w / 5);
        g.setColor(new Color(224, 172, 140));
        g.fillOval(w * 3 / 8, h / 5, w / 4, h * 2 / 5);
        g.setColor(Color.DARK_GRAY);
        g.drawString("frame " + (++frame), 8, h - 8);
        g.dispose();
        return img;
    }
}
