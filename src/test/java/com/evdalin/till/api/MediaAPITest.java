/*
 * Checks the MediaAPI plugin from the console in three scripts. They cover sound playback, the
 * presentation screen on a second display with messages going both ways, and the code scanner
 * reading images placed in front of the camera. Answers are read by position, where the install
 * line is 0, and failures come back as values whose cause names the case. The camera images are
 * built on the fly as PNG files by the code helper.
 */
package com.evdalin.till.api;

import static org.junit.Assert.*;

import com.evdalin.till.console.TillConsole;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;

/** Sounds, the presentation screen and the code scanner, from the console. */
public class MediaAPITest {

    @Test
    public void soundFromTheAssetsAndAnErrorForAMissingOne() throws Exception {
        // A missing asset is refused with a media error whose cause is audio, while beep.wav
        // plays.
        List<JSONObject> out = TillConsole.run("{\"host\":\"install\"}",
                "{\"call\":\"MediaAPI.playSound\",\"args\":[\"nope.wav\"]}",
                "{\"call\":\"MediaAPI.playSound\",\"args\":[\"beep.wav\"]}",
                "{\"host\":\"audio\"}");
        JSONObject missing = out.get(1).getJSONObject("result").getJSONObject("value");
        assertEquals("media", missing.getString("source"));
        assertEquals("audio", missing.getString("cause"));
        assertTrue(out.get(2).getJSONObject("result").getBoolean("success"));
        // The speaker's source is the text of a java.io.FileDescriptor, so the sound reached the
        // player as a descriptor.
        JSONObject audio = out.get(3).getJSONObject("result");
        assertEquals("STARTED", audio.getString("state"));
        assertTrue(audio.toString(), audio.getString("source").startsWith("java.io.FileDescriptor"));
    }

    @Test
    public void presentationScreenOnASecondDisplay() throws Exception {
        // Before the display host action there is no second display, so the status says
        // unavailable and init answers false. Once the display is added, init answers true and the
        // page loads on the display whose number that action returned.
        List<JSONObject> out = TillConsole.run("{\"host\":\"install\"}",
                "{\"call\":\"MediaAPI.presentationScreenStatus\",\"args\":[]}",
                "{\"call\":\"MediaAPI.initPresentationScreen\",\"args\":[\"http://localhost/customer\"]}",
                "{\"host\":\"display\"}",
                "{\"call\":\"MediaAPI.presentationScreenStatus\",\"args\":[]}",
                "{\"call\":\"MediaAPI.initPresentationScreen\",\"args\":[\"http://localhost/customer\"]}",
                "{\"host\":\"sleep\",\"ms\":200}",
                "{\"host\":\"page\"}",
                "{\"host\":\"page-answer\",\"answer\":{\"ok\":true}}",
                "{\"call\":\"MediaAPI.sendPresentationScreenMessage\",\"args\":[{\"show\":\"total\"},2000]}",
                "{\"host\":\"page-request\",\"id\":7,\"payload\":{\"tap\":\"pay\"}}",
                "{\"call\":\"MediaAPI.pollPresentationScreenMessage\",\"args\":[1000]}",
                "{\"call\":\"MediaAPI.sendPresentationScreenResponse\",\"args\":[7,{\"done\":1}]}",
                "{\"host\":\"sleep\",\"ms\":200}",
                "{\"host\":\"page\"}",
                "{\"host\":\"page-answer\"}",
                "{\"call\":\"MediaAPI.sendPresentationScreenMessage\",\"args\":[{\"show\":\"x\"},500]}",
                "{\"call\":\"MediaAPI.removePresentationScreen\",\"args\":[]}",
                "{\"call\":\"MediaAPI.sendPresentationScreenMessage\",\"args\":[{\"show\":\"x\"},500]}");
        assertFalse(((JSONObject) TillConsole.value(out.get(1))).getBoolean("available"));
        assertEquals(false, TillConsole.value(out.get(2)));
        assertTrue(((JSONObject) TillConsole.value(out.get(4))).getBoolean("available"));
        assertEquals(true, TillConsole.value(out.get(5)));
        JSONObject page = out.get(7).getJSONObject("result");
        assertEquals("http://localhost/customer", page.getString("url"));
        assertEquals(out.get(3).getInt("result"), page.getInt("display"));
        // The page-answer action told the page to answer with {"ok":true}, so the message sent
        // with a 2000 ms timeout gets that object back.
        assertEquals("{\"ok\":true}", TillConsole.value(out.get(9)).toString());
        // Polling returns the page's request as [payload, id], here the payload and the id 7 given
        // by page-request.
        assertEquals("[{\"tap\":\"pay\"},7]", TillConsole.value(out.get(11)).toString());
        // The response to request 7 reaches the page as a handleMessage script with false first,
        // where page-request posts with true; the payload arrives as an escaped JSON string.
        assertEquals("PresentationScreen.handleMessage(false, 7, \"{\\\"done\\\":1}\");", out.get(14).getJSONObject("result").getString("evaluated"));
        // A page-answer without an answer leaves the page silent, so the next message times out
        // after 500 ms.
        assertEquals("timeout", out.get(16).getJSONObject("result").getJSONObject("value").getString("cause"));
        // After removePresentationScreen, sending fails with presentation-screen-not-enabled.
        assertEquals("presentation-screen-not-enabled", out.get(18).getJSONObject("result").getJSONObject("value").getString("cause"));
    }

