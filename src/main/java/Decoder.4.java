/*
 * Holds, in static fields, the state and drawing for several menu screens on one Canvas. These are
 * a four-part palette editor, a loader for a packed binary record table, a held-key point
 * distributor, and four screen handlers: a scrolling credits-style text, a paged help text, an
 * eight-card grid and a seven-row paged list. Each screen handler takes an event code n: 2 loads
 * resources and resets counters, 0 reads input, 1 paints, 3 frees what 2 loaded, and 4 (where
 * handled) forces a repaint on return. Input is edge-detected as keys & ~prevKeys. The text and
 * card screens share textOffset, nextOffset, bonusCounter and pageHistory, so each must reset them
 * in its event 2. Resources are always locked and then reloadResources is called before use, and
 * unlocked and reloaded again when released.
 */
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Decoder extends Canvas implements Runnable {
  /**
   * Bitmask of keys held last frame; masking keys with its complement leaves only the keys newly
   * pressed this frame.
   */
  public static int prevKeys;
  public static int keys;
  public static int gameState;
  public static int nextGameState;
  /**
   * Elapsed time per frame, subtracted from the anchorTime and animFrame2 countdowns.
   */
  public static int frameDelta = 0;
  public static int stateTimer;
  public static boolean inited = false;
  private static Graphics graphics2;
  private static int cameraLimit = 2000;
  /**
   * Screen id per stack depth; a handler at depth n2 forwards events to viewStateArr[n2 - 1], the
   * screen below it.
   */
  private static int[] viewStateArr = new int[8];
  private static int viewStateDepth = 0;
  public static String[] messages = new String[9];
  public static int[][][] frames;
  public static int[][][] animFrames2;
  public static byte[][] pageData;
  public static String[] menuStrings;
  private static String[] menuItems;
  private static String[] optionItems;
  private static String[] buttonLabels;
  private static String[] hintStrings;
  private static int selectedIndex;
  private static String[] infoStrings;
  private static String[] tipStrings;
  public static int difficulty2 = 2;
  private static boolean needsRedraw;
  private static int scrollPos;
  private static int scrollMax;
  private static Sprite2 iconPointer;
  private static boolean redrawPending;
  private static boolean busy;
  private static boolean bUnLied;
  private static String currentLabel;
  private static String labelOff;
  /**
   * One choice index per slot 0..2, used to index frames and animFrames2.
   */
  private static int[] cursor;
  private static Sprite2 defaultPanel;
  /**
   * Four digits, each kept in 0..7 by wrapping; digit 1 is the shared palette and also selects the
   * pageData row.
   */
  private static byte[] cursorDigits;
  /**
   * Packed colours indexed like cursorDigits, so computeColor slot 0 writes index 0, and slots 1
   * and 2 write indices 2 and 3.
   */
  private static int[] colors;
  /**
   * Current part of the palette editor, clamped to 0..3.
   */
  private static int cursorOffset;
  private static byte[] bonusData;
  public static byte[] counts;
  public static short[] enabledFlags;
  public static short[] minValues;
  public static byte[] bonusA;
  public static byte[] bonusB;
  public static byte[] bonusC;
  public static byte[] bonusD;
  public static short[][] layouts;
  public static short[][] cardData;
  private static int curSlot;
  /**
   * Pool of points that adjustValue moves into and out of localSkillPointValues2[curSlot].
   */
  private static int countdown;
  /**
   * Key-repeat delay, reset to 500 after each applied step and counted down by frameDelta.
   */
  private static int animFrame2;
  private static boolean repeatActive;
  private static String[] loseMessages;
  private static int exitCounter;
  private static int pointCounter;
  private static int anchorTime;
  private static String helpText;
  private static int cancelIndex;
  private static short[] pageHistory;
  /**
   * Number of offsets saved in pageHistory, which is also the next slot to write.
   */
  private static short bonusCounter;
  private static int textOffset;
  /**
   * Start of the following page as returned by drawPage; -1 means there is no further page, which
   * hides the forward arrow and blocks forward paging.
   */
  private static int nextOffset;
  /**
   * One entry per grid card; a nonzero entry shows the card icon and lets the card be opened.
   */
  private static byte[] flags = new byte[8];
  private static int selectedCard;
  private static Sprite2 detailPanel;
  private static boolean titleDirty;
  private static int pageCounter;
  private static int pageTotal;
  private static boolean filtered;
  private static int selectedIndex2;
  private static Sprite2 arrowIcons;
  public static int screenX;
  public static int screenY;
  private static Stack screenStack = new Stack<>();
  private static int state;
  private static int lastSelection;
  public static Sprite2 bottomBar;
  private static char inputChar;
  private static Sprite2 font;
  private static Sprite2 smallFont;
  private static short[] localSkillPointValues2;
  private static byte[] levels;
  public static short[][] cardTable;
  public static short[][] entryFrames;
  public static long[] cardTimes;
  public static int cardTotal;

  // Up/down moves between the parts, left/right cycles the palette of the current part.
  public final void process() {
    // Marks a palette change, so that colours are recomputed only after a left/right step and not
    // after moving between parts.
    boolean bl = false;
    // Tests only keys that went down this frame, so holding a key moves the part once.
    if ((Decoder.keys & ~Decoder.prevKeys & 131076) != 0) {
      handleKey(27, true);
      // bUnLied reflects the position before the move: it is true when the offset was 0 or 3,
      // whichever direction is pressed.
      bUnLied = false;
      if (Decoder.cursorOffset == 0 || Decoder.cursorOffset == 3) {
        bUnLied = true;
      }
      // Clamps instead of wrapping, so pressing this at part 0 leaves the offset at 0.
      Decoder.cursorOffset = Math.max(Decoder.cursorOffset - 1, 0);
    } else if ((Decoder.keys & ~Decoder.prevKeys & 1048832) != 0) {
      handleKey(27, true);
      bUnLied = false;
      if (Decoder.cursorOffset == 0 || Decoder.cursorOffset == 3) {
        bUnLied = true;
      }
      Decoder.cursorOffset = Math.min(Decoder.cursorOffset + 1, 3);
    } else if ((Decoder.keys & ~Decoder.prevKeys & 262160) != 0) {
      handleKey(27, true);
      // Wraps downward: a digit of 0 becomes -1 and then 7.
      Decoder.cursorDigits[Decoder.cursorOffset] = (byte)(Decoder.cursorDigits[Decoder.cursorOffset] - 1);
      if (Decoder.cursorDigits[Decoder.cursorOffset] < 0) {
        Decoder.cursorDigits[Decoder.cursorOffset] = 7;
      }
      bl = true;
    } else if ((Decoder.keys & ~Decoder.prevKeys & 524352) != 0) {
      handleKey(27, true);
      // Wraps upward: a digit of 7 becomes 8 and then 0.
      Decoder.cursorDigits[Decoder.cursorOffset] = (byte)(Decoder.cursorDigits[Decoder.cursorOffset] + 1);
      if (Decoder.cursorDigits[Decoder.cursorOffset] >= 8) {
        Decoder.cursorDigits[Decoder.cursorOffset] = 0;
      }
      bl = true;
    } else if ((Decoder.keys & 49152) == 0) {
      Decoder.redrawPending = Decoder.needsRedraw;
    }
    if (bl) {
      // Part 1 repaints the whole panel and takes its colour from pageData. Parts 0, 2 and 3 map
      // to computeColor slots 0, 1 and 2; for example, offset 3 becomes slot 2, which reads
      // cursorDigits[3] and writes colors[3].
      if (Decoder.cursorOffset == 1) {
        Decoder.defaultPanel.setPalette(Decoder.cursorDigits[1]);
        Decoder.updateColorFromPage();
      } else {
        Decoder.defaultPanel.setPartPalette(Decoder.bonusData[Decoder.cursorOffset], Decoder.cursorDigits[Decoder.cursorOffset], Decoder.cursorDigits[1]);
        Decoder.computeColor(Decoder.cursorOffset < 1 ? Decoder.cursorOffset : Decoder.cursorOffset - 1);
      }
    }
  }

  public final void fillDisplayData() {
    // busy selects table set 0, otherwise set 1. ops takes digits 0, 2 and 3 and difficulty takes
    // digit 1, matching the part/slot mapping used by computeColor.
    DisplayData.digits = new byte[]{(byte)Decoder.cursor[0], (byte)Decoder.cursor[1], (byte)Decoder.cursor[2]};
    DisplayData.values = new int[]{Decoder.frames[Decoder.busy ? 0 : 1][0][Decoder.cursor[0]], Decoder.frames[Decoder.busy ? 0 : 1][1][Decoder.cursor[1]], Decoder.frames[Decoder.busy ? 0 : 1][2][Decoder.cursor[2]]};
    DisplayData.rgb = new int[]{Decoder.animFrames2[Decoder.busy ? 0 : 1][0][Decoder.cursor[0]], Decoder.animFrames2[Decoder.busy ? 0 : 1][1][Decoder.cursor[1]], Decoder.animFrames2[Decoder.busy ? 0 : 1][2][Decoder.cursor[2]], 5266004};
    DisplayData.ops = new byte[]{Decoder.cursorDigits[0], Decoder.cursorDigits[2], Decoder.cursorDigits[3]};
    DisplayData.difficulty = Decoder.cursorDigits[1];
    DisplayData.mode = Decoder.busy ? 0 : 1;
    DisplayData.title = Decoder.busy ? Decoder.labelOff : Decoder.currentLabel;
  }

  public static final void allocateIndexMap() {
    // Only allocates counts; loadTable allocates it too, before filling the other tables.
    Decoder.counts = new byte[29];
  }

  public static final void loadTable() {
    Decoder.counts = new byte[29];
    // Resource 11 is locked and reloaded before its bytes are read, then unlocked once the fields
    // have been copied into the static arrays.
    Decoder.lockResource(11);
    Decoder.reloadResources();
    byte[] byArray = (byte[])Decoder.getByteResource(11);
    int n = 0;
    // One leading count byte, then 16 bytes per record: two shorts, four bytes and four shorts.
    // For example, 3 records take 1 + 48 = 49 bytes.
    int n2 = (byte)Decoder.readUnsignedByte(byArray, n++);
    Decoder.enabledFlags = new short[n2];
    Decoder.minValues = new short[n2];
    Decoder.bonusA = new byte[n2];
    Decoder.bonusB = new byte[n2];
    Decoder.bonusC = new byte[n2];
    Decoder.bonusD = new byte[n2];
    Decoder.layouts = new short[n2][2];
    Decoder.cardData = new short[n2][2];
    // Every read advances n by the width it consumed, so the fields must be read in exactly this
    // order.
    for (int i = 0; i < n2; ++i) {
      Decoder.enabledFlags[i] = (short)Decoder.readUnsignedShort(byArray, n);
      n += 2;
      Decoder.minValues[i] = (short)Decoder.readUnsignedShort(byArray, n);
      n += 2;
      Decoder.bonusA[i] = (byte)Decoder.readUnsignedByte(byArray, n++);
      Decoder.bonusB[i] = (byte)Decoder.readUnsignedByte(byArray, n++);
      Decoder.bonusC[i] = (byte)Decoder.readUnsignedByte(byArray, n++);
      Decoder.bonusD[i] = (byte)Decoder.readUnsignedByte(byArray, n++);
      Decoder.layouts[i][0] = (short)Decoder.readUnsignedShort(byArray, n);
      n += 2;
      Decoder.layouts[i][1] = (short)Decoder.readUnsignedShort(byArray, n);
      n += 2;
      Decoder.cardData[i][0] = (short)Decoder.readUnsignedShort(byArray, n);
      n += 2;
      Decoder.cardData[i][1] = (short)Decoder.readUnsignedShort(byArray, n);
      n += 2;
    }
    Decoder.unlockResource(11);
    Decoder.reloadResources();
  }

  public final void drawFrame() {
    // The background rectangle is filled before the panel is painted, so the panel ends up drawn
    // over it.
    Decoder.graphics2.setColor(10074060);
    Decoder.graphics2.fillRect(64, 222, 60, 114);
    Decoder.defaultPanel.paint(Decoder.graphics2);
  }

  /**
   * Finds a colour in two lookups. The frames entry for the slot's current choice gives a sprite,
   * and that sprite's headerWords, indexed by the slot's palette digit minus 1, give a second
   * sprite whose data holds three-byte colour entries. Entry 13 is read for slots 0 and 2 and
   * entry 10 for slot 1, so slot 0 reads bytes 39..41. A digit of 0 gives -1, which is wrapped to
   * 7.
   */
  public static final void computeColor(int slot) {
    Sprite sprite;
    int spriteId = Decoder.frames[Decoder.busy ? 0 : 1][slot][Decoder.cursor[slot]];
    (sprite = Sprite.load(spriteId)).loadBody();
    int[] headerWords = sprite.headerWords;
    int palette = Decoder.cursorDigits[slot < 1 ? slot : slot + 1] - 1;
    if (palette < 0) {
      palette = 7;
    }
    spriteId = headerWords[palette];
    (sprite = Sprite.load(spriteId)).loadBody();
    byte[] body = sprite.data;
    int colorIndex = 0;
    switch (slot) {
      case 0: {
        colorIndex = 13;
        break;
      }
      case 1: {
        colorIndex = 10;
        break;
      }
      case 2: {
        colorIndex = 13;
        break;
      }
      default:
        break;
    }
    int offset = colorIndex * 3;
    // Packs the three bytes as red, green and blue into one int; & 0xFF stops negative bytes from
    // sign-extending into the higher bits.
    Decoder.colors[slot < 1 ? slot : slot + 1] = ((body[offset] & 0xFF) << 16) + ((body[offset + 1] & 0xFF) << 8) + (body[offset + 2] & 0xFF);
  }

  public static final void updateColorFromPage() {
    // Bytes 3..5 of the row chosen by the shared palette digit are packed the same way into
    // colors[1].
    byte[] byArray = Decoder.pageData[Decoder.cursorDigits[1]];
    Decoder.colors[1] = (byArray[3] & 0xFF) << 16 | (byArray[4] & 0xFF) << 8 | byArray[5] & 0xFF;
  }

  public final void adjustValue(int keyMask, int n) {
    // Acts only while a key in keyMask is held. The first step needs a fresh press; once
    // animFrame2 has run down to 0, repeatActive lets a step happen on every frame.
    if ((Decoder.keys & keyMask) != 0) {
      handleKey(27, true);
      animFrame2 -= Decoder.frameDelta;
      if (animFrame2 <= 0) {
        repeatActive = true;
      }
      if ((Decoder.keys & ~Decoder.prevKeys & keyMask) != 0 || repeatActive) {
        // A step is applied only when the pool can cover it. For example, n = +2 with countdown 5
        // and a slot value of 3 gives slot 5 and countdown 3.
        if (countdown - n >= 0) {
          if (localSkillPointValues2[Decoder.curSlot] + n >= 0) {
            localSkillPointValues2[Decoder.curSlot] = (short)(localSkillPointValues2[Decoder.curSlot] + n);
            countdown -= n;
          } else {
            localSkillPointValues2[Decoder.curSlot] = (short)countdown;
            countdown = 0;
          }
          // Each applied step restarts the 500 repeat delay.
          animFrame2 = 500;
        } else {
          countdown = localSkillPointValues2[Decoder.curSlot];
          localSkillPointValues2[Decoder.curSlot] = 0;
        }
        Decoder.redrawPending = true;
      }
    }
  }

  // Scrolling text screen; the version of the MIDlet is appended to line 7.
  private void updateState(int n, int n2, int[] nArray) {
    // Event 0 is passed on to the screen below so it keeps updating. Scrolling and exit only run
    // when this screen is on top.
    if (n == 0) {
      this.dispatchScreenEvent(n2 - 1, viewStateArr[n2 - 1], 0, nArray);
      if (n2 == viewStateDepth) {
        // Every 50 time units the text rises 4 pixels. At 28 pixels, one line spacing,
        // pointCounter resets and exitCounter moves on one line. Holding any key advances a whole
        // line on each tick.
        anchorTime -= Decoder.frameDelta;
        if (anchorTime <= 0) {
          anchorTime = 50;
          pointCounter += 4;
          if (pointCounter >= 28 || Decoder.keys != 0) {
            pointCounter = 0;
            exitCounter++;
          }
        }
        // Leaves on a fresh 16384 press, or once exitCounter has passed the last line.
        if ((Decoder.keys & ~Decoder.prevKeys & 16384) != 0 || exitCounter >= Decoder.loseMessages.length) {
          this.popScreen(true);
        }
      }
    } else if (n == 1) {
      // The header is drawn with the full clip. The clip then starts at y 50, so scrolled lines
      // cannot draw over the header.
      Decoder.graphics2.setClip(0, 0, 352, 416);
      this.drawMessageScreen(-1, getStringResource(655492));
      Decoder.graphics2.setClip(0, 50, 352, 416);
      // Text starts at y 140 minus the pixel offset; at most 18 lines are drawn, starting at line
      // exitCounter, 28 pixels apart.
      int n3 = 140 - pointCounter;
      for (int i = 0; i < 18 && exitCounter + i < Decoder.loseMessages.length; ++i) {
        String string = Decoder.loseMessages[exitCounter + i];
        Decoder.font.drawString(Decoder.graphics2, string, 176, n3, 20, 1);
        n3 += 28;
      }
      // The bottom band is filled after the text, so lines that scroll below 360 are covered
      // before the soft keys are drawn.
      Decoder.graphics2.setColor(18568);
      Decoder.graphics2.fillRect(0, 360, 352, 56);
      this.drawSoftKeys(Decoder.smallFont, 1, -1);
      if (Decoder.bottomBar != null) {
        Decoder.bottomBar.paintFrame(Decoder.graphics2, 5, 46, 88, 0);
      }
    } else if (n == 2) {
      lockResource(3);
      reloadResources();
      byte[][] byArray;
      // Each byte array becomes a String using the platform default charset.
      Decoder.loseMessages = new String[(byArray = (byte[][])getResourceObject(3)).length];
      for (int i = 0; i < byArray.length; ++i) {
        Decoder.loseMessages[i] = new String(byArray[i]);
      }
      String string = Decoder.loseMessages[7];
      Decoder.loseMessages[7] = new StringBuffer().append(string).append(" ").append(((MIDlet)GloftNYN.midlet).getAppProperty("MIDlet-Version")).toString();
      exitCounter = 0;
      pointCounter = 0;
      // The first scroll step waits 1500 instead of 50.
      anchorTime = 1500;
    } else if (n == 3) {
      unlockResource(3);
      reloadResources();
      Decoder.loseMessages = null;
    }
  }

  private void updateTextInput(int n, int n2, int[] nArray) {
    if (n == 0) {
      // Only the top screen reacts to keys.
      if (n2 == viewStateDepth) {
        // Paging back pops the previously saved start offset; at bonusCounter 0 nothing changes.
        if ((Decoder.keys & ~Decoder.prevKeys & 131076) != 0) {
          if (bonusCounter - 1 >= 0) {
            textOffset = pageHistory[--bonusCounter];
          }
          Decoder.needsRedraw = true;
        } else if ((Decoder.keys & ~Decoder.prevKeys & 1048832) != 0) {
          // Paging forward saves the current offset. History is capped at 20: when bonusCounter
          // reaches 20 it drops back to 19, so further pages overwrite slot 19.
          if (nextOffset != -1) {
            pageHistory[bonusCounter++] = (short)textOffset;
            if (bonusCounter == 20) {
              bonusCounter--;
            }
            textOffset = nextOffset;
          }
          Decoder.needsRedraw = true;
        }
        if ((Decoder.keys & ~Decoder.prevKeys & 16384) != 0) {
          this.popScreen(true);
        }
      }
    } else if (n == 4) {
      Decoder.needsRedraw = true;
    } else if (n == 1) {
      // Repaints only when needsRedraw or inited is set, then clears needsRedraw.
      if (Decoder.needsRedraw || Decoder.inited) {
        this.drawMessageScreen(-1, getStringResource(655491));
        nextOffset = Decoder.font.drawPage(Decoder.graphics2, Decoder.helpText, textOffset, Decoder.helpText.length(), 24, 128, 296, 216, 20, 0);
        // The down arrow shows when more text follows, and the up arrow when the page does not
        // start at offset 0.
        if (nextOffset != -1) {
          Decoder.arrowIcons.paintFrame(Decoder.graphics2, 101, 176, 352, 0);
        }
        if (textOffset != 0) {
          Decoder.arrowIcons.paintFrame(Decoder.graphics2, 102, 176, 124, 0);
        }
        if (Decoder.bottomBar != null) {
          Decoder.bottomBar.paintFrame(Decoder.graphics2, 4, 46, 88, 0);
        }
        this.drawSoftKeys(Decoder.font, 1, -1);
        Decoder.needsRedraw = false;
      }
    } else if (n == 2) {
      lockResource(5);
      reloadResources();
      // The three strings are joined while resource 5 is locked; the joined copy is kept after the
      // unlock.
      Decoder.helpText = new StringBuffer().append(getStringResource(327680)).append(getStringResource(327681)).append(getStringResource(327682)).toString();
      unlockResource(5);
      reloadResources();
      textOffset = 0;
      pageHistory = new short[20];
      bonusCounter = 0;
      Decoder.needsRedraw = true;
      // arrowIcons is created once and kept for later entries into this screen.
      if (Decoder.arrowIcons == null) {
        Decoder.arrowIcons = new Sprite2(7370620);
      }
    } else if (n == 3) {
      Decoder.helpText = null;
      pageHistory = null;
      Decoder.needsRedraw = true;
    }
  }

  private void updateCardGrid(int n, int n2, int[] nArray) {
    if (n == 0) {
      this.dispatchScreenEvent(n2 - 1, viewStateArr[n2 - 1], 0, nArray);
      // Any fresh press is handled and then forces a full repaint.
      if (n2 == viewStateDepth && (Decoder.keys & ~Decoder.prevKeys) != 0) {
        if ((Decoder.keys & ~Decoder.prevKeys & 262160) != 0) {
          // cancelIndex wraps over the eight cards. Changing card discards that card's page
          // history and returns its text to the start.
          Decoder.cancelIndex = Decoder.cancelIndex - 1 < 0 ? 7 : Decoder.cancelIndex - 1;
          bonusCounter = 0;
          textOffset = 0;
        } else if ((Decoder.keys & ~Decoder.prevKeys & 524352) != 0) {
          Decoder.cancelIndex = Decoder.cancelIndex + 1 < 8 ? Decoder.cancelIndex + 1 : 0;
          bonusCounter = 0;
          textOffset = 0;
        } else if ((Decoder.keys & ~Decoder.prevKeys & 131076) != 0) {
          if (bonusCounter - 1 >= 0) {
            textOffset = pageHistory[--bonusCounter];
          }
        } else if ((Decoder.keys & ~Decoder.prevKeys & 1048832) != 0) {
          if (nextOffset != -1) {
            pageHistory[bonusCounter++] = (short)textOffset;
            // Same paging as the help text, but capped at 10 to match the pageHistory length set
            // on entry.
            if (bonusCounter == 10) {
              bonusCounter--;
            }
            textOffset = nextOffset;
          }
        } else if ((Decoder.keys & ~Decoder.prevKeys & 2129920) != 0 && Decoder.flags[Decoder.cancelIndex] != 0) {
          this.pushScreen(38, new int[]{Decoder.cancelIndex + 1});
          this.handleKey(26, true);
        } else if ((Decoder.keys & ~Decoder.prevKeys & 16384) != 0) {
          if (Decoder.state != 0) {
            this.popScreen(true);
          } else {
            this.popScreen(true);
          }
        }
        Decoder.needsRedraw = true;
      }
    } else if (n == 1) {
      if (Decoder.needsRedraw) {
        Decoder.graphics2.setClip(0, 0, 352, 416);
        this.drawMessageScreen(-1, getStringResource(655507));
        int n4 = 16;
        // Eight 40-pixel cells start at x 16, so cell i is at 16 + 40i. Locked cells get a filled
        // box with "?".
        for (int i = 0; i < 8; ++i) {
          if (Decoder.flags[i] != 0) {
            Decoder.arrowIcons.paintFrame(Decoder.graphics2, 88 + i, n4 + 20, 132, 0);
          } else {
            Decoder.graphics2.setColor(3381708);
            Decoder.graphics2.fillRect(n4, 112, 40, 40);
            Decoder.font.drawString(Decoder.graphics2, "?", n4 + 20, 140, 0, 1);
          }
          Decoder.graphics2.setColor(18568);
          Decoder.graphics2.drawRect(n4, 112, 39, 39);
          n4 += 40;
        }
        Decoder.graphics2.setColor(16359170);
        // cancelIndex * 20 * 2 + 16 equals the cell x; for example, card 3 gives 136. A second
        // rectangle one pixel outside thickens the highlight.
        Decoder.graphics2.drawRect(Decoder.cancelIndex * 20 * 2 + 16, 112, 39, 39);
        Decoder.graphics2.drawRect(Decoder.cancelIndex * 20 * 2 + 16 - 1, 111, 41, 41);
        if (Decoder.flags[Decoder.cancelIndex] != 0) {
          Decoder.graphics2.setColor(4877733);
          Decoder.graphics2.fillRect(58, 158, 236, 52);
          Decoder.smallFont.drawString(Decoder.graphics2, Decoder.messages[Decoder.cancelIndex + 1], 62, 174, 0, 0);
          this.drawCardInfo(59, 180, Decoder.cancelIndex + 1);
          // The selected card's description comes from string 65536 + cancelIndex and is paged
          // from textOffset inside its box.
          String string = this.formatMessage(getStringResource(65536 + Decoder.cancelIndex), 0, null, 0);
          nextOffset = Decoder.font.drawPage(Decoder.graphics2, string, textOffset, string.length(), 28, 224, 296, 120, 20, 0);
          if (nextOffset != -1) {
            Decoder.arrowIcons.paintFrame(Decoder.graphics2, 101, 176, 346, 0);
          }
          if (textOffset != 0) {
            Decoder.arrowIcons.paintFrame(Decoder.graphics2, 102, 176, 230, 0);
          }
        }
        // The second soft key is shown only when the selected card can be opened.
        this.drawSoftKeys(Decoder.font, 1, Decoder.flags[Decoder.cancelIndex] != 0 ? 5 : -1);
        if (Decoder.bottomBar != null) {
          Decoder.bottomBar.paintFrame(Decoder.graphics2, 2, 46, 88, 0);
        }
        Decoder.needsRedraw = false;
      }
    } else if (n == 2) {
      Decoder.needsRedraw = true;
      textOffset = 0;
      pageHistory = new short[10];
      bonusCounter = 0;
      selectedIndex = 1;
      // Resource 1 stays locked for as long as this screen is active, and is released at event 3.
      lockResource(1);
      reloadResources();
    } else if (n == 3) {
      pageHistory = null;
      unlockResource(1);
      reloadResources();
    }
  }

  public final void drawCardInfo(int n, int n2, int n3) {
    Decoder.graphics2.setColor(16777215);
    // The level is shown as progress out of 125, plus a "level/125" label. The following text is
    // moved 6 pixels further right for three-digit levels; for example, 100 places it at n + 82.
    this.drawProgress(Decoder.levels[n3], 125, null, n, n2);
    Decoder.smallFont.drawString(Decoder.graphics2, new StringBuffer().append(String.valueOf(Decoder.levels[n3])).append("/").append(125).toString(), n, n2 + 24, 0, 4);
    final String string = this.formatMessage(buttonLabels[getLevelIndex(n3)], n3, null, 0);
    Decoder.smallFont.drawString(Decoder.graphics2, string, Decoder.levels[n3] > 99 ? n + 82 : n + 76, n2 + 24, 0, 4);
  }

  // Paged list of seven entries per page; only the selection frame is redrawn when the page is unchanged.
  private void updateListView(int n, int n2, int[] nArray) {
    if (n == 0) {
      if (n2 == viewStateDepth) {
        // Moving forward past pageTotal - 1 wraps to 0, and moving back from 0 wraps to the last
        // entry. Each branch returns, so only one action runs per frame.
        if ((Decoder.keys & ~Decoder.prevKeys & 1573184) != 0) {
          selectedCard = selectedCard + 1 < pageTotal ? selectedCard + 1 : 0;
          return;
        }
        if ((Decoder.keys & ~Decoder.prevKeys & 393236) != 0) {
          selectedCard = selectedCard - 1 < 0 ? pageTotal - 1 : selectedCard - 1;
          return;
        }
        if ((Decoder.keys & ~Decoder.prevKeys & 16384) != 0) {
          this.popScreen(true);
          return;
        }
        // Opening needs at least one entry, and passes this screen's own nArray on to screen 18.
        if ((Decoder.keys & ~Decoder.prevKeys & 2129952) != 0 && pageTotal > 0) {
          Decoder.needsRedraw = true;
          this.handleKey(26, true);
          this.pushScreen(18, nArray);
          return;
        }
      }
    } else if (n == 4) {
      titleDirty = true;
      Decoder.needsRedraw = true;
      lastSelection = selectedCard - 7 * (pageTotal / 7);
    } else if (n == 1) {
      // The title is repainted when flagged, even when this screen is not on top.
      if (titleDirty) {
        this.drawTitle();
        titleDirty = false;
      }
      if (n2 == viewStateDepth) {
        int page;
        // A page change forces a full repaint of the rows.
        if ((page = selectedCard / 7) != Decoder.pageCounter || Decoder.needsRedraw) {
          this.drawTitle();
          Decoder.pageCounter = page;
          Decoder.needsRedraw = true;
        }
        if (Decoder.needsRedraw || lastSelection < 0 || lastSelection > pageTotal) {
          int n7 = 104;
          int n8 = pageTotal / 7;
          // Pages are rounded up: pageTotal 15 gives 15 / 7 = 2, and since 14 < 15 the result is 3
          // pages; page 2 then holds only entry 14.
          int pageCount = n8 + (n8 * 7 < pageTotal ? 1 : 0);
          int first = page * 7;
          int last = Math.min(first + 7, pageTotal);
          for (int i = first; i < last; ++i) {
            // In unfiltered mode, entries are listed from the highest index down.
            int n11 = Decoder.filtered ? findActiveSprite(i) : Decoder.cardTotal - 1 - i;
            if (Decoder.entryFrames[n11][3] != -1) {
              activateSprite(n11);
            }
            Decoder.detailPanel.paintFrame(Decoder.graphics2, Decoder.entryFrames[n11][0], 26, n7 - 4, 0);
            Decoder.graphics2.setColor(i == selectedCard ? 16359170 : 16777215);
            Decoder.graphics2.drawRect(66, n7 + 2, 260, 22);
            Decoder.font.drawString(Decoder.graphics2, new StringBuffer().append("¤").append(Decoder.messages[Decoder.cardTable[n11][1]]).append("¤").toString(), 70, n7 + 20, 0, 0);
            Decoder.font.drawString(Decoder.graphics2, formatMonthDay(Decoder.cardTimes[n11]), 260, n7 + 20, 0, 0);
            if (pageCount > 1) {
              Decoder.arrowIcons.paintFrame(Decoder.graphics2, 101, 248, 356, 0);
              Decoder.arrowIcons.paintFrame(Decoder.graphics2, 102, 284, 356, 0);
            }
            // Rows are 34 pixels apart, starting at y 104.
            n7 += 17 * 2;
          }
          if (pageCount > 0) {
            Decoder.font.drawString(Decoder.graphics2, new StringBuffer().append(getStringResource(2)).append(" ").append(page + 1).append("/").append(pageCount).toString(), 176, 358, 0, 1);
          } else if (pageTotal == 0) {
            Decoder.font.drawString(Decoder.graphics2, getStringResource(6), 176, 208, 0, 1);
          }
          Decoder.bottomBar.paintFrame(Decoder.graphics2, 0, 46, 88, 0);
          this.drawSoftKeys(Decoder.font, 1, 0);
          Decoder.needsRedraw = false;
        } else if (selectedCard != lastSelection && Decoder.cardTotal > 0) {
          Decoder.graphics2.setColor(16777215);
          System.out.println(new StringBuffer().append("s_nLastSel = ").append(lastSelection).toString());
          Decoder.graphics2.drawRect(66, 106 + lastSelection * 17 * 2, 260, 22);
          Decoder.graphics2.setColor(16359170);
          Decoder.graphics2.drawRect(66, 106 + selectedCard % 7 * 17 * 2, 260, 22);
          lastSelection = selectedCard % 7;
        }
      }
    } else if (n == 2) {
      // A nonzero nArray[0] selects the filtered list, whose size comes from countActiveSprites.
      Decoder.filtered = nArray[0] != 0;
      pageTotal = Decoder.filtered ? countActiveSprites() : Decoder.cardTotal;
      selectedCard = 0;
      lastSelection = 0;
      titleDirty = true;
      // The initial selection is the first entry whose frame is 0, converted to its reversed list
      // position; if there is none, it stays at 0.
      for (int i = 0; i < Decoder.cardTotal; ++i) {
        if (Decoder.entryFrames[i][0] == 0) {
          selectedCard = Decoder.cardTotal - 1 - i;
          break;
        }
      }
      selectedIndex2 = selectedCard;
      // detailPanel exists only while this screen is active, and is released at event 3.
      Decoder.detailPanel = new Sprite2(1057272);
      Decoder.needsRedraw = true;
    } else if (n == 3) {
      Decoder.detailPanel.release();
      Decoder.detailPanel = null;
    }
  }

  private void drawTitle() {
    this.drawMessageScreen(-1, getStringResource(3));
    this.drawStatusBar();
  }

  private void drawStatusBar() {
    // Draws the date centred, the time at the right and icon frame 17 or 18, chosen by whether
    // getDateField(0L, 9) is 0.
    Decoder.smallFont.drawString(Decoder.graphics2, formatMonthDay(0L), 176, 32, 0, 1);
    Decoder.smallFont.drawString(Decoder.graphics2, formatTime(0L), 320, 32, 0, 8);
    iconPointer.paintFrame(Decoder.graphics2, getDateField(0L, 9) == 0 ? 17 : 18, 332, 32, 0);
  }
}
