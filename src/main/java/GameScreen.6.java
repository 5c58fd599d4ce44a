/*
 * GameScreen keeps shared static game state on a full-screen canvas and applies the effects of the
 * selected step, chosen by currentIndex2 from parallel tables such as usageCounts, penalties,
 * shortTable, stepTable and attrA to attrD. Energy is raised by penalties or savedScore and capped
 * at 9999. Most methods act on Unit.units[Unit.currentIndex], menuLayer2 and secondLayer, and set
 * dirty3 and drawPending to request a redraw. calcBonus leaves savedScore behind as a side effect,
 * and drawLabel advances counter, so computeSortedBonus must fill bonusValues and bonusCount
 * before labels are drawn. A Stack of byte arrays, paired with saved menuIndex values, lets menus
 * nest and be restored.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Stack;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends FullCanvas implements Runnable {

   public static GameScreen instance;

   public Thread thread = null;
   public static int frameCounter;
   private static long startTime2;
	private Graphics graphics;
	private DirectGraphics directGraphics;
	
	/**
	 * Indexed by stackTop; applySettings leaves the HUD frame alone while the top entry is 13.
	 */
	private static int[] screenStack = new int[8];
	private static int stackTop = 0;
	private static byte[] dataBuffer;
	private static byte[] auxBuffer;
	private static int menuIndex;
	private static Sprite iconSprite;
	private static String labelOff;
	private static Sprite defaultLayer;
	public static byte[] usageCounts;
	public static short[] shortTable;
	public static short[] penalties;
	public static byte[] attrA;
	public static byte[] attrB;
	public static byte[] attrC;
	public static byte[] attrD;
	private static boolean blinking;
	private static int blinkTimer;
	private static int blinkDuration;
	public static int bonusC;
	public static int bonusD;
	public static int bonusE;
	private static boolean drawPending;
	private static boolean failed;
	private static boolean isPlaying;
	private static boolean hasPendingMove;
	private static boolean levelDone2;
	private static byte currentIndex2;
	private static short keyCode;
	private static short counter;
	private static short[] bonusValues;
	private static int posX;
	private static int posY;
	private static Sprite menuLayer2;
	private static String message;
	private static Sprite secondLayer;
	private static short[] correctValues;
	private static boolean hasPaidCost;
	public static boolean dirty3;
	public static boolean canMove;
	public static boolean showDurations;
	public static short savedScore;
	public static byte[] stepTable;
	private static byte bonusCount;
	private static Unit currentCard;
	private static Stack stateStack = new Stack();
	private static String[] arguments;
	/**
	 * Holds the menuIndex saved at each stateStack depth, one slot per depth.
	 */
	private static int[] savedValues = new int[4];
	private static int cursorCell;
	private static int cursor;
	private static String hintText;
	private static short answer;
	public static boolean doubleRate;
	public static boolean frozen;
	public static boolean fastMode;
	private static int bitState;
	public static Sprite[] allLayers;
	public static int activeIndex;
	private static Sprite smallFont2;
	private static short[] baseValues;
	private static short[] enemyStats;
	private static short energy;
	private static short energy2;
	private static byte[] bufferA;
	private static byte defaultChoice;

	/**
	 * Resets the move flags, counts one use of the step and adds its penalty to energy unless
	 * frozen or levelDone2 is set. doubleRate doubles the penalty, so a penalty of 30 adds 60. It
	 * then starts a blink lasting 2000 with a timer of 50.
	 */
	public final void advanceStep() {
      dirty3 = true;
      this.applySettings();
      drawPending = true;
      isPlaying = false;
      hasPendingMove = false;
      fastMode = false;
      message = " ";
      ++usageCounts[currentIndex2];
      if (!frozen && !levelDone2) {
         energy = (short)(energy + (doubleRate ? 2 : 1) * penalties[currentIndex2]);
         // energy is capped at four digits
         if (energy > 9999) {
            energy = 9999;
         }
      }

      // Steps 13, 17 and 24 always set hasPaidCost; when movement is not allowed they also show a
      // message and zero savedScore.
      if (currentIndex2 == 13 || currentIndex2 == 17 || currentIndex2 == 24) {
         if (!canMove) {
            message = getString(458760);
            savedScore = 0;
         }

         hasPaidCost = true;
      }

      // Step 14 hides every layer of kind 52.
      if (currentIndex2 == 14) {
         setVisibleByType(false);
      }

      blinking = true;
      blinkTimer = 50;
      blinkDuration = 2000;
      if (doubleRate) {
         // The second layer is released and dropped. The card's sprite loses flag 1 only when the
         // card's kind equals activeIndex.
         secondLayer.release();
         secondLayer = null;
         if (currentCard.getKind() == activeIndex) {
            currentCard.sprite.setFlag(1, false);
         }
      }
   }

	/**
	 * A zero byte marks the slot empty and raises failed with a message; a nonzero byte changes no
	 * state.
	 */
	public final boolean isEmptySlot(int slot) {
      if (bufferA[slot] == 0) {
         dirty3 = true;
         drawPending = true;
         message = getString(458764);
         failed = true;
         return true;
      } else {
         return false;
      }
   }

	/**
	 * keyCode 80 works once: it drops to 79 and returns true. Any other value applies savedScore
	 * to energy and can show the step's duration split into minutes and seconds, so 135 becomes 2
	 * and 15.
	 */
	public final boolean updateTimer() {
      if (keyCode == 80) {
         --keyCode;
         return true;
      } else {
         dirty3 = true;
         drawPending = true;
         message = "";
         ++usageCounts[currentIndex2];
         energy = (short)(energy + savedScore);
         if (energy > 9999) {
            energy = 9999;
         }

         if (showDurations) {
            setClockTime(0, shortTable[currentIndex2] / 60, shortTable[currentIndex2] % 60);
         }

         drawPending = false;
         return false;
      }
   }

	/**
	 * Pausing sets flag 1 on the current sprite, and on secondLayer under doubleRate, and shows
	 * HUD frame 2. Unpausing picks sprite frames through updateOffset and shows HUD frame 0.
	 */
	public final void setPaused(boolean paused) {
      Unit.units[Unit.currentIndex].sprite.setFlag(1, paused);
      if (doubleRate) {
         secondLayer.setFlag(1, paused);
      }

      if (paused) {
         menuLayer2.setFrame(2);
      } else {
         this.updateOffset(Unit.units[Unit.currentIndex], Unit.units[Unit.currentIndex].sprite);
         if (doubleRate) {
            this.updateOffset(currentCard, secondLayer);
         }

         menuLayer2.setFrame(0);
      }
   }

	public final void refreshHud() {
      if (menuLayer2 != null && menuLayer2.content != null) {
         menuLayer2.update();
         if (hasPendingMove) {
            menuLayer2.setFlag(1, false);
            menuLayer2.setSelection(0);
         }

      }
   }

	/**
	 * Frame 1 when the unit has flag 16, otherwise frame 4.
	 */
	public final void updateOffset(Unit unit, Sprite sprite) {
      int frame = 1;
      if (!unit.hasFlag(16)) {
         frame += 3;
      }

      sprite.setFrame(frame);
   }

	public final void resetState() {
      // Both sprite and altSprite are pointed at defaultLayer before applySettings restores the
      // frame and position.
      Unit.units[Unit.currentIndex].sprite = Unit.units[Unit.currentIndex].altSprite = defaultLayer;
      keyCode = 0;
      dirty3 = true;
      drawPending = true;
      Unit.units[Unit.currentIndex].sprite.setFlag(1, false);
      Unit.units[Unit.currentIndex].setAnimation(0);
      this.fillSlotState();
      Unit.units[Unit.currentIndex].overlay.setText(218236, Unit.textA, (String)null, Unit.textB, Unit.textC);
      this.applySettings();
   }

	/**
	 * Slot order differs from field order: attrB goes to 0, attrA to 1, attrD to 2 and attrC to 3.
	 * Because calcBonus overwrites savedScore on each call, savedScore ends with the raw score for
	 * attrD.
	 */
	public final void computeSortedBonus() {
      bonusValues[1] = this.calcBonus((short)attrA[currentIndex2], 1);
      bonusValues[0] = this.calcBonus((short)attrB[currentIndex2], 0);
      bonusValues[3] = this.calcBonus((short)attrC[currentIndex2], 3);
      bonusValues[2] = this.calcBonus((short)attrD[currentIndex2], 2);
      correctValues = new short[4];
      bonusCount = 0;

      // bonusCount counts the nonzero bonuses, and drawLabel uses it to choose its layout.
      for(byte i = 0; i < 4; ++i) {
         correctValues[i] = bonusValues[i];
         if (correctValues[i] != 0) {
            ++bonusCount;
         }
      }

      // sort descending
      for(byte i = 0; i < 3; ++i) {
         // This exchange sort makes six comparisons for four entries and leaves correctValues
         // largest first. bonusValues keeps slot order.
         for(byte j = (byte)(i + 1); j < 4; ++j) {
            if (correctValues[i] < correctValues[j]) {
               short tmp = correctValues[i];
               correctValues[i] = correctValues[j];
               correctValues[j] = tmp;
            }
         }
      }

   }

	/**
	 * Each positive step gains 2 until base plus savedScore reaches the enemy stat, then gains 1.
	 * With base 8, enemy 10 and 3 steps, the gains are 2, 1 and 1, giving 4. Negative steps add
	 * directly. The result is scaled by energy2 and doubled under doubleRate, but is 0 when
	 * frozen, while savedScore keeps the raw value.
	 */
	public final short calcBonus(short steps, int index) {
      savedScore = 0;
      if (steps > 0) {
         for(int i = 0; i < steps; ++i) {
            int gain = 2;
            if (baseValues[index] + savedScore >= enemyStats[index]) {
               gain = 1;
            }

            savedScore += gain;
         }
      } else if (steps < 0) {
         savedScore += steps;
      }

      if (!frozen) {
         return (short)(savedScore * energy2 * (doubleRate ? 2 : 1));
      } else {
         return 0;
      }
   }

	public final void drawLabel(String label, int index) {
      // A single bonus uses fixed rows; otherwise rows move down by 15 through counter. With
      // counter at 0 the icon sits at 82 and the text at 79.
      int iconY = bonusCount == 1 ? 89 : 86 + counter - 4;
      iconSprite.drawAt(graphics, index + 2, 62, iconY, 0);
      String text;
      if (canMove) {
         // The sign comes from the value and the digits from its absolute value, so a zero bonus
         // prints as "- 0".
         text = label + (bonusValues[index] > 0 ? ": + " : ": - ") + Math.abs(bonusValues[index]);
      } else {
         text = label + ": + 0";
      }

      int textY = bonusCount == 1 ? 86 : 86 + counter - 7;
      smallFont2.drawText(graphics, text, 77, textY, 12, 4);

      counter = (short)(counter + 15);
   }

	/**
	 * Sends the unit back to its altSprite origin and the cursor to defaultChoice. levelDone2 then
	 * stops advanceStep from charging energy.
	 */
	public final void resetLevel() {
      this.tryStartAction(-1, 1, 22);
      Unit.units[Unit.currentIndex].sprite.setPosition(Unit.units[Unit.currentIndex].altSprite.originX, Unit.units[Unit.currentIndex].altSprite.originY);
      cursorCell = 0;
      cursor = defaultChoice;
      instance.handleEvent(12, (int[])null);
      levelDone2 = true;
   }

	public final void applySettings() {
      byte frame;
      // A stepTable entry of -1 means the HUD frame stays unchanged.
      if (screenStack[stackTop] != 13 && (frame = stepTable[currentIndex2]) != -1) {
         menuLayer2.setFrame(frame);
      }

      Unit.units[Unit.currentIndex].sprite.setFlag(1, false);
      Unit.units[Unit.currentIndex].sprite.setFlag(32, false);
      Unit.units[Unit.currentIndex].setAnimation(0);
      // Restores the unit to the stored posX and posY.
      Unit.units[Unit.currentIndex].posX = posX;
      Unit.units[Unit.currentIndex].posY = posY;
      Unit.units[Unit.currentIndex].sprite.setFrame(3);
   }

	public static final void setVisibleByType(boolean visible) {
      for(byte i = 0; i < allLayers.length; ++i) {
         if (allLayers[i].kind == 52) {
            allLayers[i].setFlag(1, visible);
         }
      }

   }

	public final void setArguments(String[] args) {
      arguments = args;
      // New arguments discard all nested buffers; savedValues is overwritten by later pushes.
      stateStack.removeAllElements();
   }

	/**
	 * menuIndex is saved at the depth before the push and then reset to 0 for the new buffer.
	 */
	public final void pushBuffer(byte[] buffer) {
      savedValues[stateStack.size()] = menuIndex;
      menuIndex = 0;
      stateStack.push(buffer);
   }

	public final void popBuffer() {
      // Restores the menuIndex saved for the top buffer; an empty stack leaves it unchanged.
      if (!stateStack.isEmpty()) {
         menuIndex = savedValues[stateStack.size() - 1];
         stateStack.pop();
      }
   }

}
