/*
 * Decodes palette-indexed tile bitmaps from resources into shared, reference-counted images and
 * blits regions of them through Nokia DirectGraphics. load reads each resource once, builds one
 * 4444 ARGB palette per colour layer plus a 4-bit packed pixel array, and stores the image in a
 * static cache keyed by makeKey. draw unpacks the requested region through a chosen palette into a
 * static scratch buffer before handing it to drawPixels, so load must have run before any draw.
 * release takes back one reference and evicts the image from the cache at zero.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class TileImage {
    /**
     * Maps Integer keys from makeKey to loaded images; an entry stays until release drops its
     * count to zero.
     */
    private static Hashtable cache = new Hashtable(20);

    private int width;
    private int height;
    /**
     * Only the value 2 set by the constructor is handled, meaning two pixels packed per byte.
     */
    private int mode;
    /**
     * One palette per colour layer, chosen by the palette argument of draw; room for at most nine
     * layers.
     */
    private short[][] palettes;
    public int key;
    /**
     * Incremented once for each side slot that load fills with this image.
     */
    private int refCount;
    private byte[] pixels;
    /**
     * Scratch buffer of 1024 ARGB shorts shared by all images, so a drawn region must hold at most
     * 1024 pixels; created on the first decode.
     */
    private static short[] pixelBuffer;

    private TileImage(int key) {
        this.key = key;
        mode = 2;
    }

    // load multi-sided tile images from resource
    public static final TileImage[] load(int[] ids, byte[] sideMasks, byte[] typeMasks, int scale) {
        // Four slots per id, one per side bit; slots whose bit is clear, or whose load threw, stay
        // null.
        TileImage[] images = new TileImage[4 * ids.length];
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            try {
                // Without a mask entry only side 0 is filled and type 0 is used.
                byte sides = (sideMasks != null && i < sideMasks.length) ? sideMasks[i] : 1;
                byte type = (typeMasks != null && i < typeMasks.length) ? typeMasks[i] : 0;
                byte[] d = null;
                int[] subIds = null;
                for (int side = 0; side < 4; side++) {
                    if ((sides & (1 << side)) != 0) {
                        // The key is built from the id alone, so every side of one id resolves to
                        // the same cached image and each side adds one reference.
                        int key = makeKey(id, side, type, scale);
                        Integer keyObj = new Integer(key);
                        TileImage img = (TileImage) cache.get(keyObj);
                        if (img == null) {
                            img = new TileImage(key);
                            // The resource is read at most once per id, even when several sides
                            // miss the cache.
                            if (d == null) {
                                Resource res = Resource.get(id);
                                subIds = res.ids;
                                res.load();
                                d = res.data;
                            }
                            // When the third byte is 78 the image is cached with no size, palette
                            // or pixels.
                            if (d[2] != 78) {
                                // Header bytes store size minus one, so a stored 255 means 256
                                // pixels.
                                int w = 1 + (d[0] & 0xff);
                                int h = 1 + (d[1] & 0xff);
                                img.width = w;
                                img.height = h;
                                switch (img.mode) {
                                case 2:
                                    img.pixels = new byte[w * h / 2];
                                    break;
                                }
                                int transparentIdx = d[3] & 0xff;
                                int colorCount = (d[4] & 0xff) + 1;
                                // Layer 0 takes its palette from this resource after the 5-byte
                                // header; each sub-resource adds one more palette starting at its
                                // byte 0, read with the same colour count.
                                int layerCount = (subIds == null) ? 1 : 1 + subIds.length;
                                for (int l = 0; l < layerCount; l++) {
                                    int off;
                                    byte[] pal;
                                    if (l == 0) {
                                        pal = d;
                                        off = 5;
                                    } else {
                                        Resource r2 = Resource.get(subIds[l - 1]);
                                        r2.load();
                                        pal = r2.data;
                                        off = 0;
                                    }
                                    if (img.mode == 1 || img.mode == 2) {
                                        if (pixelBuffer == null) pixelBuffer = new short[1024];
                                        if (img.palettes == null) img.palettes = new short[9][];
                                        img.palettes[l] = new short[colorCount];
                                        int p = off;
                                        for (int j = 0; j < img.palettes[l].length; j++, p += 3) {
                                            // Keeps the high nibble of each RGB byte and sets
                                            // alpha to full, e.g. bytes 0xFF, 0x80, 0x10 become
                                            // 0xFF81.
                                            img.palettes[l][j] = (short) (0xf000 | (pal[p]&0xf0)<<4 | (pal[p+1]&0xf0) | (pal[p+2]&0xf0)>>4);
                                        }
                                        // Clearing the alpha nibble makes this index fully
                                        // transparent in every layer.
                                        if (transparentIdx < img.palettes[l].length)
                                            img.palettes[l][transparentIdx] &= 0xfff;
                                    }
                                }
                                // Pixel data follows the 5-byte header and the layer-0 palette of
                                // three bytes per colour.
                                int pOff = 5 + colorCount * 3;
                                int total = w * h;
                                switch (img.mode) {
                                case 2:
                                    // Copies w*h/2 bytes, so an odd pixel count loses its last
                                    // pixel.
                                    System.arraycopy(d, pOff, img.pixels, 0, total / 2);
                                    break;
                                }
                            }
                            cache.put(keyObj, img);
                        }
                        img.refCount++;
                        images[i * 4 + side] = img;
                    }
                }
            } catch (Exception ex) {}
        }
        return images;
    }

    public final int hashCode() { return key; }

    public final void release() {
        // At zero the data is dropped and the key evicted, so a later load decodes the resource
        // again.
        if (--refCount <= 0) {
            pixels = null;
            palettes = null;
            cache.remove(new Integer(key));
        }
    }

    // render tile at position with transform
    public final void draw(Graphics g, int srcX, int srcY, int w, int h, int dstX, int dstY, int palette, int transform) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Bit 0 of transform mirrors horizontally and bit 1 vertically.
        int flip = ((transform & 1) != 0 ? DirectGraphics.FLIP_HORIZONTAL : 0) +
                   ((transform & 2) != 0 ? DirectGraphics.FLIP_VERTICAL : 0);
        // clipping
        if (srcX < 0) {
            // srcX and srcY are the screen position given to drawPixels while dstX and dstY are
            // texel offsets in the tile; a negative screen x trims w and, unless mirrored, moves
            // the tile start right, e.g. srcX -3 with w 8 gives w 5 and dstX plus 3.
            w += srcX;
            if (w <= 0) return;
            if ((transform & 1) == 0) dstX -= srcX;
            srcX = 0;
        }
        if (srcY < 0) {
            h += srcY;
            if (h <= 0) return;
            // Same trim for the top edge, with bit 1 deciding whether the tile start moves down.
            if ((transform & 2) == 0) dstY -= srcY;
            srcY = 0;
        }
        // Trims a region running past the tile's right edge; when mirrored, the cut texels would
        // appear on the left of the output, so the screen x shifts right by the excess instead.
        if (dstX + w > width) {
            if ((transform & 1) != 0) srcX += dstX + w - width;
            w = width - dstX;
        }
        if (dstY + h > height) {
            if ((transform & 2) != 0) srcY += dstY + h - height;
            h = height - dstY;
        }
        switch (mode) {
        case 2:
            int pIdx = 0;
            // Linear texel index of the region's top-left corner; each row steps by the full tile
            // width.
            int pixel = dstX + dstY * width;
            short[] pal = palettes[palette];
            for (int y = 0; y < h; y++, pixel += width) {
                for (int x = 0; x < w; x++) {
                    // Even texel indices sit in the high nibble of their byte and odd ones in the
                    // low nibble; (pixel + x) >> 1 picks the byte.
                    if ((pixel + x & 1) != 0) pixelBuffer[pIdx++] = pal[(pixels[pixel + x >> 1] & 0xf)];
                    else pixelBuffer[pIdx++] = pal[(pixels[pixel + x >> 1] & 0xf0) >> 4];
                }
            }
            try {
                // Rows are packed with stride w; drawing failures are ignored.
                dg.drawPixels(pixelBuffer, true, 0, w, srcX, srcY, w, h, flip, DirectGraphics.TYPE_USHORT_4444_ARGB);
            } catch (Exception ex) {}
            break;
        }
    }

    public static final int makeKey(int id, int side, int type, int scale) {
        // Puts bits 2 to 17 of id in the low 16 bits and bits 20 to 25 above them; side, type and
        // scale do not enter the key.
        return (id >>> 2 & 0xffff) | (id >>> 20 & 0x3f) << 16;
    }
}
