/*
 * Loads sprite frames for each resource id and direction, and keeps them in a static cache keyed
 * by buildKey. A frame is either a 4444 ARGB pixel buffer built from a raw indexed bitmap, or a
 * platform Image built from PNG bytes. loadFrames fills four slots per id, reusing cached frames
 * and counting references. release drops one reference and evicts the frame once none remain. draw
 * clips the requested section to the frame, adjusting for flips, and renders it through Nokia
 * DirectGraphics.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame
{
  /**
   * Maps an Integer of a buildKey result to its SpriteFrame; release removes entries.
   */
  private static Hashtable cache = new Hashtable(20);

  private SpriteFrame(int key) {
    this.key = key;
    this.type = TYPE_PIXELS;
  }

  /**
   * The result has four slots per id, at index i*4+direction; slots whose direction bit is clear,
   * or whose load threw, stay null. A missing directions entry means mask 1 and a missing palsets
   * entry means palette 0. Example: two ids with directions {5} fill slots 0 and 2 for the first
   * id and slot 4 for the second.
   */
  public static final SpriteFrame[] loadFrames(int[] ids, byte[] directions, byte[] palsets, int tint)
  {
    SpriteFrame[] frames = new SpriteFrame[4 * ids.length];
    for (int i=0; i < ids.length; i++)
    {
      int id = ids[i];
      try
      {
        byte dirs = ((directions != null) && (i < directions.length)) ? directions[i] : 1;
        byte pals = ((palsets != null) && (i < palsets.length)) ? palsets[i] : 0;
        // Loaded lazily on the first cache miss and then shared by the id's other directions.
        byte[] data = null;
        int[] subIds = null;
        for (int k=0; k < 4; k++)
        {
          if ((dirs & (1 << k)) == 0) continue;
          int d = k;
          int key = buildKey(id, d, pals, tint);
          Integer cacheKey = new Integer(key);
          SpriteFrame f = (SpriteFrame)cache.get(cacheKey);
          if (f == null)
          {
            f = new SpriteFrame(key);
            if (data == null)
            {
              Board b = Board.create(id);
              subIds = b.offsetTable;
              b.loadBody();
              data = b.data;
            }
            // 78 is the third byte of the PNG signature
            if (data[2] != 78)
            {
              // Raw header: byte 0 is width-1, byte 1 height-1, byte 2 the bit depth, byte 3 the
              // transparent index and byte 4 the palette size minus one.
              int w = 1 + (data[0] & 0xff);
              int h = 1 + (data[1] & 0xff);
              f.width = w;
              f.height = h;

              int depth = data[2] & 0xff;
              switch (f.type)
              {
                case TYPE_PIXELS:
                  f.pixels = new short[w * (h+1)];
                  break;
              }

              int transparentIdx = data[3] & 0xff;
              int n = 1 + (data[4] & 0xff);
              // Palette 0 comes from the body and palette j from subIds[j-1]; for pixel frames
              // only the selected palette pals is built.
              int count = (subIds == null) ? 1 : subIds.length+1;
              for (int j=0; j < count; j++)
              {
                if ((f.type == TYPE_VECTOR) || (pals == j))
                {
                  byte[] pd = null;
                  int pn = 0;
                  if (j == 0)
                  {
                    // Tint 15 means no override; any other tint copies its Decoder page over the
                    // palette bytes in place before they are read.
                    if (tint != 15)
                      System.arraycopy(Decoder.pageData[tint],  0, data, 8, Decoder.pageData[tint].length);
                    pd = data;
                    pn = 5;
                  }
                  else
                  {
                    Board bp = Board.create(subIds[j-1]);
                    bp.loadBody();
                    if (tint != 15)
                      System.arraycopy(Decoder.pageData[tint],  0, bp.data, 3, Decoder.pageData[tint].length);
                    pd = bp.data;
                    pn = 0;
                  }
                  if ((f.type == TYPE_PIXELS) || (f.type == TYPE_VECTOR))
                  {
                    if (scratch == null) scratch = new short[8192];
                    if (f.palettes == null) f.palettes = new short[9][];
                    f.palettes[j] = new short[n];
                    // pack each RGB triplet into an opaque 4444 ARGB value
                    for (int m=0; m < f.palettes[j].length; m++)
                    {
                      int r = pn + m * 3;
                      f.palettes[j][m] = (short)
                              (
                              (0xf000) |
                                      (((pd[r+0] & 0xf0) << 4)  << 0) |
                                      (((pd[r+1] & 0xf0) >> 0)  << 0) |
                                      (((pd[r+2] & 0xf0) >> 4)  << 0)
                              );
                    }
                    // Clearing the top nibble gives the transparent entry zero alpha.
                    if (transparentIdx < f.palettes[j].length)
                      f.palettes[j][transparentIdx] &= 0xfff;
                  }
                }
              }

              // Pixel indices follow the 5-byte header and the n RGB triplets; for example, n=16
              // puts them at byte 53.
              int pn = 5 + n * 3;
              int nn = w * h;
              switch (f.type)
              {
                case TYPE_PIXELS:
                  // Each step writes two pixels: at depth 8 each byte is one index, otherwise one
                  // byte holds two 4-bit indices, high nibble first.
                  for (int j=0; j < nn; j+=2)
                  {
                    // If a read runs past data or a palette, the exception is caught and that pair
                    // stays 0, which is fully transparent in 4444 ARGB.
                    try
                    {
                      int gray1, gray2;
                      if (depth == 8)
                      {
                        gray1 = data[pn + j + 0] & 0xff;
                        gray2 = data[pn + j + 1] & 0xff;
                      }
                      else
                      {
                        gray1 = (data[pn + (j >> 1)] & 0xf0) >> 4;
                        gray2 = (data[pn + (j >> 1)] & 0x0f) >> 0;
                      }
                      f.pixels[j + 0] = f.palettes[pals][gray1];
                      f.pixels[j + 1] = f.palettes[pals][gray2];
                    }
                    catch (ArrayIndexOutOfBoundsException e)
                    {
                    }
                  }
                  break;
              }
            }
            else
            {
              f.type = TYPE_IMAGE;
              if (pals != 0)
              {
                Board bp = Board.create(subIds[pals-1]);
                bp.loadBody();
                Decoder.packChunk(data, bp.data);
              }
              if (tint != 15)
                System.arraycopy(Decoder.pageData[tint],  0, data, 0x2c, Decoder.pageData[tint].length);

              // Reads the length of the chunk after IHDR at 0x21 and rewrites that chunk's CRC,
              // computed over its type and payload from 0x25, so the changed bytes still decode.
              int paletteLength = Decoder.readInt(data, 0x21);
              Decoder.writeInt(data, 0x29 + paletteLength, Decoder.computeCrc(data, 0x25, paletteLength + 4));
              f.image = Image.createImage(data, 0, data.length);
              f.width = f.image.getWidth();
              f.height = f.image.getHeight();
            }
            cache.put(cacheKey, f);
          }
          // Each filled slot counts one reference, whether the frame is new or cached.
          f.refCount++;
          frames[i * 4 + d] = f;
        }
      }
      catch (Exception e) {}
    }
    return frames;
  }

  public final int hashCode()
  {
    return key;
  }

  /**
   * At zero the buffers are dropped and the cache entry is removed, so a later loadFrames rebuilds
   * the frame.
   */
  public final void release()
  {
    refCount--;
    if (refCount <= 0)
    {
      image = null;
      pixels = null;
      palettes = null;
      cache.remove(new Integer(key));
    }
  }

  // the direction does not take part in the key
  public static final int buildKey(int key, int varFlags, int pals, int tint)
  {
    // Id bits 2-17 go to bits 0-15 and id bits 20-25 to bits 16-21; pals fills bits 24-27 and tint
    // bits 28-31. Example: id 0x00100008 with pals 1 and tint 15 gives 0xF1010002.
    return
            ((key >>> 2) & 0xffff) |
            (((key >>> 20) & 0x3f) << 16) |
            ((pals & 0xf) << 24) |
            ((tint & 0xf) << 28);
  }

  /**
   * (sx, sy) is the top-left of the w by h source section; bits 0 and 1 of rot request horizontal
   * and vertical flips.
   */
  public final void draw(Graphics g, int x, int y, int w, int h, int sx, int sy, int anchor, int rot)
  {
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    int fx = ((rot & 1) != 0) ? DirectGraphics.FLIP_HORIZONTAL : 0;
    fx += ((rot & 2) != 0) ? DirectGraphics.FLIP_VERTICAL : 0;
    // Without a flip the source start moves by the trimmed amount; with a flip the trimmed columns
    // come off the far source edge, so sx stays. Example: x=-3, w=10, sx=0 gives x=0, w=7, sx=3.
    if (x < 0)
    {
      w += x;
      if (w <= 0) return;
      if ((fx & DirectGraphics.FLIP_HORIZONTAL) == 0) sx -= x;
      x = 0;
    }

    if (y < 0)
    {
      h += y;
      if (h <= 0) return;
      if ((fx & DirectGraphics.FLIP_VERTICAL) == 0) sy -= y;
      y = 0;
    }

    if (sx + w > width)
    {
      // When flipped, the overflowing columns would land at the left on screen, so x moves right
      // by the overflow.
      if ((fx & DirectGraphics.FLIP_HORIZONTAL) != 0) x += (sx + w) - width;
      w = width - sx;
    }

    if (sy + h > height)
    {
      if ((fx & DirectGraphics.FLIP_VERTICAL) != 0) y += (sy + h) - height;
      h = height - sy;
    }

    switch (type)
    {
      case TYPE_PIXELS:
        dg.drawPixels(pixels, true, sy * width + sx, width, x, y, w, h, fx, DirectGraphics.TYPE_USHORT_4444_ARGB);
        break;

      case TYPE_IMAGE:
        // The whole image is drawn under a clip so that only the section appears.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        // A flip mirrors the section within the image, so the origin shifts by width-sx-w instead
        // of sx.
        int drawX = x - (((fx & DirectGraphics.FLIP_HORIZONTAL) != 0) ? width - sx - w : sx);
        int drawY = y - (((fx & DirectGraphics.FLIP_VERTICAL) != 0) ? height - sy - h : sy);
        dg.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT, fx);
        g.setClip(clipX, clipY, clipW, clipH);
        break;
    }
  }

  private short pixels[];
  private short palettes[][];
  private Image image;
  private int width;
  private int height;
  public int key;
  private static short scratch[];

  private int refCount;
  private int type;

  private static final int TYPE_IMAGE = 0;
  private static final int TYPE_PIXELS = 1;
  private static final int TYPE_VECTOR = 2;
}
