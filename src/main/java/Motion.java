/*
 * Animates one instance of a cached Board, holding its own frame set, position, animation cursor
 * and state flags. init acquires the Board through Board.load, and release gives that reference
 * and the frames back. Call release before dropping an instance. addToLayer links instances into
 * five lists kept sorted by zOrder, which updateAll advances and paintLayer draws. The same Board
 * can also serve as a bitmap font, each character from '!' upward painted as frame character minus
 * 33. Markup, alignment and word wrap are handled in the text methods.
 */
import javax.microedition.lcdui.Graphics;

public final class Motion
{
	public int spriteId;
    public Board data;
	public int[]partIds;
	public byte[] partFlags;
	public byte[] partAlphas;
	public SpriteFrame[] frames;
	public int posX;
	public int posY;
	public int zOrder;
	/**
	 * This links to the next instance in the same layer list.
	 */
	private Motion nextInLayer;
	public int animIndex;
	public int frameIndex;
	/**
	 * Bit 1 hides the instance, bit 2 is set while a frame is being held, bit 4 marks the end of
	 * an animation, and bit 8 stops frames from advancing. Bits 32 and 64 give orientation bits 0
	 * and 1.
	 */
	private int flags;
	/**
	 * This counts the remaining updates the current frame is held.
	 */
	private int frameDelay;
	private static Motion[] layers = new Motion[5];
	public int reservedG;
	public int reservedH;
	public int reservedI;
	public byte[] reservedBytesC;
	public byte[] reservedBytesD;

	public Motion()
	{
	}

	public Motion(int spriteId)
	{
		init(spriteId);
	}

	public Motion(int spriteId, int[]partIds, byte[] partFlags, byte[] partAlphas)
	{
		init(spriteId, partIds, partFlags, partAlphas);
	}

	public final void reload()
	{
		// init clears the flags and rewinds the animation, so only the flags survive a reload.
		int flags = this.flags;
		init(spriteId, partIds, partFlags, partAlphas, 0xf);
		this.flags = flags;
	}

    public final void init(int id, int[]partIds, byte[] partFlags, byte[] partAlphas, int cacheSize)
    {
        // Releasing first returns any earlier Board reference and frames before the new load adds
        // one.
        release();

        spriteId = id;
        Object[] result = Board.load(spriteId, partIds, partFlags, partAlphas, cacheSize);
        data = ((Board)result[0]);
        frames = ((SpriteFrame[])result[1]);

        this.partIds = partIds;
        this.partFlags = partFlags;
        this.partAlphas = partAlphas;

        if (this.partIds == null)
        {
            // These defaults are the Board's own arrays, shared by every instance of the same
            // sprite id. setPart or rebuildPart then changes them for all of those instances.
            this.partIds = data.offsets;
        }
        if (this.partFlags == null)
        {
            this.partFlags = data.flags;
        }
        if (this.partAlphas == null)
        {
            this.partAlphas = data.alphas;
        }

        animIndex = 0;
        frameIndex = 0;
        flags = 0;
        frameDelay = 0;
    }

	public final void init(int id, int[] partIds, byte[] partFlags, byte[] partAlphas)
	{
		init(id, partIds, partFlags, partAlphas, 0xf);
	}

	public final void init(int id)
	{
		init(id, null, null, null, 0xf);
	}

