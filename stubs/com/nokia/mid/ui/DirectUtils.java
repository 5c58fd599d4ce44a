/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: wraps a MIDP 2.0
 * Graphics as a DirectGraphics that draws 16-bit pixels through drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static final class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            // Only the two flip bits are read here; rotation bits in manipulation, which Nokia's
            // DirectGraphics applies, are ignored.
            boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
            boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
            int transform = flipH ? (flipV ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                    : (flipV ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                int x, int y, int width, int height, int manipulation, int format) {
            if (width <= 0 || height <= 0) return;
            int[] rgb = new int[width * height];
            boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
            boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
            for (int row = 0; row < height; row++) {
                int dst = (flipV ? height - 1 - row : row) * width;
                for (int col = 0; col < width; col++) {
                    int p = pixels[offset + row * scanlength + col];
                    // Only the 4444 ARGB format is told apart; any other format code is read as
                    // 444 RGB.
                    int a = format == TYPE_USHORT_4444_ARGB && transparency ? (p >> 12) & 0xF : 0xF;
                    int c = (a << 24) | ((p >> 8) & 0xF) << 16 | ((p >> 4) & 0xF) << 8 | (p & 0xF);
                    rgb[dst + (flipH ? width - 1 - col : col)] = c * 17;
                }
            }
            g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
        }
    }
}
