/*
 * A full-screen canvas that holds the game's shared static state for one isometric room at a time.
 * loadLevel is called with rising step numbers and parses levelData2 through the shared
 * dataCursor, filling occupancyGrid, allLayers and the terrain tables and drawing the room
 * backdrop. Each frame, updateUnits sorts the units by posY and gives every sprite a draw order
 * from computeSpawnSlot, so units appear behind the layers in front of them. updateTargetPath maps
 * a screen point to a tile and builds commandBuffer from a nearby unit or from a neighbouring
 * layer's action. A separate game clock keeps currentTime in milliseconds and caches its fields
 * after each change.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Date;
import java.util.Random;
import java.util.Stack;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {
   public static int[] intValues;
   public byte[][] byteRows;
   public static int keyState;
   public static int keyPressed;
   public static int keyReleased;
   public static boolean keyRepeat;
   public static int[] buttonStates = new int[16];
   private static int currentScreen;
   private static String[] unitNames;
   private static long lastTickTime;
   public static long startTime = 0L;
   public static int frameDelta = 0;
   public static int frameCount;
   public static boolean needsRedraw3 = false;
   public static Random random = new Random();
   /**
    * Screen ids used as a stack; sortUnitsByPriority compares the entry at stackTop with 12.
    */
   private static int[] screenStack = new int[8];
   private static int stackTop = 0;
   private boolean isCap = false;
   public static byte[] costB = new byte[]{0, 30, 65, 125};
   /**
    * Indexed by activeIndex to pick the resource that holds a level's bytes.
    */
   public static short[] keyCodes = new short[]{21, 22, 23, 24, 25, 26, 27};
   public static String[] texts;
   public static String[] menuTexts;
   public static String[] labels = new String[9];
   public static byte[] encodedText;
   public static int[][][] frameData;
   public static int[][][] frameOffsets;
   public static byte[][] byteTable;
   private static String[] stringTable;
   private static boolean paused;
   private static String pendingText;
   private static boolean soundOn;
   private static boolean vibrationOn;
   public static short[][] shortTable;
   public static byte gameMode;
   private static boolean keyHeld;
   private static int bounceTime;
   private static int animOffset;
   private static short lastKey;
   public Graphics screenGraphics;
   public static boolean active;
   public static int tickCount;
   public static int bonusD;
   public static int bonusE;
   private static boolean levelDone2;
   private static Unit currentCard;
   private static Stack stateStack = new Stack();
   public static Sprite focusTile;
   private static char lastChar;
   public static boolean doubleRate;
   private static boolean isSelectionActive = false;
   public static boolean fastMode;
   private static int bitState;
   public static Unit[] unitList;
   public static int unitCount;
   /**
    * Indexed [row][column]; each cell holds the allLayers index of the layer covering that tile,
    * or -1 if no layer covers it.
    */
   public static byte[][] occupancyGrid;
   public static byte[][] terrainHeaders;
   public static byte[][] terrainTypes;
   public static Sprite[] allLayers;
   public static byte[] commandBuffer;
   public static int mapCols;
   public static int mapRows;
   public static int anchorX;
   public static int anchorY;
   public static int activeIndex;
   public static byte[] levelData2;
   /**
    * Read position in levelData2, shared by all loadLevel steps, so the steps must run in order
    * from 0.
    */
   public static int dataCursor;
   public static boolean levelDone;
   public static boolean unitsChanged;
   /**
    * Bit mask of the two slots handed out by allocateSlot; bit i set means slot i is taken.
    */
   public static int occupiedSlots;
   private static boolean turnStarted;
   private static Unit cursorUnit;
   private static boolean spawnExtraUnit;
   /**
    * Pairs of (column delta, row delta) for the eight tiles around a tile, read two at a time by
    * updateTargetPath.
    */
   public static byte[] directionDeltas = new byte[]{0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1};
   private static int[] colors2 = new int[]{12697256, 14740188, 13938572, 13749922, 13749922};
   /**
    * Index 0 is the floor, 1 the left wall and 2 the right wall in drawBuildingPanel; a null entry
    * means the matching colors2 colour is drawn instead.
    */
   private static Image[] buildingImages = new Image[3];
   public static Date baseDate = new Date(1088683140000L);
   /**
    * Game time in milliseconds; baseDate and the cached clock fields follow it.
    */
   public static long currentTime;
   public static int weekday;
   public static int hour;
   public static int minute;
   public static int month;
   public static int year;
   public static int second;
   public static int dayOfYear;
   public static String dateText;
   public static String timeText2;

   /**
    * Finds the lowest clear bit among bits 0 and 1 of occupiedSlots, sets it and returns its
    * index, or returns -1 when both are taken. For example, with occupiedSlots = 1, slot 0 is
    * taken, so the mask becomes 3 and the method returns 1.
    */
   public static final int allocateSlot() {
      for(int i = 0; i < 2; ++i) {
         boolean taken;
         if ((occupiedSlots & 1 << i) != 0) {
            taken = true;
         } else {
            taken = false;
         }

         if (!taken) {
            occupiedSlots |= 1 << i;
            return i;
         }
      }

      return -1;
   }

   public static final void freeSlot(int i) {
      // Clearing a bit that is already clear leaves the mask unchanged.
      occupiedSlots &= ~(1 << i);
   }

   public static final void loadTextTable() {
      markResourceUsed(2);
      reloadResources();
      byte[][] rows = (byte[][])getResource(2);

      // labels has 9 entries, so a resource with more than 9 rows throws
      // ArrayIndexOutOfBoundsException.
      for(int i = 0; i < rows.length; ++i) {
         labels[i] = new String(rows[i]);
      }

      reloadResources();
   }

   // Loads the level in steps: 0 header, 1 colours and images, 2 background and layer count,
   // 3.. one layer each, then terrain and units (returns true when done).
   private boolean loadLevel(int idX, int idM) {
      if (idM == 0) {
         activeIndex = idX;
         occupiedSlots = 0;
         markResourceUsed(keyCodes[activeIndex]);
         reloadResources();
         levelData2 = (byte[])getBytes(keyCodes[activeIndex]);
         dataCursor = 0;
         // Header bytes are masked with 255, so they range from 0 to 255 and never read as
         // negative.
         mapCols = levelData2[dataCursor++] & 255;
         mapRows = levelData2[dataCursor++] & 255;
         anchorX = levelData2[dataCursor++] & 255;
         anchorY = levelData2[dataCursor++] & 255;
         // The two bonus bytes are always skipped so the cursor stays aligned. They are read from
         // the data only on a normal load while levelDone is false. A fast or active load sets
         // both bonuses to 5 and clears active.
         if (!fastMode && !active) {
            if (!levelDone) {
               bonusE = levelData2[dataCursor++] & 255;
               bonusD = levelData2[dataCursor++] & 255;
            } else {
               dataCursor += 2;
            }

            levelDone = false;
         } else {
            bonusE = 5;
            bonusD = 5;
            dataCursor += 2;
            active = false;
         }
      } else if (idM == 1) {
         // Each of the three entries is a kind byte followed by a 4-byte int. Kind 0 makes the int
         // a colour and clears the image; any other kind loads the int as an image id. The cursor
         // moves 4 bytes in both cases.
         for(int i = 0; i < 3; ++i) {
            byte kind;
            if ((kind = (byte)readUByte(levelData2, dataCursor++)) == 0) {
               colors2[i] = readInt(levelData2, dataCursor);
               buildingImages[i] = null;
            } else {
               buildingImages[i] = loadImage(readInt(levelData2, dataCursor));
            }

            dataCursor += 4;
         }

         occupancyGrid = new byte[mapRows][mapCols];

         for(int i = 0; i < occupancyGrid.length; ++i) {
            for(int j = 0; j < occupancyGrid[i].length; ++j) {
               occupancyGrid[i][j] = -1;
            }
         }
      } else if (idM == 2) {
         // Passing anchorY - 72 works because drawBuildingPanel adds 6 + 64 + 2 back, so the
         // floor's top edge lands on anchorY.
         drawBuildingPanel(screenGraphics, anchorX, anchorY - 64 - 2 - 6, mapRows, mapCols);
         // This step must run before step 3, because the next branch's range test reads
         // allLayers.length. Any step past the last layer falls through to the terrain branch.
         allLayers = new Sprite[readUByte(levelData2, dataCursor++)];
      } else if (idM >= 3 && idM < 3 + allLayers.length) {
         int layerIndex = idM - 3;
         allLayers[layerIndex] = new Sprite();
         Sprite layer = allLayers[layerIndex];
         dataCursor = layer.load(levelData2, dataCursor);
         // Layers are spaced 16 apart, for example layer 2 gets 48, which leaves room for unit
         // orders in between. computeSpawnSlot uses the same formula.
         layer.order = (layerIndex << 4) + 16;
         // A nonzero visibility byte sets flag 512 and draws the given frame once onto the screen
         // graphics. Flags 32 and 64 become transform bits 1 and 2. A value of 1 also sets flag 1
         // and frees the sprite right after it is drawn.
         byte visibility = levelData2[dataCursor++];
         layer.setFlag(512, visibility != 0);
         if (visibility != 0) {
            int frame = levelData2[dataCursor++] & 255;
            layer.draw(screenGraphics, frame, layer.x, layer.y, (layer.hasFlag(32) ? 1 : 0) + (layer.hasFlag(64) ? 2 : 0));
            if (visibility == 1) {
               layer.setFlag(1, true);
               layer.free();
            }
         }

         layer.type = levelData2[dataCursor++];
         layer.subType = levelData2[dataCursor++];
         layer.variant = levelData2[dataCursor++];
         byte hasAction;
         // An action is stored as its type byte followed by encodedText[type] argument bytes. For
         // example, if encodedText[type] is 2, the action is 3 bytes long.
         if ((hasAction = levelData2[dataCursor++]) != 0) {
            byte actionType = levelData2[dataCursor++];
            byte[] action;
            (action = new byte[1 + encodedText[actionType]])[0] = actionType;

            for(int k = 1; k < action.length; ++k) {
               action[k] = levelData2[dataCursor++];
            }

            layer.action = action;
         }

         // Flag 256 marks the layer as blocking; isTilePassable and computeSpawnSlot only count
         // layers that carry it.
         layer.setFlag(256, readUByte(levelData2, dataCursor++) != 0);
         layer.bounds = new byte[4];
         layer.bounds[0] = levelData2[dataCursor++];
         layer.bounds[1] = levelData2[dataCursor++];
         layer.bounds[2] = levelData2[dataCursor++];
         layer.bounds[3] = levelData2[dataCursor++];
         // The bounds are unsigned: left column, top row, width and height. Every tile in that
         // rectangle gets this layer's index, and later layers overwrite earlier ones where they
         // overlap. There is no range check, so the rectangle must lie inside the grid or an
         // ArrayIndexOutOfBoundsException is thrown.
         int left = layer.bounds[0] & 255;
         int top = layer.bounds[1] & 255;
         int width = layer.bounds[2] & 255;
         int height = layer.bounds[3] & 255;

         for(int row = 0; row < height; ++row) {
            for(int col = 0; col < width; ++col) {
               occupancyGrid[top + row][left + col] = (byte)layerIndex;
            }
         }
      } else {
         // The last step reads terrain groups. Each group is a size byte, one header byte, then 3
         // * size bytes.
         byte groupCount = (byte)readUByte(levelData2, dataCursor++);
         terrainTypes = new byte[groupCount][];
         terrainHeaders = new byte[groupCount][1];

         for(int group = 0; group < groupCount; ++group) {
            short size = (short)((byte)readUByte(levelData2, dataCursor++));

            for(int i = 0; i < 1; ++i) {
               terrainHeaders[group][i] = (byte)readUByte(levelData2, dataCursor++);
            }

            terrainTypes[group] = new byte[3 * size];

            for(int i = 0; i < terrainTypes[group].length; ++i) {
               terrainTypes[group][i] = (byte)readUByte(levelData2, dataCursor++);
            }
         }

         reloadResources();
         unitList = new Unit[Unit.units.length];

         // Every unit except the player gets lane i % groupCount; with 3 groups, units 0, 1, 2 and
         // 3 get lanes 0, 1, 2 and 0. With no groups, lanes are left as they were.
         for(int i = 0; i < Unit.units.length; ++i) {
            Unit unit = Unit.units[i];
            if (groupCount > 0 && Unit.units[Unit.playerIndex] != unit) {
               unit.setLane(i % groupCount);
            }
         }

         unitsChanged = true;
         isSelectionActive = false;
         turnStarted = false;

         // Unlike the lane loop, this loop also includes the player unit.
         for(int i = 0; i < Unit.units.length; ++i) {
            Unit.units[i].timer = 0;
            Unit.units[i].setState(2, null);
         }

         if (doubleRate) {
            currentCard.setFlag(256, true);
            currentCard.refresh();
         }

         // Levels 2, 3, 4 and 6 add an extra unit. Math.abs(nextInt() % 2) is 0 or 1, so levels 2
         // to 4 pick one of two kinds at random, while level 6 always uses kind 16.
         if (!doubleRate && spawnExtraUnit) {
            switch(activeIndex) {
            case 2:
               cursorUnit = new Unit(9);
               cursorUnit.setKind(Math.abs(random.nextInt() % 2) == 0 ? 4 : 6);
               break;
            case 3:
               cursorUnit = new Unit(9);
               cursorUnit.setKind(Math.abs(random.nextInt() % 2) + 7);
               break;
            case 4:
               cursorUnit = new Unit(9);
               cursorUnit.setKind(Math.abs(random.nextInt() % 2) == 0 ? 10 : 12);
               break;
            case 6:
               cursorUnit = new Unit(9);
               cursorUnit.setKind(16);
               break;
            default:
               break;
            }
         }

         // Only this final step returns true; every earlier step returns false so loading
         // continues.
         levelData2 = null;
         return true;
      }

      return false;
   }

   /**
    * Frees every layer sprite, the terrain tables, commandBuffer and cursorUnit, and releases
    * every unit except the player, which is kept across levels.
    */
   private void unloadLevel() {
      if (allLayers != null) {
         for(int i = 0; i < allLayers.length; ++i) {
            if (allLayers[i] != null) {
               allLayers[i].free();
            }

            allLayers[i] = null;
         }
      }

      allLayers = null;
      terrainHeaders = null;
      terrainTypes = null;

      for(int i = 0; i < Unit.units.length; ++i) {
         Unit unit;
         if ((unit = Unit.units[i]) != Unit.units[Unit.playerIndex]) {
            unit.release();
         }
      }

      commandBuffer = null;
      if (cursorUnit != null) {
         // The sprite is freed before the reference is dropped, since once cursorUnit is null
         // nothing here can reach the sprite again.
         cursorUnit.sprite.free();
         cursorUnit.sprite = null;
         cursorUnit = null;
      }

   }

   private void updateUnits() {
      tick();
      sortUnitsByPriority();

      // Layers flagged 512 were already drawn into the background, so they are skipped.
      for(int i = 0; i < allLayers.length; ++i) {
         Sprite layer;
         if ((layer = allLayers[i]) != null && !layer.hasFlag(512)) {
            layer.setOrder(0);
         }
      }

      // nextOrder starts one above the value computeSpawnSlot returns when no layer is in front.
      // For example, with 3 layers it starts at 81, so a first unit with slot 80 gets order 79.
      int nextOrder = (allLayers.length + 1 << 4) + 16 + 1;
      int step = 0;

      for(int i = 0; i < unitCount; ++i) {
         Unit unit;
         int slot;
         // each unit is drawn below the layer in front of it and below the units sorted before it
         int order = (unit = unitList[i]).sprite.order = ((slot = computeSpawnSlot(unit.posX, 2 + unit.posY)) - 1 - i > nextOrder ? nextOrder - 1 : slot - 1 - i);
         nextOrder = order;
         // While the player moves, commandBuffer[0] picks a lift for its order, and this branch
         // needs commandBuffer to be non-null. Adding the same step to nextOrder keeps the units
         // after it placed below the player. Command 11 sets the order to 0 instead.
         if (unit == Unit.units[Unit.playerIndex] && unit.isMoving()) {
            switch(commandBuffer[0]) {
            case 0:
               if (levelDone2) {
                  unit.sprite.order += step = 1;
                  nextOrder += step;
               }
               break;
            case 3:
               unit.sprite.order += step = doubleRate ? 5 : 1;
               nextOrder += step;
               break;
            case 5:
            case 14:
            case 15:
            case 19:
               unit.sprite.order += step = 25;
               nextOrder += step;
               break;
            case 11:
               unit.sprite.order = 0;
               break;
            case 20:
            case 24:
            case 25:
               unit.sprite.order += step = 20;
               nextOrder += step;
               break;
            default:
               break;
            }
         } else if (unit == cursorUnit) {
            // State 0 lowers the cursor unit by 20 without changing nextOrder. States 1 and 25
            // raise both by 20, and states 2 and 5 set the order to 0.
            switch(cursorUnit.sprite.state) {
            case 0:
               unit.sprite.order += -20;
               break;
            case 1:
            case 25:
               unit.sprite.order += step = 20;
               nextOrder += step;
               break;
            case 2:
            case 5:
               unit.sprite.order = 0;
               break;
            default:
               break;
            }
         }

         unit.sprite.setOrder(0);
      }

      unitsChanged = false;
      // loadLevel clears turnStarted, so this runs once on the first update after a load. It draws
      // a level-specific frame unless doubleRate is set; other levels draw nothing.
      if (!turnStarted) {
         turnStarted = true;
         if (!doubleRate) {
            switch(activeIndex) {
            case 0:
               drawFrame(14, true);
               break;
            case 2:
               drawFrame(15, true);
               break;
            case 3:
               drawFrame(16, true);
               break;
            case 4:
               drawFrame(18, true);
               break;
            case 5:
               drawFrame(17, true);
               break;
            case 6:
               drawFrame(19, true);
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * unitCount is reset to 0 in the loop header, and refresh is then called on every unit.
    * cursorUnit is ticked only when the top screen is 12, then appended to the list.
    */
   public static final void sortUnitsByPriority() {
      int i;
      int best;
      for(i = unitCount = 0; i < Unit.units.length; ++i) {
         Unit.units[i].refresh();
      }

      if (cursorUnit != null) {
         if (screenStack[stackTop] == 12) {
            cursorUnit.sprite.tick();
         }

         unitList[unitCount++] = cursorUnit;
      }

      // A selection sort by descending posY. For example, posY values 10, 30, 20 end up as 30, 20,
      // 10, so units lower on screen come first and get higher draw orders.
      for(i = 0; i < unitCount; ++i) {
         best = i;

         for(int j = i + 1; j < unitCount; ++j) {
            if (unitList[j].posY > unitList[best].posY) {
               best = j;
            }
         }

         Unit swap = unitList[i];
         unitList[i] = unitList[best];
         unitList[best] = swap;
      }

   }

   // Converts screen coordinates to the tile under them, packed as (row << 8) | column.
   public static final int packTileCoords(int x, int y) {
      // The offsets are scaled by 256 and a 16x8-pixel diamond is undone. For example, a point 8
      // pixels below the anchor gives dy = 512 and scaledX = 0. The row is then 512 >> 1 >> 8 = 1
      // and the column is 1, so the packed value is 257.
      int dx = x - anchorX << 8;
      int dy = y - anchorY << 8;
      int scaledX = dx >> 3;
      dy >>= 2;
      x = (dy - scaledX >> 1 >> 8 << 8) | (scaledX + dy >> 1 >> 8);
      return x;
   }

   public static final boolean isTilePassable(int x, int y) {
      // x is the row and y is the column. Tiles outside the grid are blocked; a tile is open when
      // it is empty or its layer lacks flag 256.
      if (x >= 0 && x < mapRows && y >= 0 && y < mapCols) {
         if (occupancyGrid[x][y] == -1) {
            return true;
         }

         if (!allLayers[occupancyGrid[x][y]].hasFlag(256)) {
            return true;
         }
      }

      return false;
   }

   public static final boolean isPixelPassable(int x, int y) {
      // Only points from 0 to 207 on both axes, the 208-pixel screen area, are tested; anything
      // else counts as blocked.
      if (x < 208 && y < 208 && x >= 0 && y >= 0) {
         x = packTileCoords(x, y);
         return isTilePassable(x >> 8, x & 255);
      } else {
         return false;
      }
   }

   public static final int computeSpawnSlot(int x, int y) {
      int packed = packTileCoords(x, y);
      int row = packed >> 8;
      int col = packed & 255;
      byte layerIndex = -1;

      // Steps up to four times diagonally, adding one to both row and column each time. At each
      // step it checks the tile itself, the tile above it and the tile to its left. The larger
      // layer index wins at each comparison and is then dropped unless it blocks (flag 256) and
      // was not drawn into the background (flag 512).
      for(int i = 0; i < 4 && layerIndex == -1; ++i) {
         ++row;
         ++col;
         byte here = -1;
         if (row >= 0 && row < mapRows && col >= 0 && col < mapCols) {
            here = occupancyGrid[row][col];
         }

         if (here != -1 && (allLayers[here].hasFlag(512) || !allLayers[here].hasFlag(256))) {
            here = -1;
         }

         byte above = -1;
         if (row - 1 >= 0 && row - 1 < mapRows && col >= 0 && col < mapCols) {
            above = occupancyGrid[row - 1][col];
         }

         byte front;
         if ((front = here >= above ? here : above) != -1 && (allLayers[front].hasFlag(512) || !allLayers[front].hasFlag(256))) {
            front = -1;
         }

         byte left = -1;
         if (row >= 0 && row < mapRows && col - 1 >= 0 && col - 1 < mapCols) {
            left = occupancyGrid[row][col - 1];
         }

         if ((layerIndex = front >= left ? front : left) != -1 && (allLayers[layerIndex].hasFlag(512) || !allLayers[layerIndex].hasFlag(256))) {
            layerIndex = -1;
         }
      }

      // For example, with 3 layers, finding layer 1 returns 32, and finding nothing returns 80,
      // which is behind every layer.
      return layerIndex == -1 ? (allLayers.length + 1 << 4) + 16 : (layerIndex << 4) + 16;
   }

   public static final void updateTargetPath(int x, int y) {
      int packed = packTileCoords(x, y);
      int row = packed >> 8;
      int col = packed & 255;
      commandBuffer = null;
      boolean found = false;

      // The first non-player unit in state 2 that is within two tiles on both axes produces a
      // command of {0, 0, animFrame}, gets flag 4 set and flag 128 cleared. Units checked before
      // it have flag 4 cleared, and units after it are not touched.
      for(int i = 0; i < Unit.units.length; ++i) {
         Unit unit;
         if ((unit = Unit.units[i]) != Unit.units[Unit.playerIndex] && unit.isActive(2)) {
            int unitPacked = packTileCoords(unit.posX, unit.posY);
            int unitRow = unitPacked >> 8;
            int unitCol = unitPacked & 255;
            if (Math.abs(col - unitCol) <= 2 && Math.abs(row - unitRow) <= 2) {
               commandBuffer = new byte[]{0, 0, (byte)unit.animFrame};
               unit.setFlag(4, true);
               unit.setFlag(128, false);
               found = true;
               break;
            }

            unit.setFlag(4, false);
         }
      }

      // Only the first of the eight neighbours whose layer has an action is used, and it replaces
      // any unit command. When a unit was found, only layers of type 4 qualify.
      for(int i = 0; i < directionDeltas.length; i += 2) {
         int nextCol = col + directionDeltas[i];
         int nextRow = row + directionDeltas[i + 1];
         byte layerIndex;
         Sprite layer;
         if (nextRow >= 0 && nextRow < mapRows && nextCol >= 0 && nextCol < mapCols && (layerIndex = occupancyGrid[nextRow][nextCol]) != -1 && (layer = allLayers[layerIndex]).action != null && (found && layer.type == 4 || !found)) {
            byte[] action = layer.action;
            byte[] command;
            (command = new byte[encodedText[action[0]] + 3])[0] = action[0];
            command[1] = 1;
            command[2] = layerIndex;
            System.arraycopy(action, 1, command, 3, command.length - 3);
            commandBuffer = command;
            return;
         }
      }

   }

   public static final void setUnitsSelectable(boolean b) {
      for(int i = 0; i < Unit.units.length; ++i) {
         // Only units in state 2 are changed; all others keep their flag 32.
         if (Unit.units[i].isActive(2)) {
            Unit.units[i].setFlag(32, b);
         }
      }

   }

   /**
    * Draws a sloped band from 2-pixel-wide columns, each shifted one pixel vertically, which gives
    * a 2:1 isometric slope. With rising false, the band covers x - width + 2 to x + 2 and starts
    * width / 2 - 1 lower, mirroring it. For example, with width 8 and x = 100, the columns are 94,
    * 96, 98 and 100 at y+3, y+2, y+1 and y.
    */
   private static void drawShadedBar(Graphics graphics, int color, int height, int x, int y, int width, boolean rising, boolean flipped) {
      int stepY = flipped ? -1 : 1;
      int startX = rising ? x : x - width + 2;
      int endX = rising ? x + width : x + 2;
      if (!rising) {
         y += (width >> 1) - 1;
         stepY = -stepY;
      }

      graphics.setColor(color);

      for(int column = startX; column < endX; column += 2) {
         graphics.fillRect(column, y, 2, height);
         y += stepY;
      }

   }

   private static void drawTiledImageBar(Graphics graphics, Image image, int height, int x, int y, int width, boolean rising, boolean flipped) {
      int startX = rising ? x : x - width + 2;
      int endX = rising ? x + width : x + 2;
      int tileWidth = image.getWidth();
      // Tiles in a column are stacked every image height - tileWidth / 2 + 1 pixels, so the image
      // must be taller than half its width minus one or the inner loop never moves forward.
      int stepY = image.getHeight() - tileWidth / 2 + 1;
      int slope = (flipped ? -tileWidth : tileWidth) / 2;
      if (!rising) {
         y += (width >> 1) - (tileWidth >> 1);
         slope = -slope;
      }

      saveClip(graphics);
      // The clip limits the tiles to the band's horizontal span at the full 208-pixel height.
      // saveClip and restoreClip restore the caller's clip afterwards.
      graphics.setClip(startX, 0, width, 208);

      for(int column = startX; column < endX; column += tileWidth) {
         int bottom = y + height;

         for(int row = y; row < bottom; row += stepY) {
            graphics.drawImage(image, column, row, 0);
         }

         y += slope;
      }

      restoreClip(graphics);
   }

   /**
    * Tiles from (x, y) without clipping, so the last row and column can overhang the requested
    * area.
    */
   public static final void drawTiledImage(Graphics graphics, Image image, int x, int y, int width, int height) {
      int tileWidth = image.getWidth();
      int tileHeight = image.getHeight();

      for(int row = y; row < y + height; row += tileHeight) {
         for(int column = x; column < x + width; column += tileWidth) {
            graphics.drawImage(image, column, row, 0);
         }
      }

   }

   /**
    * Clears the 208x208 screen to black, then draws an isometric room. The floor reaches rows * 8
    * pixels to the left of x and cols * 8 pixels to the right. For example, rows = 10 and cols =
    * 12 give spans of 80 and 96, so the floor is 176 by 88. Each later bar paints over earlier
    * ones, so the order of the calls matters.
    */
   private static void drawBuildingPanel(Graphics graphics, int x, int y, int rows, int cols) {
      int leftSpan = rows * 16 / 2;
      int rightSpan = cols * 16 / 2;
      graphics.setColor(0);
      graphics.fillRect(0, 0, 208, 208);
      if (buildingImages[0] != null) {
         drawTiledImage(graphics, buildingImages[0], x - leftSpan, y + 6 + 64 + 2, leftSpan + rightSpan, (leftSpan + rightSpan) / 2);
      } else {
         fillRectBlock(graphics, colors2[0], x, y, leftSpan, rightSpan);
      }

      drawShadedBar(graphics, 0, rightSpan, x - leftSpan - 6, y + 6 + 64 + leftSpan / 2, 6 + rightSpan, true, false);
      drawShadedBar(graphics, 0, leftSpan, x + rightSpan + 6 - 2, y + 6 + 64 + rightSpan / 2, 6 + leftSpan, false, false);
      drawShadedBar(graphics, colors2[4], 6, x, y, rightSpan + 6, true, false);
      drawShadedBar(graphics, colors2[4], 6, x - 2, y, leftSpan + 6, false, false);
      if (buildingImages[2] != null) {
         drawTiledImageBar(graphics, buildingImages[2], 64, x, y + 6, rightSpan, true, false);
      } else {
         drawShadedBarSide(graphics, colors2[2], x, y, rightSpan, true);
      }

      if (buildingImages[1] != null) {
         drawTiledImageBar(graphics, buildingImages[1], 64, x - 2, y + 6, leftSpan, false, false);
      } else {
         drawShadedBarSide(graphics, colors2[1], x, y, leftSpan, false);
      }

      drawShadedBar(graphics, 8421504, 2, x, y + 6 + 64, rightSpan, true, false);
      drawShadedBar(graphics, 4210752, 2, x - 2, y + 6 + 64, leftSpan, false, false);
      drawShadedBar(graphics, 8421504, 6, x - leftSpan - 6, y + 6 + 64 + leftSpan / 2, 6 + rightSpan, true, false);
      drawShadedBar(graphics, 4210752, 6, x + rightSpan + 6 - 2, y + 6 + 64 + rightSpan / 2, 6 + leftSpan, false, false);
      drawShadedBar(graphics, colors2[4], 66, x - leftSpan - 6, y + 4 + leftSpan / 2, 6, true, false);
      drawShadedBar(graphics, colors2[4], 66, x + rightSpan, y + 6 + rightSpan / 2, 6, true, true);
   }

   private static void fillRectBlock(Graphics graphics, int color, int x, int y, int leftSpan, int rightSpan) {
      graphics.setColor(color);
      // The offset of 72 is 6 + 64 + 2, the same floor position used by the tiled floor in
      // drawBuildingPanel.
      graphics.fillRect(x - leftSpan, 72 + y, leftSpan + rightSpan, (leftSpan + rightSpan) / 2);
   }

   private static void drawShadedBarSide(Graphics graphics, int color, int x, int y, int width, boolean rising) {
      drawShadedBar(graphics, color, 64, x - 2, y + 6, width, rising, false);
   }

   public static final void resetClock() {
      // Sets a fixed starting time, then calls setClockTime before updateClockFields so the cached
      // fields match the result.
      currentTime = 1088683140000L;
      setClockTime((short)11, (short)59);
      updateClockFields();
   }

   public static final void advanceClock(int days, int hours, int minutes) {
      // Uses long arithmetic through timeAfter. For example, (1, 2, 30) is 1590 minutes, which is
      // 95,400,000 ms. baseDate is shared and changed in place.
      baseDate.setTime(timeAfter(days, hours, minutes));
      currentTime = baseDate.getTime();
      updateClockFields();
   }

   public static final void advanceClockPrecise(int days, int hours, int minutes, int seconds) {
      // The offset is computed in int before it is added, so it must stay below 2,147,483,647 ms,
      // about 24.8 days.
      baseDate.setTime(currentTime + (((days * 24 + hours) * 60 + minutes) * 60 + seconds) * 1000);
      currentTime = baseDate.getTime();
      updateClockFields();
   }

   public static final long durationMillis(int days, int hours, int minutes) {
      // Starting with 24L keeps the whole product in long, so large day counts do not wrap.
      return ((days * 24L + hours) * 60L + minutes) * 60L * 1000L;
   }

   public static final long timeAfter(int days, int hours, int minutes) {
      return currentTime + durationMillis(days, hours, minutes);
   }

   /**
    * Caches the fields of currentTime so getClockField can return them without recomputing. Call
    * this after every change to currentTime.
    */
   public static final void updateClockFields() {
      weekday = getDateField(currentTime, 7);
      hour = getDateField(currentTime, 11);
      minute = getDateField(currentTime, 10);
      month = getDateField(currentTime, 9);
      year = getDateField(currentTime, 12);
      second = getDateField(currentTime, 13);
      dayOfYear = getDateField(currentTime, 14);
      dateText = padNumber(hour, 2);
      padNumber(minute, 2);
      timeText2 = padNumber(year, 2);
   }

   public static final int getClockField(long time, int field) {
      // A nonzero time is looked up directly. With time 0, codes 1, 2 and 5 are computed from
      // currentTime, codes 7 and 9 to 14 return the cached values from the last updateClockFields,
      // and every other code returns 0.
      if (time != 0L) {
         return getDateField(time, field);
      } else {
         switch(field) {
         case 1:
            return getDateField(currentTime, 7);
         case 2:
            return getDateField(currentTime, 2);
         case 3:
         case 4:
         case 6:
         case 8:
         default:
            return 0;
         case 5:
            return getDateField(currentTime, 5);
         case 7:
            return weekday;
         case 9:
            return month;
         case 10:
            return minute;
         case 11:
            return hour;
         case 12:
            return year;
         case 13:
            return second;
         case 14:
            return dayOfYear;
         }
      }
   }
}