	/**
	 * The record reads: an alpha count and that many alpha bytes, a 4-byte sprite id, unsigned x
	 * and y, flip x and flip y bytes, and an animation byte. The offset just past what was read is
	 * returned, including when an exception stops the read early.
	 */
	public final int readState(byte[] data, int offset)
	{
		try
		{
			byte[] alphas = null;
			int numAlphas = Decoder.readUnsignedByte(data, offset++) & 0xFF;
			if (numAlphas != 0)
			{
                alphas = new byte[numAlphas];
                for (int i = 0; i < numAlphas; i++)
                {
                    alphas[i] = data[offset++];
                }
            }
            int spriteId = Decoder.readInt(data, offset);
			offset += 4;
			int x = Decoder.readUnsignedByte(data, offset++);
			int y = Decoder.readUnsignedByte(data, offset++);
			boolean flipX = (Decoder.readUnsignedByte(data, offset++) != 0);
			boolean flipY = (Decoder.readUnsignedByte(data, offset++) != 0);
			byte[] flags = new byte[8];
			for (int i = 0; i < flags.length; i++)
			{
                // The shift amount is the flip sum, so the values are 1, 2, 4 or 8. For example,
                // flipX alone gives 2.
                flags[i] = (byte)(1 << (flipX ? 1 : 0) + (flipY ? 2 : 0));
            }
            init(spriteId, null, flags, alphas);
			posX = x;
            posY = y;
            setFlag(32, flipX);
            setFlag(64, flipY);
            int animIndex = Decoder.readUnsignedByte(data, offset++);
            setAnimation(animIndex);
        }
		catch (Exception e) {}
		return offset;
	}

	public final void setPartBytes(int spriteId, int alpha)
	{
		// Only bank 0 gets an alpha; the other banks of the Board's eight get 0, as paintPart
		// would use past the end of a shorter array.
		partAlphas = new byte[8];
		partAlphas[0] = (byte)alpha;
		init(spriteId, null, null, partAlphas);
	}

	public final void setPart(int index, int partId, int size)
	{
		partIds[index] = partId;
		// The part is rebuilt with its current alpha.
		rebuildPart(index, partAlphas[index], size);
	}

	/**
	 * This frees the four frames at index*4 and loads a fresh set of four for the single part,
	 * copying them into the same slots.
	 */
	public final void rebuildPart(int index, int alpha, int size)
	{
		SpriteFrame oldFrame = null;
		try
		{
			SpriteFrame[] newFrames = null;
			partAlphas[index] = (byte)alpha;
			for (int k = 0; k < 4; k++)
			{
				if ((oldFrame = frames[(index * 4 + k)]) != null)
				{
					oldFrame.release();
				}
			}
			newFrames = SpriteFrame.loadFrames(new int[] {
				partIds[index]
			}, new byte[] {
				partFlags[index]
			}, new byte[] {
				partAlphas[index]
			}, size);
			System.arraycopy(newFrames, 0, frames, index * 4, 4);
		}
		catch (Exception e) {}
	}

	public final void rebuildAllParts(int size)
	{
		// Only parts 0-2 are rebuilt.
		for (int i = 0; i < 3; i++)
		{
			rebuildPart(i, partAlphas[i], size);
		}
	}

	public final void release()
	{
		// Both fields are nulled, so a second call does nothing.
		if (data != null)
		{
            data.unref();
            data = null;
        }
        if (frames != null)
        {
            for (int i = 0; i < frames.length; i++)
            {
                if (frames[i] != null)
                {
                    frames[i].release();
                }
            }
            frames = null;
        }
	}

	public final void paint(Graphics graphics)
	{
		if (data == null)
		{
            return;
        }
        if (!hasFlag(1))
        {
            // The +1 skips the header byte of the animation array.
            paintFrame(graphics, data.animData[animIndex][frameIndex + 1], posX, posY, (hasFlag(32) ? 1 : 0) + (hasFlag(64) ? 2 : 0));
        }
	}

	public final void paintFrame(Graphics graphics, int frameIndex, int x, int y, int worldOffsetId)
	{
		// Parts are painted from last to first, so part 0 ends up on top. Only kind 1 parts are
		// drawn.
		for (int i = data.partFlags[frameIndex].length; --i >= 0;)
		{
			if (data.getPartFlag(frameIndex, i) == 1)
			{
				data.paintPart(frames, data.partFlags[frameIndex][i], graphics, x, y, partAlphas, worldOffsetId);
			}
		}
	}

