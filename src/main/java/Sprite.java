/*
 * Animated sprite bound to a DataSprite and its ModuleImage array, both acquired by key in load
 * and given back in releaseResources. Sprites are linked into five static layer lists kept in
 * priority order: play inserts a sprite, updateAll steps every animation and paintLayer draws one
 * layer in list order. The same object also serves as a bitmap font whose frames are indexed from
 * character 33 ('!'). drawChars, wrapTextRange and measureText share one width rule and one set of
 * control characters: '¤' toggles shadow, '|' breaks a line, '_' toggles underline and '\\' is
 * skipped. A sprite must be loaded before paint or update do anything beyond printing a message.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite
{
    /**
     * Resource key given to DataSprite.acquire; reload reuses it.
     */
    public int key;
    public int x;
    public int y;
    /**
     * Sort key within a layer list; play places lower values nearer the head, so they are painted
     * first.
     */
    public int priority;
    /**
     * Link to the next sprite in the same layer list, or null at the tail.
     */
    private Sprite nextSprite;
    public DataSprite dataSprite;
    public int currentAction;
    public int currentFrame;
    /**
     * Bit set: 1 hides the sprite in paint, 2 marks a frame still waiting or being held, 4 marks
     * that the action reached its end, 8 freezes frame advance, and 32 and 64 request horizontal
     * and vertical flips.
     */
    private int flags;
    /**
     * Update ticks left before the next frame advance.
     */
    private int frameDelay;
    /**
     * Per-group tables, filled from the DataSprite's own tables when load gets null, so later code
     * can index them without null checks.
     */
    public int keys[];
    public byte manipulations[];
    public byte palettes[];
    /**
     * Four images per group: group n occupies slots n*4 to n*4+3, which changeColors rebuilds.
     */
    public ModuleImage moduleImages[];
    /**
     * Caller file name and line recorded by play and printed when paint or update fails.
     */
    private String name;
    private int line;
    /**
     * Heads of the five layer lists, shared by every sprite; play accepts indices 0 to 4.
     */
    private static Sprite layers[] = new Sprite[5];
    public int anchorX;
    public int anchorY;
    public int layerIndex;
    public byte extraData[];
    public byte extraPalette[];

    public Sprite()
    {
    }

    public Sprite( int p_key )
    {
        loadKey( p_key );
    }

    public Sprite( int p_key, int p_keys[], byte p_manipulations[], byte p_palettes[] )
    {
        loadWithDefaults( p_key, p_keys, p_manipulations, p_palettes );
    }

    public final void reload()
    {
        // load clears flags, so they are saved here and restored after the same key and tables are
        // reacquired.
        int old_flags = flags;
        load( key, keys, manipulations, palettes, 0x0f | 0 );
        flags = old_flags;
    }

    public final void load( int key, int p_keys[], byte p_manipulations[], byte p_indexes[], int flags )
    {
        // The previous DataSprite and images are released before the new ones are acquired, so a
        // loaded sprite never holds two sets.
        releaseResources();
        this.key = key;
        // acquire returns two results in one array: element 0 is the DataSprite and element 1 the
        // ModuleImage array.
        Object obj[] = DataSprite.acquire( key, p_keys, p_manipulations, p_indexes, flags );
        dataSprite = ( DataSprite )obj[0];
        moduleImages = ( ModuleImage[] )obj[1];
        keys = p_keys;
        manipulations = p_manipulations;
        palettes = p_indexes;
        if ( keys == null )
        {
            keys = dataSprite.moduleTable;
        }
        if ( manipulations == null )
        {
            manipulations = dataSprite.flags;
        }
        if ( palettes == null )
        {
            palettes = dataSprite.paletteIndexes;
        }
        // Any load restarts at action 0, frame 0 with every flag cleared, including the hide and
        // flip bits.
        currentAction = 0;
        currentFrame = 0;
        this.flags = 0;
        frameDelay = 0;
    }

    public final void loadWithDefaults( int key, int p_keys[], byte p_manipulations[], byte p_indexes[] )
    {
        load( key, p_keys, p_manipulations, p_indexes, 0x0f | 0 );
    }

    public final void loadKey( int key )
    {
        load( key, null, null, null, 0x0f | 0 );
    }

    /**
     * Parses one record: a u8 length L, L bytes used as the palette index table, a u32 key, then
     * u8 x, y, horizontal flip, vertical flip and action. The record takes 10 + L bytes; for L = 2
     * it spans 12 bytes and the returned index points just past it.
     */
    public final int readFrom( byte data[], int index )
    {
        try
        {
            short l;
            byte nameData[];
            l = ( short )( GameScreen.readU8( data, index++ ) & 255 );
            // A zero length yields null, so load falls back to the DataSprite's palette indexes.
            if ( l != 0 )
            {
                nameData = new byte[l];
            }
            else
            {
                nameData = null;
            }
            for ( int i = 0; i < l; i++ )
            {
                nameData[i] = data[index++];
            }
            int nKey = GameScreen.readU32( data, index );
            index += 4;
            int nX = ( int )GameScreen.readU8( data, index++ );
            int nY = ( int )GameScreen.readU8( data, index++ );
            boolean bHFlip = ( ( int )GameScreen.readU8( data, index++ ) ) != 0;
            boolean bVFlip = ( ( int )GameScreen.readU8( data, index++ ) ) != 0;
            byte aParams[] = new byte[8];
            for ( int i = 0; i < aParams.length; i++ )
            {
                aParams[i] = ( byte )( 1 << ( bHFlip ? 1 : 0 ) + ( bVFlip ? 2 : 0 ) );
            }
            loadWithDefaults( nKey, null, aParams, nameData );
            x = nX;
            y = nY;
            // The flips are set after loadWithDefaults because load clears every flag.
            setFlag( 32, bHFlip );
            setFlag( 64, bVFlip );
            // The action byte is the last field; setAction also resets the frame and delay.
            setAction( ( int )GameScreen.readU8( data, index++ ) );
        }
        catch ( Exception e )
        {
            // On failure the returned index counts only the bytes consumed before the exception.
            System.out.println( " Init(byte[] stream, int index)" );
            e.printStackTrace();
        }
        return index;
    }

    public final void setPalette( int piKey, int iPalette )
    {
        // A one-entry table is built here and passed to load, which stores the same array back
        // into palettes.
        palettes = new byte[1];
        palettes[0] = ( byte )iPalette;
        loadWithDefaults( piKey, null, null, palettes );
    }

    public final void setColorKey( int index, int key, int colorIndex )
    {
        // The group keeps its current palette; only its key and the colour index change.
        keys[index] = key;
        changeColors( index, palettes[index], colorIndex );
    }

    /**
     * Rebuilds the four images of group index with a new palette and colour index. For index 2 it
     * releases slots 8 to 11, loads images for that group's key, manipulation and palette, and
     * copies the first four results into slots 8 to 11. If the result has fewer than four entries,
     * arraycopy throws and the catch prints the sprite's state.
     */
    public final void changeColors( int index, int palette, int colorIndex )
    {
        ModuleImage pModuleImages[] = null;
        try
        {
            // The palette is stored before loading so loadImages and later paints see the same
            // value.
            palettes[index] = ( byte )palette;
            System.out.println( "palette_index: " + palette );
            Object o = null;
            for ( int i = 0; i < 4; i++ )
            {
                ModuleImage pModuleImage = moduleImages[( index * 4 ) + i];
                if ( pModuleImage != null )
                {
                    pModuleImage.release();
                }
            }
            pModuleImages = ModuleImage.loadImages( new int[]
                                                    {keys[index]}, new byte[]
                                                                            {manipulations[index]}, new byte[]
                                                                                                                  {palettes[index]}, colorIndex );
            System.arraycopy( pModuleImages, 0, moduleImages, index * 4, 4 );
            System.out.println( "ChangeColors" );
        }
        catch ( Exception e )
        {
            System.out.println( "pPalettes.length: " + palettes.length );
            System.out.println( "body_part: " + index );
            System.out.println( "modulesimages: " + pModuleImages );
            if ( pModuleImages != null )
            {
                System.out.println( "modulesimages.length: " + pModuleImages.length );
            }
            System.out.println( "pKeys: " + keys );
            System.out.println( "pManips: " + manipulations );
            System.out.println( "pPalettes: " + palettes );
            System.out.println( "skincolor_index: " + colorIndex );
            System.out.println( "Game.pSkinColors.length: " + GameScreen.skinColors.length );
            System.out.println( "pModuleImages.length: " + moduleImages.length );
            e.printStackTrace();
        }
    }

    public final void changeAllColors( int colorIndex )
    {
        // Only groups 0 to 2 (image slots 0 to 11) are recoloured, each with its existing palette.
        for ( int i = 0; i < 3; i++ )
        {
            changeColors( i, palettes[i], colorIndex );
        }
    }

    public final void releaseResources()
    {
        if ( dataSprite != null )
        {
            dataSprite.release();
            // Fields are nulled so a second call does nothing and paint and update take their
            // early-return paths.
            dataSprite = null;
        }
        if ( moduleImages != null )
        {
            for ( int i = 0; i < moduleImages.length; i++ )
            {
                if ( moduleImages[i] != null )
                {
                    moduleImages[i].release();
                }
            }
            moduleImages = null;
        }
    }

    public final void paint( Graphics graphics )
    {
        if ( dataSprite == null )
        {
            System.out.println( "Sprite::Draw(): pDataSprite is null" );
            return;
        }
        // Flag 1 hides the sprite without touching its animation.
        if ( hasFlag( 1 ) )
        {
            return;
        }
        try
        {
            // Element 0 of an action row is not a frame, so frame f is read from position f + 1;
            // flag 32 becomes draw bit 1 and flag 64 becomes bit 2.
            paintFrame( graphics, dataSprite.actions[currentAction][currentFrame + 1], x, y, ( 0 | ( hasFlag( 32 ) ? 1 : 0 ) ) + ( hasFlag( 64 ) ? 2 : 0 ) );
        }
        catch ( Exception e )
        {
            System.out.println( name + "(" + line + ")" );
            System.out.println( "pDataSprite: " + dataSprite );
            System.out.println( "pModuleImages: " + moduleImages );
            System.out.println( "nKey: " + key );
            e.printStackTrace();
        }
    }

    /**
     * The layer argument is a frame index. Its channels are walked from last to first and only
     * type-1 channels are drawn, so earlier channels end up on top.
     */
    public final void paintFrame( Graphics graphics, int layer, int xPos, int yPos, int flags )
    {
        for ( int i = dataSprite.channelInfo[layer].length; --i >= 0; )
        {
            if ( dataSprite.getChannelType( layer, i ) != 1 )
            {
                continue;
            }
            dataSprite.paint( moduleImages, dataSprite.channelInfo[layer][i], graphics, xPos, yPos, palettes, flags );
        }
    }

    public final void update()
    {
        try
        {
            if ( dataSprite == null )
            {
                System.out.println( "Sprite::Update(): pDataSprite is null" );
                return;
            }
            // With flag 8 clear the animation advances; with it set only the end-of-action state
            // is reported.
            if ( !hasFlag( 8 ) )
            {
                if ( frameDelay <= 0 )
                {
                    currentFrame++;
                    // Each advance reloads the action's delay, so frame f stays on screen for
                    // delay + 1 updates.
                    frameDelay = dataSprite.getActionDelay( currentAction );
                    setFlag( 2, false );
                    // A row of length 4 holds frames 0 to 2; when currentFrame reaches 3 the
                    // action either holds frame 2 with flag 2 set (action flag set) or loops to
                    // frame 0.
                    if ( currentFrame >= dataSprite.actions[currentAction].length - 1 )
                    {
                        if ( dataSprite.isActionFlagSet( currentAction ) )
                        {
                            currentFrame--;
                            setFlag( 2, true );
                        }
                        else
                        {
                            resetAnimation();
                        }
                        // Set after resetAnimation, which clears flag 4, so a looping action still
                        // reports that it finished.
                        setFlag( 4, true );
                    }
                }
                else
                {
                    frameDelay--;
                    setFlag( 2, true );
                }
            }
            else if ( frameDelay <= 0 )
            {
                // While frozen, the end is reported only once the last frame (row length minus 2)
                // is showing and its delay has run out.
                if ( currentFrame >= dataSprite.actions[currentAction].length - 2 )
                {
                    setFlag( 4, true );
                }
            }
            else
            {
                setFlag( 2, true );
            }
        }
        catch ( Exception e )
        {
            System.out.println( name + "(" + line + ")" );
            System.out.println( "pDataSprite: " + dataSprite );
            System.out.println( "pModuleImages: " + moduleImages );
        }
    }

    public final void setFlag( int flag, boolean value )
    {
        if ( value )
        {
            flags |= flag;
        }
        else
        {
            flags &= ~flag;
        }
    }

    public final boolean hasFlag( int flag )
    {
        // A mask with several bits is true only when all of them are set.
        if ( ( flags & flag ) == flag )
        {
            return true;
        }
        return false;
    }

    public final void resetAnimation()
    {
        currentFrame = 0;
        // The delay is reloaded so that frame 0 is shown for its full delay.
        frameDelay = dataSprite.getActionDelay( currentAction );
        setFlag( 2, false );
        setFlag( 4, false );
    }

    public final void setAction( int index )
    {
        // With no DataSprite loaded the call is ignored.
        if ( dataSprite != null )
        {
            // Out-of-range indices are only logged; the index is stored anyway.
            if ( index >= dataSprite.actions.length )
            {
                System.out
                .println( "Assert failed at X:\\newyorklive\\source\\java\\Sprite.java : 630: current_action < pDataSprite.GetActionCount() The animation index is too high:" + index );
            }
            if ( index < 0 )
            {
                System.out.println( "Assert failed at X:\\newyorklive\\source\\java\\Sprite.java : 631: current_action >= 0 The animation index is < 0." );
            }
            currentAction = index;
            resetAnimation();
        }
    }

    public final void setPosition( int p_x, int p_y )
    {
        x = p_x;
        y = p_y;
    }

    public static final void clearLayers()
    {
        // Only the heads are nulled; sprites keep their nextSprite links until play assigns new
        // ones.
        for ( int i = 0; i < layers.length; i++ )
        {
            layers[i] = null;
        }
    }

    /**
     * Layers are stepped from 0 to 4, and each list from head to tail.
     */
    public static final void updateAll()
    {
        for ( int i = 0; i < layers.length; i++ )
        {
            for ( Sprite pSprite = layers[i]; pSprite != null; pSprite = pSprite.nextSprite )
            {
                pSprite.update();
            }
        }
    }

    public static final void paintLayer( Graphics g, int layer )
    {
        // Sprites are painted in list order, so higher-priority sprites in a layer are drawn over
        // lower ones.
        for ( Sprite pSprite = layers[layer]; pSprite != null; pSprite = pSprite.nextSprite )
        {
            pSprite.paint( g );
        }
    }

    public final void play( int pLayermanager, String fileName, int line )
    {
        name = fileName;
        this.line = line;
        if ( pLayermanager < 0 || pLayermanager >= 5 )
        {
            System.out
            .println( "Assert failed at X:\\newyorklive\\source\\java\\Sprite_Player.jpp : 62: layer_priority >= 0 && layer_priority < kDisplayList_LayerPriorityCount layer_priority: " + pLayermanager );
        }
        // Every layer is searched, so a sprite already in any list is rejected rather than linked
        // twice, which could create a cycle.
        for ( int i = 0; i < layers.length; i++ )
        {
            for ( Sprite pSprite = layers[i]; pSprite != null; pSprite = pSprite.nextSprite )
            {
                if ( this == pSprite )
                {
                    System.out.println( "This instance of Sprite is already played, file: " + fileName + " line: " + line );
                    return;
                }
            }
        }
        // Insert into the layer's list, kept sorted by ascending priority
        Sprite pCurrent = layers[pLayermanager];
        if ( pCurrent == null )
        {
            nextSprite = null;
            layers[pLayermanager] = this;
            return;
        }
        // With a single entry, an equal priority goes before the existing sprite.
        if ( pCurrent.nextSprite == null )
        {
            if ( priority <= pCurrent.priority )
            {
                nextSprite = pCurrent;
                layers[pLayermanager] = this;
            }
            else
            {
                pCurrent.nextSprite = this;
                nextSprite = null;
            }
            return;
        }
        Sprite pPrevious = null;
        pCurrent = layers[pLayermanager];
        // The walk stops at the first strictly higher priority, so equal priorities go after
        // existing ones: inserting 3 into 1, 3, 3, 5 lands between the second 3 and the 5.
        while ( pCurrent != null )
        {
            if ( priority < pCurrent.priority )
            {
                break;
            }
            pPrevious = pCurrent;
            pCurrent = pCurrent.nextSprite;
        }
        nextSprite = pCurrent;
        // No earlier node means the new sprite has the lowest priority and becomes the head.
        if ( pPrevious == null )
        {
            layers[pLayermanager] = this;
            return;
        }
        pPrevious.nextSprite = this;
    }

    /**
     * Draws monospaced text with each character centred in a cell of p_nSpaceWidth. For "abc" with
     * width 10, centring (flag 1) gives nWidth 30, so the first cell centre is p_x - 15 + 5 = p_x
     * - 10; flag 8 right-aligns instead.
     */
    public final void drawString( Graphics g, String pString, int p_x, int p_y, int p_nSpaceWidth, int typeFlags )
    {
        int nX = p_x;
        int nWidth = pString.length() * p_nSpaceWidth;
        if ( ( typeFlags & 8 ) != 0 )
        {
            nX -= nWidth;
        }
        else if ( ( typeFlags & 1 ) != 0 )
        {
            nX -= nWidth >> 1;
        }
        nX += p_nSpaceWidth >> 1;
        for ( int i = 0; i < pString.length(); i++ )
        {
            // Each character is drawn alone with flag 1 so it is centred on nX.
            drawChars( g, pString, i, 1, nX, p_y, 0, 0 | 1 );
            nX += p_nSpaceWidth;
        }
    }

    public final void drawStringAligned( Graphics g, String pString, int left, int top, int p_anTabulators, int typeFlags )
    {
        drawChars( g, pString, 0, pString.length(), left, top, p_anTabulators, typeFlags );
    }

    /**
     * Draws text from offset for len characters using glyph frames. Alignment uses the width up to
     * the first '|', and each '|' re-aligns against the width of the next line and moves down by
     * p_anTabulators.
     */
    public final void drawChars( Graphics g, String pString, int offset, int len, int left, int top, int p_anTabulators, int typeFlags )
    {
        if ( len == 0 )
        {
            return;
        }
        int nEnd = Math.min( offset + len, pString.length() );
        int nOriginalX = left;
        int nWidth = measureText( pString, offset, len );
        // Flag 0x4000 starts in shadow mode. Flag 0x20000 replays the '¤' toggles that come before
        // offset, so a substring drawn by wrapTextRange resumes in the right mode.
        boolean bShadowMode = ( typeFlags & 0x4000 ) != 0;
        if ( ( typeFlags & 131072 ) != 0 )
        {
            for ( int i = 0; i < offset; i++ )
            {
                if ( pString.charAt( i ) == '\244' )
                {
                    bShadowMode = !bShadowMode;
                }
            }
        }
        boolean bUnderlineMode = false;
        if ( ( typeFlags & 8 ) != 0 )
        {
            left -= nWidth;
        }
        else if ( ( typeFlags & 1 ) != 0 )
        {
            left -= nWidth >> 1;
        }
        for ( int i = offset; i < nEnd; i++ )
        {
            int index;
            char character = pString.charAt( i );
            int nAddex = 1;
            switch ( character )
            {
                default:
                    // Glyphs are stored as frames starting at '!'
                    if ( ( character - 33 ) < dataSprite.channelInfo.length && character >= 33 )
                    {
                        index = character - 33;
                        // A glyph advances by 1 plus its charWidth, and by one more in shadow
                        // mode, where it is drawn a second time one pixel to the right.
                        nAddex += charWidth( character );
                        paintFrame( g, index, left, top, 0 );
                        if ( bShadowMode )
                        {
                            paintFrame( g, index, left + 1, top, 0 );
                            nAddex++;
                        }
                    }
                    else
                    {
                        // Characters without a glyph frame still advance 5 pixels, the same as a
                        // space.
                        nAddex += 4;
                    }
                    break;
                case 164: // '¤'
                    bShadowMode = !bShadowMode;
                    continue;
                case 32: // ' '
                    nAddex += 4;
                    break;
                case 124: // '|'
                    // measureText stops at the next '|', so only this new line is measured for
                    // alignment.
                    int nSpaceToEnd = measureText( pString, i + 1, nEnd - i - 1 );
                    if ( ( typeFlags & 8 ) != 0 )
                    {
                        left = nOriginalX - nSpaceToEnd;
                    }
                    else if ( ( typeFlags & 1 ) != 0 )
                    {
                        left = nOriginalX - ( nSpaceToEnd >> 1 );
                    }
                    else
                    {
                        left = nOriginalX;
                    }
                    top += p_anTabulators;
                    continue;
                case 95: // '_'
                    bUnderlineMode = !bUnderlineMode;
                    continue;
                case 92: // '\\'
                    continue;
            }
            // Underline draws a one-pixel line across the character's advance, one pixel below
            // top, in the colour value currentAction, then restores the previous colour.
            if ( bUnderlineMode )
            {
                int nOriginalColor = g.getColor();
                g.setColor( currentAction );
                g.drawLine( left, top + 1, ( left + nAddex ) - 1, top + 1 );
                g.setColor( nOriginalColor );
            }
            left += nAddex;
        }
    }

    public final int drawWrappedText( Graphics g, String pString, int left, int top, int width, int max_lines, int p_anTabulators, int typeFlags )
    {
        return wrapTextRange( g, pString, 0, pString.length(), left, top, width, max_lines, p_anTabulators, typeFlags, true );
    }

    public final int wrapText( Graphics g, String string, int left, int top, int maxWidth, int maxHeight, int lineHeight, int typeFlags, boolean stopAtNewLine )
    {
        return wrapTextRange( g, string, 0, string.length(), left, top, maxWidth, maxHeight, lineHeight, typeFlags, stopAtNewLine );
    }

    public final int wrapTextDefault( Graphics g, String string, int offset, int length, int left, int top, int maxWidth, int maxHeight, int lineHeight, int typeFlags )
    {
        return wrapTextRange( g, string, offset, length, left, top, maxWidth, maxHeight, lineHeight, typeFlags, true );
    }

    /**
     * Breaks text into lines no wider than width and draws each line with drawChars until the next
     * line's top reaches top + height. nNewLineOffs holds the line width up to the last break
     * point and nAddex the width of the current word. Returns the line count when flag 0x10000 is
     * set. Otherwise it returns the offset of the first undrawn character if space runs out or a
     * '/' ends the block, and -1 when everything was drawn.
     */
    public final int wrapTextRange( Graphics g, String pString, int offset, int len, int left, int top, int width, int height, int lineSpacing, int fileFlags, boolean bUseSlash )
    {
        int endOffs = Math.min( pString.length(), offset + len );
        int i;
        int nLastSpaceX = 0;
        int nNewLineOffs = 0;
        int nAddex = 0;
        int nLines = 0;
        int nLastLineDrawed = offset;
        int height_local = top + height;
        boolean bEndedUponNewLine = false;
        boolean bEndedOnSlash = false;
        // Only count the lines, without drawing
        boolean bCountOnly = ( fileFlags & 65536 ) != 0;
        boolean bShadowMode = ( fileFlags & 16384 ) != 0;
        // Shadow toggles before offset are replayed so widths match the mode drawChars will use.
        for ( i = 0; i < offset; i++ )
        {
            if ( pString.charAt( i ) == '\244' )
            {
                bShadowMode = !bShadowMode;
            }
        }
        // The first line is drawn at top + lineSpacing, and the bottom check uses the same
        // advanced value.
        top += lineSpacing;
        for ( i = offset; i < endOffs; i++ )
        {
            char character = pString.charAt( i );
            int nCharWidth = 0;
            boolean bReturnOnWordWrap = ( fileFlags & 4 & 8 ) != 0;
            switch ( character )
            {
                default:
                    nCharWidth++;
                    nCharWidth += charWidth( character );
                    if ( bShadowMode )
                    {
                        nCharWidth++;
                    }
                    break;
                case 164: // '¤'
                    bShadowMode = !bShadowMode;
                    break;
                // With bUseSlash set, '/' ends the current line and, through bEndedOnSlash, ends
                // the whole call after that line.
                case 47: // '/'
                    if ( bUseSlash )
                    {
                        bEndedUponNewLine = true;
                        bEndedOnSlash = true;
                        bReturnOnWordWrap = false;
                        nLastSpaceX = i;
                        nAddex = 0;
                        break;
                    }
                    // fall through
                case 32: // ' '
                    // A space commits the pending word plus a 5-pixel space to the line width.
                    nNewLineOffs += nAddex + 4 + 1;
                    nLastSpaceX = i;
                    nAddex = 0;
                    break;
                case 124: // '|'
                    bEndedUponNewLine = true;
                    nLastSpaceX = i;
                    nAddex = 0;
                    bReturnOnWordWrap = false;
                    break;
                case 95: // '_'
                case 92: // '\\'
                    break;
            }
            nAddex += nCharWidth;
            boolean bLastCharacterCase = i == endOffs - 1;
            // With width 20, glyph advance 4 and text "ab cd e", the 'd' makes 13 + 8 = 21, so
            // "ab" is drawn and the next line starts at 'c'. nAddex keeps the 8 pixels of "cd",
            // and the final 'e' draws "cd e".
            if ( ( nNewLineOffs + nAddex ) > width )
            {
                bEndedUponNewLine = true;
            }
            if ( bLastCharacterCase )
            {
                // The last character forces a final line that runs to the end of the text,
                // overriding any earlier break point.
                nLastSpaceX = i + 1;
                bEndedUponNewLine = true;
                bReturnOnWordWrap = false;
            }
            if ( bEndedUponNewLine )
            {
                nLines++;
                if ( !bReturnOnWordWrap && ( nLastSpaceX - nLastLineDrawed ) > 0 && !bCountOnly )
                {
                    // The 0x20000 flag lets drawChars replay shadow toggles up to the line start.
                    drawChars( g, pString, nLastLineDrawed, nLastSpaceX - nLastLineDrawed, left, top, 0, fileFlags | 0x20000 );
                }
                // The +1 skips the space, '|' or '/' that ended the line.
                nLastLineDrawed = nLastSpaceX + 1;
                nNewLineOffs = 0;
                bEndedUponNewLine = false;
                top += lineSpacing;
                if ( top >= height_local || bEndedOnSlash )
                {
                    if ( bCountOnly )
                    {
                        return nLines;
                    }
                    if ( nLastLineDrawed < endOffs )
                    {
                        return nLastLineDrawed;
                    }
                    return -1;
                }
            }
        }
        if ( bCountOnly )
        {
            return nLines;
        }
        return -1;
    }

    /**
     * Returns the glyph's width, read from the last channel of frame character - 33: the channel's
     * fields 2 and 5 select a module entry, and that entry's byte field 2 is the width. Characters
     * below 33, beyond the frame count or with empty frames count as 4.
     */
    public final int charWidth( int character )
    {
        if ( ( ( character < 33 ) || ( ( character - 33 ) >= dataSprite.channelInfo.length ) ) || ( character < 33 ) )
        {
            return 4;
        }
        if ( dataSprite.channelInfo[character - 33].length == 0 )
        {
            return 4;
        }
        int nIndex = dataSprite.channelInfo[character - 33][dataSprite.channelInfo[character - 33].length - 1];
        int nModuleIndex = DataSprite.getChannelField( nIndex, 2 );
        int nChannelIndex = DataSprite.getChannelField( nIndex, 5 );
        int nModuleData = dataSprite.modules[nModuleIndex][nChannelIndex];
        int nModuleOffset = DataSprite.getByteField( nModuleData, 2 );
        return nModuleOffset;
    }

    public final int textWidth( String pString )
    {
        return measureText( pString, 0, pString.length() );
    }

    /**
     * Uses the same width rule as drawChars: a glyph counts 1 + charWidth (+1 in shadow), a space
     * counts 5, and '_', '\\' and '¤' count 0. Measuring stops at the first '|', so the result is
     * the width of one line only. Shadow mode always starts off here.
     */
    public final int measureText( String pString, int p_offset, int p_length )
    {
        int nWidth = 0;
        int nEnd = Math.min( pString.length(), p_offset + p_length );
        boolean bShadowMode = false;
        for ( int i = p_offset; i < nEnd; i++ )
        {
            char character = pString.charAt( i );
            switch ( character )
            {
                case 124: // '|'
                    return nWidth;

                case 164: // '¤'
                    bShadowMode = !bShadowMode;
                    break;

                case 32: // ' '
                    nWidth += 1;
                    nWidth += 4;
                    // fall through

                case 95: // '_'
                case 92: // '\\'
                    break;

                default:
                    nWidth++;
                    nWidth += charWidth( character );
                    if ( bShadowMode )
                    {
                        nWidth++;
                    }
                    break;
            }
        }

        return nWidth;
    }
}
