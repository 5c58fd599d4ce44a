import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static int cursorIndex;
    public static int prevKeyState;

    public static String[] levelNames;

    public static String[] itemNames = new String[9];

    public static String[] monthNames;
    public static String[] dateNames;

    private static byte[] costData;
    private static byte[] costs2;
    private static byte[] indexMap;
    private static String[] labelsJ;
    private static String[] titles;
    private static String[] descriptions;
    public static long currentTime;
    private static String[] hints;
    public static byte[] counters;
    public static byte classId;
    public static byte chapter;
    private static byte[] checksum = new byte[8];
    public static boolean pendingEventA;
    public static boolean loaded;
    public static int codeIndex;
    private static Unit2 activeUnit;
    private static Stack stateStack = new Stack();
    private static byte[][] answerGrid = new byte[9][38];
    public static Unit2[] partyUnits;
    public static GameObject[] gameObjects;
    public static int counter;
    public static Calendar calendar = Calendar.getInstance();
    public static Date currentDate = calendar.getTime();
    public static long baseTime;
    private static short[][] gridTable;
    private static long[] scoreTable;
    private static int phaseTimer;
    private static byte[] doneFlags;
    private static short[] stats;
    private static short[] counts;
    private static short gold;
    private static byte[] cellTypes;
    private static byte[] cellOwners;
    private static byte[] bestLevels;
    private static byte[] cellFlags;
    public static short[] msgTypes;
    public static short[] msgIds;
    public static short[][] msgArgs;
    public static int lastIndex;
    public static byte phase2;
    public static byte misses;
    public static byte column;
    private static boolean cutsceneDone;
    public static short[][] itemNames2;
    public static short[][] itemStates;
    public static long[] levelTimes;
    public static int itemCount;

    /**
     * A -1 in column 3 marks an empty slot. Only the first itemCount rows are scanned.
     */
    public static final int countActiveItems() {
        int n = 0;
        for (int i = 0; i < GameCanvas.itemCount; ++i)
            if (GameCanvas.itemStates[i][3] != -1) {
                ++n;
            }
        return n;
    }

    /**
     * Column 3 indexes doneFlags, so it must not be -1 here. Flags 1 and 2 both set state 2; other
     * values leave the item unchanged.
     */
    public static final void advanceItemState(int n) {
        switch (GameCanvas.doneFlags[GameCanvas.itemStates[n][3]]) {
            case 1:
                GameCanvas.itemStates[n][0] = 2;
                break;
            case 2:
                GameCanvas.itemStates[n][0] = 2;
                break;
        }
    }

    /**
     * Expands markup in source. "<A:B>" gives A when both the player unit and unitIndex have flag
     * 16, else B; "{A:B}" checks only unitIndex. The "%x" codes insert names, and the consuming
     * ones take values from dst in order, starting at dstOffset.
     */
    public static final String formatText(String source, int unitIndex, short[] dst, int dstOffset) {
        StringBuffer stringBuffer = new StringBuffer();

        int lastPos = 0;
        int endTag = 0;
        int pos = dstOffset;
        int afterChar = 0;

        try {
            String text;

            for (int i = 0; i < source.length(); i++) {
                char c;
                // check which symbol was found
                if ((c = source.charAt(i)) == '<') {
                    stringBuffer.append(source.substring(lastPos, i));
                    // When flagged, scanning resumes just after the '<', so text up to ':' is
                    // emitted as the first variant. Otherwise it jumps to ':', so output resumes
                    // with the second variant.
                    i = (Unit2.units[Unit2.playerIndex].hasFlag(16) && Unit2.units[unitIndex].hasFlag(16)) ? i : source.indexOf((int) ':', i);
                    lastPos = i + 1;
                    afterChar = 1;
                    endTag = '>';
                } else if (c == '{') {
                    stringBuffer.append(source.substring(lastPos, i));
                    i = (Unit2.units[unitIndex].hasFlag(16)) ? i : source.indexOf((int) ':', i);
                    lastPos = i + 1;
                    afterChar = 1;
                    endTag = '}';
                } else if ((c == ':' && afterChar != 0) || c == endTag) {
                    stringBuffer.append(source.substring(lastPos, i));
                    i = source.indexOf(endTag, i);
                    lastPos = i + 1;
                    afterChar = 0;
                } else if (c == '%') {
                    // add string so far
                    stringBuffer.append(source.substring(lastPos, i));
                    i++;
                    char code = source.charAt(i);
                    // check which variant is asked
                    switch (code) {
                        case 'm':
                            stringBuffer.append(Unit2.label);
                            break;
                        case 'c':
                            stringBuffer.append(itemNames[unitIndex]);
                            break;
                        case 'b':
                            stringBuffer.append(labelsJ[indexMap[unitIndex]]);
                            break;
                        case 'G':
                            stringBuffer.append("''");
                            break;
                        case 'g':
                        case 'h':
                        case 'i':
                        case 'j':
                        case 'f':
                            // 'f' to 'j' map to levelNames[2] to levelNames[6], since 'f' is 102.
                            stringBuffer.append(levelNames[(-100 + code)]);
                            break;
                        case 'Q':
                            stringBuffer.append(getText(7));
                            break;
                        case 'd':
                            stringBuffer.append(dst[pos++]);
                            break;
                        case 'o':
                        case 'p':
                        case 'q':
                        case 'r':
                            // 'o' to 'r' map to labelsJ[0] to labelsJ[3].
                            stringBuffer.append(labelsJ[code - 111]);
                            break;
                        case 's':
                            stringBuffer.append(labelsJ[dst[pos++]]);
                            break;
                        case 'n':
                            stringBuffer.append(itemNames[dst[pos++]]);
                            break;
                        case 'l':
                            stringBuffer.append(levelNames[dst[pos++]]);
                            break;
                        case 'z':
                            text = getString(dst[pos++] == 1 ? 524359 : 524360);
                            // The nested expansion passes dst as null, so the inserted string must
                            // not use codes that read dst.
                            stringBuffer.append(formatText(text, 0, null, 0));
                            break;
                        case 'D':
                            stringBuffer.append(dateNames[dst[pos++]]);
                            break;
                        case 'L':
                            int index;
                            switch (dst[pos++]) {
                                case 1:
                                case 6:
                                    index = 524363;
                                    break;
                                case 2:
                                case 5:
                                    index = 524364;
                                    break;
                                case 3:
                                case 7:
                                    index = 524365;
                                    break;
                                default:
                                    index = 524366;
                                    break;
                            }
                            text = getString(index);
                            stringBuffer.append(formatText(text, 0, null, 0));
                            break;
                        case 't':
                            // date built from four 16-bit parts
                            stringBuffer.append(GameCanvas.formatDate(((long) dst[pos++] & 0xFFFFL) << 48 | ((long) dst[pos++] & 0xFFFFL) << 32 | ((long) dst[pos++] & 0xFFFFL) << 16 | (long) dst[pos++] & 0xFFFFL));
                            break;
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                            // '1' to '8' map to itemNames[1] to itemNames[8]; itemNames[0] is
                            // reachable only through %c or %n.
                            stringBuffer.append(itemNames[code - 48]);
                            break;
                        case '-':
                            stringBuffer.append("------------");
                            break;
                        default:
                            break;
                    }
                    lastPos = i + 1;
                }
            }

            stringBuffer.append(source.substring(lastPos, source.length()));
        } catch (Exception ex) {
            // On any failure, such as a '%' at the very end, the whole raw source is appended
            // after whatever was already built.
            stringBuffer.append(source);
        }
        return stringBuffer.toString();
    }

    /**
     * Reads only the first two saved fields: the base time, and the cutscene flag as 1 or 0.
     * Returns null when the store is missing or reading fails.
     */
    public static final long[] loadClock() {

        try {

            byte[] nBuffer;
            RecordStore nStore = RecordStore.openRecordStore("NYNights1", false);
            nBuffer = nStore.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(nBuffer));

            long[] nTime = new long[2];
            nTime[0] = dis.readLong();
            nTime[1] = (dis.readBoolean()) ? 1 : 0;

            nStore.closeRecordStore();

            return nTime;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Reads the single record written by saveGame. Every field must be read in the same order and
     * width it was written, or all later fields shift. Fixed-size arrays are filled in place, so
     * they must already exist with the lengths they had when saved.
     */
    public static final void loadGame(int recordIndex)
            throws Exception {
        byte[] nBuffer;
        RecordStore nStore;
        DataInputStream dis;
        nStore = RecordStore.openRecordStore("NYNights1", false);
        nBuffer = nStore.getRecord(1);
        nStore.closeRecordStore();

        dis = new DataInputStream(new ByteArrayInputStream(nBuffer));
        baseTime = dis.readLong();
        currentDate.setTime(baseTime);
        calendar.setTime(currentDate);
        cutsceneDone = dis.readBoolean();
        codeIndex = dis.readInt();
        classId = dis.readByte();
        chapter = dis.readByte();
        phase2 = dis.readByte();
        misses = dis.readByte();
        column = dis.readByte();
        loaded = dis.readBoolean();
        pendingEventA = dis.readBoolean();
        dis.read(checksum);

        for (int i = 0; i < itemNames.length; ++i) {
            itemNames[i] = dis.readUTF();
        }

        Unit2.countA = dis.readInt();
        Unit2.label = dis.readUTF();
        Unit2.startTime = dis.readLong();
        Unit2.endTime = dis.readLong();

        readShorts(dis, stats);
        readShorts(dis, counts);
        gold = dis.readShort();
        dis.read(cellTypes);
        dis.read(cellOwners);
        dis.read(bestLevels);
        dis.read(cellFlags);
        dis.read(counters);

        for (int i = 0; i < answerGrid.length; ++i) {
            dis.read(answerGrid[i]);
        }

        phaseTimer = dis.readInt();
        readLongs(dis, scoreTable);

        // These rows are replaced, not filled. Each is length-prefixed and may come back null, so
        // only the outer array length has to match the save.
        for (int i = 0; i < gridTable.length; ++i) {
            gridTable[i] = readNullableShorts(dis);
        }

        dis.read(doneFlags);

        for (int i = 0; i < itemNames2.length; ++i) {
            itemNames2[i] = readNullableShorts(dis);
        }

        for (int i = 0; i < itemStates.length; ++i) {
            readShorts(dis, itemStates[i]);
        }

        readLongs(dis, levelTimes);
        itemCount = dis.readInt();
        readShorts(dis, msgTypes);
        readShorts(dis, msgIds);

        for (int i = 0; i < msgArgs.length; ++i) {
            msgArgs[i] = readNullableShorts(dis);
        }
        lastIndex = dis.readInt();
    }

    public static final void saveGame(int slot)
            throws Exception {
        int status;
        // delete the store until it no longer exists
        do {
            status = 0;
            try {
                RecordStore.deleteRecordStore("NYNights1");
                status = 1;
            } catch (Exception e) {
            }
        } while (status != 0);
        // Fields below must stay in the same order as in loadGame. writeUTF needs every item name
        // and the label to be non-null.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
        DataOutputStream dos = new DataOutputStream(bos);


        // Sauvegarde de l'heure
        dos.writeLong(baseTime);
        dos.writeBoolean(cutsceneDone);
        dos.writeInt(counter);
        dos.writeByte(classId);
        dos.writeByte(chapter);
        dos.writeByte(phase2);
        dos.writeByte(misses);
        dos.writeByte(column);
        dos.writeBoolean(loaded);
        dos.writeBoolean(pendingEventA);
        dos.write(checksum);

        for (int i = 0; i < itemNames.length; ++i) {
            dos.writeUTF(itemNames[i]);
        }

        dos.writeInt(Unit2.countA);
        dos.writeUTF(Unit2.label);
        dos.writeLong(Unit2.startTime);
        dos.writeLong(Unit2.endTime);

        writeShorts(dos, stats);
        writeShorts(dos, counts);
        dos.writeShort(gold);
        dos.write(cellTypes);
        dos.write(cellOwners);
        dos.write(bestLevels);
        dos.write(cellFlags);
        dos.write(counters);

        for (int i = 0; i < answerGrid.length; ++i) {
            dos.write(answerGrid[i]);
        }

        dos.writeInt(phaseTimer);
        writeLongs(dos, scoreTable);

        for (int i = 0; i < gridTable.length; ++i) {
            writeNullableShorts(dos, gridTable[i]);
        }

        dos.write(doneFlags);

        for (int i = 0; i < itemNames2.length; ++i) {
            writeNullableShorts(dos, itemNames2[i]);
        }

        for (int i = 0; i < itemStates.length; ++i) {
            writeShorts(dos, itemStates[i]);
        }

        writeLongs(dos, levelTimes);
        dos.writeInt(itemCount);
        writeShorts(dos, msgTypes);
        writeShorts(dos, msgIds);

        for (int i = 0; i < msgArgs.length; ++i) {
            writeNullableShorts(dos, msgArgs[i]);
        }

        dos.writeInt(lastIndex);

        byte[] nBuffer = bos.toByteArray();
        RecordStore nStore = RecordStore.openRecordStore("NYNights1", true);
        nStore.addRecord(nBuffer, 0, nBuffer.length);
        nStore.closeRecordStore();

    }

    public static final void writeShorts(DataOutputStream os, short[] array) throws Exception {
        for (int i = 0; i < array.length; ++i) {
            os.writeShort(array[i]);
        }
    }

    public static final void readShorts(DataInputStream is, short[] array) throws Exception {
        for (int i = 0; i < array.length; ++i) {
            array[i] = is.readShort();
        }
    }

    public static final void writeLongs(DataOutputStream os, long[] array) throws Exception {
        for (int i = 0; i < array.length; ++i) {
            os.writeLong(array[i]);
        }
    }

    public static final void readLongs(DataInputStream is, long[] array) throws Exception {
        for (int i = 0; i < array.length; ++i) {
            array[i] = is.readLong();
        }
    }

    /**
     * A length of -1 marks null, so an empty array (length 0) reads back as empty rather than
     * null.
     */
    public static final void writeNullableShorts(DataOutputStream os, short[] array) throws Exception {
        if (array == null) {
            os.writeInt(-1);
        } else {
            os.writeInt(array.length);
            writeShorts(os, array);
        }
    }

    public static final short[] readNullableShorts(DataInputStream is) throws Exception {
        int length = is.readInt();
        if (length == -1) {
            return null;
        }

        short[] array = new short[length];

        readShorts(is, array);

        return array;
    }

    // reads an integer stored as 7-bit groups, high bit set on all but the last byte
    private static int readVarInt(DataInputStream input) {
        // Example: bytes 0x81 0x05 give (1 << 7) | 5 = 133. A byte is negative exactly when its
        // high bit is set. If the stream ends or fails, the value built so far is returned, or 0
        // when nothing was read.
        int out = 0;
        try {
            byte octet;
            do {
                octet = input.readByte();
                out = (out << 7) | (octet & 0x7F);
            } while (octet < 0);
        } catch (Exception e) {
        }
        return out;
    }

    /*******************************************************************************
     RESOURCE MANAGER
     *******************************************************************************/
    private static Object getResource(int index) {
        return resources[index];
    }

    public static final byte[] getBytes(int index) {
        return (byte[]) getResource(index);
    }

    public static final String getText(int index) {
        // The index packs the resource number in its upper 16 bits and the string number in its
        // lower 16. For example, 0x00030005 reads string 5 of resource 3, which must be a type-3
        // list. Bytes are decoded with the platform default encoding.
        return new String(((byte[][]) getResource(index >>> 16))[index & 0xFFFF]);
    }

    // resource loading variables
    private static Object[] resources;
    /**
     * Per-resource bits: LOAD means wanted by a caller, KEEP means currently in memory.
     * loadedCount counts wanted entries not yet in memory, and pendingFreeCount counts entries in
     * memory that are no longer wanted.
     */
    private static byte[] resourceFlags;
    private static int loadedCount;
    private static int pendingFreeCount;
    private static final int RESOURCE_COUNT = 21;
    private static final int RESOURCE_MASK_LOAD = 1;
    private static final int RESOURCE_MASK_KEEP = 2;
    private static final int RESOURCE_MASK_TO_FREE = 4;
    public static final int RESOURCE_STATE_INIT = 1;
    public static final int RESOURCE_STATE_LOCK_UNLOCK = 2;
    private static final int RESOURCE_STATE_REMOVE = 3;
    private static final int RESOURCE_STATE_LOAD = 4;
    public static int resourceState;

    public static final void initResources()
    {
        resourceState = RESOURCE_STATE_INIT;
        resources = new Object[RESOURCE_COUNT];
        resourceFlags = new byte[RESOURCE_COUNT];
    }

    /**
     * Marks a resource as wanted; calling it again has no effect. An entry already in memory is
     * only taken off the free count, so it is not reloaded.
     */
    public static final void lockResource(int index)
    {
        if ((resourceFlags[index] & RESOURCE_MASK_LOAD) != 0) {
            return;
        }
        // set lock
        resourceFlags[index] |= RESOURCE_MASK_LOAD;
        if ((resourceFlags[index] & RESOURCE_MASK_KEEP) == 0) {
            // resource needs to be loaded
            ++loadedCount;
        } else {
            // resource already loaded
            --pendingFreeCount;
        }
        if (resourceState == RESOURCE_STATE_INIT) {
            resourceState = RESOURCE_STATE_LOCK_UNLOCK;
        }
    }

    /**
     * Withdraws the want. A loaded entry becomes due for freeing, and an unloaded one no longer
     * needs loading. Both take effect only in compactResources.
     */
    public static final void clearStage(int index)
    {
        if ((resourceFlags[index] & RESOURCE_MASK_LOAD) == 0) {
            return;
        }
        // clear lock
        resourceFlags[index] &= ~RESOURCE_MASK_LOAD;
        if ((resourceFlags[index] & RESOURCE_MASK_KEEP) != 0) {
            ++pendingFreeCount;
        } else {
            // this resource was not supposed to be loaded yet
            --loadedCount;
        }
        if (resourceState == RESOURCE_STATE_INIT) {
            resourceState = RESOURCE_STATE_LOCK_UNLOCK;
        }
    }

    public static final void compactResources()
    {
        // free memory tagged to be released
        resourceState = RESOURCE_STATE_REMOVE;
        // This loop has no bound on i. It relies on pendingFreeCount equalling the number of
        // entries with KEEP set and LOAD clear.
        for (int i = 0; pendingFreeCount > 0; ++i) {
            if ((resourceFlags[i] & (RESOURCE_MASK_KEEP | RESOURCE_MASK_LOAD)) == RESOURCE_MASK_KEEP) {
                resources[i] = null;
                resourceFlags[i] &= ~RESOURCE_MASK_KEEP;
                --pendingFreeCount;
            }
        }
        System.gc();

        // load new resources
        resourceState = RESOURCE_STATE_LOAD;
        int index = 0;
        if (loadedCount > 0) {
            // Any read failure ends loading silently. Entries not yet read keep LOAD without KEEP
            // and stay counted in loadedCount.
            try {
                // The pack is read from its start, and an entry's position in it is its resource
                // index. So index must advance once per entry, whether the entry is loaded or
                // skipped.
                DataInputStream input = new DataInputStream(new Object().getClass().getResourceAsStream("/0"));

                // Reading stops once every wanted entry is in, so entries after the last wanted
                // one are never read.
                while (loadedCount > 0) {
                    // The size counts the type byte, hence the decrement below. Skipping size
                    // bytes passes over the whole entry.
                    int size = readVarInt(input);
                    if ((resourceFlags[index] & (RESOURCE_MASK_KEEP | RESOURCE_MASK_LOAD)) == RESOURCE_MASK_LOAD) {
                        int type = input.readUnsignedByte();
                        --size;
                        switch (type) {
                            case 3:
                                // list of strings
                                byte[][] texts = new byte[readVarInt(input)][];
                                for (int j = 0; j < texts.length; ++j) {
                                    texts[j] = new byte[readVarInt(input)];
                                    input.read(texts[j]);
                                }
                                resources[index] = texts;
                                break;
                            default:
                                resources[index] = new byte[size];
                                input.read(((byte[]) resources[index]));
                                break;
                        }
                        // tag resource as loaded
                        resourceFlags[index] |= RESOURCE_MASK_KEEP | RESOURCE_MASK_TO_FREE;
                        --loadedCount;
                        // Each entry is followed by a collection and a yield, which keeps memory
                        // low and lets other threads run during a long load.
                        System.gc();
                        Thread.yield();
                    } else {
                        // resource not to be loaded
                        input.skip(size);
                    }
                    ++index;
                }
                input.close();
                System.gc();
            } catch (Exception e) {
            }
        }

        // load finished
        resourceState = RESOURCE_STATE_INIT;
    }

}
