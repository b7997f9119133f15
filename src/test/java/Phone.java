/*
 * Each test calls flash for a fresh temporary drive, then start launches or reuses the MIDlet.
 * press feeds profile buttons to the emulator, and every read of the screen goes through sync, so
 * it sees the display after queued events. bmp builds small test bitmaps in memory.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

// Test helper: the MIDlet in headless MicroEmulator with the Siemens profile, on a flash folder of the test's.
class Phone {
    /**
     * The current test's drive a:, replaced by each flash call and used by write.
     */
    static File flash;

    // a new flash folder as drive a:, with these folders in it
    static File flash(String... folders) throws IOException {
        flash = Files.createTempDirectory("flash").toFile();
        // com.siemens.mp.io.File reads this property on each path it maps, so a new drive takes
        // effect at once, even for a MIDlet already running.
        System.setProperty("siemens.flash", flash.getPath());
        for (String folder : folders) new File(flash, folder).mkdirs();
        return flash;
    }

    static LogoViewer start() throws Exception {
        // Launches only if no LogoViewer is running, so tests share one running instance.
        return start(!(MIDletBridge.getCurrentMIDlet() instanceof LogoViewer));
    }

    static LogoViewer start(boolean anew) throws Exception {
        if (anew) {
            Headless.main(new String[] {"--usesystemclassloader", "--device", "siemens/device.xml", "LogoViewer"});
        }
        return (LogoViewer) MIDletBridge.getCurrentMIDlet();
    }

    static Display display() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    }

    static Displayable current() throws InterruptedException {
        sync();
        return display().getCurrent();
    }

    // waits until the events queued so far are handled, or the MIDlet has ended
    static void sync() throws InterruptedException {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        final CountDownLatch done = new CountDownLatch(1);
        display().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        // Polls up to 50 times 100 ms, and stops early if the MIDlet changes, for example after
        // END destroys it.
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            if (done.await(100, TimeUnit.MILLISECONDS)) return;
        }
        // Same MIDlet and no marker run after about five seconds means the event thread is stuck.
        if (MIDletBridge.getCurrentMIDlet() == midlet) throw new AssertionError("the phone hangs");
    }

    // presses and releases a button of the device profile
    static void press(String name) throws InterruptedException {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton button = (J2SEButton) e.nextElement();
            if (button.getName().equals(name)) {
                input.buttonPressed(button, '\0');
                input.buttonReleased(button, '\0');
                sync();
                return;
            }
        }
        throw new IllegalArgumentException(name);
    }

    static ImageBrowser browser() throws InterruptedException {
        return (ImageBrowser) current();
    }

    // selects an entry of the browser by moving down to it
    static ImageBrowser select(String name) throws InterruptedException {
        // After at most 20 presses the browser is returned even if the name was never reached.
        for (int i = 0; i < 20 && !name.equals(browser().entries[browser().selected]); i++) press("DOWN");
        return browser();
    }

    // what the browser shows: 101x80 RGB pixels
    static int[] screen() throws InterruptedException {
        Image image = Image.createImage(101, 80);
        // Paints the browser into an off-screen 101x80 image instead of reading the emulator's
        // window.
        browser().paint(image.getGraphics());
        int[] rgb = new int[101 * 80];
        image.getRGB(rgb, 0, 101, 0, 0, 101, 80);
        for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xffffff;
        return rgb;
    }

    static int pixel(int[] screen, int x, int y) {
        return screen[y * 101 + x];
    }

    static void write(String path, byte[] data) throws IOException {
        File file = new File(flash, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    // an 8x8 BMP, left half black and right half white (1 bit) or left red and right blue (8 bit)
    static byte[] bmp(int bits, boolean blackFirst) {
        // Rows are padded to 4 bytes: eight 1-bit pixels need 1 byte, padded to 4, while eight
        // 8-bit pixels fill 8.
        int row = bits == 1 ? 4 : 8, colours = 1 << bits;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 54-byte header, then 4 palette bytes per colour: 62 for 1 bit, 1078 for 8 bits.
        int offset = 54 + colours * 4;
        // Value and byte-count pairs written low byte first: signature, file size, reserved, pixel
        // offset, info size 40, width, height, planes, bit depth, then 24 zero bytes, 54 in all.
        int[] header = {'B' | 'M' << 8, 2, offset + row * 8, 4, 0, 4, offset, 4, 40, 4, 8, 4, 8, 4, 1, 2, bits, 2, 0, 24};
        for (int i = 0; i < header.length; i += 2) {
            for (int j = 0; j < header[i + 1]; j++) out.write(header[i] >> (j * 8));
        }
        for (int c = 0; c < colours; c++) {
            int grey = (c == 0) == blackFirst ? 0 : 255;
            for (int j = 0; j < 4; j++) out.write(j < 3 ? grey : 0);
        }
        // In 1-bit rows only the first byte holds pixels. 0x0f with colour 0 black, or 0xf0 with
        // colour 0 white, both give a black left half.
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < row; x++) {
                // Read as 3-3-2 colour, 0xe0 is full red and 0x03 full blue.
                if (bits == 8) out.write(x < 4 ? 0xe0 : 0x03);
                else out.write(x > 0 ? 0 : blackFirst ? 0x0f : 0xf0);
            }
        }
        return out.toByteArray();
    }
}
