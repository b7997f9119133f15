/*
 * Tests of what the browser draws for the selected entry. Each test starts on a fresh drive
 * holding bitmap/empty, with the MIDlet running. assertPicture samples the test picture, and
 * assertMessage compares the top 50 rows with the text drawn in the browser's plain font.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class ViewTest {
    static final int BLACK = 0, WHITE = 0xffffff, RED = 0xff0000, BLUE = 0x0000ff;

    @Before
    public void browse() throws Exception {
        Phone.flash("bitmap/empty");
        Phone.start();
    }

    // the 8x8 test picture, centred at (50,24) or, in full screen, at (50,40)
    static void assertPicture(int left, int right, int top) throws Exception {
        int[] screen = Phone.screen();
        // Top 20 is 24-4; columns 46..49 are the left half and 50..53 the right, so each pair
        // checks opposite corners of one half.
        assertEquals(left, Phone.pixel(screen, 46, top));
        assertEquals(left, Phone.pixel(screen, 49, top + 7));
        assertEquals(right, Phone.pixel(screen, 50, top));
        assertEquals(right, Phone.pixel(screen, 53, top + 7));
    }

    @Test
    public void bmpsOfOneAndEightBitsAndPngsShowAndFullScreenToggles() throws Exception {
        Phone.write("bitmap/a.bmp", Phone.bmp(1, true));
        Phone.write("bitmap/b.bmp", Phone.bmp(1, false));
        Phone.write("bitmap/c.bmp", Phone.bmp(8, true));
        BufferedImage png = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) png.setRGB(x, y, x < 4 ? RED : BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(png, "png", out);
        Phone.write("bitmap/d.png", out.toByteArray());
        new ImageBrowser(Phone.display(), "a:\\bitmap", 2);

        Phone.select("a.bmp");
        assertPicture(BLACK, WHITE, 20);
        assertEquals(WHITE, Phone.pixel(Phone.screen(), 45, 20));
        Phone.select("b.bmp");
        assertPicture(BLACK, WHITE, 20);
        Phone.select("d.png");
        assertPicture(RED, BLUE, 20);
        Phone.select("c.bmp");
        assertPicture(RED, BLUE, 20);
        assertEquals(WHITE, Phone.pixel(Phone.screen(), 50, 60));

        // SOFT1 toggles full screen: the picture moves down 16 rows, and row 60 turns from white
        // to black.
        Phone.press("SOFT1");
        assertPicture(RED, BLUE, 36);
        assertEquals(BLACK, Phone.pixel(Phone.screen(), 50, 60));
        Phone.press("SOFT1");
        assertPicture(RED, BLUE, 20);
    }

    @Test
    public void numberKeysJumpToTheFirstFileFromALetter() throws Exception {
        for (String name : new String[] {"apple.bmp", "pear.bmp", "quince.png", "rose.png"}) Phone.write("bitmap/" + name, new byte[1]);
        ImageBrowser browser = new ImageBrowser(Phone.display(), "a:\\bitmap", 2);
        // Key 7 stands for p, q, r and s; the first press picks the first p file, and a second
        // press moves on to q.
        Phone.press("7");
        assertEquals("pear.bmp", browser.entries[browser.selected]);
        Phone.press("7");
        assertEquals("quince.png", browser.entries[browser.selected]);
        Phone.press("2");
        assertEquals("apple.bmp", browser.entries[browser.selected]);
    }

    @Test
    public void messagesShowInsteadOfAPicture() throws Exception {
        byte[] small = new byte[63], large = new byte[16001], notBmp = new byte[100], narrow = Phone.bmp(1, true),
                compressed = Phone.bmp(1, true), fourBits = Phone.bmp(1, true);
        // Byte 18 is the width's low byte, so the picture claims a width of 7.
        narrow[18] = 7;
        // Byte 30 begins the compression field.
        compressed[30] = 1;
        // Byte 28 is the bit depth.
        fourBits[28] = 4;
        // 63 and 16001 bytes fail on size, and 100 zero bytes reach the signature check.
        String[][] cases = {{"a.bmp", "Invalid file size"}, {"b.bmp", "Invalid file size"}, {"c.bmp", "Not a bmp file"},
                {"d.bmp", "Wrong image size"}, {"e.bmp", "Compressed image"}, {"f.bmp", "4bpp not supported"},
                {"g.png", "PNG file error"}};
        byte[][] files = {small, large, notBmp, narrow, compressed, fourBits, notBmp};
        for (int i = 0; i < files.length; i++) Phone.write("bitmap/" + cases[i][0], files[i]);
        new ImageBrowser(Phone.display(), "a:\\bitmap", 2);
        for (String[] c : cases) {
            assertMessage(c[1], Phone.select(c[0]));
        }
        // a file of the wrong size is closed again
        Phone.select("a.bmp");
        // Counts the process's open descriptors through Linux /proc before and after painting.
        int open = new java.io.File("/proc/self/fd").list().length;
        Phone.screen();
        assertEquals(open, new java.io.File("/proc/self/fd").list().length);
        Phone.select("empty");
        // The empty folder has no files, so the browser shows a message.
        Phone.press("RIGHT");
        assertMessage("No pictures", Phone.browser());
    }

    static void assertMessage(String message, ImageBrowser browser) throws Exception {
        Image expected = Image.createImage(101, 80);
        Graphics g = expected.getGraphics();
        g.setFont(ImageBrowser.plainFont);
        // Drawn where the browser puts messages: centred on x 50, top at y 20.
        g.drawString(message, 50, 20, Graphics.TOP | Graphics.HCENTER);
        int[] rgb = new int[101 * 50];
        expected.getRGB(rgb, 0, 101, 0, 0, 101, 50);
        int[] screen = Phone.screen();
        for (int i = 0; i < rgb.length; i++) assertEquals(message, rgb[i] & 0xffffff, screen[i]);
    }
}
