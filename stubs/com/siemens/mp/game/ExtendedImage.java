/*
 * Stand-in for the Siemens phone's com.siemens.mp.game.ExtendedImage, not the phone's own class.
 * Pixels are one bit each (rows of width/8 bytes, high bit leftmost, 1 black) or, where the
 * array holds width*height bytes or more, one byte each in its last width*height bytes,
 * coloured 3-3-2 (RRRGGGBB); the bytes before them are the phone's header and are not read.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Image;

public class ExtendedImage {
    private final Image image;

    public ExtendedImage(Image image) {
        this.image = image;
    }

    public void setPixels(byte[] pixels, int x, int y, int width, int height) {
        int[] rgb = new int[width * height];
        int start = pixels.length - rgb.length;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int i = row * width + col;
                if (start >= 0) {
                    int c = pixels[start + i] & 255;
                    rgb[i] = ((c >> 5) * 255 / 7) << 16 | ((c >> 2 & 7) * 255 / 7) << 8 | (c & 3) * 85;
                } else {
                    rgb[i] = (pixels[row * (width / 8) + col / 8] << (col % 8) & 0x80) != 0 ? 0 : 0xffffff;
                }
            }
        }
        image.getGraphics().drawRGB(rgb, 0, width, x, y, width, height, false);
    }

    public void getPixelBytes(byte[] pixels, int x, int y, int width, int height) {
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = rgb[row * width + col];
                int index = row * (width / 8) + col / 8;
                if ((c >> 16 & 255) + (c >> 8 & 255) + (c & 255) < 384) pixels[index] |= 0x80 >> (col % 8);
                else pixels[index] &= ~(0x80 >> (col % 8));
            }
        }
    }
}
