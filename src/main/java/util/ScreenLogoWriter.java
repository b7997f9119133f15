/*
 * Turns an image into the phone's start-up logo. The picture is drawn centred, read back as packed
 * 1-bit rows, wrapped in a BMP header and written to a:\logo.bmp, replacing any old file.
 */
package util;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.io.File;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenLogoWriter {
    public static final String LOGO_PATH = "a:\\logo.bmp";

    // saves the picture centred on the 101x80 screen as a 1-bit BMP, 0 white and 1 black
    public static void write(Image image) {
        // 104 is the 101-pixel width rounded up to whole bytes, so each row packs into 13 bytes.
        Image tempImg = Image.createImage(104, 80);
        tempImg.getGraphics().drawImage(image, 50, 40, Graphics.HCENTER | Graphics.VCENTER);
        byte[] pixels = new byte[13 * 80];
        new ExtendedImage(tempImg).getPixelBytes(pixels, 0, 0, 104, 80);

        byte[] data = new byte[62 + 16 * 80];
        data[0] = 'B';
        data[1] = 'M';
        put(data, 2, data.length);
        put(data, 10, 62); // pixels
        put(data, 14, 40); // info header
        put(data, 18, 101);
        put(data, 22, 80);
        data[26] = 1; // planes
        data[28] = 1; // bits a pixel
        put(data, 34, 16 * 80);
        put(data, 54, 0xffffff); // colour 0 white, colour 1 black
        // BMP rows run bottom-up, padded to 16 bytes, so source row 0 lands at 62+79*16=1326 and
        // row 79 lands at 62.
        for (int row = 0; row < 80; row++) System.arraycopy(pixels, row * 13, data, 62 + (79 - row) * 16, 13);

        try {
            File file = new File();
            File.delete(LOGO_PATH);
            int handle = file.open(LOGO_PATH);
            file.write(handle, data, 0, data.length);
            file.close(handle);
        } catch (Exception e) {}
    }

    static void put(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) data[offset + i] = (byte) (value >> (i * 8));
    }
}
