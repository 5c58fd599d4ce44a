/*
 * Runs several game screens on one full-screen canvas: a repeat-the-sequence minigame
 * (updateStage), a three-reel spinner (handleGameEvent2, updateScroll, paintStage) and the main
 * level's per-frame logic (dispatchFrameEvent, drawHud). The event handlers take a phase code (0
 * update, 1 paint, 2 set up, 3 tear down) and an id. Some work runs only when that id equals
 * stackTop, so only the screen on top of screenStack reacts to input. Input comes from the static
 * keyState and keysPrevious bitsets, and timers count down by frameDelta on every update. Most
 * state is static and shared with Unit and Sprite.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {
   public static int[] keyMasks;
   public byte[][] byteTable;
   /**
    * Key bits held on the previous frame. keyState & ~keysPrevious gives the keys pressed this
    * frame, and (keyState | ~keysPrevious) & mask == 0 means a key was held and is now up.
    */
   public static int keysPrevious;
   public static int keyState;
   public static int globalCounter;
   public static int globalPhase;
   public static int globalMode;
   private static String[] textLines;
   private static long lastTime;
   public static long startTime = 0L;
   public static int frameDelta = 0;
   public static boolean needsRedraw3 = false;
   private Graphics graphics;
   private DirectGraphics directGraphics;
   /**
    * Stack of screen ids indexed by stackTop. A handler called with id compares it to stackTop to
    * know whether it is on top, and reads screenStack[id - 1] for the screen below it.
    */
   private static int[] screenStack = new int[8];
   private static int stackTop = 0;
   public static byte[] levelFlags = {0, 3, 4, 5};
   public static String[] unitNames;
   public static String[] stringTable;
   public static String[] labels = new String[9];
   public static byte[][] encodedStrings;
   private static String[] labels3;
   public static byte[] levelData;
   public static long timeLeft;
   public static boolean paused;
   public static boolean altKeyLayout;
   public static boolean soundOn;
   private static String statusText;
   private static int pendingTicks;
   private static boolean gameOver;
   private static Sprite iconSprite;
   public static byte[] usageCounts;
   public static short[] shortTable;
   public static short[] penalties;
   public static byte[] attrBytes;
   public static byte lives;
   private static int menuIndex;
   private static int menuOffset;
   private static int menuCount;
   private static int cursorX;
   private static int cursorY;
   public Sprite bigFont;
   private static boolean inGame;
   private static Sprite backSprite;
   public static int alertTimer;
   private static boolean isMenuOpen;
   private static boolean hidePending;
   public static int selection;
   private static short fadeLevel;
   public static boolean stageActive;
   private static int pendingArg;
   private static String hintText;
   private static short currentScore;
   private static short displayedScore;
   private static boolean needsClear;
   public static boolean alarmPlayed;
   private static short answer;
   private static int buttonMask;
   private static byte[] sequence;
   private static int sequenceLength;
   private static int sequenceIndex;
   private static int menuScreen;
   private static long stateTimer;
   private static int stepDelay;
   private static int stepReward;
   private static int difficulty2;
   private static int extraLives;
   private static int scrollState;
   private static int[] rowOffsets;
   private static int scrolledRows = 0;
   private static int[] rowLanes;
   private static Sprite scrollSprite;
   private static Sprite trackSprite;
   private static Image tileImage;
   private static int[] rowSpeeds;
   /**
    * Reel offsets in 8.8 fixed point: the pixel offset is value >> 8, and values wrap at the tile
    * height << 8.
    */
   private static int[] rowPositions;
   private static short[] tilePixels;
   private static long scrollTimer;
   private static String labelText;
   public static boolean animating;
   public static boolean isPausedByUser;
   public static boolean doubleRate;
   public static boolean ended;
   public static boolean messageHidden;
   private static boolean isHintShown = false;
   private static boolean isSelectionActive = false;
   private static String messageText;
   private static int countdown2;
   private static int progress;
   private static boolean isTimerActive;
   private static boolean isIntroPending;
   private static boolean endFlag = false;
   public static boolean fastMode;
   private static String labelCaption;
   private static int activeUnit;
   private static boolean hasWarned;
   public static Sprite[] allLayers;
   public static byte[] commandBuffer;
   public static int activeIndex;
   public static long currentTime;
   private static Sprite smallFont2;
   private static Sprite bodyFont;
   private static short[] baseValues;
   private static byte defaultChoice;
   public static boolean editing;
   private static boolean autoPlayIntro;
   public static int boardSize;

   /**
    * Steps the sequence minigame once per frame through menuScreen states. 1 waits for any key, 2
    * picks a difficulty and builds a sequence, and 3 and 4 light each step in turn. 5 reads the
    * player's presses, 6 and 7 pause after a success or a miss, 8 waits between levels, and 9 and
    * 10 end the game. Returns true when the screen should be left.
    */
   private boolean updateStage() {
    // A fresh press of the 16384 bit quits in any state. In states below 3, before any play has
    // begun, it also clears stageActive.
    if((keyState & ~keysPrevious & 16384) != 0) {
      if(menuScreen < 3) {
         stageActive = false;
      }

      return true;
    } else {
       // All states share this one countdown. Each transition reloads it, so a state's wait starts
       // when the state is entered.
       stateTimer -= (long)frameDelta;
       switch(menuScreen) {
       case 1:
          if((keyState & ~keysPrevious) != 0) {
             menuScreen = 2;
          }
          break;
       case 2:
          byte choice;
          // When gameOver is clear the difficulty is always 1 (choice 1 gives difficulty2 = 2).
          // Otherwise getKeyIndex must return a value other than -1 before the game starts.
          choice = gameOver?getKeyIndex():1;
          if(choice != -1) {
             buttonMask = 0;
             sequenceLength = 3;
             sequenceIndex = -1;
             currentScore = 0;
             extraLives = 2;
             difficulty2 = choice + 1;
             stepReward = 25;
             // Example: difficulty2 of 3 gives 200 ms steps. Anything else gives 300 ms.
             stepDelay = difficulty2 == 3?200:300;
             stateTimer = stepDelay;
             // The buffer holds the longest round that can be played. sequenceLength starts at 3
             // and grows by one per cleared round until it passes this length.
             sequence = new byte[gameOver?12:6];
             fillRandomSequence();
             menuScreen = 4;
          }
          break;
       case 3:
          if(stateTimer <= 0L) {
             stateTimer = stepDelay;
             menuScreen = 4;
          }
          
          // Lights the button for the current step while it plays. sequenceIndex is already at
          // least 0 here because state 4 increments it before entering state 3.
          buttonMask = 1 << sequence[sequenceIndex];
          break;
       case 4:
          if(stateTimer <= 0L) {
             // A step is lit for 2 * stepDelay, then dark for stepDelay in state 4. At 300 ms that
             // is 600 ms lit and 300 ms dark.
             stateTimer = 2 * stepDelay;
             // sequenceIndex is -1 at the start of a round, so the first increment points at step
             // 0.
             ++sequenceIndex;
             if(sequenceIndex >= sequenceLength) {
                sequenceIndex = 0;
                menuScreen = 5;
             } else {
                menuScreen = 3;
                triggerEvent(sequence[sequenceIndex]);
             }
          }
          
          buttonMask = 0;
          break;
       case 5:
          int pressed;
          int released;
          int expected;
          buttonMask = 0;
          // Builds a 4-bit mask of the held buttons (bits 0 to 3) for drawing. altKeyLayout swaps
          // which key bits map to each button.
          buttonMask |= (keyState & (altKeyLayout?4:2)) != 0?1:0;
          buttonMask |= (keyState & (altKeyLayout?512:8)) != 0?2:0;
          buttonMask |= (keyState & (altKeyLayout?16:128)) != 0?4:0;
          buttonMask |= (keyState & (altKeyLayout?128:512)) != 0?8:0;
          // Only the first newly pressed button in the order 0 to 3 counts this frame. Its sound
          // plays on press.
          if((keyState & ~keysPrevious & (altKeyLayout?4:2)) != 0) {
             pressed = 0;
          } else if((keyState & ~keysPrevious & (altKeyLayout?512:8)) != 0) {
             pressed = 1;
          } else if((keyState & ~keysPrevious & (altKeyLayout?16:128)) != 0) {
             pressed = 2;
          } else if((keyState & ~keysPrevious & (altKeyLayout?128:512)) != 0) {
             pressed = 3;
          } else {
             pressed = -1;
          }
          if(pressed != -1) {
             triggerEvent(pressed);
          }

          // An answer is judged when the key is released, not when it is pressed.
          if(((keyState | ~keysPrevious) & (altKeyLayout?4:2)) == 0) {
             released = 0;
          } else if(((keyState | ~keysPrevious) & (altKeyLayout?512:8)) == 0) {
             released = 1;
          } else if(((keyState | ~keysPrevious) & (altKeyLayout?16:128)) == 0) {
             released = 2;
          } else if(((keyState | ~keysPrevious) & (altKeyLayout?128:512)) == 0) {
             released = 3;
          } else {
             released = -1;
          }
          if(released != -1) {
             expected = sequence[sequenceIndex];
             if(released == expected) {
                ++sequenceIndex;
                // A round is complete after all sequenceLength steps are repeated. Each round adds
                // stepReward (25) to the score and lengthens the next round by one.
                if(sequenceIndex >= sequenceLength) {
                   playSoundTrack(30, true);
                   currentScore = (short)(currentScore + stepReward);
                   sequenceIndex = -1;
                   ++sequenceLength;
                   // With a 6-step buffer, rounds of 3, 4, 5 and 6 are played. The length then
                   // reaches 7, which is past the buffer, so the level ends.
                   if(sequenceLength > sequence.length) {
                      ++difficulty2;
                      playSoundTrack(11, true);
                      if(difficulty2 == 3) {
                         // Reaching difficulty 3 shortens steps to two thirds, for example 300 to
                         // 200 ms.
                         stepDelay = stepDelay * 2 / 3;
                      }

                      // Without gameOver, difficulties up to 3 start a fresh 3-step sequence after
                      // state 8. With gameOver, or past 3, the game goes to the end state 10.
                      if(difficulty2 <= 3 && !gameOver) {
                         sequenceLength = 3;
                         stateTimer = 3000L;
                         fillRandomSequence();
                         menuScreen = 8;
                         break;
                      }

                      stateTimer = 3000L;
                      menuScreen = 10;
                      break;
                   }

                   stateTimer = 1000L;
                   menuScreen = 6;
                }
               break;
             }   

             // A wrong button costs one of extraLives and replays the round from step 0 after a
             // one-second pause in state 7.
             playSoundTrack(29, true);
             --extraLives;
             sequenceIndex = -1;
             stateTimer = 1000L;
             menuScreen = 7;
          }
          break;
       case 6:
         if(stateTimer <= 0L) {
            menuScreen = 4;
         }
         break;
       case 7:
          if(stateTimer <= 0L) {
             // With no lives left, the end state depends on the score: 10 if any points were
             // earned, 9 otherwise.
             if(extraLives == 0) {
                if(currentScore > 0) {
                   stateTimer = 3000L;
                   menuScreen = 10;
                   break;
                }

                stateTimer = 3000L;
                menuScreen = 9;
                break;
             }

             menuScreen = 4;
          }
          break;
       case 8:
          if((keyState & ~keysPrevious & keyMasks[1]) != 0) {
             // displayedScore is copied only here, when the player confirms the move to the next
             // level.
             displayedScore = currentScore;
             stateTimer = stepDelay;
             menuScreen = 4;
          }
          break;
       case 9:
       case 10:
          // alarmPlayed stops the sound from repeating every frame, and this method never resets
          // it.
          if(!alarmPlayed) {
             playSoundTrack(13, true);
             alarmPlayed = true;
          }

          // Calls updateBestScore(0) every frame until the 3000 ms timer runs out or the 16384 bit
          // is pressed, then reports the screen as finished.
          if(stateTimer > 0L && (keyState & ~keysPrevious & 16384) == 0) {
             updateBestScore(0);
          } else {
             return true;
          }
       }
       
       return false;
    }
 }

  /**
   * Handles the spinner screen's phases: 0 updates, 1 paints, 2 builds the reels and caches the
   * shared images, 3 frees them. Phase 0 returns early after pushing event 13, so needsRedraw3 is
   * handled once.
   */
  private void handleGameEvent2(int i, int id, int[] payload) {
      if(i == 0)
      {
         boolean finished = updateScroll();
         if(id == stackTop)
         {
            // When updateScroll reports it is done, the counter is cleared even if the branch
            // below then runs too.
            if(finished)
               clearCounter();
            if(needsRedraw3)
            {
               if(gameOver)
               {
                  clearCounter();
                  return;
               }
               pushEvent(13, payload);
               needsRedraw3 = false;
               needsClear = true;
               return;
            }
         }
      } else
      if(i == 1)
      {
         if(needsClear)
         {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);
         }
         paintStage(graphics);
         needsClear = false;
      } else
      if(i == 2)
      {
         resetClock();
         // Starts in state 4, which shows the intro message until the keyMasks[1] key is pressed.
         scrollState = 4;
         rowOffsets = new int[3];
         rowLanes = new int[3];
         rowLanes[0] = 0;
         rowLanes[1] = 0;
         rowLanes[2] = 0;
         needsClear = true;
         // The starting speeds are in 1/256 pixels per frame: 2, 2.5 and 3 pixels per frame for
         // the three reels.
         rowSpeeds = (new int[] {
             512, 640, 768
         });
         rowPositions = (new int[] {
             0, 0, 0
         });
         for(int row = 1; row < 4; row++)
         {
            // For row = 1, 2 and 3 this gives 56 + 18 - 57 = 17, then 36, then 55, using integer
            // division on 56 * row / 3.
            rowOffsets[row - 1] = 56 + 56 * row / 3 - 9 - 48;
         }

         scrolledRows = 0;
         scrollSprite = new Sprite(94736);
         // The tile image and the overlay pixels are static and are built once. Phase 3 does not
         // free them, so later visits reuse them.
         if(tileImage == null)
         {
            tileImage = Image.createImage(16, 64);
            Graphics graphics1 = tileImage.getGraphics();
            graphics1.setColor(0xffffff);
            graphics1.fillRect(0, 0, tileImage.getWidth(), tileImage.getHeight());
            scrollSprite.draw(graphics1, 15, 0, 0, 0);
         }
         trackSprite = new Sprite(136572);
         labelText = altKeyLayout ? getString(25) : getString(24);
         if(tilePixels == null)
         {
            // ARGB 4444 overlay: opaque frame and reel separators, alpha fading out toward the middle rows
            tilePixels = new short[3072];
            // 48 rows of 64 pixels fill all 3072 entries, matching the 64x48 area drawn by
            // paintStage.
            for(int row = 0; row < 48; row++)
            {
               int offset = row * 64;
               for(int col = 0; col < 64; col++)
               {
                  short sh;
                  if(col < 2 || col >= 62)
                  {
                     // -4096 is 0xF000 as a short: alpha 15 with black colour.
                     sh = -4096;
                  } else
                  if(col >= 20 && col <= 22 || col >= 41 && col <= 43)
                  {
                     sh = -4096;
                  } else
                  if(row < 3 || row >= 45)
                  {
                     sh = -4096;
                  } else
                  if(row < 19)
                  {
                     // Row 3 gets alpha 15 and row 18 gets alpha 0, so the dark band fades out
                     // toward the middle.
                     sh = (short)((15 - (row - 3)) << 12 | 0);
                  } else
                  if(row > 29)
                  {
                     // Row 30 gets alpha 0 and row 44 gets alpha 14. Rows 19 to 29 stay fully
                     // transparent.
                     sh = (short)((15 - (45 - row)) << 12 | 0);
                  } else
                  {
                     sh = 0;
                  }
                  tilePixels[offset++] = sh;
               }
            }
         }
      } else
      if(i == 3)
      {
         releaseGame();
         scrollSprite.release();
         scrollSprite = null;
         trackSprite.release();
         trackSprite = null;
         rowOffsets = null;
         rowLanes = null;
         rowSpeeds = null;
         rowPositions = null;
         hintText = null;
      }
    }

    /**
     * Advances the spinner state machine and returns true when the screen should close. State 4
     * waits for the start key, 6 lasts one frame so the background is painted, 1 spins until all
     * reels stop, 2 holds for a second and 3 shows the result.
     */
    public static final boolean updateScroll() {
      // The quit key only ends the spinner when gameOver is set. Otherwise it is ignored here.
      if((keyState & ~keysPrevious & 16384) != 0 && gameOver) {
         return true;
      } else {
         int row;
         scrollTimer -= (long)frameDelta;
         
         switch(scrollState) {
         case 1:
            for(row = 0; row < rowPositions.length; ++row) {
               // Only reels the player has already locked slow down, losing 1/32 of their speed
               // per frame: 512 becomes 496.
               if(row < scrolledRows) {
                  rowSpeeds[row] -= rowSpeeds[row] / 32;
               }

               // Below 256 the reel is held at a creep speed. It drops to 128 when the lane just
               // before it is the one locked, and stops when it lands on a 16-pixel boundary in
               // the locked lane.
               if(rowSpeeds[row] < 256) {
                  rowSpeeds[row] = 256;
                  int lane = getLaneIndex(row) - 1;
                  if(lane < 0) {
                     lane = 3;
                  }

                  if(lane == rowLanes[row]) {
                     rowSpeeds[row] = 128;
                  }

                  if((rowPositions[row] >> 8) % 16 == 0 && getLaneIndex(row) == rowLanes[row]) {
                     rowSpeeds[row] = 0;
                  }
               }

               // Wraps the offset at one tile height. A 64-pixel tile wraps at 16384, so the short
               // cast never overflows.
               rowPositions[row] = (short)((rowPositions[row] + rowSpeeds[row]) % (tileImage.getHeight() << 8));
            }

            // Each fresh press of the lock key locks the next reel, from left to right, in
            // whatever lane it shows at that moment.
            if((keyState & ~keysPrevious & (altKeyLayout?2:32)) != 0 && scrolledRows < 3) {
               rowLanes[scrolledRows] = getLaneIndex(scrolledRows);
               ++scrolledRows;
            }

            if(rowSpeeds[0] == 0 && rowSpeeds[1] == 0 && rowSpeeds[2] == 0) {
               String prize;
               // Only three equal lanes win. Each lane gives a different labels3 text and adds 5
               // to the matching baseValues entry through setStat. Any other result leaves
               // hintText null.
               if(rowLanes[0] == rowLanes[1] && rowLanes[1] == rowLanes[2]) {
                  if(rowLanes[0] == 0) {
                     prize = labels3[1];
                     setStat(1, baseValues[1] + 5);
                  } else if(rowLanes[0] == 1) {
                     prize = labels3[3];
                     setStat(3, baseValues[3] + 5);
                  } else if(rowLanes[0] == 2) {
                     prize = labels3[2];
                     setStat(2, baseValues[2] + 5);
                  } else {
                     prize = labels3[0];
                     setStat(0, baseValues[0] + 5);
                  }

                  hintText = " " + prize;
               }

               scrollTimer = 1000L;
               scrollState = 2;
            }
            break;
         case 2:
            if(scrollTimer <= 0L) {
               scrollTimer = 4000L;
               scrollState = 3;
            }
            break;
         case 3:
            // The result stays up for 4000 ms unless any of the 49152 bits is pressed first.
            if(scrollTimer > 0L && (keyState & ~keysPrevious & 49152) == 0) {
               break;
            }
            return true;
         case 4:
            if((keyState & ~keysPrevious & keyMasks[1]) != 0) {
               resetRound();
               scrollState = 6;
               scrolledRows = 0;
               hintText = null;
            }
            break;
         case 6:
            scrollState = 1;
         }
         return false;
      }
   }

   /**
    * Draws the spinner for the current scrollState. States 1 and 2 share the reel view, 3 shows
    * the result text, 4 the intro message and 6 a plain background.
    */
   public final void paintStage(Graphics g) {
      switch(scrollState) {
      case 1:
      case 2:
         if(needsClear) {
            drawBackground(graphics);
         }
         
         int x;
         x = 75;
         
         for(int row = 0; row < rowPositions.length; ++row) {
            // Each reel is clipped to a 48-pixel window at y 80 and drawn twice, one tile height
            // apart, so it wraps without a gap.
            g.setClip(x, 80, tileImage.getWidth(), 48);
            g.drawImage(tileImage, x, 80 + (rowPositions[row] >> 8) - tileImage.getHeight(), 20);
            g.drawImage(tileImage, x, 80 + (rowPositions[row] >> 8), 20);
            // Reels are spaced by 3 + tile width + 2. With 16-pixel tiles they sit at x 75, 96 and
            // 117.
            x += 3 + tileImage.getWidth() + 2;
         }

         g.setClip(0, 0, 208, 208);

         // The ARGB 4444 overlay from phase 2 is drawn over the reels in the same 64x48 area at
         // 75, 80. This gives the frame, separators and edge fade.
         directGraphics.drawPixels(tilePixels, true, 0, 64, 75, 80, 64, 48, 0, 4444);
         trackSprite.draw(g, 1, 76, 101, 0);
         break;
      case 3:
         g.setColor(0);
         g.fillRect(0, 0, 208, 208);
         if(hintText == null) {
            this.drawStatus(3, smallFont2);
         } else {
            this.drawStatus(5, smallFont2);
         }
         break;
      case 4:
         this.drawMessage(getString(458756), 27, 50, 153, 100);
         break;
      case 6:
         this.drawBackground(graphics);
      }

   }

   /**
    * Turns a reel's pixel offset into a lane from 0 to 3 in 16-pixel steps. Offsets 0, 16, 32 and
    * 48 give lanes 1, 0, 3 and 2; a negative result is wrapped by adding 4.
    */
   public static final int getLaneIndex(int row) {
      int lane = 1 - (rowPositions[row] >> 8) / 16;
      if(lane < 0) {
         lane = 4 + lane;
      }

      return lane;
   }

   public static final void drawBackground(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 208, 208);
      trackSprite.draw(g, 0, 50, 159, 0);
      bodyFont.drawText(g, labelText, 104, 153, 0, 1);
   }

 /**
  * Runs the main level screen's phases. Phase 0 lets the screen below update through
  * handleSettingsInput, then, on top, handles the first matching case in a fixed order: editing
  * intro, command key, pause, fast or double-rate commands, selection mode, timer, pending items,
  * zero lives, endFlag. Phase 1 paints, phase 2 resets flags and phase 3 closes the level.
  */
 private void dispatchFrameEvent(int i, int id, int[] args) {
    if(i == 0) {
       timeLeft -= frameDelta;
       handleSettingsInput(id - 1, screenStack[id - 1], 0, args);
       if(animating) {
          resetLevel();
       }
       // Sprite.flush runs every update, whether or not this screen is on top.
       Sprite.flush();
       if(id == stackTop) {
          // Until animating is set, each update pushes event 10 and does nothing else.
          if(!animating) {
             pushEvent(10, args);
             return;
          }
          if(editing && !doubleRate) {
             // The intro sound plays once per set-up, because phase 2 sets isIntroPending. The
             // next updates queue action 29 instead.
             if(isIntroPending) {
                playSoundTrack(21, true);
                isIntroPending = false;
                return;
             }
             queueAction(29, args);
             return;
          }
          if((keyState & ~keysPrevious & 0x400) != 0) {
             if(activeIndex != 1) {
                // commandBuffer holds {command, target kind, index}. Target kind 1 means a layer
                // in allLayers and 0 means a unit. drawHud reads it in this layout.
                commandBuffer = (new byte[] {
                   28, 1, 0
                });
                Unit.units[Unit.selected].sendCommand(3, null);
                return;
             }
          } else {
             if(isPausedByUser && !fastMode) {
                queueAction(28, args);
                return;
             }
             if(fastMode && animating) {
                commandBuffer = (new byte[] {
                   2, 1, 0
                });
                Unit.units[Unit.selected].sendCommand(3, null);
                return;
             }
             if(doubleRate) {
                byte target = levelData[pendingArg];
                byte found = 0;
                // Finds the first layer whose data[0] matches the level entry at pendingArg. If
                // none matches, index 0 is used.
                for(byte index = 0; index < allLayers.length; index++) {
                   if(allLayers[index].data != null && allLayers[index].data[0] == target) {
                      found = index;
                      break;
                   }
                }

                commandBuffer = (new byte[] {
                   levelData[pendingArg], 1, found
                });
                Unit.units[Unit.selected].sendCommand(3, null);
                return;
             }
             if(isSelectionActive) {
                countdown2 -= frameDelta;
                setUnitsSelectable(true);
                Unit.achievedGoal = true;
                inGame = true;
                if(soundOn && !hasWarned) {
                   playSoundTrack(9, true);
                   hasWarned = true;
                }
                // Selection mode ends only on a key press after countdown2 has run out, so the
                // message cannot be skipped at once.
                if((keyState & ~keysPrevious) != 0 && countdown2 <= 0) {
                   isSelectionActive = false;
                   setUnitsSelectable(false);
                   Unit.achievedGoal = false;
                   inGame = false;
                }
             } else if(isTimerActive) {
                progress -= frameDelta;
                // Once the 5000 ms progress timer runs out, or the 16384 bit is pressed with no
                // menu open, events 13, 14 and 17 are pushed in that order and the timer stops.
                if((progress <= 0 || (keyState & ~keysPrevious & 0x4000) != 0) && !isMenuOpen) {
                   pushEvent(13, args);
                   pushEvent(14, new int[] {
                      0
                   });
                   pushEvent(17, args);
                   isTimerActive = false;
                }
             } else {
                // Pending items start the 5000 ms timer and skip the rest of this update.
                if(countPending() != 0 && !isTimerActive) {
                   progress = 5000;
                   isTimerActive = true;
                   return;
                }
                if((keyState & ~keysPrevious & 0x4800) != 0) {
                   pushEvent(13, args);
                   return;
                }
                // ended makes the out-of-lives dialog and action 48 happen only once per level.
                if(lives <= 0 && !ended && !autoPlayIntro) {
                   ended = true;
                   openDialog(590044, defaultChoice, 590043, -1, null);
                   scheduleAction(48, currentTime, new short[] {
                      (short) 0xfffe, (short) 0xffff, (short) (boardSize - 1)
                   });
                   return;
                }
                if(endFlag) {
                   endFlag = false;
                   handleGameEvent(1, args);
                   return;
                }
             }
          }
       }
    } else if(i == 1) {
       // While editing outside selection, the screen is only cleared and shows a single text,
       // unless messageHidden is set.
       if(editing && !inGame && !isSelectionActive) {
          graphics.setColor(0xff000000);
          graphics.fillRect(0, 0, 208, 208);
          if(!messageHidden)
             bodyFont.drawText(graphics, getString(37), 104, 104, 0, 1);
          return;
       }
       handleSettingsInput(id - 1, screenStack[id - 1], 1, args);
       if(!isMenuOpen) {
          Sprite.drawAll(graphics, 0);
          if((Unit.flagB || Unit.flagC || Unit.flagD) && !Unit.units[Unit.selected].isBusy() && Unit.units[Unit.selected].panel != null) {
             // Places the panel below the layer rows. With 3 layers, baseY is (4 << 4) + 17 = 81.
             Unit.units[Unit.selected].panel.baseY = ((allLayers.length + 1) << 4) + 16 + 1;
             Unit.units[Unit.selected].panel.update();
             Unit.units[Unit.selected].panel.draw(graphics);
          }
          if(hidePending && !isSelectionActive && screenStack[stackTop] != 12 && !doubleRate) {
             if(Unit.flagB) {
                drawLabelRow(0, labels3[0], 1, labelCaption);
             } else if(Unit.flagC) {
                drawLabelRow(1, labels3[1], 2, labelCaption);
             }
             alertTimer -= frameDelta;

             if((keyState & ~keysPrevious) != 0 && alertTimer <= 0) {
                hidePending = false;
                inGame = false;
                setUnitsSelectable(false);
                // A dismissed alert keeps Unit.achievedGoal set only while minutesOfDay() is from
                // 360 to 719.
                if(minutesOfDay() < 360 || minutesOfDay() >= 720) {
                   Unit.achievedGoal = false;
                }
             }
          }
       }
       if(iconSprite != null && backSprite != null) {
          drawStatusBar(bodyFont);
       }
       if(id == stackTop) {
          if(isSelectionActive && !fastMode && !isMenuOpen && messageText != null) {
             // The count returned by the first call sizes the box: 3 lines give a height of 13 +
             // 39 = 52. The second call draws the text over it.
             int lines = bodyFont.wrapText(graphics, messageText, 104, 59, 140, 80, 12, 0x10001);
             drawLabelBox(28, 54, 150, 13 + lines * 13, 0x4888, 0x6699cc);
             bodyFont.wrapText(graphics, messageText, 104, 59, 140, 90, 12, 1);
             drawSoftKeys(bodyFont, -1, 0);
          } else if(hidePending) {
             drawSoftKeys(bodyFont, -1, 0);
          } else if(commandBuffer != null && !fastMode && !isMenuOpen && !hidePending) {
             drawHud(graphics, 0);
          } else if(commandBuffer == null && isHintShown) {
             isHintShown = false;
             allLayers[activeUnit].setFrame(0);
          }
          if(commandBuffer != null && !isSelectionActive && !hidePending) {
             bigFont.update();
             bigFont.draw(graphics);
          }

       }
    } else if(i == 2) {
       animating = false;
       isPausedByUser = false;
       if(bigFont != null) {
          bigFont.setFrame(1);
       }
       fadeLevel = 100; 
       messageHidden = false;
       isIntroPending = true;
       isSelectionActive = false;
       setUnitsSelectable(false);
       Unit.achievedGoal = false;
       inGame = false;
    } else if(i == 3) {
       closeLevel();
       isPausedByUser = false;
       isTimerActive = false;
    }
 }

   /**
    * Draws the info box for the command in commandBuffer. It places bigFont next to the target
    * unit or layer, writes the command's name and text, and lights the target layer for command 1.
    * For other commands it shows the matching stat column.
    */
   private void drawHud(Graphics g, int mode) {
      byte index = commandBuffer[2];
      String text = "";
      if(commandBuffer[1] == 0) {
         Unit unit = Unit.units[index];
         switch(commandBuffer[0]) {
         case 0:
            text = labels[commandBuffer[2]];
            break;
         default:
            break;
        }
         bigFont.x = unit.posX + 0;
         bigFont.y = unit.posY - 45;
      } else {
         // A layer index past the end of allLayers falls back to layer 0.
         if(index >= allLayers.length) {
            index = 0;
         }

         Sprite layer = allLayers[index];
         switch(commandBuffer[0]) {
         case 1:
            text = stringTable[commandBuffer[3]];
            break;
         default:
             break;
         }
         
         bigFont.x = layer.x + layer.width;
         bigFont.y = layer.y + layer.height;
      }
      
      bigFont.update();
      bigFont.draw(g);
      
      int wrapMode = 0;
      if(text.length() > 0) {
         // If the name and text together are wider than 135 pixels in smallFont2, the text is
         // prefixed with "|" and drawn at y 11 instead of 16. Otherwise it is joined with a space.
         if(smallFont2.measure(unitNames[commandBuffer[0]] + " " + text) > 135) {
            text = "|" + text;
            wrapMode = 1;
         } else {
            text = " " + text;
            wrapMode = 0;
         }
      }
      drawLabelBox(0, 0, 139, 38, 0x4888, 0x6699cc);
      bodyFont.drawText(graphics, unitNames[commandBuffer[0]] + text, 70, wrapMode == 1?11:16, 12, 1);
      // Switching away from command 1 turns the lit layer and the selected unit back to frame 0,
      // so only one layer is lit at a time.
      if(commandBuffer[0] != 1 && isHintShown) {
         allLayers[activeUnit].setFrame(0);
         Unit.units[Unit.selected].updateFrame(0);
         isHintShown = false;
      }

      if(commandBuffer[0] == 1) {
         // Only a layer in state 0 is lit. activeUnit records it so the frame can be reset later.
         if(allLayers[commandBuffer[2]].state == 0) {
            if(!isHintShown) {
               isHintShown = true;
               allLayers[index].setFrame(1);
            } else {
               allLayers[index].setFrame(1);
            }

            activeUnit = index;
         }

      } else {
         drawStatsColumn(shortTable[commandBuffer[0]], penalties[commandBuffer[0]]);
      }
      drawSoftKeys(bodyFont, -1, 0);
   }

 }
