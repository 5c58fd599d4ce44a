/*
 * Resource data is read from packed streams named by letter: each stream opens on demand and
 * tracks its byte position, so a seek can move forward by skipping or go back by reopening. find
 * and get turn an index or a packed id into a Resource whose header, a size and an optional id
 * list, is read at once. The body is then read straight from the stream by nextInt, nextByte and
 * readInto, or from memory once load has copied it. load(...) parses sprite data once per id while
 * it stays cached, counts its users, and returns it with its TileImage cells. drawGlyph decodes
 * one packed layer word against that data and draws one cell. All stream state is static, so every
 * read on a stream moves the position that all Resources on it share.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Reader of the packed data streams "/a", "/b", "/c" and sprite data parsed from them, cached
 * and reference-counted. An id packs the stream in its top 12 bits and the byte offset in its low
 * 20 bits; stream 0 starts with the index table that find reads.
 */
public final class Resource
{
    /**
     * The ids of this port reach stream 2, so there are three stream slots.
     */
    private static DataInputStream[] streams = new DataInputStream[3];
    /**
     * Byte position of each open stream, counted from the file's start including the size word;
     * skipBytes compares a target offset against it.
     */
    private static int[] positions = new int[3];
    private static int[] headers = new int[3];
    /**
     * Built only on the first opening of stream 0; the null check keeps it across later
     * reopenings, which read only the size word.
     */
    private static int[] indexTable;
    /**
     * Parsed sprites keyed by an Integer id, held until release brings their refCount to zero.
     */
    private static Hashtable cache = new Hashtable(20);
    public int id;
    /**
     * Number of load calls not yet balanced by release.
     */
    public int refCount;
    /**
     * The sprite header's id list; load copies it into a new array when it is given no indices.
     */
    public int[] defaultIndices;
    public byte[] defaultAttributes;
    public byte[] defaultModes;
    /**
     * Per image, its packed 4-byte entries: drawGlyph takes bytes 2 and 3 as width and height and
     * passes bytes 0 and 1 on to the draw.
     */
    public int[][] glyphWidths;
    public int[][] glyphs;
    /**
     * Per sequence, a header byte (low 5 bits the delay, bit 6 the loop flag) followed by its
     * frame bytes.
     */
    public byte[][] sequences;
    private int stream;
    /**
     * Body size from the header, rounded up to a multiple of 4.
     */
    public int dataSize;
    public int[] ids;
    private int readPos;
    /**
     * In-memory body; while it is null, every next* read goes straight to the shared stream.
     */
    public byte[] data;

    private Resource()
    {
    }

    /**
     * Opens stream index from the start, reading the resource named by the letter 'a' + index, so
     * 0, 1 and 2 give "/a", "/b" and "/c".
     */
    public static final void openStream(int index)
    {
        if (streams[index] != null)
        {
            // Closing first is what lets a backward seek restart the stream at byte 0.
            closeStream(index);
        }
        try
        {
            InputStream is = Resource.class.getResourceAsStream("/" + (char)(97 + index));
            streams[index] = new DataInputStream(is);
            positions[index] = 0;
        }
        catch (Exception e)
        {
        }
        // The first int is the size word; for stream 0 its top 12 bits count the index entries.
        headers[index] = readInt(index);
        if (index == 0 && indexTable == null)
        {
            // The entry count sits in the top 12 bits; for example, a size word of 0x003000A0
            // gives 3 entries.
            indexTable = new int[headers[index] >> 20 & 0xFFF];
            for (int i = 0; i < indexTable.length; i++)
            {
                // The entries follow the size word, so after this loop the position is 4 plus 4
                // per entry.
                indexTable[i] = readInt(index);
            }
        }
    }

    /**
     * Closes every stream slot; the cache and the index table are left as they are.
     */
    public static final void releaseAll()
    {
        for (int i = 0; i < streams.length; i++)
        {
            closeStream(i);
        }
        System.gc();
    }

    /**
     * A null slot skips the close and close errors are ignored; either way the slot ends null with
     * position 0.
     */
    public static final void closeStream(int index)
    {
        try
        {
            if (streams[index] != null)
            {
                streams[index].close();
            }
        }
        catch (Exception e) {}
        positions[index] = 0;
        streams[index] = null;
    }

    /**
     * Opens the stream if needed; on a read error it returns 0 and leaves the position count as it
     * was.
     */
    private static int readInt(int index)
    {
        if (streams[index] == null)
        {
            openStream(index);
        }
        int value = 0;
        try
        {
            value = streams[index].readInt();
        }
        catch (Exception e)
        {
            return value;
        }
        positions[index] += 4;
        return value;
    }

    private static byte readByte(int index)
    {
        if (streams[index] == null)
        {
            openStream(index);
        }
        byte value = 0;
        try
        {
            value = streams[index].readByte();
        }
        catch (Exception e)
        {
            return value;
        }
        positions[index]++;
        return value;
    }

