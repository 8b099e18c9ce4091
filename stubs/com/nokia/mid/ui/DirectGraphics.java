/*
 * Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics, which no package
 * registry serves. Written on MIDP 2.0 as a class wrapping a Graphics, with only the members the
 * game calls. Reading pixels back needs the image behind the Graphics, which MicroEmulator's
 * display graphics hand out; on any other Graphics getPixels leaves the array as it is.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Draws the image flipped and/or rotated (counter-clockwise, as Nokia counts). */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int rotation = (manipulation & 0x0FFF) % 360;
        if (flipH && flipV) {
            flipH = flipV = false;
            rotation = (rotation + 180) % 360;
        }
        int transform;
        if (flipH) {
            transform = rotation == 90 ? Sprite.TRANS_MIRROR_ROT90 : rotation == 180 ? Sprite.TRANS_MIRROR_ROT180
                    : rotation == 270 ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_MIRROR;
        } else if (flipV) {
            transform = rotation == 90 ? Sprite.TRANS_MIRROR_ROT270 : rotation == 180 ? Sprite.TRANS_MIRROR
                    : rotation == 270 ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_MIRROR_ROT180;
        } else {
            transform = rotation == 90 ? Sprite.TRANS_ROT270 : rotation == 180 ? Sprite.TRANS_ROT180
                    : rotation == 270 ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
        }
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** Reads the pixels under the area in 4444 ARGB format. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        if (!(g instanceof DisplayGraphics)) {
            return;
        }
        int[] argb = new int[width * height];
        Image source = ((DisplayGraphics) g).getImage();
        source.getRGB(argb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) (((c >>> 28) << 12) | (((c >> 20) & 0xf) << 8)
                        | (((c >> 12) & 0xf) << 4) | ((c >> 4) & 0xf));
            }
        }
    }

    /** Draws pixels given in 4444 ARGB format. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = (p >> 12) & 0xf, r = (p >> 8) & 0xf, gr = (p >> 4) & 0xf, b = p & 0xf;
                argb[row * width + col] = (a * 17) << 24 | (r * 17) << 16 | (gr * 17) << 8 | b * 17;
            }
        }
        g.drawRGB(argb, 0, width, x, y, width, height, transparency);
    }
}
