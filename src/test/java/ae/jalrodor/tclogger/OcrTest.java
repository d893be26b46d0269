/*
 * Draws "Scene 12 Take 3" in black 40-point sans serif on a white 420×90 PNG and sends it,
 * base64-encoded, to TCNative.ocr. It waits for the reply script tagged with the request id. It
 * also checks that a base64 string that is no image gets an empty reply.
 */
package ae.jalrodor.tclogger;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Text in a picture. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class OcrTest extends JobCase {
    @Test
    public void readsPrintedTextAndNothingFromWhatIsNoImage() throws Exception {
        BufferedImage img = new BufferedImage(420, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 420, 90);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 40));
        g.drawString("Scene 12 Take 3", 10, 60);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        // The first recognition is given up to 20 s; the wait ends as soon as a script with the id
        // o1 arrives.
        String seen = until("'ocr',\"o1\"", 20000, "TCNative.ocr(\"o1\",\"" + Base64.getEncoder().encodeToString(png.toByteArray()) + "\")");
        assertTrue(seen, seen.contains("__tcNative('ocr',\"o1\",\"Scene 12 Take 3\")"));
        // The id lets this reply be told apart from the first; no image gives the empty string ''.
        assertTrue(until("'ocr',\"o2\"", 5000, "TCNative.ocr(\"o2\",\"aGVsbG8=\")").contains("__tcNative('ocr',\"o2\",'')"));
    }
}
