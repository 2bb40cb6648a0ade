package garmedor.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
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
        byte[] png = Engine.renderPng(card, "front", LicJson.obj("LastName", "Okafor", "EmployeeID", "E-20417"), 10, -1, false);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(856, img.getWidth());

        int dark = 0;
        for (int y = 40; y < 140; y++) for (int x = 40; x < 440; x++) if ((img.getRGB(x, y) & 0xFF) < 128) dark++;
        assertTrue(dark > 200, "text drawn: " + dark);
        BufferedImage qr = img.getSubimage(480, 80, 340, 340);
        int[] px = qr.getRGB(0, 0, 340, 340, null, 0, 340);
        String read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(340, 340, px)))).getText();
        assertEquals("ID E-20417", read);
    }
}