    /**
     * read may return fewer bytes than asked, so this loops until length bytes arrive or read
     * returns -1 at the end of the stream.
     */
    private static void readBytes(int index, byte[] buffer, int offset, int length)
    {
        if (streams[index] == null)
        {
            openStream(index);
        }
        int total = 0;
        try
        {
            int n;
            while (total < length && (n = streams[index].read(buffer, offset + total, length - total)) >= 0)
            {
                total += n;
            }
        }
        catch (Exception e)
        {
            return;
        }
        positions[index] += total;
    }

    // offset is absolute in the stream; a target behind the position reopens the stream
    private static void skipBytes(int index, int offset)
    {
        // After a reopen the position is 4, just past the size word, so offsets count from the
        // start of the file.
        if (streams[index] == null || offset < positions[index])
        {
            openStream(index);
        }
        // For example, at position 4 a target offset of 100 skips 96 bytes.
        int toSkip = offset - positions[index];
        int skipped = 0;
        try
        {
            while (skipped < toSkip)
            {
                int n = (int)streams[index].skip(toSkip - skipped);
                // A skip of 0 or less stops the loop instead of spinning at the end of the stream.
                if (n <= 0)
                {
                    break;
                }
                skipped += n;
            }
        }
        catch (Exception e)
        {
            return;
        }
        positions[index] += skipped;
    }

    /**
     * Looks an index up in stream 0's table, opening stream 0 on first use, and returns the
     * Resource for the id stored there.
     */
    public static final Resource find(int index)
    {
        if (indexTable == null)
        {
            openStream(0);
        }
        return get(indexTable[index]);
    }

    /**
     * For example, id 0x00200010 opens stream 2 at offset 16; each call builds a new Resource and
     * moves the shared stream to it.
     */
    public static final Resource get(int id)
    {
        Resource r = new Resource();
        r.open(id >> 20 & 0xFFF, id & 0xFFFFF);
        return r;
    }

    // sprite data and its tile images, shared through the cache; each load is balanced by release
    public static final Object[] load(int spriteId, int[] indices, byte[] attributes, byte[] modes, int transFlags)
    {
        Integer key = new Integer(spriteId);
        Resource sprite = (Resource)cache.get(key);
        if (sprite == null)
        {
            sprite = new Resource();
            sprite.parse(spriteId);
            cache.put(key, sprite);
        }
        // Counted for both fresh and cached sprites; each increment needs its own release.
        sprite.refCount++;
        if (indices == null)
        {
            // Copies as many default ids as the sprite has images.
            indices = new int[sprite.glyphWidths.length];
            System.arraycopy(sprite.defaultIndices, 0, indices, 0, indices.length);
        }
        if (attributes == null)
        {
            attributes = sprite.defaultAttributes;
        }
        else
        {
            // The caller's array gets the default bits ORed in place, over the shorter of the two
            // lengths.
            for (int i = 0; i < attributes.length && i < sprite.defaultAttributes.length; i++)
            {
                attributes[i] |= sprite.defaultAttributes[i];
            }
        }
        if (modes == null)
        {
            modes = sprite.defaultModes;
        }
        TileImage[] cells = TileImage.load(indices, attributes, modes, transFlags);
        return new Object[] { sprite, cells };
    }

    /**
     * Layout after the header: one skipped byte; an image count, then per image an attribute
     * byte, an entry count and 4-byte entries; a glyph count, then per glyph an entry count and
     * 4-byte layers; a sequence count, then per sequence a length, a header byte and frame bytes.
     */
    private void parse(int spriteId)
    {
        id = spriteId;
        Resource src = get(spriteId);
        defaultIndices = src.ids;
        src.nextByte();
        // Masking with 0xFF makes every count 0 to 255 rather than a negative byte.
        int n = src.nextByte() & 0xFF;
        glyphWidths = new int[n][];
        defaultAttributes = new byte[n];
        defaultModes = new byte[8];
        for (int i = 0; i < glyphWidths.length; i++)
        {
            defaultAttributes[i] = src.nextByte();
            glyphWidths[i] = new int[src.nextByte() & 0xFF];
            for (int j = 0; j < glyphWidths[i].length; j++)
            {
                glyphWidths[i][j] = src.nextInt();
            }
        }
        n = src.nextByte() & 0xFF;
        glyphs = new int[n][];
        for (int i = 0; i < glyphs.length; i++)
        {
            glyphs[i] = new int[src.nextByte() & 0xFF];
            for (int j = 0; j < glyphs[i].length; j++)
            {
                glyphs[i][j] = src.nextInt();
            }
        }
        n = src.nextByte() & 0xFF;
        sequences = new byte[n][];
        for (int i = 0; i < sequences.length; i++)
        {
            // One slot more than the length byte, for the sequence's header byte.
            sequences[i] = new byte[1 + (src.nextByte() & 0xFF)];
            sequences[i][0] = src.nextByte();
            src.readInto(sequences[i], 1, sequences[i].length - 1);
        }
    }

