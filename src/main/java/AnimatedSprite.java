/*
 * Animated sprite that loads frame images and sequence data from Resource, advances a frame
 * counter on each tick and draws the current frame's glyph parts at an anchor point. A static
 * table of five z-ordered linked lists lets tickAll and drawLayer process many sprites in one
 * pass. The same glyph data can also serve as a bitmap font: drawTextRange renders strings, and
 * the wrap methods break text into lines using markup characters inside the string. Call load (or
 * a loading constructor) before tick, draw or the text methods, because they all read from data.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite
{
	public int			spriteId;

	/**
	 * Pixel position passed to drawCells. Set directly by setPosition or readState.
	 */
	public int			anchorX;
	public int			anchorY;

	/**
	 * Sort key for addToLayer. Lower values sit nearer the head of a layer list and are ticked and
	 * drawn first.
	 */
	public int			zOrder;

	/**
	 * Link to the next sprite in the same layer list. Only addToLayer sets it.
	 */
	private AnimatedSprite nextInLayer;
	public Resource	data;
	/**
	 * Row of data.sequences currently playing. drawTextRange also passes this value to
	 * Graphics.setColor as the underline colour.
	 */
	public int			sequence;
	public int			frame;
	/**
	 * Bit set read through hasFlag: 1 suppresses draw, 8 stops tick from advancing, 2 is set while
	 * a frame delay is running, 4 is set when a sequence reaches its end, and 32 and 64 select the
	 * draw transforms.
	 */
	private int			flags;
	/**
	 * Ticks left before the next frame advance. Reloaded from data.sequenceDelay on each advance
	 * or restart.
	 */
	private int			frameDelay;

	public int[]		frameIndices;
	public byte[]		frameAttributes;
	public byte[]		frameModes;
	/**
	 * Four cells per frame: frame f uses cells[f*4] to cells[f*4+3], as updateFrame indexes them.
	 */
	public TileImage[]		cells;

	public int			spare1;
	public int			spare2;
	public int			spare3;

	public byte[]		spareBytes1;
	public byte[]		spareBytes2;

	/**
	 * Heads of five sorted, singly linked sprite lists, one per layer index 0 to 4.
	 */
	private static AnimatedSprite[]	layers	= new AnimatedSprite[5];

	public AnimatedSprite()
	{
	}

	public AnimatedSprite(int id)
	{
		load(id);
	}

	public AnimatedSprite(int id, int[] indices, byte[] attributes, byte[] mode)
	{
		load(id, indices, attributes, mode);
	}

	/**
	 * load clears flags to 0, so they are saved and restored. Visibility, pause and flip bits
	 * survive the reload, but the sequence and frame go back to 0.
	 */
	public final void reset()
	{
		int flags2 = flags;
		load(spriteId, frameIndices, frameAttributes, frameModes, 15);
		flags = flags2;
	}

	public final void load(int id, int[] frameIndices, byte[] frameAttributes, byte[] frameModes, int transFlags)
	{
		try
		{
			// Releasing first drops the old data and cells. If Resource.load then throws, data
			// stays null, and draw and tick return at once.
			release(); // remove any reference to old sprite data and cells...
			spriteId = id;

			Object[] obj = Resource.load(id, frameIndices, frameAttributes, frameModes, transFlags);

			data = ((Resource) obj[0]);
			cells = ((TileImage[]) obj[1]);

			this.frameIndices = frameIndices;
			this.frameAttributes = frameAttributes;
			this.frameModes = frameModes;

			// A null argument falls back to the defaults supplied by the loaded Resource.
			if (this.frameIndices == null)
			{
				this.frameIndices = data.defaultIndices;
			}
			if (this.frameAttributes == null)
			{
				this.frameAttributes = data.defaultAttributes;
			}
			if (this.frameModes == null)
			{
				this.frameModes = data.defaultModes;
			}
			this.sequence = 0;
			this.frame = 0;
			this.flags = 0;
			this.frameDelay = 0;
		}
		catch (Exception e)
		{
		}
	}

	public final void load(int id, int[] frameIndices, final byte[] frameAttributes, final byte[] frameModes)
	{
		load(id, frameIndices, frameAttributes, frameModes, 15);
	}

	public final void load(int id)
	{
		load(id, null, null, null, 15);
	}

	///////////////////////////////////////////

	public final int readState(byte data[], int index)
	{
		try
		{
			// Layout read here: a count byte, that many mode bytes, a 4-byte id, x and y bytes,
			// two flip bytes, then a sequence byte. The returned index points just past the bytes
			// consumed, or at the point reached when an exception occurred.
			final int numFrames = (short) (GameCanvas.readUByte(data, index++) & 0xff);
			final byte[] modes = (numFrames == 0) ? null : new byte[numFrames];

			for (int i = 0; i < numFrames; i++)
			{
				modes[i] = data[index++];
			}

			final int id = GameCanvas.readInt(data, index);
			index += 4;

			final int x = GameCanvas.readUByte(data, index++);
			final int y = GameCanvas.readUByte(data, index++);

			final boolean flipNeg180X = GameCanvas.readUByte(data, index++) != 0;
			final boolean flipNeg180Y = GameCanvas.readUByte(data, index++) != 0;

			byte[] attrs = new byte[8];

			for (int i = 0; i < attrs.length; i++)
			{
				// Shift binds more loosely than +, so this evaluates 1 << (a + b). With both flips
				// set it gives 1 << 3 = 8; with neither it gives 1.
				attrs[i] = (byte) ((1 << (flipNeg180X ? 1 : 0) + (flipNeg180Y ? 2 : 0)));
			}

			load(id, null, attrs, modes);

			anchorX = x;
			anchorY = y;

			setFlag(32, flipNeg180X);
			setFlag(64, flipNeg180Y);

			// The sequence is set after load, because load resets sequence and frame to 0.
			setSequence(GameCanvas.readUByte(data, index++));
		}
		catch (Exception e)
		{
		}
		return index;
	}

	/////////////////////////////////////////

	public final void setMode(final int id, final int mode)
	{
		// Replaces the per-frame modes with a single entry before reloading. Loaded indices and
		// attributes then come from the resource defaults.
		frameModes = new byte[]
		{ (byte) mode };
		load(id, null, null, frameModes);
	}

	public final void setFrameIndex(final int frame, final int id, final int transFlags)
	{
		frameIndices[frame] = id;
		updateFrame(frame, frameModes[frame], transFlags);
	}

	/**
	 * Rebuilds the four cells of one frame. The old cells are released first, then a one-frame
	 * TileImage.load fills cells[frame*4 .. frame*4+3]. Any exception is swallowed, leaving the
	 * cells as far as they were updated.
	 */
	public final void updateFrame(final int frame, final int mode, final int transFlags)
	{
		TileImage[] newCells = null;
		try
		{
			frameModes[frame] = (byte) mode;
			newCells = null;
			for (int i = 0; i < 4; i++)
			{
				final TileImage cell = cells[frame * 4 + i];
				if (cell != null)
					cell.release();
			}

			newCells = TileImage.load(new int[]
			{ frameIndices[frame] }, new byte[]
			{ frameAttributes[frame] }, new byte[]
			{ frameModes[frame] }, transFlags);

			System.arraycopy(newCells, 0, cells, frame * 4, 4);
		}
		catch (Exception e)
		{
		}
	}

	/////////////////////////////////////////

	public final void updateFrames(int transFlags)
	{
		// Only frames 0 to 2 are rebuilt, whatever the array lengths are.
		for (int i = 0; i < 3; i++)
			updateFrame(i, frameModes[i], transFlags);
	}

	public final void release()
	{
		if (data != null)
		{
			data.release();
			data = null;
		}
		if (cells != null)
		{
			for (int i = 0; i < cells.length; i++)
				if (cells[i] != null)
					cells[i].release();
			cells = null;
		}
	}

	public final void draw(final Graphics graphics)
	{
		if (data == null)
			return;
		if (!hasFlag(1))
		{
			// Element 0 of each sequence row is not a frame, so the glyph for frame f sits at
			// index f + 1. Flag 32 maps to transform bit 1 and flag 64 to bit 2.
			drawCells(graphics, data.sequences[sequence][frame + 1], anchorX, anchorY, (hasFlag(32) ? 1 : 0) + (hasFlag(64) ? 2 : 0));
		}
	}

	public final void drawCells(final Graphics graphics, final int glyph, final int x, final int y, final int transFlags)
	{
		int i = data.glyphs[glyph].length;
		// Walks the glyph's parts from last to first, skipping any part whose isLayerVisible
		// result is not 1.
		while (--i >= 0)
			if (data.isLayerVisible(glyph, i) == 1)
				data.drawGlyph(cells, data.glyphs[glyph][i], graphics, x, y, frameModes, transFlags);
	}

	public final void tick()
	{
		if (data == null)
			return;
		// While flag 8 is clear, the frame advances only after frameDelay has counted down to
		// zero. Each advance reloads the delay for the current sequence.
		if (!hasFlag(8))
		{
			if (frameDelay > 0)
			{
				frameDelay--;
				setFlag(2, true);
				return;
			}
			frame++;
			frameDelay = data.sequenceDelay(sequence);
			setFlag(2, false);
			// A row of length 4 holds frames 0 to 2. Stepping from frame 2 to 3 reaches 3 >= 3. If
			// sequenceLoops returns true, frame steps back to 2 and holds there; otherwise
			// restartSequence returns it to 0. Either way, flag 4 reports the end.
			if (frame >= data.sequences[sequence].length - 1)
			{
				if (data.sequenceLoops(sequence))
				{
					frame--;
					setFlag(2, true);
				}
				else
				{
					restartSequence();
				}
				setFlag(4, true);
				return;
			}
		}
		else if (frameDelay <= 0)
		{
			if (frame >= data.sequences[sequence].length - 2)
				setFlag(4, true);
		}
		else
		{
			setFlag(2, true);
		}
	}

	public final void setFlag(int mask, boolean state)
	{
		if (state)
			flags |= mask;
		else
			flags &= ~mask;
	}

	public final boolean hasFlag(int mask)
	{
		// Tests that every bit in mask is set, not just one of them.
		if ((flags & mask) == mask)
			return true;
		else
			return false;
	}

	public final void restartSequence()
	{
		frame = 0;
		// Loads the new sequence's delay so the first frame is shown for its full time, and clears
		// the waiting and ended flags.
		frameDelay = data.sequenceDelay(sequence);
		setFlag(2, false);
		setFlag(4, false);
	}

	public final void setSequence(int sequence_id)
	{
		// Without loaded data, the sequence is left unchanged.
		if (data == null)
			return;
		sequence = sequence_id;
		restartSequence();
	}

	public final void setPosition(int x, int y)
	{
		anchorX = x;
		anchorY = y;
	}

	/**
	 * Only empties the list heads. The sprites keep their nextInLayer links until they are
	 * re-added.
	 */
	public static final void clearAll()
	{
		for (int i = 0; i < layers.length; i++)
			layers[i] = null;
	}

	public static final void tickAll()
	{
		for (int i = 0; i < layers.length; i++)
			for (AnimatedSprite sprite = layers[i]; sprite != null; sprite = sprite.nextInLayer)
				sprite.tick();
	}

	public static final void drawLayer(final Graphics graphics, final int layer)
	{
		for (AnimatedSprite sprite = layers[layer]; sprite != null; sprite = sprite.nextInLayer)
			sprite.draw(graphics);
	}

	/**
	 * Inserts into the layer list in ascending zOrder. In the one-element case, an equal zOrder
	 * goes in front of the existing sprite. In longer lists it goes after all sprites with an
	 * equal zOrder. Does not check whether the sprite is already linked.
	 */
	public final void addToLayer(final int layer)
	{
		final AnimatedSprite sprite;
		if ((sprite = layers[layer]) == null)
		{
			nextInLayer = null;
			layers[layer] = this;
			return;
		}
		if (sprite.nextInLayer == null)
		{
			if (zOrder <= sprite.zOrder)
			{
				nextInLayer = sprite;
				layers[layer] = this;
				return;
			}
			nextInLayer = null;
			sprite.nextInLayer = this;
			return;
		}
		AnimatedSprite sprite2 = sprite;
		AnimatedSprite sprite3;
		// sprite3 trails sprite2, ending on the last node whose zOrder is not greater than ours. A
		// null sprite3 means the new sprite becomes the head.
		for (sprite3 = null; sprite2 != null && zOrder >= sprite2.zOrder; sprite2 = sprite2.nextInLayer)
			sprite3 = sprite2;
		nextInLayer = sprite2;
		if (sprite3 == null)
		{
			layers[layer] = this;
			return;
		}
		sprite3.nextInLayer = this;
	}

	public final void drawString(final Graphics graphics, final String string, int x, final int y, final int glyphSpacing, final int align)
	{
		// Monospaced layout: each character gets one glyphSpacing cell and is drawn at the cell's
		// centre. For example, "ab" with spacing 10 and align 1 has width 20, so x moves left by
		// 10 and 'a' is drawn at x + 5.
		final int strWidth = (string.length()) * glyphSpacing;
		if ((align & 8) != 0)
			x -= strWidth;
		else
		if ((align & 1) != 0)
			x -= strWidth >> 1;
		int x2 = x + (glyphSpacing >> 1);
		int i = 0;
		while (i < (string.length()))
		{
			drawTextRange(graphics, string, i, 1, x2, y, 0, 1);
			i++;
			x2 += glyphSpacing;
		}
	}

	public final void drawText(final Graphics graphics, final String text, final int x, final int y, final int fontHeight, final int align)
	{
		drawTextRange(graphics, text, 0, text.length(), x, y, fontHeight, align);
	}

	/**
	 * Glyph index is the char code minus 33, so 'A' (65) uses glyph 32. Markup characters are
	 * consumed, not drawn: '\\' is skipped, '_' toggles underlining, '~' toggles a doubled stroke
	 * one pixel wider, and '|' starts a new line fontHeight lower. Align bit 8 right-aligns, bit 1
	 * centres, bit 16384 starts with the doubled stroke, and bit 131072 also counts the '~'
	 * toggles before offset.
	 */
	public final void drawTextRange(final Graphics graphics, final String text, final int offset, final int length, int x, int y, final int fontHeight, final int align)
	{
		if (length == 0)
		{
			return;
		}
		int endIndex = Math.min(offset + length, text.length());
		int startX = x;
		// textWidth stops at the first '|', so this aligns only the first line. Each later line is
		// realigned inside the '|' case.
		int strWidth = textWidth(text, offset, length);
		int specialColor = (align & 16384) != 0 ? 1 : 0;
		if ((align & 131072) != 0)
		{
			// apply the '~' toggles that come before this range
			int i = 0;
			while (i < offset)
			{
				if (text.charAt(i++) == '~')
				{
					specialColor = (specialColor == 0 ? 1 : 0);
				}
			}
		}
		boolean shouldUnderline = false;
		if ((align & 8) != 0)
		{
			x -= strWidth;
		}
		else if ((align & 1) != 0)
		{
			x -= strWidth >> 1;
		}
		for (int index = offset; index < endIndex; index++)
		{
			final char character = text.charAt(index);
			int charWidth;
			switch (character)
			{
				case ' ':
					// Together with the +1 added after the switch, a space advances 5 pixels,
					// matching textWidth.
					charWidth = 4;
					break;
				case ':':
					charWidth = glyphWidth(character);
					// The colon is drawn one pixel lower than other glyphs.
					drawCells(graphics, character - 33, x, y + 1, 0);
					break;
				case '\\':
					continue;
				case '_':
					shouldUnderline = !shouldUnderline;
					continue;
				case '|':
				{
					// Measures the text after this '|', up to the next '|', so the new line can be
					// aligned against the original x.
					int textWidth = textWidth(text, index + 1, endIndex - index - 1);
					if ((align & 8) != 0)
					{
						x = startX - textWidth;
					}
					else if ((align & 1) != 0)
					{
						x = startX - (textWidth >> 1);
					}
					else
					{
						x = startX;
					}
					y += fontHeight;
					continue;
				}
				case '~':
					specialColor = (specialColor == 0 ? 1 : 0);
					continue;
				default:
					// Characters below '!' or past the last glyph draw nothing but still advance 4
					// + 1 pixels.
					if (character - 33 >= data.glyphs.length || character < 33)
					{
						charWidth = 4;
						break;
					}
					charWidth = glyphWidth(character);
					drawCells(graphics, character - 33, x, y, 0);
					if (specialColor != 0)
					{
						// The second copy, one pixel to the right, thickens the stroke; the extra
						// pixel is counted in the advance.
						drawCells(graphics, character - 33, x + 1, y, 0);
						++charWidth;
					}
					break;
			}

			if (shouldUnderline)
			{
				// draw the lines...

				final int color = graphics.getColor();

				// Underline colour comes from the sprite's sequence value. The previous colour is
				// restored afterwards.
				graphics.setColor(sequence);

				graphics.drawLine(x, y + 1, x + charWidth, y + 1);

				graphics.setColor(color);
			}

			x += 1 + charWidth;
		}
	}

	/**
	 * First pass counts the lines; the second draws each line centred horizontally. '/' and '|'
	 * force a break, and '/' also ends the call after that line. Returns the line count when align
	 * has 0x10000 (nothing is drawn then). Otherwise it returns the index to pass as offset for
	 * the next page, or -1 when the text is finished.
	 */
	public final int wrapText(final Graphics graphics, final String text, final int offset, final int length, final int x, int y, final int width, final int height, final int fontHeight, final int align)
	{
		int endIndex = Math.min(text.length(), offset + length);
		int startLine = 0;
		int w = 0;
		int numLines = 0;
		int specialColor = ((align & 16384) != 0) ? 1 : 0;
		for (int i2 = 0; i2 < offset;)
		{
			if (text.charAt(i2++) == '~')
			{
				specialColor = ((specialColor == 0) ? 1 : 0);
			}
		}

		// count the lines...

		for (int i1 = offset; i1 < endIndex; i1++)
		{
			final char c = text.charAt(i1);
			boolean addLine = false;
			switch (c)
			{
				case ' ':
					startLine += w + 4 + 1;
					w = 0;
					break;
				case '/':
					addLine = true;
					w = 0;
					break;
				case '\\':
				case '_':
					break;
				case '|':
					addLine = true;
					w = 0;
					break;
				case '~':
					specialColor = (specialColor == 0 ? 1 : 0);
					break;
				default:
					w += glyphWidth(c) + 1;
					if (specialColor != 0)
					{
						++w;
					}
					break;
			}
			// Breaks mid-word as well: once the pending word pushes past width, a line is counted.
			if (startLine + w > width)
			{
				addLine = true;
			}
			if (i1 == endIndex - 1)
			{
				addLine = true;
			}
			if (addLine)
			{
				++numLines;
				startLine = 0;
			}
		}

		// centre texts of fewer than 4 lines vertically...

		if (numLines < 4)
			y += ((4 - numLines) * fontHeight) / 2;

		// draw lines...

		endIndex = Math.min(text.length(), offset + length);

		int backOffset = offset;
		int breakIndex = 0;
		int lineWidth = 0;
		int wordWidth = 0;
		int lineCount = 0;
		boolean newLine = false;
		final int maxY = y + height;
		boolean forceWrap = false;
		final boolean doReturnNumLines = ((align & 0x10000) != 0);
		int drawX = x;
		int drawY = y + fontHeight;

		for (int i1 = offset; i1 < endIndex; i1++)
		{
			if (newLine || i1 == offset)
			{
				// measure the coming line so that it can be drawn centred
				int i3 = i1;
				// Starts from wordWidth, the part of a word carried over from the previous line
				// when it overflowed.
				int wordCount = wordWidth;
				int scanWidth = 0;
				boolean done = false;
				int w2 = specialColor;

				while (!done)
				{
					final char c = text.charAt(i3);
					if (c == '~')
					{
						w2 = (w2 == 0) ? 1 : 0;
					}
					if ((c == '|') || (c == '/') || (i3 == endIndex - 1))
						done = true;

					if ((!done) && (c != '~') && (c != '_') && (c != '\\') && (c != ' '))
					{
						scanWidth += glyphWidth(c) + 1;
						if (w2 != 0)
							++scanWidth;
					}

					// Whole words are added while they fit, each followed by 5 for the space. When
					// the next word would overflow, the trailing space is taken back (wordCount -=
					// 5) and the scan stops.
					if ((done) || (c == ' '))
					{
						if ((wordCount + scanWidth) > width)
						{
							done = true;
							wordCount -= 5;
						}
						else
						{
							wordCount += scanWidth;

							if ((wordCount + 4 + 1) < width)
								wordCount += 5;

							scanWidth = 0;
						}
					}
					i3++;
				}

				// With width 100 and a measured line of 60, drawing starts at x + 20.
				drawX = x + (width - wordCount) / 2; // center
			}

			////////////////////////

			final char c = text.charAt(i1);
			newLine = false;
			boolean wrapAfterCharacter = (align & 4 & 8) != 0;
			switch (c)
			{
				case ' ':
					lineWidth += wordWidth + 4 + 1;
					breakIndex = i1;
					wordWidth = 0;
					break;
				case '/':
					newLine = true;
					breakIndex = i1;
					wordWidth = 0;
					wrapAfterCharacter = false;
					forceWrap = true;
					break;
				case '\\':
				case '_':
					break;
				case '|':
					newLine = true;
					breakIndex = i1;
					wordWidth = 0;
					wrapAfterCharacter = false;
					break;
				case '~':
					specialColor = (specialColor == 0 ? 1 : 0);
					break;
				default:
					wordWidth += glyphWidth(c) + 1;
					if (specialColor != 0)
						++wordWidth;
					break;
			}

			// breakIndex still points at the last space, so the overflowing word is carried to the
			// next line and its width stays in wordWidth.
			if (lineWidth + wordWidth > width)
			{
				newLine = true;
			}
			if (i1 == endIndex - 1)
			{
				// At the last character the break moves past it, so the final line includes that
				// character.
				breakIndex = i1 + 1;
				newLine = true;
				wrapAfterCharacter = false;
			}
			if (newLine)
			{
				++lineCount;

				if (!wrapAfterCharacter)
				{
					if (breakIndex - backOffset > 0 && !doReturnNumLines)
					{
						// The range ends before the break character. Flag 131072 makes
						// drawTextRange replay the '~' toggles before backOffset, so the doubled
						// stroke carries across lines.
						drawTextRange(graphics, text, backOffset, breakIndex - backOffset, drawX, drawY, 0, align | 131072);
					}
					drawX = x;
				}

				backOffset = breakIndex + 1;
				lineWidth = 0;

				// Stops when the next baseline would reach y + height, or right after a line ended
				// by '/'.
				if ((drawY += fontHeight) >= maxY || forceWrap)
				{
					if (doReturnNumLines)
					{
						return lineCount;
					}
					return (backOffset < endIndex) ? backOffset : -1;
				}
			}
		}
		return doReturnNumLines ? lineCount : -1;
	}

	/**
	 * Same line breaking as wrapText, but without horizontal centring. Vertical centring targets 9
	 * lines, and the first line is drawn at y rather than y + fontHeight.
	 */
	public final int wrapTextCompact(final Graphics graphics, final String text, final int offset, final int length, final int x, int y, final int width, final int height, final int fontHeight, final int align)
	{
		int endIndex = Math.min(text.length(), offset + length);
		int startLine = 0;
		int w = 0;
		int numLines = 0;

		boolean shouldColor = ((align & 16384) != 0);
		for (int i2 = 0; i2 < offset;)
		{
			if (text.charAt(i2++) == '~')
			{
				shouldColor = (!shouldColor);
			}
		}

		// count the lines...

		for (int i1 = offset; i1 < endIndex; i1++)
		{
			final char c = text.charAt(i1);
			boolean addLine = false;
			switch (c)
			{
				case ' ':
					startLine += w + 4 + 1;
					w = 0;
					break;
				case '/':
					addLine = true;
					w = 0;
					break;
				case '\\':
				case '_':
					break;
				case '|':
					addLine = true;
					w = 0;
					break;
				case '~':
					shouldColor = (!shouldColor);
					break;
				default:
					w += glyphWidth(c) + 1;
					if (shouldColor)
					{
						++w;
					}
					break;
			}
			if (startLine + w > width)
			{
				addLine = true;
			}
			if (i1 == endIndex - 1)
			{
				addLine = true;
			}
			if (addLine)
			{
				++numLines;
				startLine = 0;
			}
		}

		// centre texts of fewer than 9 lines vertically...
		if (numLines < 9)
			y += ((9 - numLines) * fontHeight) / 2;

		endIndex = Math.min(text.length(), offset + length);
		int backOffset = offset;
		int breakIndex = 0;
		int lineWidth = 0;
		int wordWidth = 0;
		int lineCount = 0;
		final int maxY = y + height;
		boolean forceWrap = false;
		final boolean doReturnNumLines = ((align & 0x10000) != 0);

		for (int i1 = offset; i1 < endIndex; i1++)
		{
			final char c = text.charAt(i1);
			boolean addWord = false;
			boolean wrapAfterCharacter = ((align & 4 & 8) != 0);
			switch (c)
			{
				case ' ':
					lineWidth += wordWidth + 4 + 1;
					breakIndex = i1;
					wordWidth = 0;
					break;
				case '/':
					addWord = true;
					breakIndex = i1;
					wordWidth = 0;
					wrapAfterCharacter = false;
					forceWrap = true;
					break;
				case '\\':
				case '_':
					break;
				case '|':
					addWord = true;
					breakIndex = i1;
					wordWidth = 0;
					wrapAfterCharacter = false;
					break;
				case '~':
					shouldColor = (shouldColor == false);
					break;
				default:
					wordWidth += glyphWidth(c) + 1;
					if (shouldColor)
						++wordWidth;
					break;
			}
			if (lineWidth + wordWidth > width)
			{
				addWord = true;
			}
			if (i1 == endIndex - 1)
			{
				breakIndex = i1 + 1;
				addWord = true;
				wrapAfterCharacter = false;
			}
			if (addWord)
			{
				++lineCount;
				if ((!wrapAfterCharacter) && breakIndex - backOffset > 0 && doReturnNumLines == false)
				{
					// Each line starts at x. Alignment inside the line comes only from the align
					// bits passed on to drawTextRange.
					drawTextRange(graphics, text, backOffset, breakIndex - backOffset, x, y, 0, align | 131072);
				}
				backOffset = breakIndex + 1;
				lineWidth = 0;
				if ((y += fontHeight) >= maxY || forceWrap)
				{
					if (doReturnNumLines)
					{
						return lineCount;
					}
					return (backOffset < endIndex) ? backOffset : -1;
				}
			}
		}
		return doReturnNumLines ? lineCount : -1;
	}

	public final int wrapTextAt(final Graphics graphics, final String text, final int x, final int y, final int width, final int height, final int fontHeight, final int align)
	{
		// Lays out the whole string from offset 0.
		return wrapTextCore(graphics, text, 0, text.length(), x, y, width, height, fontHeight, align);
	}

	/**
	 * Same breaking and return rules as wrapText, but with no centring at all. The first baseline
	 * is y + fontHeight, and each line is drawn at x.
	 */
	public final int wrapTextCore(final Graphics graphics, final String text, final int offset, final int length, final int x, final int y, final int width, final int height, final int fontHeight, final int align)
	{
		int endIndex = Math.min(text.length(), offset + length);
		int backOffset = offset;
		int breakIndex = 0;
		int lineWidth = 0;
		int wordWidth = 0;
		int numLines = 0;
		final int endY = y + height;
		boolean forceWrap = false;
		final boolean doReturnNumLines = ((align & 0x10000) != 0);
		boolean shouldColor = ((align & 0x4000) != 0);
		for (int i2 = 0; i2 < offset;)
		{
			if (text.charAt(i2++) == '~')
			{
				shouldColor = (!shouldColor);
			}
		}
		int startY = y + fontHeight;
		for (int i1 = offset; i1 < endIndex; i1++)
		{
			final char c = text.charAt(i1);
			boolean newLine = false;
			boolean specialWrapOn = ((align & 4 & 8) != 0);
			switch (c)
			{
				case ' ':
					lineWidth += wordWidth + 4 + 1;
					breakIndex = i1;
					wordWidth = 0;
					break;
				case '/':
					newLine = true;
					breakIndex = i1;
					wordWidth = 0;
					specialWrapOn = false;
					forceWrap = true;
					break;
				case '\\':
				case '_':
					break;
				case '|':
					newLine = true;
					breakIndex = i1;
					wordWidth = 0;
					specialWrapOn = false;
					break;
				case '~':
					shouldColor = (shouldColor == false);
					break;
				default:
					wordWidth += glyphWidth(c) + 1;
					if (shouldColor)
						++wordWidth;
					break;
			}
			if (lineWidth + wordWidth > width)
			{
				newLine = true;
			}
			if (i1 == endIndex - 1)
			{
				breakIndex = i1 + 1;
				newLine = true;
				specialWrapOn = false;
			}
			if (newLine)
			{
				++numLines;
				if ((specialWrapOn == false) && breakIndex - backOffset > 0 && doReturnNumLines == false)
				{
					drawTextRange(graphics, text, backOffset, breakIndex - backOffset, x, startY, 0, align | 131072);
				}
				backOffset = breakIndex + 1;
				lineWidth = 0;
				if ((startY += fontHeight) >= endY || forceWrap)
				{
					if (doReturnNumLines)
					{
						return numLines;
					}
					return (backOffset < endIndex) ? backOffset : -1;
				}
			}
		}
		return doReturnNumLines ? numLines : -1;
	}

	/**
	 * The width comes from the glyph's last part: extractBits on that entry selects the row and
	 * column of data.glyphWidths, and extractWidth decodes the stored value. Unknown characters
	 * and glyphs with no parts give 4.
	 */
	public final int glyphWidth(int character)
	{
		if (character < 33 || character - 33 >= data.glyphs.length)
			return 4;
		if (data.glyphs[character - 33].length == 0)
			return 4;
		final int d1 = data.glyphs[character - 33][data.glyphs[character - 33].length - 1];
		final int gid = Resource.extractBits(d1, 2);
		final int d2 = data.glyphWidths[gid][Resource.extractBits(d1, 5)];
		final int width = Resource.extractWidth(d2, 2);
		return width;
	}

	public final int textWidth(final String string)
	{
		return textWidth(string, 0, string.length());
	}

	/**
	 * Measures up to the first '|' only, which is how drawTextRange aligns one line at a time. A
	 * space counts 5, and other characters count their glyph width plus 1, plus 1 more while '~'
	 * is toggled on. The toggle always starts off here, whatever the align bits were.
	 */
	public final int textWidth(final String string, final int offset, final int length)
	{
		int endIndex = Math.min(string.length(), offset + length);
		boolean shouldColor = false;
		int width = 0;
		for (int i = offset; i < endIndex; ++i)
		{
			final char character = string.charAt(i);
			switch (character)
			{
				case 92: // '\'
				case 95: // '_'
					break;
				case 126: // '~'
					shouldColor = (!shouldColor);
					break;
				case 32: // ' '
					width += 5;
					break;
				case 124: // '|'
					return width;
				default:
					width += glyphWidth(character) + 1;
					if (shouldColor)
						++width;
			}
		}
		return width;
	}
}
