/*
 * Reads packed sprite records from up to twenty resource streams and turns them into sprite
 * definitions that Motion instances share and paint. The static arrays keep one stream and one
 * read cursor per resource index, and every Board reading that index goes through them. A packed
 * id chosen by getSprite or passed to create selects a stream and an offset. parseHeader then
 * skips to that offset and reads the record header. load parses a whole definition once per id,
 * caches it and counts references until unref removes it. loadData can copy a resource into
 * memory, so later opens read the copy instead of the jar.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Board
{
    /**
     * Each index has a single stream and a single count of bytes consumed, shared by all Boards.
     * Reads for two Boards on the same index therefore move each other's place.
     */
    private static DataInputStream[] streams = new DataInputStream[20];
	private static int[] positions = new int[20];
	/**
	 * This holds the first int of each resource. Its low 20 bits are the total length in bytes.
	 * For index 0, its high 12 bits count the index table entries that follow it.
	 */
	private static int[] sizes = new int[20];
	/**
	 * These are the packed sprite ids stored after the header of resource 0, read once and kept
	 * across closes.
	 */
	private static int[] indexTable;
	/**
	 * These are the copies made by loadData; when one is set, openStream wraps it instead of
	 * opening the jar resource.
	 */
	private static byte[][] buffers = new byte[20][];
	/**
	 * This maps a sprite id to the Board that load built, shared through refCount.
	 */
	private static Hashtable cache = new Hashtable(20);
	public int id;
	public int refCount;
	public int[] offsets;
	public byte[] flags;
	public byte[] alphas;
	/**
	 * One array of entry words per bank. paintPart uses bytes 2 and 3 as width and height and
	 * passes bytes 0 and 1 on to the frame's draw call.
	 */
	public int[][] partIndexes;
	/**
	 * One array of part words per frame. Bits 0-2 hold a kind, bit 4 and bit 3 flip in x and y,
	 * and bits 5-7 select the bank. Bytes 1 and 2 are signed x and y displacements, and byte 3 is
	 * the entry index within the bank.
	 */
	public int[][] partFlags;
	/**
	 * One array per animation. Byte 0 keeps the delay in bits 0-4 and the isLooping flag in bit 6;
	 * the remaining bytes are frame numbers into partFlags.
	 */
	public byte[][] animData;
	public int dataSize;
	private int dataOffset;
	public int[] offsetTable;
	private int readPos;
	public byte[] data;

	/**
	 * The position restarts at 0 and then counts the header ints read here. It ends at 4, or, on
	 * the first open of index 0, at 4 plus four per table entry. Later opens of index 0 leave the
	 * table unread; this stays consistent because positions counts only the bytes actually
	 * consumed.
	 */
	public static final void openStream(int index)
	{
		if (streams[index] != null)
		{
            closeStream(index);
        }
        try
        {
            if (buffers[index] == null)
            {
                if (streams[index] == null)
                {
                    // resources are named "/a", "/b", ...
                    String path = "/" + (char)(97 + index);
                    // The path starts with "/", so any class of the suite resolves it from the resource root.
                    Class cls = Board.class;
                    InputStream is = cls.getResourceAsStream(path);
                    streams[index] = new DataInputStream(is);
                }
            }
            else
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(buffers[index]);
                streams[index] = new DataInputStream(bais);
            }
            positions[index] = 0;
        }
        catch (Exception e)
        {
        }
        sizes[index] = readInt2(index);
        if (index == 0 && indexTable == null)
        {
            indexTable = new int[sizes[index] >> 20 & 0xFFF];
            for (int i = 0; i < indexTable.length; i++)
            {
                indexTable[i] = readInt2(index);
            }
        }
	}

	public static final void closeAll()
	{
		// Closing leaves buffers and indexTable in place, so streams reopen from the in-memory
		// copies where loadData made them.
		for (int i = 0; i < streams.length; i++)
		{
            closeStream(i);
        }
        System.gc();
	}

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
	 * Drops the buffer that loadData kept for stream index, so the stream is read from the jar
	 * again.
	 */
	public static final void unload(int index)
	{
		closeStream(index);
		buffers[index] = null;
	}

	/**
	 * The buffer is sized from the low 20 bits of the header, and only the bytes after the current
	 * position are read into it. The header and index table are then written back over the skipped
	 * start, so the copy begins exactly like the resource. For example, resource 0 with three
	 * table entries is read from byte 16, with the header at 0 and the entries at 4, 8 and 12.
	 */
	public static final void loadData(int index)
	{
		if (buffers[index] != null)
		{
            return;
        }
		if ((positions[index] != 0) || (streams[index] == null))
		{
            openStream(index);
        }
        int size = sizes[index];
        buffers[index] = new byte[size & 0xfffff];
        readBytes(index, buffers[index], positions[index], buffers[index].length - positions[index]);
        Decoder.writeInt(buffers[index], 0, size);
        if (index == 0)
        {
            for (int i2 = 0; i2 < indexTable.length; i2++)
            {
                Decoder.writeInt(buffers[index], 4 + (i2 << 2), indexTable[i2]);
            }
        }
        // closeStream sets the position to 0, which matches the new stream over the buffer, since
        // that stream starts at byte 0.
        closeStream(index);
        streams[index] = new DataInputStream(new ByteArrayInputStream(buffers[index]));
	}

	/**
	 * This reads a big-endian int, opening the stream if needed. On any failure it returns 0 and
	 * leaves the position unchanged.
	 */
	private static int readInt2(int index)
	{
		if (streams[index] == null)
		{
            openStream(index);
        }
        int readValue = 0;
        try
        {
            readValue = streams[index].readInt();
        }
        catch (Exception e)
        {
            return readValue;
        }
        positions[index] += 4;
        return readValue;
	}

	private static byte readByte3(int index)
	{
		if (streams[index] == null)
		{
            openStream(index);
        }
        byte readValue = 0;
        try
        {
            readValue = streams[index].readByte();
        }
        catch (Exception e)
        {
            return readValue;
        }
        positions[index]++;
        return readValue;
	}

	private static void readBytes(int index, byte[] buffer, int writePos, int length)
	{
		if (streams[index] == null)
		{
            openStream(index);
        }
        int totalRead = 0;
        try
        {
            int read;
            // read may return fewer bytes than asked, so the loop repeats until length is reached
            // or the stream ends. The position grows only if no exception occurred.
            while ((totalRead < length) && ((read = streams[index].read(buffer, writePos + totalRead, length - totalRead)) >= 0))
            {
                totalRead += read;
            }
        }
        catch (Exception e)
        {
            return;
        }
        positions[index] += totalRead;
	}

	/**
	 * length is an absolute offset from the start of the resource. A target behind the cursor
	 * needs a reopen, because the stream cannot rewind. For example, with the position at 4 and a
	 * target of 64, 60 bytes are skipped and the position becomes 64.
	 */
	private static void skipBytes(int index, int length)
	{
		if ((streams[index] == null) || (length < positions[index]))
		{
            openStream(index);
        }
        int total2Skip = length - positions[index];
        int skipped = 0;
        try
        {
            int toSkip;
            while (skipped < total2Skip)
            {
                if ((toSkip = (int)streams[index].skip(total2Skip - skipped)) < 0)
                {
                    continue;
                }
                skipped += toSkip;
            }
        }
        catch (Exception e)
        {
            return;
        }
        positions[index] += total2Skip;
	}

	public static final Board getSprite(int index)
    {
        if (indexTable == null)
        {
            openStream(0);
        }
        // Each table entry is already a packed id in the form create expects.
        return create(indexTable[index]);
    }

	// upper 12 bits select the stream, lower 20 bits give the offset in it
	public static final Board create(int id)
    {
        // For example, id 0x00300040 selects stream 3 at offset 64.
        Board s = new Board();
        s.parseHeader(id >> 20 & 0xFFF, id & 0xFFFFF);
        return s;
    }

	/**
	 * Each call adds one reference, so each call needs a matching unref. A null partIds becomes a
	 * copy of the first offsets, one per bank. A given partFlags array gets the sprite's flags
	 * ORed into it in place. Null flags or alphas share the Board's own arrays. The result is
	 * {Board, SpriteFrame[]}.
	 */
	public static final Object[] load(int spriteId, int[] partIds, byte[] partFlags, byte[] partAlphas, int size)
	{
		Integer key = new Integer(spriteId);
		Board sprite;
		if ((sprite = (Board)cache.get(key)) == null)
		{
			sprite = new Board();
			sprite.parse(spriteId);
			cache.put(key, sprite);
		}
		sprite.refCount++;
		if (partIds == null)
		{
			partIds = new int[sprite.partIndexes.length];
			System.arraycopy(sprite.offsets, 0, partIds, 0, partIds.length);
		}
		if (partFlags == null)
		{
			partFlags = sprite.flags;
		}
		else
		{
			for (int i = 0; (i < partFlags.length) && (i < sprite.flags.length); i++)
			{
				partFlags[i] |= sprite.flags[i];
			}
		}
		if (partAlphas == null)
		{
            partAlphas = sprite.alphas;
        }
        SpriteFrame[] frames = SpriteFrame.loadFrames(partIds, partFlags, partAlphas, size);
        Object[] gfxData = new Object[] {sprite, frames};
        return gfxData;
	}

	/**
	 * The layout is: a record header with its offset table, one ignored byte, and then the banks,
	 * each a flag byte, a count and that many ints. The frames follow, each a count and that many
	 * part words. The animations come last, each a length, a header byte and that many frame
	 * bytes. The temporary Board never calls loadBody, so every read goes straight through the
	 * shared stream.
	 */
	private void parse(int spriteId)
	{
		id = spriteId;
		Board parse = create(id);
		offsets = parse.offsetTable;
		parse.readByte2();
		int n2 = parse.readByte2() & 0xFF;
		partIndexes = new int[n2][];
		flags = new byte[partIndexes.length];
		// There is one alpha per possible bank value 0-7, all initially zero.
		alphas = new byte[8];
		for (int partIndex = 0; partIndex < partIndexes.length; partIndex++)
		{
			flags[partIndex] = parse.readByte2();
			int n4 = parse.readByte2() & 0xFF;
			partIndexes[partIndex] = new int[n4];
			for (int numFrames = 0; numFrames < partIndexes[partIndex].length; numFrames++)
			{
                partIndexes[partIndex][numFrames] = parse.readInt3();
            }
        }
        int frames = parse.readByte2() & 0xFF;
        partFlags = new int[frames][];
        for (int animation = 0; animation < partFlags.length; animation++)
        {
            frames = parse.readByte2() & 0xFF;
            partFlags[animation] = new int[frames];
            for (int frame = 0; frame < partFlags[animation].length; frame++)
            {
                partFlags[animation][frame] = parse.readInt3();
            }
        }
        frames = parse.readByte2() & 0xFF;
        animData = new byte[frames][];
        for (int animation = 0; animation < animData.length; animation++)
        {
            animData[animation] = new byte[1 + (parse.readByte2() & 0xFF)];
            animData[animation][0] = parse.readByte2();
            parse.readBytes(animData[animation], 1, animData[animation].length - 1);
        }
	}

	public final void unref()
	{
		// Holders keep a usable object after removal; the next load for this id parses it again.
		if (--refCount <= 0)
		{
            cache.remove(new Integer(id));
        }
	}

	public final int getDelay(int animationId)
	{
		// For example, a header byte of 0x45 gives a delay of 5, and isLooping returns true.
		return animData[animationId][0] & 0x1F;
	}

	public final boolean isLooping(int animationId)
	{
        return ((animData[animationId][0] & 0x40) >> 6) != 0;
	}

	public final int getPartFlag(int frameIndex, int partIndex)
	{
		return partFlags[frameIndex][partIndex] & 0x7;
	}

	public static final int extractByte(int value, int which)
    {
        switch (which)
        {
            case 0:
                return value & 0xFF;
            case 1:
                return (value >> 8 & 0xFF);
            case 2:
                return (value >> 16 & 0xFF);
            case 3:
                // The unsigned shift keeps the top byte in 0-255; any other selector yields 0.
                return value >>> 24;
        }
        return 0;
    }

	public static final int extractBits(int value, int which)
	{
        // Selectors 0 and 1 are sign-extended bytes in -128..127. Selector 2 is the bank 0-7,
        // selectors 3 and 4 are bits 4 and 3, and selector 5 is the top byte unsigned.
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

	public final void paintPart(SpriteFrame[] frames, int part, Graphics g, int x, int y, byte[] partAlphas, int orientation)
	{
		int partFlipX = extractBits(part, 0);
        int partFlipY = extractBits(part, 1);
        int bank = extractBits(part, 2);
        int index = extractBits(part, 5);
        int entryOffset = partIndexes[bank][index];
        int width = extractByte(entryOffset, 2);
        int height = extractByte(entryOffset, 3);
        boolean worldFlipX = (orientation & 0x1) != 0;
        boolean worldFlipY = (orientation & 0x2) != 0;
        // A world flip mirrors the part around x. For example, with x=100, a displacement of 10
        // and a width of 20, the part spans 110..130 unflipped and 70..90 flipped.
        int drawX = worldFlipX ? x - partFlipX - width : x + partFlipX;
        int drawY = worldFlipY ? y - partFlipY - height : y + partFlipY;
        // Banks past the end of partAlphas get alpha 0.
        byte alpha = bank < partAlphas.length ? partAlphas[bank] : 0;
        boolean combinedFlipX = worldFlipX ^ (extractBits(part, 3) != 0);
        boolean combinedFlipY = worldFlipY ^ (extractBits(part, 4) != 0);
        // Addition binds tighter than XOR, so the part's x and y flip bits are combined as values
        // 1 and 2 before being XORed with the world orientation.
        int transform = orientation ^ extractBits(part, 3) + (extractBits(part, 4) << 1);
        // Each bank owns four consecutive frames, one per flip combination. For example, bank 2
        // flipped only in x uses frame 9.
        int frameIndex = bank * 4 + ((combinedFlipX ? 1 : 0) + (combinedFlipY ? 2 : 0));
        frames[frameIndex].draw(g, drawX, drawY, width, height, extractByte(entryOffset, 0), extractByte(entryOffset,1), alpha, transform);
	}

	private void parseHeader(int index, int offset)
	{
		dataOffset = index;
		skipBytes(dataOffset, offset);
		int header = readInt2(dataOffset);
		dataSize = header & 0xfffff;
		// This rounds up to a multiple of 4, so 13 becomes 16 and 16 stays 16.
		dataSize = dataSize + 3 & (0xffffffff ^ 0x3);
		int n2;
		// The high 12 bits count the offset ints that follow; with a count of 0, offsetTable stays
		// null.
		if ((n2 = (header >> 20) & 0xfff) > 0)
		{
			offsetTable = new int[n2];
			for (int i = 0; i < n2; i++)
			{
                offsetTable[i] = readInt2(dataOffset);
            }
        }
	}

	/**
	 * After this call, readInt3, readByte2 and readBytes take their data from memory and no longer
	 * move the shared stream.
	 */
	public final void loadBody()
	{
		data = new byte[dataSize];
		readBytes(dataOffset, data, 0, data.length);
		readPos = 0;
	}

	public final int readInt3()
	{
		if (data == null)
		{
            return readInt2(dataOffset);
        }
        int i = Decoder.readInt(data, readPos);
        readPos += 4;
        return i;
	}

	public final byte readByte2()
	{
		if (data == null)
		{
            return readByte3(dataOffset);
        }
        return data[(readPos++)];
	}

	public final void readBytes(byte[] buffer, int offset, int len)
	{
		if (data == null)
		{
			readBytes(dataOffset, buffer, offset, len);
		}
		else
		{
			System.arraycopy(data, readPos, buffer, offset, len);
			readPos += len;
		}
	}
}