    /**
     * At zero or below the sprite leaves the cache, so the next load with its id parses it again.
     */
    public final void release()
    {
        if (--refCount <= 0)
        {
            cache.remove(new Integer(id));
        }
    }

    public final int sequenceDelay(int sequence)
    {
        return sequences[sequence][0] & 0x1F;
    }

    public final boolean sequenceLoops(int sequence)
    {
        return ((sequences[sequence][0] & 0x40) >> 6) != 0;
    }

    public final int isLayerVisible(int glyph, int layer)
    {
        return glyphs[glyph][layer] & 0x7;
    }

    /**
     * Returns byte which of value, 0 being the lowest; 3 uses an unsigned shift so it stays 0 to
     * 255, and any other which gives 0.
     */
    public static final int extractWidth(int value, int which)
    {
        switch (which)
        {
            case 0:
                return value & 0xFF;
            case 1:
                return value >> 8 & 0xFF;
            case 2:
                return value >> 16 & 0xFF;
            case 3:
                return value >>> 24;
        }
        return 0;
    }

    /**
     * Cases 0 and 1 are signed bytes (bits 8-15 and 16-23), so offsets range from -128 to 127; 2
     * is bits 5-7, 3 is bit 4, 4 is bit 3 and 5 is the top byte.
     */
    public static final int extractBits(int value, int which)
    {
        switch (which)
        {
            case 0:
                return (byte)(value >> 8 & 0xFF);
            case 1:
                return (byte)(value >> 16 & 0xFF);
            case 2:
                return value >> 5 & 0x7;
            case 3:
                return value >> 4 & 0x1;
            case 4:
                return value >> 3 & 0x1;
            case 5:
                return value >> 24 & 0xFF;
        }
        return 0;
    }

    /**
     * For example, layer 0x02FE0A30 with x 50 and no sprite flips gives image 1, entry 2 of that
     * image, drawX 60 and drawY y - 2, and bit 4 of the layer flips it horizontally.
     */
    public final void drawGlyph(TileImage[] cells, int layer, Graphics g, int x, int y, byte[] modes, int transFlags)
    {
        int image = extractBits(layer, 2);
        int entry = glyphWidths[image][extractBits(layer, 5)];
        int w = extractWidth(entry, 2);
        int h = extractWidth(entry, 3);
        boolean flipX = (transFlags & 1) != 0;
        boolean flipY = (transFlags & 2) != 0;
        // When the sprite is mirrored the offset is negated and the width subtracted, so the far
        // edge lands where the near edge would have.
        int drawX = flipX ? x - extractBits(layer, 0) - w : x + extractBits(layer, 0);
        int drawY = flipY ? y - extractBits(layer, 1) - h : y + extractBits(layer, 1);
        // Images with no entry in modes draw with palette 0.
        byte palette = image < modes.length ? modes[image] : 0;
        // The layer's own flips are XORed with the sprite's, so flipping twice draws the image
        // unflipped.
        flipX ^= extractBits(layer, 3) != 0;
        flipY ^= extractBits(layer, 4) != 0;
        // The layer's flip bits, packed as bit 0 for X and bit 1 for Y, toggle the flags passed to
        // the draw.
        transFlags ^= extractBits(layer, 3) + (extractBits(layer, 4) << 1);
        // four cells per image, one for each flip combination
        cells[image * 4 + (flipX ? 1 : 0) + (flipY ? 2 : 0)].draw(g, drawX, drawY, w, h, extractWidth(entry, 0), extractWidth(entry, 1), palette, transFlags);
    }

    /**
     * Seeks stream index to offset and reads the header: its low 20 bits give the body size and
     * its top 12 bits count the ids that follow.
     */
    private void open(int index, int offset)
    {
        stream = index;
        skipBytes(stream, offset);
        int header = readInt(stream);
        // the size is rounded up to a multiple of 4
        dataSize = (header & 0xFFFFF) + 3 & ~3;
        int count = header >> 20 & 0xFFF;
        // A count of 0 leaves ids null.
        if (count > 0)
        {
            ids = new int[count];
            for (int i = 0; i < count; i++)
            {
                ids[i] = readInt(stream);
            }
        }
    }

    // reads the body that follows the header; later reads come from memory
    public final void load()
    {
        // Reads from the stream's current position, so it must run before anything else reads that
        // shared stream after open.
        data = new byte[dataSize];
        readBytes(stream, data, 0, data.length);
        readPos = 0;
    }

    public final int nextInt()
    {
        if (data == null)
        {
            return readInt(stream);
        }
        // Decodes 4 bytes at readPos with GameCanvas.readInt.
        int v = GameCanvas.readInt(data, readPos);
        readPos += 4;
        return v;
    }

    public final byte nextByte()
    {
        if (data == null)
        {
            return readByte(stream);
        }
        return data[readPos++];
    }

    public final void readInto(byte[] dst, int offset, int length)
    {
        if (data == null)
        {
            readBytes(stream, dst, offset, length);
            return;
        }
        System.arraycopy(data, readPos, dst, offset, length);
        readPos += length;
    }
}