	public final void update()
	{
		if (!hasFlag(8))
		{
            // Each frame shows for delay+1 updates. For example, with a delay of 2, the first two
            // updates only count down, and the third moves to the next frame.
            if (frameDelay > 0)
            {
                frameDelay--;
                setFlag(2, true);
                return;
            }
            frameIndex++;
            frameDelay = data.getDelay(animIndex);
            setFlag(2, false);
            // Past the last frame, an animation whose isLooping bit is set stays on its last
            // frame, and any other animation rewinds to frame 0. Bit 4 is set in both cases.
            if (frameIndex >= data.animData[animIndex].length - 1)
            {
                if (data.isLooping(animIndex))
                {
                    frameIndex--;
                    setFlag(2, true);
                }
                else
                {
                    resetAnimation();
                }
                setFlag(4, true);
                return;
            }
        }
        else if (frameDelay > 0)
        {
            // While paused, the flags only report the state; the delay and frame are left
            // unchanged.
            setFlag(2, true);
        }
        else if (frameIndex >= data.animData[animIndex].length - 2)
        {
            setFlag(4, true);
        }
	}

	public final void setFlag(int flag, boolean set)
	{
        if (set)
        {
            flags |= flag;
        }
        else
        {
            flags &= ~flag;
        }
	}

	public final boolean hasFlag(int flag)
	{
        // Every bit of flag must be set for this to be true.
        return (flags & flag) == flag;
	}

	/**
	 * Sets the number of extra updates each frame is held.
	 */
	public final void setTimer(int delay)
	{
		frameDelay = delay;
	}

	public final void resetAnimation()
	{
		frameIndex = 0;
        // The delay is taken from the current animIndex, so setAnimation must set the index first.
        frameDelay = data.getDelay(animIndex);
        setFlag(2, false);
        setFlag(4, false);
	}

	public final void setAnimation(int index)
	{
		// Without a loaded Board, the call is ignored.
		if (data != null)
		{
			animIndex = index;
			resetAnimation();
		}
	}

