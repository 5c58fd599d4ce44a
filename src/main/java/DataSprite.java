/*
 * Reads packed sprite records out of lettered resource streams and keeps parsed sprites shared by
 * id. Static slots hold, per stream index, an open DataInputStream, the count of bytes consumed
 * since it was opened, and the stream's first header int. openStream, skipBytes and the read
 * helpers keep that count in step, so open can seek forward to a record and rewinds by reopening
 * when the target lies behind. acquire parses a sprite once through parse, counts references and
 * pairs it with module images from ModuleImage, and release drops it from the cache once the count
 * reaches zero. paint decodes a packed channel int into offsets, an image slot and flip bits, then
 * draws the matching module image.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite data container. Parses sprite binary resources (id, modules, channels, actions)
 * and caches loaded data in a global hashtable. Handles both file-based and
 * pre-cached resource streams.
 */
public final class DataSprite
{
    /**
     * The four static arrays are all indexed by stream index and sized 1, so stream 0 is the only
     * slot they can hold.
     */
    private static DataInputStream[] streams = new DataInputStream[1];
    /**
     * Bytes consumed since the stream was last opened. skipBytes subtracts this from a target
     * offset to get the forward distance.
     */
    private static int[] streamPositions = new int[1];
    /**
     * First int of each stream: the top 12 bits count the offset entries that follow, and the low
     * 20 bits give the total size that loadData allocates.
     */
    private static int[] headers = new int[1];
    /**
     * Packed stream/offset ints for every sprite, read once from stream 0 on its first open and
     * never reset by closing.
     */
    private static int[] spriteOffsets;
    private static byte[][] cachedData = new byte[1][];
    public static int openCount = 0;
    /**
     * Maps an Integer sprite id to the shared parsed DataSprite; acquire fills it and release
     * empties it.
     */
    private static Hashtable cache = new Hashtable(20);
    public int spriteId;
    public int refCount;
    public int[] moduleTable;
    public byte[] flags;
    public byte[] paletteIndexes;
    public int[][] modules;
    public int[][] channelInfo;
    public byte[][] actions;
    private int streamIndex;
    public int dataSize;
    public int[] extraData;
    private int readPos;
    public byte[] data;

    private DataSprite()
    {
    }

