/*
 * Covers three photo jobs from the UI: taking a photo with the camera class named in a system
 * property, cropping a wide picture file, and editing a stored photo. Each job opens a stage that
 * is found by its title, and its buttons are pressed by caption. The camera and crop results must
 * come out at 3:4 width to height. The edited photo must have a near-white corner while the lower
 * part of the figure stays dark.
 */
package com.elranex.garmedor;

import static com.elranex.garmedor.AppHarness.fx;
import static com.elranex.garmedor.AppHarness.waitFor;
import static com.elranex.garmedor.HoldersTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** Photo jobs: take a photo (virtual camera), crop a picture file, the image editor. */
class PhotosTest {
    static {
        // the camera stand-in of stubs/virtualcamera, chosen as the README says
        System.setProperty("garmedor.camera", "virtualcamera.VirtualCamera");
    }

    static BufferedImage img(byte[] b) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(b));
    }

    /** A portrait on a plain light backdrop. */
    static byte[] portrait(int w, int h) throws Exception {
        // Light blue-grey backdrop, a dark oval head and a dark block body from 3/5 of the height
        // down; for 300 by 400 the oval starts at 100,80 and is 100 by 133, and the body spans x
        // 75 to 225 from y 240.
        BufferedImage i = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = i.createGraphics();
        g.setColor(new Color(170, 190, 210));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(60, 40, 30));
        g.fillOval(w / 3, h / 5, w / 3, h / 3);
        g.fillRect(w / 4, h * 3 / 5, w / 2, h);
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(i, "png", o);
        return o.toByteArray();
    }

    /**
     * Adds a person, narrows the table by search, waits for it to settle and selects the new key,
     * which is returned.
     */
    static String person(pageholders p, String name) throws Exception {
        String k = add(p, name, "Photo" + U, name + "-" + U, "");
        fx(() -> p._testaction("search", "Photo" + U));
        settle(p);
        fx(() -> p._testaction("select", k));
        return k;
    }

    @Test
    void takePhotoWithTheCamera() throws Exception {
        pageholders p = page();
        String k = person(p, "Cam");
        // Fires the main window's Photo button; the dialog is then found by its title.
        later(() -> { HoldersTest.button(main._mainform.stage, "Photo").fire(); return null; });
        Stage s = stage("Take photo");
        press(s, "Start camera");
        // Waits until some image view in the dialog shows an image before capturing.
        waitFor(() -> fx(() -> s.getScene().getRoot().lookupAll(".image-view").stream()
                .anyMatch(n -> ((javafx.scene.image.ImageView) n).getImage() != null)), 30);
        press(s, "Capture");
        press(s, "Use photo");
        waitFor(() -> fx(() -> db._holderphoto(Integer.parseInt(k))).length > 0, 30);
        BufferedImage got = img(fx(() -> db._holderphoto(Integer.parseInt(k))));
        // The saved photo is 3:4, so width over height is 0.75 within 0.01.
        assertEquals(0.75, got.getWidth() / (double) got.getHeight(), 0.01);
        fx(() -> p._testaction("search", ""));
    }

    @Test
    void cropAPictureFile() throws Exception {
        AppHarness.signedIn();
        Path f = Files.createTempFile("wide", ".png");
        // At 800 by 400 the picture is wider than 3:4, so the crop has to cut its sides.
        Files.write(f, portrait(800, 400));
        // A one-slot array lets the lambda hand the result back to this thread.
        byte[][] out = new byte[1][];
        later(() -> {
            photodialog d = new photodialog();
            d._initialize(main.ba, main._mainform);
            out[0] = d._cropfile(f.toString());
            return null;
        });
        Stage s = stage("Crop photo");
        press(s, "Use photo");
        waitFor(() -> out[0] != null, 30);
        BufferedImage got = img(out[0]);
        assertEquals(0.75, got.getWidth() / (double) got.getHeight(), 0.01);
        assertTrue(got.getHeight() <= 900);
    }

    @Test
    void imageEditorRotatesAndWhitensTheBackground() throws Exception {
        pageholders p = page();
        String k = person(p, "Edi");
        int id = Integer.parseInt(k);
        byte[] src = portrait(300, 400);
        fx(() -> db._setholderphoto(id, src));
        later(() -> { p._editphoto(); return null; });
        Stage s = stage("Edit photo - Edi Photo" + U);
        press(s, "Rotate right 90");
        press(s, "Rotate left 90");
        // The right and left rotations cancel out, so the figure is upright again for the colour
        // checks.
        press(s, "White background");
        waitFor(() -> fx(() -> s.getScene().getRoot().lookupAll(".label").stream()
                .anyMatch(n -> ((javafx.scene.control.Label) n).getText().startsWith("White background on"))), 30);
        press(s, "Apply");
        waitFor(() -> !java.util.Arrays.equals(src, fx(() -> db._holderphoto(id))), 30);
        BufferedImage got = img(fx(() -> db._holderphoto(id)));
        // The pixel at 2,2 lies in the former backdrop and must now be near white.
        Color corner = new Color(got.getRGB(2, 2));
        assertTrue(corner.getRed() > 245 && corner.getGreen() > 245 && corner.getBlue() > 245, corner.toString());
        // At half the width and 4/5 of the height the point lies in the body block, which must
        // stay dark.
        Color middle = new Color(got.getRGB(got.getWidth() / 2, got.getHeight() * 4 / 5));
        assertTrue(middle.getRed() < 120, "the person stays: " + middle);
        fx(() -> p._testaction("search", ""));
    }
}