	public final void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
	}

	public static final void clearLayers()
	{
		for (int i = 0; i < layers.length; i++)
		{
            layers[i] = null;
        }
	}

	public static final void updateAll()
	{
		Motion sprite;
		// Layers are updated in index order, and each list from its head.
		for (int i = 0; i < layers.length; i++)
		{
			for (sprite = layers[i]; sprite != null; sprite = sprite.nextInLayer)
			{
				sprite.update();
			}
		}
	}

	public static final void paintLayer(Graphics graphics, int layer)
	{
		Motion sprite = layers[layer];
		for (; sprite != null; sprite = sprite.nextInLayer)
		{
            sprite.paint(graphics);
        }
	}

	// inserts this sprite into the layer's list, kept sorted by zOrder
	public final void addToLayer(int layer)
	{
		// With one existing entry, an equal zOrder goes in front of it. With two or more entries,
		// the new instance goes after every entry of equal zOrder.
		Motion previous = null;
        Motion s;
        if ((s = layers[layer]) == null)
        {
            nextInLayer = null;
            layers[layer] = this;
        }
        else
        {
            if (s.nextInLayer == null)
            {
                if (zOrder <= s.zOrder)
                {
                    nextInLayer = s;
                    layers[layer] = this;
                }
                else
                {
                    nextInLayer = null;
                    s.nextInLayer = this;
                }
            }
            else
            {
                for (; s != null && zOrder >= s.zOrder; s = s.nextInLayer)
                {
                    previous = s;
                }
                nextInLayer = s;
                if (previous == null)
                {
                    layers[layer] = this;
                }
                else
                {
                    previous.nextInLayer = this;
                }
            }
        }
	}

	public final void drawSpacedText(Graphics graphics, String text, int x, int y, int width, int flags)
	{
		// Every character gets a cell of the given width. Flag 8 aligns right and flag 1 centres
		// the whole string on x.
		int totalW = text.length() * width;
        if ((flags & 0x8) != 0)
        {
            x -= totalW;
        }
        else if ((flags & 0x1) != 0)
        {
            x -= totalW >> 1;
        }
		int localX = x + (width >> 1);
        int i = 0;
        int n = text.length();
        for (; i < n; localX += width, i++)
        {
            // Each character is drawn alone with flag 1, centring it on the middle of its cell.
            drawTextLine(graphics, text, i, 1, localX, y, 0, 1);
        }
	}

	public final void drawText(Graphics graphics, String text, int x, int y, int flags, int offset)
	{
		// Positionally, this method's flags argument becomes drawTextLine's line height, and its
		// offset argument becomes the flag bits.
		drawTextLine(graphics, text, 0, text.length(), x, y, flags, offset);
	}

	// markup: '|' new line, '_' toggles underline, '¤' toggles bold, '\\' is skipped
	public final void drawTextLine(Graphics graphics, String text, int xOff, int len, int nextLineOffset, int y, int lineH, int flags)
	{
		// xOff and len select the characters, nextLineOffset is the anchor x, and lineH is added
		// to y at each '|'.
		int j = 0;
		if (len == 0)
		{
            return;
        }
		int n = Math.min(xOff + len, text.length());
		int k = nextLineOffset;
		int nl = y;
		// measureText stops at the first '|', so alignment uses only the first line's width.
		int w = measureText(text, xOff, len);
		boolean bold = ((flags & 0x4000) != 0);
		// Flag 0x20000 replays the '¤' toggles before xOff, so a wrapped line continues the bold
		// state of earlier lines.
		if ((flags & 0x20000) != 0)
		{
			int i = 0;
			while (i < xOff)
			{
				if (text.charAt(i++) == '¤')
				{
					bold = !bold;
                }
            }
        }
		boolean underline = false;
		if ((flags & 0x8) != 0)
		{
            // For example, with anchor 100 and width 40, centring starts at 80 and right alignment
            // at 60.
            k -= w;
        }
		else if ((flags & 0x1) != 0)
		{
            k -= w >> 1;
        }
		for (int i = xOff; i < n; i++)
		{
			switch (text.charAt(i))
			{
				case '\\':
					continue;
				case '|':
					// Each new line is realigned by its own measured width.
					int w2 = measureText(text, i + 1, n - i - 1);
					if ((flags & 0x8) != 0)
					{
                        k = nextLineOffset - w2;
                    }
                    else if ((flags & 0x1) != 0)
                    {
                        k = nextLineOffset - (w2 >> 1);
                    }
					else
					{
                        k = nextLineOffset;
                    }
					nl += lineH;
					continue;
				case '_':
					underline = !underline;
					continue;
				case ' ':
					j = 4;
					break;
				case '¤':
					bold = !bold;
					continue;
				default:
					// Characters below '!' or with no matching frame draw nothing and advance 4.
					if (((text.charAt(i) < '!') || (text.charAt(i) - '!' >= data.partFlags.length)))
					{
                        j = 4;
                    }
                    else
                    {
                        j = charAdvance(text.charAt(i));
                        paintFrame(graphics, text.charAt(i) - '!', k, nl, 0);
                        if (bold)
                        {
                            // Bold draws the glyph a second time, one pixel to the right, and
                            // widens the advance by one.
                            paintFrame(graphics, text.charAt(i) - '!', k + 1, nl, 0);
                            j++;
                        }
                    }
			}
			if (underline)
			{
				int previousColor = graphics.getColor();
				// The underline is drawn in the colour value held in animIndex, and the previous
				// colour is restored afterwards.
				graphics.setColor(animIndex);
				graphics.drawLine(k, nl + 1, k + j, nl + 1);
				graphics.setColor(previousColor);
			}
			// Every drawn character or space is followed by a one-pixel gap.
			k += j + 1;
		}
	}

	public final int drawWrapped(Graphics graphics, String text, int x, int y, int width, int height, int lineHeight, int flags)
	{
		return wrapText(graphics, text, 0, text.length(), x, y, width, height, lineHeight, flags);
	}

	// returns the line count when 0x10000 is set, otherwise the index where drawing stopped or -1
	public final int wrapText(Graphics graphics, String text, int start, int len, int x, int y, int width, int height, int lineHeight, int flags)
	{
		// i is the start of the current line and l is the last break point. totalH is the width up
		// to the last space, and wordW is the width of the word in progress.
		int j = Math.min(text.length(), start + len);
		int i = start;
		int l = 0;
		int wordW = 0;
		int totalH = 0;
		int n = 0;
		int cy = y;
		int maxY = y + height;
		boolean mustBreak = false;
		boolean skipHeight = (flags & 0x10000) != 0;
		boolean bold = ((flags & 0x4000) != 0);
		for (int k = 0; k < start; k++)
		{
			if (text.charAt(k) == '¤')
			{
                bold = !bold;
            }
        }
		// The first line is drawn one lineHeight below y.
		cy += lineHeight;
		for (int k = start; k < j; k++)
		{
			int onLen = 0;
			boolean singleLine = ((flags & 0x4) & 0x8) != 0;
			switch (text.charAt(k))
			{
				case ' ':
					// A space costs 4 plus a one-pixel gap.
					totalH += wordW + 4 + 1;
					l = k;
					wordW = 0;
					break;
				case '|':
					onLen = 1;
					l = k;
					wordW = 0;
					singleLine = false;
					break;
				case '/':
					onLen = 1;
					l = k;
					wordW = 0;
					singleLine = false;
					mustBreak = true;
					break;
				case '\\':
				case '_':
					break;
				case '¤':
					bold = !bold;
					break;
				default:
					wordW += charAdvance(text.charAt(k)) + 1;
					if (bold)
					{
                        wordW++;
                    }
			}
			// When the current word overflows, the line breaks at the last space. wordW is not
			// reset, so the carried word counts toward the next line. For example, with width 20
			// and each letter 4 wide including its gap, "ab cd e" draws "ab", then "cd e".
			if (totalH + wordW > width)
			{
                onLen = 1;
            }
            if (k == j - 1)
            {
                // The final character always flushes the rest of the text as a line.
                l = k + 1;
                onLen = 1;
                singleLine = false;
            }
            if (onLen != 0)
            {
                n++;
                if ((!singleLine) && (l - i > 0) && (!skipHeight))
                {
                    drawTextLine(graphics, text, i, l - i, x, cy, 0, flags | 0x20000);
                }
                // The break character itself is skipped.
                i = l + 1;
                totalH = 0;
                cy += lineHeight;
                if ((cy >= maxY) || (mustBreak))
                {
                    break;
                }
            }
        }
		return skipHeight ? n : i < j ? i : -1;
	}

	public final int charAdvance(int ch)
	{
		// Characters without a glyph frame, or with an empty one, advance 4.
		if (ch < 33 || ch - 33 >= data.partFlags.length)
		{
            return 4;
        }
        if (data.partFlags[ch - 33].length == 0)
        {
            return 4;
        }
        // The advance is the width byte of the entry used by the glyph's last part.
        int flags = data.partFlags[ch - 33][(data.partFlags[ch - 33].length - 1)];
        int index = Board.extractBits(flags, 2);
        return Board.extractByte(data.partIndexes[index][(Board.extractBits(flags, 5))], 2);
	}

	public final int measureText(String text)
	{
		return measureText(text, 0, text.length());
	}

	public final int measureText(String text, int start, int len)
	{
		int k = 0;
		int n = Math.min(text.length(), start + len);
		// Bold always starts off here, whatever flags the caller is drawing with.
		boolean bold = false;
		for (int i = start; i < n; i++)
		{
			switch (text.charAt(i))
			{
				case '|':
					// Only the width up to the first line break is returned.
					return k;
				case ' ':
					k += 4 + 1;
					break;
				case '\\':
				case '_':
					break;
				case '¤':
					bold = !bold;
					break;
				default:
					k += charAdvance(text.charAt(i)) + 1;
					if (bold)
					{
                        k++;
                    }
                    break;
			}
		}
		return k;
	}


}