    // Opens a stream for the given index, from the memory cache if present, else from the resource
    public static final void openStream(int streamIdx)
    {
        // An open stream is closed first, so every call restarts at byte 0 rather than continuing
        // from the current position.
        if (DataSprite.streams[streamIdx] != null)
        {
            closeStream(streamIdx);
        }

        try
        {
            if (DataSprite.cachedData[streamIdx] == null)
            {
                if (DataSprite.streams[streamIdx] == null)
                {
                    // The resource name is a slash plus one letter counted from 'a', so stream 0
                    // opens "/a".
                    String resName = "/" + (char)(97 + streamIdx);
                    InputStream rawStream = DataSprite.class.getResourceAsStream(resName);
                    System.out.println("File Open: " + (char)(97 + streamIdx) + " count:" + (++DataSprite.openCount));
                    DataSprite.streams[streamIdx] = new DataInputStream(rawStream);
                }
            }
            else
            {
                // The cached bytes already begin with the header and offset table that loadData
                // wrote back, so the header read below works the same as on the file.
                ByteArrayInputStream bais = new ByteArrayInputStream(cachedData[streamIdx]);
                DataSprite.streams[streamIdx] = new DataInputStream(bais);
            }
            DataSprite.streamPositions[streamIdx] = 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The header is read outside the try, so it runs even when opening failed; readInt2 then
        // reopens the null stream itself.
        DataSprite.headers[streamIdx] = readInt2(streamIdx);
        if ((streamIdx == 0) && (DataSprite.spriteOffsets == null))
        {
            // For example, a header whose top 12 bits are 3 makes the next three ints the sprite
            // offset table.
            int count = (DataSprite.headers[streamIdx] >> 20) & 4095;
            DataSprite.spriteOffsets = new int[count];
            for (int i = 0; i < DataSprite.spriteOffsets.length; i++)
            {
                DataSprite.spriteOffsets[i] = readInt2(streamIdx);
            }
        }
    }

    // Close all open streams
    public static final void closeAll()
    {
        for (int i = 0; i < DataSprite.streams.length; i++)
        {
            closeStream(i);
        }
        // Requested after dropping the stream references so the released buffers can be reclaimed.
        System.gc();
    }

    // Close a single stream
    public static final void closeStream(int streamIdx)
    {
        try
        {
            if (DataSprite.streams[streamIdx] != null)
            {
                DataSprite.streams[streamIdx].close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        DataSprite.streamPositions[streamIdx] = 0;
        DataSprite.streams[streamIdx] = null;
    }

    // Load entire stream into memory cache
    public static final void loadData(int streamIdx)
    {
        if (DataSprite.cachedData[streamIdx] != null)
        {
            return;
        }
        // Reading must start from the beginning. A stream that has moved past its opening point,
        // or was never opened, is reopened, which leaves it just after the header.
        if ((DataSprite.streamPositions[streamIdx] != 0) || (DataSprite.streams[streamIdx] == null))
        {
            openStream(streamIdx);
        }
        int totalSize = DataSprite.headers[streamIdx];
        // Only the low 20 bits are the size. The read below fills from the current position
        // onward, and the leading bytes already consumed are rebuilt by the writeU32 calls.
        DataSprite.cachedData[streamIdx] = new byte[totalSize & 0xFFFFF];
        readBytes(streamIdx, DataSprite.cachedData[streamIdx], DataSprite.streamPositions[streamIdx], DataSprite.cachedData[streamIdx].length - DataSprite.streamPositions[streamIdx]);
        GameScreen.writeU32(DataSprite.cachedData[streamIdx], 0, totalSize);
        if (streamIdx == 0)
        {
            for (int i = 0; i < DataSprite.spriteOffsets.length; i++)
            {
                // Offset entry i goes to byte 4 + 4*i, right after the header; entry 2, for
                // example, lands at byte 12.
                GameScreen.writeU32(DataSprite.cachedData[streamIdx], 4 + (i << 2), DataSprite.spriteOffsets[i]);
            }
        }
        closeStream(streamIdx);
        ByteArrayInputStream cachedBais = new ByteArrayInputStream(DataSprite.cachedData[streamIdx]);
        // From here on, openStream and the readers use the in-memory copy instead of the resource.
        DataSprite.streams[streamIdx] = new DataInputStream(cachedBais);
    }

    // Read 4 bytes (big-endian int) from stream
    private static int readInt2(int streamIdx)
    {
        int result = 0;
        if (DataSprite.streams[streamIdx] == null)
        {
            openStream(streamIdx);
        }
        try
        {
            result = DataSprite.streams[streamIdx].readInt();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // On failure, including end of stream, 0 comes back and the position is left
            // unchanged.
            return result;
        }
        DataSprite.streamPositions[streamIdx] += 4;
        return result;
    }

    // Read 1 byte from stream
    private static byte readByte2(int streamIdx)
    {
        byte result = 0;
        if (DataSprite.streams[streamIdx] == null)
        {
            openStream(streamIdx);
        }
        try
        {
            result = DataSprite.streams[streamIdx].readByte();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return result;
        }
        DataSprite.streamPositions[streamIdx]++;
        return result;
    }

    // Read length bytes into buffer, handling partial reads
    private static void readBytes(int streamIdx, byte[] buffer, int offset, int length)
    {
        if (DataSprite.streams[streamIdx] == null)
        {
            openStream(streamIdx);
        }
        int bytesRead = 0;
        try
        {
            while (bytesRead < length)
            {
                // read may return fewer bytes than asked, so the loop repeats until length bytes
                // arrive or the stream ends (a negative count).
                int n = DataSprite.streams[streamIdx].read(buffer, offset + bytesRead, length - bytesRead);
                if (n < 0)
                {
                    break;
                }
                bytesRead += n;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
        // Only bytes actually delivered are added, so a short stream leaves the position at its
        // true end.
        DataSprite.streamPositions[streamIdx] += bytesRead;
    }

    // Skip (offset - currentPosition) bytes in stream
    private static void skipBytes(int streamIdx, int offset)
    {
        // A target behind the current position cannot be reached by skipping, so the stream is
        // reopened and skipping resumes from just after its header.
        if ((DataSprite.streams[streamIdx] == null) || (offset < DataSprite.streamPositions[streamIdx]))
        {
            openStream(streamIdx);
        }
        // For example, with the position at 4 and a target of 64, 60 bytes are skipped.
        int toSkip = offset - DataSprite.streamPositions[streamIdx];
        int totalSkipped = 0;
        try
        {
            while (totalSkipped < toSkip)
            {
                int skipped = (int)DataSprite.streams[streamIdx].skip(toSkip - totalSkipped);
                if (skipped < 0)
                {
                    continue;
                }
                totalSkipped += skipped;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
        DataSprite.streamPositions[streamIdx] += toSkip;
    }

    public static final DataSprite getSprite(int spriteIdx)
    {
        if (DataSprite.spriteOffsets == null)
        {
            openStream(0);
        }
        // Throws when spriteIdx is outside the offset table read from the stream 0 header.
        return loadSprite(DataSprite.spriteOffsets[spriteIdx]);
    }

    public static final DataSprite loadSprite(int packedOffset)
    {
        DataSprite sprite = new DataSprite();
        // The top 12 bits choose the stream and the low 20 bits give the byte offset within it;
        // 0x00000040 means stream 0, offset 64.
        sprite.open((packedOffset >> 20) & 4095, packedOffset & 0xFFFFF);
        return sprite;
    }

    // Main entry: load sprite data + module images from cache
    public static final Object[] acquire(int spriteId, int[] moduleIds, byte[] moduleFlags, byte[] paletteIdx, int extra)
    {
        // The sprite id is used both as the cache key and, in parse, directly as a packed
        // stream/offset value.
        Integer key = new Integer(spriteId);
        DataSprite sprite = (DataSprite)cache.get(key);
        if (sprite == null)
        {
            sprite = new DataSprite();
            sprite.parse(spriteId);
            cache.put(key, sprite);
        }
        // Incremented on every call, including cache hits, so each acquire needs a matching
        // release.
        sprite.refCount++;
        if (moduleIds == null)
        {
            moduleIds = new int[sprite.modules.length];
            // Copies the first modules.length entries of the sprite's extra ints. The table must
            // hold at least that many.
            System.arraycopy(sprite.moduleTable, 0, moduleIds, 0, moduleIds.length);
        }
        if (moduleFlags == null)
        {
            // The sprite's own array is passed on, not a copy.
            moduleFlags = sprite.flags;
        }
        else
        {
            for (int i = 0; (i < moduleFlags.length) && (i < sprite.flags.length); i++)
            {
                // The caller's array is changed in place, getting the sprite's own flag bits ORed
                // into it. Where lengths differ, only the shorter length is merged.
                moduleFlags[i] |= sprite.flags[i];
            }
        }
        if (paletteIdx == null)
        {
            paletteIdx = sprite.paletteIndexes;
        }
        ModuleImage[] images = ModuleImage.loadImages(moduleIds, moduleFlags, paletteIdx, extra);
        return new Object[]
        {
            sprite,
            images
        };
    }

    // Parse sprite binary data: header, modules, channels, actions
    private void parse(int spriteIdx)
    {
        this.spriteId = spriteIdx;
        // readData is never called on this temporary, so every nextByte and nextInt below reads
        // straight from the shared stream in order.
        DataSprite src = loadSprite(spriteIdx);
        this.moduleTable = src.extraData;
        // The first byte of the record is read past without being kept.
        src.nextByte();
        int moduleCount = src.nextByte() & 255;
        this.modules = new int[moduleCount][];
        this.flags = new byte[moduleCount];
        // Always eight entries, all zero, since nothing in the record fills them.
        this.paletteIndexes = new byte[8];
        for (int i = 0; i < this.modules.length; i++)
        {
            this.flags[i] = src.nextByte();
            // Each module group begins with its flag byte and then an unsigned count of the packed
            // ints that follow.
            this.modules[i] = new int[src.nextByte() & 255];
            for (int j = 0; j < this.modules[i].length; j++)
            {
                this.modules[i][j] = src.nextInt();
            }
        }
        int channelCount = src.nextByte() & 255;
        this.channelInfo = new int[channelCount][];
        for (int i = 0; i < this.channelInfo.length; i++)
        {
            this.channelInfo[i] = new int[src.nextByte() & 255];
            for (int j = 0; j < this.channelInfo[i].length; j++)
            {
                this.channelInfo[i][j] = src.nextInt();
            }
        }
        int actionCount = src.nextByte() & 255;
        this.actions = new byte[actionCount][];
        for (int i = 0; i < this.actions.length; i++)
        {
            // The length byte is signed, so it is masked before adding 1; a stored 200 (byte -56)
            // gives 1 + 200 = 201 bytes, the first byte plus 200 more.
            this.actions[i] = new byte[1 + (src.nextByte() & 255)];
            // The first byte carries the delay in its low 5 bits and a flag in bit 6, as read by
            // getActionDelay and isActionFlagSet.
            this.actions[i][0] = src.nextByte();
            src.readInto(this.actions[i], 1, this.actions[i].length - 1);
        }
    }

    public final void release()
    {
        this.refCount -= 1;
        // The cache entry is removed, but the object itself stays usable by anyone still holding
        // it.
        if (this.refCount <= 0)
        {
            cache.remove(new Integer(this.spriteId));
            System.out.println("free DataSprite: " + this.spriteId);
        }
    }

    // Get action duration (low 5 bits of first action byte)
    public final int getActionDelay(int actionIdx)
    {
        if (this.actions == null)
        {
            System.out.println("DataSprite::GetActionDelay(): pActions is null");
            // An exception is thrown and caught here only to print a stack trace; the method then
            // returns 0.
            try
            {
                throw new Exception();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return 0;
            }
        }
        if ((actionIdx >= this.actions.length) || (actionIdx < 0))
        {
            System.out.println("DataSprite::GetActionDelay(): action_index is out of bounds");
            System.out.println("action_index: " + actionIdx);
            System.out.println("pActions.length: " + this.actions.length);
            try
            {
                throw new Exception();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return 0;
            }
        }
        // Gives 0 to 31. A first byte of 0x47 gives 7, and its bit 6 also makes isActionFlagSet
        // true.
        return this.actions[actionIdx][0] & 31;
    }

    // Check if bit 6 of first action byte is set
    public final boolean isActionFlagSet(int actionIdx)
    {
        // Reads bit 6 of the action's first byte. There is no bounds or null check, unlike
        // getActionDelay.
        return ((this.actions[actionIdx][0] & 0x40) >> 6) != 0;
    }

    // Get channel type = channel_info[slot] & 7
    public final int getChannelType(int slot, int channelIdx)
    {
        return this.channelInfo[slot][channelIdx] & 7;
    }

    // Byte field from int: byte 0 = low byte, byte 1 = +8, byte 2 = +16, byte 3 = >>>24
    public static final int getByteField(int value, int fieldIdx)
    {
        switch (fieldIdx)
        {
            case 0:
                return value & 255;
            case 1:
                return (value >> 8) & 255;
            case 2:
                return (value >> 16) & 255;
            case 3:
                // The unsigned shift makes field 3 come back as 0 to 255 without a mask. For
                // 0x12345678, field 3 is 0x12 and field 0 is 0x78.
                return value >>> 24;
            default:
                return 0;
        }
    }

    // Channel field from packed int: bits 8-15=offX, 16-23=offY, 5-7=imageIdx, 4=hFlip, 3=vFlip, 24-31=moduleId
    public static final int getChannelField(int packed, int fieldIdx)
    {
        switch (fieldIdx)
        {
            case 0:
                // The byte cast makes both offsets signed (-128 to 127). In 0x05FE1068, field 0 is
                // 16, field 1 is -2, field 2 is 3, field 3 is 0, field 4 is 1 and field 5 is 5.
                return (byte)((packed >> 8) & 255);
            case 1:
                return (byte)((packed >> 16) & 255);
            case 2:
                return (packed >> 5) & 7;
            case 3:
                return (packed >> 4) & 1;
            case 4:
                return (packed >> 3) & 1;
            case 5:
                return (packed >> 24) & 255;
            default:
                return 0;
        }
    }

    // Paint one channel at (x, y) with sprite manips flags
    public final void paint(ModuleImage[] images, int channel, Graphics g, int x, int y, byte[] palette, int manips)
    {
        int offX = getChannelField(channel, 0);
        int offY = getChannelField(channel, 1);
        int imageIndex = getChannelField(channel, 2);
        int packedModule = 0;
        try
        {
            // If this lookup fails, the printed details go to the console and packedModule stays
            // 0, so width and height become 0.
            packedModule = this.modules[imageIndex][getChannelField(channel, 5)];
        }
        catch (Exception e)
        {
            System.out.println("image_index: " + imageIndex);
            System.out.println("ChannelSprite_GetModuleID(channel_info): " + getChannelField(channel, 5));
            System.out.println("pModules.length: " + this.modules.length);
            System.out.println("pModules[image_index].length: " + this.modules[imageIndex].length);
        }
        // Byte 2 of the module is its width and byte 3 its height; bytes 0 and 1 are passed
        // unchanged to draw.
        int imgW = getByteField(packedModule, 2);
        int imgH = getByteField(packedModule, 3);
        boolean hFlipped = (manips & 1) != 0;
        boolean vFlipped = (manips & 2) != 0;
        int drawX = x + offX;
        int drawY = y + offY;
        if (hFlipped)
        {
            // Mirroring puts the image on the other side of x. With x 100, offX 16 and width 20,
            // drawX becomes 64 instead of 116.
            drawX = x - offX - imgW;
        }
        if (vFlipped)
        {
            drawY = y - offY - imgH;
        }
        // Palette 0 is used when the image index has no entry in the palette array.
        byte pal = 0;
        if (imageIndex < palette.length)
        {
            pal = palette[imageIndex];
        }
        // The channel's own flip bits are XORed in only after placement is worked out, so they
        // change which image is drawn but not where it goes.
        manips ^= getChannelField(channel, 3) + (getChannelField(channel, 4) << 1);
        hFlipped ^= getChannelField(channel, 3) != 0;
        vFlipped ^= getChannelField(channel, 4) != 0;
        int manipCode = (hFlipped ? 1 : 0) + (vFlipped ? 2 : 0);
        // Each image has four slots, one per flip combination. Image 3 flipped horizontally only
        // gives slot 3*4 + 1 = 13.
        int transform = imageIndex * 4 + manipCode;
        if (images[transform] == null)
        {
            System.out.println("**********************************");
            System.out.println("**********************************");
            System.out.println("ATTENTION!!!");
            int oldKey = 0;
            if (images[0] != null)
            {
                oldKey = images[0].getKeyOffset();
            }
            if (oldKey == 0)
            {
                System.out.println("unknow key and transformation");
            }
            // The missing-image branch only prints; draw is still tried below, and its failure is
            // caught.
            Object o = null;
        }
        try
        {
            images[transform].draw(g, drawX, drawY, imgW, imgH, getByteField(packedModule, 0), getByteField(packedModule, 1), pal, manips);
        }
        catch (Exception e)
        {
            System.out.println("manips: " + manips);
            System.out.println("image_index: " + transform);
            System.out.println("moduleimages.length: " + images.length);
            System.out.println("moduleimages[0].nHashCode: " + images[0].cacheKey);
            if (transform < images.length)
            {
                System.out.println("moduleimages[image_index]: " + images[transform]);
            }
            if (palette != null)
            {
                System.out.println("palette_indexes.length: " + palette.length);
            }
            e.printStackTrace();
        }
    }

    // Internal open: setup streaming state, read header
    private void open(int nStreamIndex, int offset)
    {
        this.streamIndex = nStreamIndex;
        // Positions the shared stream at the record's start, which may reopen it as skipBytes
        // does.
        skipBytes(this.streamIndex, offset);
        int header = readInt2(this.streamIndex);
        this.dataSize = header & 0xFFFFF;
        // Rounds the size up to a multiple of 4; 13 becomes 16.
        this.dataSize = this.dataSize + 3 & 0xFFFFFFFC;
        // Top 12 bits of the record header count the ints after it. With a count of 0, extraData
        // stays null.
        int extraCount = (header >> 20) & 4095;
        if (extraCount > 0)
        {
            this.extraData = new int[extraCount];
            for (int i = 0; i < extraCount; i++)
            {
                this.extraData[i] = readInt2(this.streamIndex);
            }
        }
    }

    // Read data into byte array
    public final void readData()
    {
        // Loads the record body into memory. After this, nextInt, nextByte and readInto read from
        // data at readPos instead of the stream.
        this.data = new byte[this.dataSize];
        readBytes(this.streamIndex, this.data, 0, this.data.length);
        this.readPos = 0;
    }

    public final int nextInt()
    {
        if (this.data == null)
        {
            return readInt2(this.streamIndex);
        }
        // The four bytes at readPos are decoded by GameScreen.readU32.
        int result = GameScreen.readU32(this.data, this.readPos);
        this.readPos += 4;
        return result;
    }

    public final byte nextByte()
    {
        if (this.data == null)
        {
            return readByte2(this.streamIndex);
        }
        // Reading past dataSize throws ArrayIndexOutOfBoundsException; there is no fallback to the
        // stream.
        return this.data[(this.readPos++)];
    }

    public final void readInto(byte[] dst, int dstOffset, int length)
    {
        if (this.data == null)
        {
            readBytes(this.streamIndex, dst, dstOffset, length);
            return;
        }
        // Copies from the in-memory data and moves readPos forward by the same length.
        System.arraycopy(this.data, this.readPos, dst, dstOffset, length);
        this.readPos += length;
    }
}
