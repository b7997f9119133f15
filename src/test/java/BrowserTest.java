/*
 * JUnit tests that drive the browser through Phone. The first starts the MIDlet and checks the
 * splash screen, the bitmap listing and the red key. The second checks wrapping selection and
 * folder navigation, and the third checks the fall-back to the root.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

public class BrowserTest {
    @Test
    public void startShowsSplashThenTheBitmapFolderAndTheRedKeyExits() throws Exception {
        Phone.flash("bitmap/zoo", "bitmap/Alps", "bitmap/.hidden");
        for (String name : new String[] {"b.png", "c.txt", "A.BMP", "d.bmp"}) Phone.write("bitmap/" + name, new byte[1]);
        LogoViewer midlet = Phone.start(true);
        assertTrue(Phone.current() instanceof SplashCanvas);
        // Waits up to five seconds, in 100 ms steps, for the two-second splash to give way to the
        // browser; .hidden and c.txt are left out of the listing, and folders come first.
        for (int i = 0; i < 50 && !(Phone.current() instanceof ImageBrowser); i++) Thread.sleep(100);

        ImageBrowser browser = Phone.browser();
        assertEquals(101, DeviceFactory.getDevice().getDeviceDisplay().getFullWidth());
        assertEquals(80, DeviceFactory.getDevice().getDeviceDisplay().getFullHeight());
        assertEquals("a:", browser.rootPath);
        for (Object icon : new Object[] {browser.openIcon, browser.setIcon, browser.fullIcon, browser.folderIcon}) assertNotNull(icon);
        assertArrayEquals(new String[] {"Alps", "zoo", "A.BMP", "b.png", "d.bmp"},
                java.util.Arrays.copyOf(browser.entries, browser.entryCount));
        assertEquals(2, browser.folderCount);

        Phone.press("END");
        // Phone.press returns early once the MIDlet changes, so a different current MIDlet shows
        // that END ended this one.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void keysMoveWrapAndEnterAndLeaveFoldersDownToTheRoot() throws Exception {
        Phone.flash("bitmap/sub/inner");
        Phone.write("bitmap/a.bmp", new byte[1]);
        Phone.start();
        new ImageBrowser(Phone.display(), "a:\\bitmap", 2);
        assertEquals(0, Phone.browser().selected);
        // With two entries, sub and a.bmp, UP from index 0 wraps to the last entry, and DOWN wraps
        // back to 0.
        Phone.press("UP");
        assertEquals("a.bmp", Phone.browser().entries[Phone.browser().selected]);
        Phone.press("DOWN");
        assertEquals(0, Phone.browser().selected);

        Phone.press("RIGHT");
        assertEquals("a:\\bitmap\\sub", Phone.browser().currentPath);
        assertEquals("inner", Phone.browser().entries[0]);
        Phone.press("SOFT2");
        assertEquals("a:\\bitmap\\sub\\inner", Phone.browser().currentPath);
        assertEquals(0, Phone.browser().entryCount);
        // The first three presses climb from inner to sub, then bitmap, then a:; the fourth, at
        // the root, leaves it at a:.
        for (int i = 0; i < 4; i++) Phone.press("LEFT");
        assertEquals("a:", Phone.browser().currentPath);
        assertEquals("bitmap", Phone.browser().entries[0]);
    }

    @Test
    public void aMissingOrEmptyBitmapFolderFallsBackToTheRoot() throws Exception {
        Phone.start();
        // Each round uses a fresh drive: the first has only Images, so bitmap is missing; the
        // second has an empty bitmap folder.
        for (String bitmap : new String[] {"Images", "bitmap"}) {
            File flash = Phone.flash("Images", bitmap);
            Phone.write("logo.bmp", new byte[1]);
            ImageBrowser browser = new ImageBrowser(Phone.display(), "a:\\bitmap", 2);
            assertEquals("a:", browser.currentPath);
            assertEquals(flash.list().length, browser.entryCount);
            // In the second round Images is listed after bitmap, so folder order ignores case.
            assertEquals("Images", browser.entries[browser.folderCount - 1]);
        }
    }
}
