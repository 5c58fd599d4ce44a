/*
 * Holds shared static game state and the routines that work on it. It keeps a list of up to 30
 * timed entries in parallel arrays, expands markup in message text, and saves game and option data
 * to RMS record stores. It also loads numbered resources on demand from one packed stream.
 * saveGame and loadGame must write and read the same fields in the same order, so a new field has
 * to be added to both. lockResource and unlockResource only change flags and counters; the real
 * freeing and reading happen later in reloadResources, and all of them need initResources to have
 * run first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Decoder extends Canvas implements Runnable {

   private static boolean soundOn;
   private int lastKey = -1;
   public static int frameCount;
   private static int lastKeyIndex;
   private static int charIndex;
   public static Random random = new Random();
   private static int timeLimit = 2000;
   public static byte[] pieceTypes = new byte[] {0, 3, 4, 5};
   public static String[] itemNames;
   public static String[] itemNames2 = new String[9];
   public static int[][][] frames;
   public static int[][][] animFrames2;
   public static String[] captions;
   private static byte[] bankB;
   private static String[] hintTexts;
   private static String[] buttonNames;
   private static String[] hintTexts2;
   private static String[] extraTexts;
   /**
    * Once a save read by saveGame reports this flag as set, saveGame keeps it true, so a later
    * save never clears it.
    */
   private static boolean finished;
   public static byte[] counts;
   /**
    * One row per entry, indexed by slot in the same way as itemRows and cardTimes, with cardTotal
    * entries in use. Column 0 is the id, column 1 is the value, and any extra shorts start at
    * column 2.
    */
   public static short[][] cardData;
   public static byte difficulty;
   public static byte phase;
   private static String[] errorMessages;
   private static byte[] flags = new byte[8];
   public static boolean eventAEnabled;
   public static boolean eventBEnabled;
   public static int currentTile;
   public static int scrollX;
   public static int scrollY;
   public static int cameraY;
   private static Game currentScene;
   private static Stack history = new Stack();
   private static byte[][] boardRows = new byte[9][38];
   private static short[] bestScores = new short[3];
   private static char separator;
   private static Image[] images;
   public static int currentLevel;
   public static Calendar calendar = Calendar.getInstance();
   public static Date currentDate = calendar.getTime();
   public static long timestamp;
   private static short[][] playerData;
   private static long[] highScores;
   private static int itemCounter;
   private static byte[] doneFlags;
   private static short[] costPerLevel;
   private static short[] enemyStats;
   private static short balance;
   private static short lives;
   private static byte difficulty4;
   private static byte[] bgmTracks;
   private static byte[] levels;
   private static byte[] animFrames;
   private static byte[] colorTable;
   public static short[] queueOp;
   public static short[] queueArg;
   public static short[][] pathData;
   public static int pathCount;
   public static byte activeSlot;
   public static byte retryCount;
   public static byte language;
   private static boolean allUnlocked;
   public static short[][] cardTable;
   /**
    * Rows of four shorts: column 0 is a state (addSprite sets 0, activateSprite may set 2), column
    * 1 is the arg, column 2 starts at -1, and column 3 is the type, where -1 means no type.
    */
   public static short[][] itemRows;
   public static long[] cardTimes;
   public static int cardTotal;
   /**
    * Runs 1 when idle, 2 once a lock or unlock has changed the requested set, 3 while freeing and
    * 4 while loading inside reloadResources.
    */
   public static int loadState;
   private static Object[] resources;
   // Per resource: bit 1 = requested, bit 2 = in memory.
   private static byte[] resourceFlags;
   /**
    * Number of resources that are requested but not yet in memory.
    */
   private static int pendingCount;
   /**
    * Number of resources that are in memory but no longer requested, which reloadResources frees.
    */
   private static int lockedCount;

   /**
    * Appends a new entry at slot cardTotal. When all 30 slots are full, slot 0 is dropped first,
    * and since entries are only appended at the end, slot 0 holds the oldest entry. The itemRows
    * row for the slot must already exist with at least four entries, because it is filled in place
    * rather than reallocated. Example: extra of length 3 gives a cardTable row of 5 shorts, with
    * extra copied to columns 2 to 4.
    */
   public static final void addSprite(int id, int value, int arg, int type, short[] extra) {
      if (cardTotal >= 30) {
         removeSprite(0);
      }

      int slot = cardTotal;
      int extraLength = extra == null ? 0 : extra.length;
      cardTable[slot] = new short[extraLength + 2];
      if (extraLength != 0) {
         System.arraycopy(extra, 0, cardTable[slot], 2, extraLength);
      }

      cardTable[slot][0] = (short)(id & 0xffff);
      cardTable[slot][1] = (short)value;
      itemRows[slot][0] = 0;
      itemRows[slot][1] = (short)(arg & 0xffff);
      itemRows[slot][2] = -1;
      itemRows[slot][3] = (short)type;
      cardTimes[slot] = timestamp;
      ++cardTotal;
   }

   /**
    * Scans from the end so that removeSprite, which shifts later entries down, never moves an
    * entry the loop has yet to check into an index it has already passed.
    */
   public static final void removeSpritesByType(int type) {
      for(int i = cardTotal - 1; i >= 0; --i) {
         if (itemRows[i][3] != -1 && itemRows[i][3] == type) {
            removeSprite(i);
         }
      }

   }

   /**
    * Shifts every entry after index down one slot across all three parallel arrays.
    */
   public static final void removeSprite(int index) {
      for(int i = index + 1; i < cardTotal; ++i) {
         cardTable[i - 1] = cardTable[i];
         itemRows[i - 1] = itemRows[i];
         cardTimes[i - 1] = cardTimes[i];
      }

      // After the shift, the last two itemRows slots point to the same array, so the freed slot
      // gets a new zeroed row. Otherwise a later addSprite writing into that slot would also
      // overwrite its neighbour.
      itemRows[cardTotal - 1] = new short[4];
      --cardTotal;
   }

   /**
    * Counts entries with a type from the newest backwards and returns the slot of the entry at
    * position number, with 0 meaning the newest typed entry.
    */
   public static final int findActiveSprite(int number) {
      int found = 0;

      for(int i = cardTotal - 1; i >= 0; --i) {
         if (itemRows[i][3] != -1) {
            if (found == number) {
               return i;
            }

            ++found;
         }
      }

      return found;
   }

   public static final int countIdleSprites() {
      int count = 0;

      for(int i = 0; i < cardTotal; ++i) {
         if (itemRows[i][0] == 0) {
            ++count;
         }
      }

      return count;
   }

   public static final int countActiveSprites() {
      int count = 0;

      for(int i = 0; i < cardTotal; ++i) {
         if (itemRows[i][3] != -1) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Sets the entry's state to 2 when doneFlags for its type is 1 or 2 and leaves it unchanged
    * otherwise. The type in column 3 must be a valid doneFlags index, so it cannot be -1.
    */
   public static final void activateSprite(int index) {
      switch (doneFlags[itemRows[index][3]]) {
      case 1:
         itemRows[index][0] = 2;
         return;
      case 2:
         itemRows[index][0] = 2;
         break;
      default:
         break;
      }
   }

   // Expands message markup: [..], <..> and {..} sections are kept or skipped to their ':' by sprite flag 16,
   // and % codes insert names, numbers and arguments taken from args.
   public static final String formatMessage(String text, int actor, short[] args, int argStart) {
      StringBuffer buffer = new StringBuffer();
      int start = 0;
      boolean inSection = false;
      char sectionEnd = 0;
      int argIndex = argStart;

      // Text between start and pos is copied only when a markup character or the end of text is
      // reached, so plain runs are appended in one piece.
      for(int pos = 0; pos < text.length(); ++pos) {
         char ch;
         // Example "[he:she] left": if the active sprite has flag 16, pos stays on '[' and the ':'
         // branch later skips "she]", giving "he left". Without it, pos jumps to the colon and the
         // closing ']' is dropped, giving "she left".
         if ((ch = text.charAt(pos)) == '[') {
            buffer.append(text.substring(start, pos));
            int colon;
            // When a '[' has no colon, the walk continues right after the bracket, so the whole
            // section is kept.
            if ((colon = text.indexOf(':', pos)) == -1) {
               colon = pos;
            }

            start = (pos = Game.sprites[Game.activeIndex].hasFlag(16) ? pos : colon) + 1;
            inSection = true;
            sectionEnd = ']';
         } else if (ch == '<') {
            buffer.append(text.substring(start, pos));
            // The first branch of a '<' section is kept only when both the active sprite and actor
            // have flag 16.
            start = (pos = Game.sprites[Game.activeIndex].hasFlag(16) && Game.sprites[actor].hasFlag(16) ? pos : text.indexOf(':', pos)) + 1;
            inSection = true;
            sectionEnd = '>';
         } else if (ch == '{') {
            buffer.append(text.substring(start, pos));
            start = (pos = Game.sprites[actor].hasFlag(16) ? pos : text.indexOf(':', pos)) + 1;
            inSection = true;
            sectionEnd = '}';
         } else if (ch == ':' && inSection || ch == sectionEnd) {
            buffer.append(text.substring(start, pos));
            start = (pos = text.indexOf(sectionEnd, pos)) + 1;
            inSection = false;
         } else if (ch == '%') {
            // A '%' must be followed by a code character, or charAt throws. Codes that take
            // arguments read args in order from argStart, so args must follow the order the codes
            // appear in the text.
            buffer.append(text.substring(start, pos));
            ++pos;
            String part;
            char code;
            switch (code = text.charAt(pos)) {
            case '-':
               part = "------------";
               break;
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
               // The digit's character value minus 48 is its numeric value, so '1' to '8' select
               // itemNames2 entries 1 to 8.
               part = itemNames2[code - 48];
               break;
            case 'D':
               part = captions[args[argIndex++]];
               break;
            case 'G':
               part = "''";
               break;
            case 'L': {
               int key;
               switch (args[argIndex++]) {
               case 1:
               case 6:
                  key = 590045;
                  break;
               case 2:
               case 5:
                  key = 590046;
                  break;
               case 3:
               case 7:
                  key = 590047;
                  break;
               default:
                  key = 590048;
                  break;
               }

               // The chosen string is expanded again with null args, so it must not contain codes
               // that take arguments.
               part = formatMessage(decodeString(key), 0, (short[])null, 0);
               break;
            }
            case 'Q':
               part = getStringResource(11);
               break;
            case 'b':
               part = hintTexts[bankB[actor]];
               break;
            case 'c':
               part = itemNames2[actor];
               break;
            case 'd':
               part = args[argIndex++] + "";
               break;
            case 'f':
            case 'g':
            case 'h':
            case 'i':
            case 'j':
               // 'f' has character value 102, so 'f' to 'j' select itemNames entries 2 to 6.
               part = itemNames[-100 + code];
               break;
            case 'l':
               part = itemNames[args[argIndex++]];
               break;
            case 'm':
               part = Game.playerName;
               break;
            case 'n':
               part = itemNames2[args[argIndex++]];
               break;
            case 'o':
            case 'p':
            case 'q':
            case 'r':
               // 'o' has character value 111, so 'o' to 'r' select hintTexts entries 0 to 3.
               part = hintTexts[code - 111];
               break;
            case 's':
               part = hintTexts[args[argIndex++]];
               break;
            case 't':
               // Four arguments are joined into one 64-bit value, with the first filling the top
               // 16 bits. Each is masked with 0xffff so a negative short does not spread sign bits
               // into higher fields.
               part = formatDate((args[argIndex++] & 0xffffL) << 48 | (args[argIndex++] & 0xffffL) << 32
                     | (args[argIndex++] & 0xffffL) << 16 | args[argIndex++] & 0xffffL);
               break;
            case 'z':
               part = formatMessage(decodeString(args[argIndex++] == 1 ? 590041 : 590042), 0, (short[])null, 0);
               break;
            default:
               // Unknown codes drop both the '%' and the code character from the output.
               part = "";
               break;
            }

            buffer.append(part);
            start = pos + 1;
         }
      }

      buffer.append(text.substring(start, text.length()));
      return buffer.toString();
   }

   /**
    * Returns the first record's timestamp and its finished flag as 0 or 1. It returns null if the
    * store is missing, empty or unreadable, or if any step throws.
    */
   public static final long[] readSaveHeader() {
      RecordStore store = null;
      long[] header = null;

      try {
         RecordEnumeration records;
         // Opening with create set to false makes a missing store throw, which leads to null
         // rather than creating an empty store.
         if ((records = (store = RecordStore.openRecordStore("NYNights1", false)).enumerateRecords(null, null, false)).hasNextElement()) {
            byte[] record = store.getRecord(records.nextRecordId());
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            header = new long[2];
            header[0] = in.readLong();
            header[1] = in.readBoolean() ? 1L : 0L;
         }

         records.destroy();
      } catch (Exception e) {
         return null;
      }

      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }

      return header;
   }

   /**
    * Reads record 1 field by field in exactly the order saveGame writes them. The arrays that are
    * filled in place (costPerLevel, enemyStats, itemRows rows and the others) must already exist
    * with the same lengths they had when saved, since only their contents are stored.
    */
   public static final void loadGame(int slot) throws Exception {
      RecordStore store = RecordStore.openRecordStore("NYNights1", false);
      byte[] record = store.getRecord(1);
      store.closeRecordStore();
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
      timestamp = in.readLong();
      currentDate.setTime(timestamp);
      calendar.setTime(currentDate);
      finished = in.readBoolean();
      allUnlocked = in.readBoolean();
      currentTile = in.readInt();
      lives = (short)in.readByte();
      difficulty4 = in.readByte();
      difficulty = in.readByte();
      phase = in.readByte();
      activeSlot = in.readByte();
      retryCount = in.readByte();
      language = in.readByte();
      eventBEnabled = in.readBoolean();
      eventAEnabled = in.readBoolean();
      in.read(flags);

      for(int i = 0; i < itemNames2.length; ++i) {
         itemNames2[i] = in.readUTF();
      }

      Game.choiceIndex = new byte[3];
      in.read(Game.choiceIndex);
      Game.choiceValues = new int[3];
      Game.choiceTotals = new int[4];
      Game.choiceFlags = new byte[3];
      in.read(Game.choiceFlags);
      Game.difficulty = in.readInt();
      Game.levelIndex = in.readInt();
      Game.playerName = in.readUTF();
      // choiceValues and choiceTotals are not stored; they are rebuilt from the tables using the
      // saved levelIndex and choiceIndex, so those tables must be loaded first.
      Game.choiceValues = 
         new int[] {
            frames[Game.levelIndex][0][Game.choiceIndex[0]], frames[Game.levelIndex][1][Game.choiceIndex[1]], frames[Game.levelIndex][2][Game.choiceIndex[2]]
         };
      Game.choiceTotals = 
         new int[] {
            animFrames2[Game.levelIndex][0][Game.choiceIndex[0]],
            animFrames2[Game.levelIndex][1][Game.choiceIndex[1]],
            animFrames2[Game.levelIndex][2][Game.choiceIndex[2]],
            5266004
         };
      Game.startTime = in.readLong();
      Game.endTime = in.readLong();
      readShortArray(in, costPerLevel);
      readShortArray(in, enemyStats);
      balance = in.readShort();
      in.read(bgmTracks);
      in.read(levels);
      in.read(animFrames);
      in.read(colorTable);
      in.read(counts);

      for(int i = 0; i < boardRows.length; ++i) {
         in.read(boardRows[i]);
      }

      itemCounter = in.readInt();
      readLongArray(in, highScores);

      for(int i = 0; i < playerData.length; ++i) {
         playerData[i] = readNullableShorts(in);
      }

      in.read(doneFlags);

      for(int i = 0; i < cardTable.length; ++i) {
         cardTable[i] = readNullableShorts(in);
      }

      for(int i = 0; i < itemRows.length; ++i) {
         readShortArray(in, itemRows[i]);
      }

      readLongArray(in, cardTimes);
      cardTotal = in.readInt();
      readShortArray(in, queueOp);
      readShortArray(in, queueArg);

      for(int i = 0; i < pathData.length; ++i) {
         pathData[i] = readNullableShorts(in);
      }

      pathCount = in.readInt();
   }

   public static final void saveGame(int slot) throws Exception {
      long[] header;
      // Keeps finished true if the existing save already has it set.
      if ((header = readSaveHeader()) != null && header[1] == 1L) {
         finished = true;
      }

      // Everything is serialized into memory first, so nothing reaches the record store if a write
      // throws.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(6144);
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeLong(timestamp);
      out.writeBoolean(finished);
      out.writeBoolean(allUnlocked);
      out.writeInt(currentLevel);
      out.writeByte(lives);
      out.writeByte(difficulty4);
      out.writeByte(difficulty);
      out.writeByte(phase);
      out.writeByte(activeSlot);
      out.writeByte(retryCount);
      out.writeByte(language);
      out.writeBoolean(eventBEnabled);
      out.writeBoolean(eventAEnabled);
      out.write(flags);

      for(int i = 0; i < itemNames2.length; ++i) {
         out.writeUTF(itemNames2[i]);
      }

      out.write(Game.choiceIndex);
      out.write(Game.choiceFlags);
      out.writeInt(Game.difficulty);
      out.writeInt(Game.levelIndex);
      out.writeUTF(Game.playerName);
      out.writeLong(Game.startTime);
      out.writeLong(Game.endTime);
      writeShortArray(out, costPerLevel);
      writeShortArray(out, enemyStats);
      out.writeShort(balance);
      out.write(bgmTracks);
      out.write(levels);
      out.write(animFrames);
      out.write(colorTable);
      out.write(counts);

      for(int i = 0; i < boardRows.length; ++i) {
         out.write(boardRows[i]);
      }

      out.writeInt(itemCounter);
      writeLongArray(out, highScores);

      for(int i = 0; i < playerData.length; ++i) {
         writeNullableShorts(out, playerData[i]);
      }

      out.write(doneFlags);

      for(int i = 0; i < cardTable.length; ++i) {
         writeNullableShorts(out, cardTable[i]);
      }

      for(int i = 0; i < itemRows.length; ++i) {
         writeShortArray(out, itemRows[i]);
      }

      writeLongArray(out, cardTimes);
      out.writeInt(cardTotal);
      writeShortArray(out, queueOp);
      writeShortArray(out, queueArg);

      for(int i = 0; i < pathData.length; ++i) {
         writeNullableShorts(out, pathData[i]);
      }

      out.writeInt(pathCount);
      byte[] data = bytes.toByteArray();
      // Opening with create set to true makes a missing store be created instead of throwing.
      RecordStore store = RecordStore.openRecordStore("NYNights1", true);
      // Pad the record towards a fixed size.
      int padding = 6144 - data.length;
      // Zero bytes are added to the stream before the second snapshot below is taken, so the
      // stored record is the padded one, not data.
      while(--padding > 0) {
         out.writeByte(0);
      }

      RecordEnumeration records = store.enumerateRecords(null, null, false);
      byte[] record = bytes.toByteArray();
      // The first existing record is overwritten; otherwise a new one is added, which in a new
      // store is given id 1, the id loadGame reads.
      if (records.hasNextElement()) {
         store.setRecord(records.nextRecordId(), record, 0, record.length);
      } else {
         store.addRecord(record, 0, record.length);
      }

      records.destroy();

      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Any failure, including a missing store, is ignored, so soundOn and bestScores keep their
    * current values.
    */
   public static final void loadOptions() {
      try {
         RecordStore store;
         byte[] record = (store = RecordStore.openRecordStore("NYNightsOptions", false)).getRecord(1);
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
         soundOn = in.readBoolean();
         readShortArray(in, bestScores);
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Errors are ignored; the store is still closed afterwards if it was opened.
    */
   public static final void saveOptions() {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("NYNightsOptions", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeBoolean(soundOn);
         writeShortArray(out, bestScores);
         byte[] data = bytes.toByteArray();
         // Record 1 is the one loadOptions reads, so it is overwritten in place.
         if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }
      } catch (Exception e) {
      }

      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Only the values are written, no length, so the reader must already know the array size.
    */
   public static final void writeShortArray(DataOutputStream out, short[] values) throws Exception {
      for(int i = 0; i < values.length; ++i) {
         out.writeShort(values[i]);
      }

   }

   /**
    * Fills the given array in place, reading exactly values.length shorts.
    */
   public static final void readShortArray(DataInputStream in, short[] values) throws Exception {
      for(int i = 0; i < values.length; ++i) {
         values[i] = in.readShort();
      }

   }

   public static final void writeLongArray(DataOutputStream out, long[] values) throws Exception {
      for(int i = 0; i < values.length; ++i) {
         out.writeLong(values[i]);
      }

   }

   public static final void readLongArray(DataInputStream in, long[] values) throws Exception {
      for(int i = 0; i < values.length; ++i) {
         values[i] = in.readLong();
      }

   }

   // Writes a length byte (-1 for null) followed by the values.
   public static final void writeNullableShorts(DataOutputStream out, short[] values) throws Exception {
      if (values == null) {
         out.writeByte(-1);
      } else {
         out.writeByte((byte)values.length);
         writeShortArray(out, values);
      }

   }

   public static final short[] readNullableShorts(DataInputStream in) throws Exception {
      byte length;
      // A length of -1 means null, while other negative lengths make the array allocation throw.
      if ((length = in.readByte()) == -1) {
         return null;
      } else {
         short[] values = new short[length];
         readShortArray(in, values);
         return values;
      }
   }

   private static Object getResourceObject(int index) {
      return resources[index];
   }

   public static final byte[] getByteResource(int index) {
      return (byte[])resources[index];
   }

   // The high 16 bits pick the resource, the low 16 bits the string inside it.
   public static final String getStringResource(int id) {
      // The resource must be stored as an array of byte chunks (type 3 in reloadResources).
      // Example: id 0x00030005 selects chunk 5 of resource 3. Bytes become text with the platform
      // default encoding.
      return new String(((byte[][])resources[id >>> 16])[id & 0xffff]);
   }

   // Reads a base-128 number, high bits first; a set top bit means another byte follows.
   private static int readVarInt(DataInputStream in) {
      int value = 0;

      try {
         byte next;
         do {
            next = in.readByte();
            value = value << 7 | next & 127;
         } while(next < 0);
      } catch (Exception e) {
      }

      return value;
   }

   /**
    * Must run before any lock, unlock or lookup, since it allocates the 30 slots they index.
    */
   public static final void initResources() {
      loadState = 1;
      resources = new Object[30];
      resourceFlags = new byte[30];
   }

   /**
    * Does nothing if the resource is already requested. If it is already in memory, it stops
    * counting as freeable; otherwise it joins the load queue.
    */
   public static final void lockResource(int index) {
      if ((resourceFlags[index] & 1) == 0) {
         resourceFlags[index] = (byte)(resourceFlags[index] | 1);
         if ((resourceFlags[index] & 2) == 0) {
            ++pendingCount;
         } else {
            --lockedCount;
         }

         if (loadState == 1) {
            loadState = 2;
         }
      }

   }

   /**
    * Does nothing if the resource is not requested. If it is in memory, it becomes freeable;
    * otherwise it leaves the load queue.
    */
   public static final void unlockResource(int index) {
      if ((resourceFlags[index] & 1) != 0) {
         resourceFlags[index] = (byte)(resourceFlags[index] & -2);
         if ((resourceFlags[index] & 2) != 0) {
            ++lockedCount;
         } else {
            --pendingCount;
         }

         if (loadState == 1) {
            loadState = 2;
         }
      }

   }

   // Frees resources no longer requested, then loads the requested ones from the packed file "/0".
   public static final void reloadResources() {
      loadState = 3;
      int index = 0;

      // Frees every slot whose flags are exactly "in memory, not requested", and stops once
      // lockedCount reaches zero. The scan therefore relies on lockedCount matching the flags, or
      // index would run past the array.
      while(lockedCount > 0) {
         if ((resourceFlags[index] & 3) == 2) {
            resources[index] = null;
            resourceFlags[index] = (byte)(resourceFlags[index] & -3);
            --lockedCount;
         }

         ++index;
      }

      System.gc();
      loadState = 4;
      int id = 0;
      if (pendingCount > 0) {
         try {
            // The stream holds one entry per resource index in order, each starting with a
            // variable-length size. The loop walks the entries with id as the index and stops once
            // nothing is pending, so later entries are never read.
            DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream("/0"));

            while(pendingCount > 0) {
               int length = readVarInt(in);
               // Only resources that are requested and not yet loaded are read; every other entry
               // is skipped by its size.
               if ((resourceFlags[id] & 3) == 1) {
                  int dataLength = length;
                  int type = in.readUnsignedByte();
                  // The type byte counts toward the entry's size, so the raw data is one byte
                  // shorter.
                  --dataLength;
                  switch(type) {
                  case 3: {
                     // Type 3 holds a chunk count followed by chunks, each preceded by its own
                     // variable-length size, which getStringResource later reads as strings.
                     byte[][] chunks = new byte[readVarInt(in)][];

                     for(int k = 0; k < chunks.length; ++k) {
                        byte[] chunk = new byte[readVarInt(in)];

                        int read;
                        // read may return fewer bytes than asked, so it loops until the chunk is
                        // full or the stream ends.
                        for(int offset = 0; offset < chunk.length && (read = in.read(chunk, offset, chunk.length - offset)) != -1; offset += read) {
                        }

                        chunks[k] = chunk;
                     }

                     resources[id] = chunks;
                     break;
                  }
                  default: {
                     byte[] data = new byte[dataLength];

                     int read;
                     for(int offset = 0; offset < data.length && (read = in.read(data, offset, data.length - offset)) != -1; offset += read) {
                     }

                     resources[id] = data;
                     break;
                  }
                  }

                  // Marks the slot as in memory in addition to keeping its requested bit.
                  resourceFlags[id] = (byte)(resourceFlags[id] | 6);
                  --pendingCount;
                  // Collecting garbage and yielding after each entry spreads the load's memory and
                  // time cost across the run.
                  System.gc();
                  Thread.yield();
               } else {
                  int skipped = 0;

                  while(skipped < length) {
                     int step;
                     // A negative return from skip is ignored and the skip is retried.
                     if ((step = (int)in.skip((long)(length - skipped))) < 0) {
                        continue;
                     }

                     skipped += step;
                  }
               }

               ++id;
            }

            in.close();
            System.gc();
         } catch (Exception e) {
         }
      }

      // Any failure during loading is ignored, and the state returns to idle in every case.
      loadState = 1;
   }
}