    /**
     * Encodes text with ZXing as a barcode of the given format and size and writes it as a PNG in
     * a temporary file, returning its path. A 20-pixel white border surrounds the code, so a 300
     * by 300 matrix gives a 340 by 340 image. In it, pixel (20, 20) takes matrix cell (0, 0).
     */
    static String code(BarcodeFormat format, String text, int w, int h) throws Exception {
        BitMatrix m = new MultiFormatWriter().encode(text, format, w, h);
        BufferedImage image = new BufferedImage(m.getWidth() + 40, m.getHeight() + 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) {
                // Inside the border a set matrix cell is black; everything else, border included,
                // is white.
                boolean ink = x >= 20 && y >= 20 && x < m.getWidth() + 20 && y < m.getHeight() + 20 && m.get(x - 20, y - 20);
                image.setRGB(x, y, ink ? 0x000000 : 0xFFFFFF);
            }
        File file = File.createTempFile("code", ".png");
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    @Test
    public void codeScannerReadsQrAndEanCodesInFrontOfTheCamera() throws Exception {
        // The scanner opens over the rectangle 10, 20, 300, 200, and the look action shows an
        // overlay with exactly those bounds. The QR scene decodes to TILL-42 and the EAN-13 scene
        // to its 13 digits. After moveCodeScanner the overlay follows the new rectangle.
        List<JSONObject> out = TillConsole.run("{\"host\":\"install\"}",
                "{\"host\":\"camera-scene\",\"file\":\"" + code(BarcodeFormat.QR_CODE, "TILL-42", 300, 300) + "\"}",
                "{\"call\":\"MediaAPI.openCodeScanner\",\"args\":[{\"x\":10,\"y\":20,\"w\":300,\"h\":200},false]}",
                "{\"host\":\"look\"}",
                "{\"call\":\"MediaAPI.pollCodeScanner\",\"args\":[3000]}",
                "{\"host\":\"camera-scene\",\"file\":\"" + code(BarcodeFormat.EAN_13, "5901234123457", 400, 150) + "\"}",
                // Frames of the last scene that are still being analysed go by first.
                "{\"host\":\"sleep\",\"ms\":1000}",
                "{\"call\":\"MediaAPI.pollCodeScanner\",\"args\":[3000]}",
                "{\"call\":\"MediaAPI.moveCodeScanner\",\"args\":[{\"x\":50,\"y\":60,\"w\":200,\"h\":100}]}",
                "{\"host\":\"look\"}",
                "{\"call\":\"MediaAPI.closeCodeScanner\",\"args\":[]}",
                "{\"call\":\"MediaAPI.pollCodeScanner\",\"args\":[1000]}");
        assertEquals(true, TillConsole.value(out.get(2)));
        assertEquals("[{\"x\":10,\"y\":20,\"w\":300,\"h\":200}]", out.get(3).getJSONObject("result").getJSONArray("overlays").toString());
        assertEquals("TILL-42", TillConsole.value(out.get(4)));
        assertEquals("5901234123457", TillConsole.value(out.get(7)));
        assertEquals("[{\"x\":50,\"y\":60,\"w\":200,\"h\":100}]", out.get(9).getJSONObject("result").getJSONArray("overlays").toString());
        // Polling after closeCodeScanner fails with code-scanner-not-open.
        assertEquals("code-scanner-not-open", out.get(11).getJSONObject("result").getJSONObject("value").getString("cause"));
    }
}
