/*
 * Loads sprite images from packed sprite data and draws sections of them, optionally mirrored,
 * through Nokia DirectGraphics. loadImages builds one ModuleImage per key and direction slot,
 * shares instances through a static Hashtable keyed by makeKey, and counts each filled slot as a
 * reference that release gives back. Data whose third byte is 'N' is patched (palette chunk,
 * key-block colours, CRC) and decoded into a platform Image; other data is decoded here into
 * ARGB4444 pixels through a chosen palette. draw clips the requested section against the image,
 * then uses drawPixels or a clipped drawImage depending on mode.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ModuleImage
{
    /**
     * Values for mode: RAW keeps a decoded platform Image, INDEXED_32_KB keeps an ARGB4444 pixel
     * array built from a palette.
     */
    private static final int RAW = 0;
    private static final int INDEXED_32_KB = 1;
    private static final int INDEXED_64_KB = 2;

    /**
     *  Allows images to be shared amongst different sprites.
     *  Maps key to image.
     */
    private static Hashtable cache = new Hashtable(20);

    /**
     * Value from makeKey; it is the cache key, the hashCode, and the source from which
     * getKeyOffset recovers the sprite offset.
     */
    public int cacheKey;

    /**
     * Set only in RAW mode, where draw renders it with drawImage.
     */
    private Image image;

    /**
     * Number of result slots, across all loadImages calls, that hold this instance; release frees
     * it when the count reaches zero.
     */
    private int refCount;

    private int mode;
    /**
     * Taken from the decoded Image in RAW mode, otherwise one plus the first two data bytes, so 1
     * to 256.
     */
    private int width;
	private int height;

	private static short[] scratchBuffer;
    private short[] pixels;       // ARGB4444 pixels handed to DirectGraphics
    /**
     * Colour tables indexed by palette number, 9 slots; the indexed path fills only the slot of
     * the requested palette index.
     */
    private short[][] palettes;

	/**
	 * Starts as INDEXED_32_KB; loadImages switches to RAW when the data is a complete image file.
	 */
	private ModuleImage(int key)
	{
	    cacheKey = key;
	    mode = INDEXED_32_KB;
	}

	/**
	 * Returns four slots per key, slot i*4+direction, filled only for directions whose bit is set
	 * in packed_dirs[i] (direction 0 alone when there is no entry). Since makeKey ignores the
	 * direction, every set direction of a key gets the same instance, and each adds one to its
	 * refCount. An exception is printed, leaves that key's remaining slots null, and loading goes
	 * on with the next key.
	 */
	public static final ModuleImage[] loadImages(int[] keys, byte[] packed_dirs, byte[] palette_deps, int key_block)
	{
		ModuleImage[] results = new ModuleImage[keys.length * 4];

		for (int i = 0; i < keys.length; i++) {
			try {

			int key = keys[i];

			byte directions = 0x01;
			if (packed_dirs != null && i < packed_dirs.length) {
				directions = packed_dirs[i];
			}

            byte palette_index = 0;
            if (palette_deps != null && i < palette_deps.length) {
                palette_index = palette_deps[i];
            }

            // Per key: the sprite is read at most once, even if several directions miss the cache.
            byte[] pData = null;
			int[] palette_deps2 = null;

            // number of directions is limited to four
            for (int direction = 0; direction < 4; direction++)
			{
				if ((directions & (1 << direction)) == 0) {
					continue;
				}

				int k = direction;

                // compute the hash key
				int local_key = makeKey(key, k, palette_index, key_block);

				// Boxed because Hashtable needs object keys; release removes the entry with an
				// equal Integer built from cacheKey.
				Integer key_obj = new Integer(local_key);

				ModuleImage mimg;
				if ((mimg = (ModuleImage)cache.get(key_obj)) == null) {
					mimg = new ModuleImage(local_key);

					if (pData == null) // only load this once
					{
						DataSprite pSprite;

						// extraData lists the offsets of alternative palette sprites; palette
						// number n (n >= 1) loads entry n-1.
						palette_deps2 = (pSprite = DataSprite.loadSprite(key)).extraData;
						pSprite.readData();
						pData = pSprite.data;
					}

					int pSpriteData = 0;

					if (pData[pSpriteData + 2] == 'N') // not palettized: the data is a complete image file
					{
						mimg.mode = RAW;

						// Palette 0 uses the chunk already in the file; any other palette copies
						// the palette sprite's data in through writeChunk before the CRC is
						// computed.
						if (palette_index != 0)
						{
							DataSprite pPalSprite;

							if (palette_deps2 == null)
							{
								System.out.println("palette_deps is null");
								System.out.println("keys[i]: "+keys[i]);
							}

							(pPalSprite = DataSprite.loadSprite(palette_deps2[palette_index - 1])).readData();

                            GameScreen.writeChunk(pData, pPalSprite.data);
						}

						/* remap the key block colors; key block 15 leaves them unchanged */
						if (key_block != 15)
						{
                            System.arraycopy(GameScreen.maskTables[key_block], 0, pData, pSpriteData + 14 * 3 + 2, GameScreen.maskTables[key_block].length);
						}

						// The CRC of the block from 0x25 is written at 0x29 + paletteLength, directly
						// after its own end; this must happen before createImage decodes the
						// buffer.
						int paletteLength = GameScreen.readU32(pData, pSpriteData+0x21); /* get the length of the PNG palette chunk at 0x21 */
						/* and then write the CRC of the 4 bytes at 0x25 and the data after them behind that data */
						int magic = GameScreen.computeCrc(pData, pSpriteData+0x25, paletteLength+4);
						GameScreen.writeU32(pData, pSpriteData+0x29+paletteLength, magic);

						// Decodes from offset 0 to the end of pData.
						mimg.image = Image.createImage(pData, pSpriteData,pData.length);
						mimg.width = mimg.image.getWidth();
						mimg.height = mimg.image.getHeight();

					} else {

                        // Header: byte 0 is width-1, byte 1 height-1, byte 2 bits per pixel (8,
                        // anything else is read as 4), byte 3 the key colour index, byte 4 the
                        // palette size-1; the palette starts at byte 5.
                        mimg.width = 1 + (pData[0] & 0xff);
                        mimg.height = 1 + (pData[1] & 0xff);

	                    int mode2 = (pData[pSpriteData + 2] & 0xff); // bits per pixel

	                    switch (mimg.mode)
	                    {
	                    case INDEXED_32_KB:
		                    // One spare row, because pixels are written in pairs: an odd
		                    // width*height, e.g. 3x3, also writes index 9 of the 12 entries.
		                    mimg.pixels = new short[mimg.width * (mimg.height + 1)];
							break;
                        default: break;
	                    }

                        int keyColor = pData[pSpriteData + 2 + 1] & 0xff;
                        // Palette entry count, e.g. byte 4 = 15 gives 16 entries of 3 bytes.
                        int imageDataOffset = (pData[pSpriteData + 2 + 2] & 0xff) + 1;

                        int numPalettes = 1;
                        if (palette_deps2 != null)
                        {
                            // Palette 0 is the sprite's own; each extraData entry adds one more.
                            numPalettes = palette_deps2.length + 1;
                        }

                        int paletteReadpos;
                        int blockReadpos = 5;

                        for (int l = 0; l < numPalettes; l++)
                        {
	                        // only the selected palette is loaded, except in 64 KB mode
	                        if (mimg.mode != INDEXED_64_KB && palette_index != l) {
		                        continue;
	                        }

	                        byte[] usedBuffer;

                            if (l == 0)
                            {
	                            // the key blocks must be remapped in most cases
	                            if (key_block != 15) {
                                    // Offset 8 is the second palette entry (5 + 3), so the mask
                                    // table replaces colours from index 1 onward; in a palette
                                    // sprite that entry is at offset 3.
                                    System.arraycopy(GameScreen.maskTables[key_block], 0, pData, pSpriteData + 8, GameScreen.maskTables[key_block].length);
	                            }

                                usedBuffer = pData;
                                paletteReadpos = pSpriteData + 5;
                            } else { // use the palette sprite's buffer

                            	if (palette_deps2 == null) {
                            		System.out.println("palette_deps is null");
	                                System.out.println("keys[i]: "+keys[i]);
		                        }

                                DataSprite pPalSprite;

                                (pPalSprite = DataSprite.loadSprite(palette_deps2[l - 1])).readData();
                                if (key_block != 15) {
                                    System.arraycopy(GameScreen.maskTables[key_block], 0, pPalSprite.data, 3, GameScreen.maskTables[key_block].length);
                                }
                                usedBuffer = pPalSprite.data;
                                paletteReadpos = 0;
                            }

                            if (mimg.mode == INDEXED_32_KB || mimg.mode == INDEXED_64_KB) {

	                            if (scratchBuffer == null) {
                                    scratchBuffer = new short[8192];
	                            }

	                            if (mimg.palettes == null) {
                                    mimg.palettes = new short[9][];
	                            }

                                // Every palette is sized from this sprite's header, so a palette
                                // sprite shorter than imageDataOffset*3 bytes throws; the catch
                                // prints it and the table stays partly filled.
                                mimg.palettes[l] = new short[imageDataOffset];

                            	try {

		                            int readPos = paletteReadpos;
		                            // convert 8:8:8 into 4:4:4:4
		                            for (int x = 0; x < mimg.palettes[l].length; x++) {
                                        // Keeps the top nibble of each channel and sets alpha to
                                        // 0xf: r=0xFF, g=0x80, b=0x10 gives 0xFF81.
                                        mimg.palettes[l][x] = (short) (0xf000 | ((usedBuffer[readPos + 0] & 0xf0) << 4) | ((usedBuffer[readPos + 1] & 0xf0) << 0) | ((usedBuffer[readPos + 2] & 0xf0) >> 4));

			                            readPos += 3;
	                                }

		                            if (keyColor < mimg.palettes[l].length) {
                                        mimg.palettes[l][keyColor] &= 0x0fff; // clear the key color's alpha (transparent)
		                            }

	                            } catch (Exception e) {
		                            System.out.println("in palettes");
		                            e.printStackTrace();
                            	}
                            }
                        }

                        // Skips the palette, 3 bytes per entry, to reach the pixel indices; 16
                        // entries put them at 5 + 48 = 53.
                        blockReadpos += (imageDataOffset * 3);

					    int w_times_h = mimg.width*mimg.height;
					    int p;
					    switch (mimg.mode)
					    {
					    case INDEXED_32_KB:
						    // Two pixels per step; in 4-bit data byte p/2 holds pixel p in its
						    // high nibble and pixel p+1 in its low nibble.
						    for (p = 0; p < w_times_h; p += 2) {

						    	int index_even = 0;
						    	int index_odd = 0;

                                try {
	                                if (mode2 == 8) { // one byte per pixel
		                                index_even = pData[pSpriteData + blockReadpos + (p + 0)] & 0xff;
		                                index_odd  = pData[pSpriteData + blockReadpos + (p + 1)] & 0xff;
		                            } else { // two pixels per byte
		                                index_even = (pData[pSpriteData + blockReadpos + (p >> 1)] & 0xf0) >> 4;
		                                index_odd  = (pData[pSpriteData + blockReadpos + (p >> 1)] & 0x0f) >> 0;
		                            }

                                    // An index past the palette length throws; the catch prints it
                                    // and that pair stays 0, which is fully transparent in
                                    // ARGB4444.
                                    mimg.pixels[p + 0] = mimg.palettes[palette_index][index_even];
		                            mimg.pixels[p + 1] = mimg.palettes[palette_index][index_odd];
						    	} catch (ArrayIndexOutOfBoundsException e) {
						    		System.out.println("p: "+p);
                                    System.out.println("p + 0: "+(p + 0));
                                    System.out.println("moduleimage.pPixels.length: "+mimg.pixels.length);
                                    System.out.println("index_odd: "+index_odd);
                                    System.out.println("index_even: "+index_even);
                                    System.out.println("moduleimage.pPalettes: "+mimg.palettes);
                                    System.out.println("moduleimage.pPalettes[palette_index]: "+mimg.palettes[palette_index]);
                                    System.out.println("moduleimage.pPalettes[palette_index].length: "+mimg.palettes[palette_index].length);
                                    System.out.println("moduleimage.pPalettes[palette_index][index_even]: "+mimg.palettes[palette_index][index_even]);
                                    System.out.println("key: "+key);
						    	}

							}
						    break;
                        default: break;
					    }
                    }
                    // Cached only after decoding, so an exception before this point leaves no
                    // entry and a later load retries.
                    cache.put(key_obj, mimg);
				}

				// Counted per slot, so one key with four directions adds four.
				mimg.refCount++;
				results[i*4 + k] = mimg;
			}

			} catch (Exception e) {
				System.out.println("key: "+keys[i]);
				e.printStackTrace();
			}
        }
		return results;
	}

    public final int hashCode()
	{
		// Same value as the cache key of this instance.
		return cacheKey;
	}

	public final void release() {
		// Must be called once per slot loadImages filled. At zero it drops the image data and the
		// cache entry, so the next load of that key decodes again and any reference still held
		// sees an empty image.
		if (--refCount <= 0) // reference counting: free the image when the last user releases it
		{
			image = null;
			pixels = null;
			palettes = null;
			cache.remove(new Integer(cacheKey));
		}
	}

    /* bits 0-15 hold fileOffset >>> 2, bits 16-21 hold fileOffset >>> 20,
	 * bits 24-27 the palette index and bits 28-31 the key block.
	 * The direction is not part of the key.
     */
	public static final int makeKey(int fileOffset, int direction, int palette_index, int key_block) {
		// Example: offset 0x123458, palette 2, key block 15 give 0x8D16 | 0x10000 | 0x02000000 |
		// 0xF0000000 = 0xF2018D16.
		int lower_half = (0) | (((fileOffset >>> 2) & 0xffff));
		int upper_half = (((fileOffset >>> 20) & 0x3f) << 16);
		int palette_half = (palette_index & 0x0f) << 24;
		int block_half = (key_block & 0x0f) << 28;

		return lower_half | upper_half | palette_half | block_half;
	}

    public final void draw(Graphics g, int origin_x, int origin_y, int final_width, int final_height,
            int pos_x0, int pos_y0, int flip_real, int flip_flags) {
        /* This is a section of an image to draw. */
        int src_x = origin_x;
        // src_x and src_y act as the destination on the Graphics (drawPixels and clipRect get
        // them); pos_x and pos_y are the start inside the image.
        int src_y = origin_y;
        int src_width = final_width;
        int src_height = final_height;

        /* This is the position inside the image that the section starts from. */
        int pos_x = pos_x0;
        int pos_y = pos_y0;

        int flip_horizontally = flip_flags & 1;
        int flip_vertically = (flip_flags & 2) >> 1;

        DirectGraphics pGfx = DirectUtils.getDirectGraphics(g);

        int flip_flags2 = 0;
        // 8192 and 16384 are the values of DirectGraphics.FLIP_HORIZONTAL and FLIP_VERTICAL.
        if ((flip_flags & 1) != 0)
        {
			flip_flags2 += 8192; // 0x2000
        }
		if ((flip_flags & 2) != 0)
        {
            flip_flags2 += 16384;
        }

		// Clip the width and height to the image bounds.
        if (src_x < 0) // origin less 0
        {
            // A negative destination x drops the overhang from the width: src_x = -3, width 10
            // leaves 7. Unflipped, the dropped columns are the section's first, so pos_x moves 3
            // right; flipped, they come from its right end and pos_x stays.
            if ((src_width += src_x) <= 0)
            {
                return;
            }
            if (flip_horizontally == 0)
            {
                pos_x -= src_x;
            }
            src_x = 0;
		}
		if (src_y < 0) // origin less 0
        {
            // Same as above for rows: unflipped the top rows go, flipped the bottom ones.
            if ((src_height += src_y) <= 0)
            {
                return;
            }
            if (flip_vertically == 0)
            {
                pos_y -= src_y;
            }
            src_y = 0;
        }

        // Trims a section running past the image's right edge: width 16, pos_x 10, src_width 8
        // leave 6 columns. Flipped, the 2 cut columns would have been drawn leftmost, so the
        // destination moves 2 right.
        if (pos_x + src_width > width)
        {
            if (flip_horizontally != 0)
            {
                src_x += (pos_x + src_width - width);
            }
            src_width = width - pos_x;
        }
        // Same trim for the bottom edge.
        if (pos_y + src_height > height)
        {
            if (flip_vertically != 0)
            {
                src_y += (pos_y + src_height - height);
            }
            src_height = height - pos_y;
        }

        switch (mode)
        {
		case INDEXED_32_KB:
            // Offset and scanlength address row pos_y, column pos_x of the pixel array, whose rows
            // are width long; alpha is honoured, so key-colour pixels stay transparent.
            pGfx.drawPixels(pixels, true, (pos_y * width + pos_x), width, src_x, src_y, src_width, src_height, flip_flags2, DirectGraphics.TYPE_USHORT_4444_ARGB);
            break;

        case RAW:
            {
                // The whole image is drawn under a clip so that only the section appears.
                int clip_x = g.getClipX();
                int clip_y = g.getClipY();
                int clip_w = g.getClipWidth();
                int clip_h = g.getClipHeight();
                g.clipRect(src_x, src_y, src_width, src_height);
                // Places the whole image so the section lands at src_x. Mirrored, the section's
                // columns start width - pos_x - src_width from the image's left: width 16, pos_x
                // 4, src_width 6 give src_x - 6.
                int draw_x = src_x - ((flip_horizontally != 0) ? (width - pos_x - src_width) : pos_x);
                int draw_y = src_y - ((flip_vertically != 0) ? (height - pos_y - src_height) : pos_y);
                pGfx.drawImage(image, draw_x, draw_y, Graphics.TOP | Graphics.LEFT, flip_flags2);
                // clipRect only narrows the clip, so the caller's clip has to be put back.
                g.setClip(clip_x, clip_y, clip_w, clip_h);
            }
            break;

        default: break;
        }
    }

    /**
     * Recovers the offset from makeKey's bits: 0xF2018D16 gives (0x8D16 << 2) + (1 << 20) =
     * 0x123458. Bits 0-1, 18-19 and those above 25 of the original offset are not kept.
     */
    public final int getKeyOffset() { return (((cacheKey) & 0xffff) << 2) + (((cacheKey >>> 16) & 0x3f) << 20); }
}
