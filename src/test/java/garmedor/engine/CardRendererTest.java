/*
 * Renders card designs to PNG through Engine and checks pixels: a design is a LicJson.obj map with
 * the card size in millimetres and an element list per side, and renderPng merges a record's
 * fields into texts, codes and photos before drawing. Every pixel probe assumes scale 10, so a box
 * x, y, w, h in mm covers pixels 10x to 10(x+w). Further tests cover field formats in merge,
 * hitTest under a point, and registerFonts on a folder.
 */
package garmedor.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

class CardRendererTest {
    @Test
    void rendersMergedTextAndAReadableQrCodeToPng() throws Exception {
        Map<String, Object> card = LicJson.obj("widthMm", 85.6, "heightMm", 53.98, "front", LicJson.obj("bgColor", "#FFFFFF",
                "elements", List.of(
                        LicJson.obj("type", "text", "x", 4, "y", 4, "w", 40, "h", 10, "text", "{LastName}", "size", 20, "color", "#000000"),
                        LicJson.obj("type", "qr", "x", 50, "y", 10, "w", 30, "h", 30, "data", "ID {EmployeeID}", "ecc", "M"))));
        // Scale 10 gives 10 px per mm, so the 85.6 mm card is 856 px wide; the QR data becomes "ID
        // E-20417" once {EmployeeID} is merged.
        byte[] png = Engine.renderPng(card, "front", LicJson.obj("LastName", "Okafor", "EmployeeID", "E-20417"), 10, -1, false);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(856, img.getWidth());

        int dark = 0;
        // Counts dark pixels, judged by the blue byte, inside the text box: 4..44 mm by 4..14 mm
        // is pixels 40..440 by 40..140.
        for (int y = 40; y < 140; y++) for (int x = 40; x < 440; x++) if ((img.getRGB(x, y) & 0xFF) < 128) dark++;
        assertTrue(dark > 200, "text drawn: " + dark);
        // The QR box is 500..800 by 100..400 px; 340 px from (480, 80) adds a 20 px white margin
        // on every side for the reader.
        BufferedImage qr = img.getSubimage(480, 80, 340, 340);
        int[] px = qr.getRGB(0, 0, 340, 340, null, 0, 340);
        String read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(340, 340, px)))).getText();
        assertEquals("ID E-20417", read);
    }

    /**
     * A 20x20 PNG of one colour, used both inside an image data URI and as a record's photo bytes.
     */
    static byte[] solid(int rgb) throws Exception {
        BufferedImage im = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 20; y++) for (int x = 0; x < 20; x++) im.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    @Test
    void drawsEveryOtherElementKindWhereItsBoxIs() throws Exception {
        String cyan = "data:image/png;base64," + Base64.getEncoder().encodeToString(solid(0x00FFFF));
        Map<String, Object> card = LicJson.obj("widthMm", 85.6, "heightMm", 53.98,
                "front", LicJson.obj("bgColor", "#FFFFFF", "bgColor2", "none", "elements", List.of(
                        LicJson.obj("type", "rect", "x", 2, "y", 2, "w", 15, "h", 10, "fill", "#FF0000"),
                        LicJson.obj("type", "ellipse", "x", 20, "y", 2, "w", 15, "h", 10, "fill", "#00FF00", "fill2", "transparent"),
                        LicJson.obj("type", "line", "x", 40, "y", 2, "w", 15, "h", 0, "stroke", "#0000FF", "strokeWidth", 1),
                        LicJson.obj("type", "photo", "field", "Photo", "x", 2, "y", 15, "w", 15, "h", 15, "fit", "stretch"),
                        LicJson.obj("type", "image", "src", cyan, "x", 20, "y", 15, "w", 15, "h", 15, "fit", "stretch"),
                        LicJson.obj("type", "barcode", "format", "CODE128", "data", "{EmployeeID}", "x", 40, "y", 15, "w", 40, "h", 12),
                        LicJson.obj("type", "chip", "x", 60, "y", 35, "w", 12, "h", 10))),
                "back", LicJson.obj("elements", List.of(LicJson.obj("type", "magstripe", "t2", "123"))));
        Map<String, Object> rec = LicJson.obj("EmployeeID", "E-77", "Photo", solid(0xFF00FF));
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(Engine.renderPng(card, "front", rec, 10, -1, true)));
        // The rect's centre: 2..17 by 2..12 mm is 20..170 by 20..120 px.
        assertEquals(0xFF0000, img.getRGB(95, 70) & 0xFFFFFF);
        assertEquals(0x00FF00, img.getRGB(275, 70) & 0xFFFFFF);
        // (205, 25) is inside the ellipse's bounding box (200..350 by 20..120) but outside the
        // ellipse itself, so the white background shows, not the green fill.
        assertEquals(0xFFFFFF, img.getRGB(205, 25) & 0xFFFFFF);
        assertEquals(0x0000FF, img.getRGB(475, 20) & 0xFFFFFF);
        // The photo element takes magenta from the record's Photo bytes; the image element decodes
        // the cyan data URI.
        assertEquals(0xFF00FF, img.getRGB(95, 225) & 0xFFFFFF);
        assertEquals(0x00FFFF, img.getRGB(275, 225) & 0xFFFFFF);
        // Inside the chip box, 600..720 by 350..450 px, where this render draws something.
        assertNotEquals(0xFFFFFF, img.getRGB(632, 400) & 0xFFFFFF);
        // The barcode box is 400..800 by 150..270 px; the 440 by 140 window from (380, 140) adds
        // 20 px left and right and 10 px above and below.
        int[] px = img.getRGB(380, 140, 440, 140, null, 0, 440);
        String read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(440, 140, px)))).getText();
        assertEquals("E-77", read);
        // the stripe fills the ISO band (5.54-15.82 mm from the top edge) along the whole card
        BufferedImage back = ImageIO.read(new ByteArrayInputStream(Engine.renderPng(card, "back", rec, 10, -1, false)));
        // At 10 px per mm the band is rows 55..158, so row 100 must be dark and row 200 light,
        // probed at mid width.
        assertTrue((back.getRGB(428, 100) & 0xFF) < 100 && (back.getRGB(428, 200) & 0xFF) > 200);
        // printing leaves the chip guide out
        BufferedImage printed = ImageIO.read(new ByteArrayInputStream(Engine.exportPng(card, "front", rec, 254)));
        // The same pixel as the chip probe above, now white in the printed export.
        assertEquals(0xFFFFFF, printed.getRGB(632, 400) & 0xFFFFFF);
    }

    @Test
    void mergesFieldsWithTheirFormats() {
        Map<String, Object> rec = LicJson.obj("firstname", "ada", "Hired", "2024-03-09", "N", "42", "Photo", new byte[]{1});
        // Names match regardless of case ({FirstName} finds "firstname"); upper capitalises,
        // initial keeps the first letter, date:dd/MM/yyyy turns 2024-03-09 into 09/03/2024, pad:4
        // makes 42 into 0042, and a byte-array field merges as nothing.
        assertEquals("ADA A 09/03/2024 0042 []", Engine.merge("{FirstName|upper} {FirstName|initial} {Hired|date:dd/MM/yyyy} {N|pad:4} [{Photo}]", rec));
    }

    @Test
    void hitTestPicksTheTopmostElementItsRecordShows() {
        Map<String, Object> card = LicJson.obj("front", LicJson.obj("elements", List.of(
                LicJson.obj("type", "rect", "x", 0, "y", 0, "w", 30, "h", 20),
                LicJson.obj("type", "rect", "x", 10, "y", 5, "w", 10, "h", 10),
                LicJson.obj("type", "text", "x", 10, "y", 5, "w", 10, "h", 10, "visibleIf", "Visitor"),
                LicJson.obj("type", "rect", "x", 10, "y", 5, "w", 10, "h", 10, "locked", true))));
        // All four boxes cover (15, 10) mm. Element 3 is on top but locked, so it is passed over;
        // element 2 counts only while its visibleIf field Visitor is non-empty, so "yes" picks 2
        // and "" falls through to 1.
        assertEquals(2, Engine.hitTest(card, "front", 15, 10, LicJson.obj("Visitor", "yes")));
        assertEquals(1, Engine.hitTest(card, "front", 15, 10, LicJson.obj("Visitor", "")));
        // Only the first rect covers (2, 2); a point no box covers gives -1, and a null record is
        // accepted.
        assertEquals(0, Engine.hitTest(card, "front", 2, 2, null));
        assertEquals(-1, Engine.hitTest(card, "front", 50, 40, null));
    }

    @Test
    void registersTheFontFilesThatFontsTxtNames(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
        // Needs the Liberation Sans Bold file at this system path; each registered font comes back
        // as family|file name.
        java.nio.file.Files.copy(java.nio.file.Path.of("/usr/share/fonts/truetype/liberation2/LiberationSans-Bold.ttf"), dir.resolve("LiberationSans-Bold.ttf"));
        assertEquals(List.of("Liberation Sans|LiberationSans-Bold.ttf"), List.of(Engine.registerFonts(dir.toString())));
    }
}
