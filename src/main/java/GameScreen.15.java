/*
 * Keeps one shared game state in static fields and works on it in four areas: a bounded queue of
 * timed effects, text templates with substitutions, saving and loading game and options data in
 * the device record store, and loading packed resources on demand. Effects live in parallel arrays
 * (effectParams, effectInfo, effectTimes) ordered from oldest to newest, with boardSize as the
 * count. saveGame and loadGame write and read the same fields in one fixed order, so both must
 * change together. Resources are first requested through markResourceUsed and then read in one
 * pass by reloadResources, after which getBytes and getString return them.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Stack;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so all callers share one game state rather than one per canvas instance.
 */
public final class GameScreen extends FullCanvas implements Runnable {
	private static boolean soundEnabled;
	private static StringBuffer textBuffer;
	private static int counter;
	/**
	 * Eight bytes written and read raw, with no length prefix, by saveGame and loadGame.
	 */
	private static int[] intSlots = new int[8];
	public static String[] stringTable;
	/**
	 * Nine strings saved and loaded with the game; the template codes %1 to %8, %c and %n index
	 * into it.
	 */
	public static String[] labels = new String[9];
	public static int[][][] levelDefs;
	public static int[][][] slotTableB;
	public static String[] textTable;
	private static byte[] digitSlots;
	private static String[] labels3;
	private static String[] labels4;
	private static String[] labels5;
	private static String[] labels6;
	private static String currentText;
	private static boolean stickyFlag;
	public static byte[] playerIds;
	public static short[] shortTable;
	public static byte[] byteTable;
	public static byte turn;
	public static byte phase;
	private static String[] messages;
	private static byte[] cellFlags = new byte[8];
	private static GameApp app;
	private static boolean stateFlag;
	private static boolean updateFlag;
	private static boolean waitFlag;
	public static boolean extraFlag;
	public static boolean bonusFlag;
	public static int loadedIndex;
	public static int cursorX;
	public static int cursorY;
	private static Unit selectedUnit;
	private static Stack screenStack = new Stack();
	/**
	 * Nine rows of 38 bytes written raw in the save, so loadGame needs the same shape to read them
	 * back.
	 */
	private static byte[][] dialogBytes = new byte[9][38];
	/**
	 * Stored in the options record rather than the game save.
	 */
	private static short[] bestScores = new short[3];
	private static char lastChar;
	private static int stepCount;
	public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 16);
	public static int activeIndex;
	/**
	 * loadGame resets this to the loaded currentTime.
	 */
	public static Date baseDate = new Date(1088683140000L);
	public static long currentTime;
	private static short[][] actorStates;
	private static long[] eventDue;
	private static int eventCount;
	/**
	 * Indexed by an effect's kind to choose how updateEffectState changes its state.
	 */
	private static byte[] effectKinds;
	private static short[] baseValues;
	private static short[] enemyStats;
	private static short energy;
	private static short energy2;
	private static byte stage;
	private static byte[] bufferA;
	private static byte[] levels;
	private static byte[] bufferC;
	private static byte[] bufferD;
	public static short[] actionKinds;
	public static short[] actionIds;
	public static short[][] actionData;
	public static int actionCount;
	public static byte currentIndex;
	public static byte subIndex;
	public static byte mode;
	private static boolean savedOption;
	// Per slot: [0] type, [1] duration, then the parameters
	public static short[][] effectParams;
	// Per slot: [0] state, [1] timer, [2] unused marker, [3] kind
	public static short[][] effectInfo;
	/**
	 * The currentTime at which each effect entry was added, kept in step with the other two effect
	 * arrays.
	 */
	public static long[] effectTimes;
	/**
	 * Number of live effect entries, which is also the slot the next addEffect fills.
	 */
	public static int boardSize;
	/**
	 * 1 idle, 2 requests pending, 3 freeing unrequested resources, 4 reading the resource file.
	 */
	public static int loadState;
	private static Object[] resources;
	/**
	 * Bit 1 means requested, bit 2 means held in memory; a load sets bits 2 and 4 together.
	 */
	private static byte[] resourceFlags;
	/**
	 * Number of requested resources not yet read from the resource file.
	 */
	private static int loadedCount;
	/**
	 * Number of resources held in memory that are no longer requested, which the freeing loop in
	 * reloadResources counts down.
	 */
	private static int unloadableCount;

	/**
	 * Replaces every effect of the same kind with a single new entry, and the timer -1 is stored
	 * masked as 0xFFFF.
	 */
	public static final void pushEffect(int type, int duration, int kind, short[] params) {
		cancelEffects(kind);
		addEffect(type, duration, -1, kind, params);
	}

	/**
	 * With 30 or more entries the oldest at index 0 is dropped first, so the new entry still goes
	 * at index boardSize. The caller's params are copied to index 2 onwards after type and
	 * duration, so params {7, 9} with type 4 and duration 10 become {4, 10, 7, 9}.
	 */
	public static final void addEffect(int type, int duration, int timer, int kind, short[] params) {
		if (boardSize >= 30) {
			removeEffect(0);
		}

		int slot = boardSize;
		int paramLength = params == null ? 0 : params.length;

		effectParams[slot] = new short[paramLength + 2];
		if (paramLength != 0) {
			System.arraycopy(params, 0, effectParams[slot], 2, paramLength);
		}

		// Masking to 16 bits and then casting keeps only the low half, so a type above 32767 is
		// stored as a negative short.
		effectParams[slot][0] = (short) (type & '\uffff');
		effectParams[slot][1] = (short) duration;
		(effectInfo[slot])[0] = 0;
		(effectInfo[slot])[1] = (short) (timer & '\uffff');
		(effectInfo[slot])[2] = -1;
		(effectInfo[slot])[3] = (short) kind;
		(effectTimes)[slot] = currentTime;
		++boardSize;
	}

	/**
	 * Walks from the end so that removeEffect, which shifts later entries down, never moves an
	 * entry that is still to be checked.
	 */
	public static final void cancelEffects(int kind) {
		for (int i = boardSize - 1; i >= 0; --i) {
			if ((effectInfo[i])[3] != -1 && (effectInfo[i])[3] == kind) {
				removeEffect(i);
			}
		}
	}

	/**
	 * Closes the gap by moving every later entry down one slot, which keeps the oldest-to-newest
	 * order. The freed last info slot is given a new zeroed array so it does not share the array
	 * now held one slot lower.
	 */
	public static final void removeEffect(int index) {
		for (int i = index + 1; i < boardSize; ++i) {
			effectParams[i - 1] = effectParams[i];
			effectInfo[i - 1] = effectInfo[i];
			(effectTimes)[i - 1] = (effectTimes)[i];
		}

		effectInfo[boardSize - 1] = new short[4];
		--boardSize;
	}

	/**
	 * Maps a position among entries whose kind is not -1, counted from the newest, to a real
	 * index. With kinds {5, -1, 2}, visible 0 gives 2 and visible 1 gives 0. When there are fewer
	 * such entries than requested, the loop ends and the count of them is returned, here 2.
	 */
	public static final int effectIndexAt(int visibleIndex) {
		int mappedIndex = 0;

		for (int i = boardSize - 1; i >= 0; --i) {
			if ((effectInfo[i])[3] != -1) {
				if (mappedIndex == visibleIndex) {
					return i;
				}

				++mappedIndex;
			}
		}

		return mappedIndex;
	}

	/**
	 * Counts entries still in state 0, the state addEffect gives every new entry.
	 */
	public static final int countPending() {
		int pendingCount = 0;

		for (int i = 0; i < boardSize; ++i) {
			if ((effectInfo[i])[0] == 0) {
				++pendingCount;
			}
		}

		return pendingCount;
	}

	public static final int countActive() {
		int activeCount = 0;

		for (int i = 0; i < boardSize; ++i) {
			if ((effectInfo[i])[3] != -1) {
				++activeCount;
			}
		}

		return activeCount;
	}

	/**
	 * The kind must be a valid index into effectKinds; kinds 1 and 2 both move the entry to state
	 * 2 and any other kind leaves it unchanged.
	 */
	public static final void updateEffectState(int index) {
		switch (effectKinds[(effectInfo[index])[3]]) {
		case 1:
			(effectInfo[index])[0] = 2;
			return;
		case 2:
			(effectInfo[index])[0] = 2;
			break;
		default:
			break;
		}
	}

	/**
	 * Copies the template and expands markup of the form [A:B], <A:B> and {A:B} to either A or B,
	 * and expands %-codes. For markup, the cursor normally jumps to the colon so only B is kept;
	 * when unit flag 16 holds, the cursor stays at the opening bracket, A is kept, and reaching
	 * the colon skips ahead to the closing bracket. The %-codes that read data take values from
	 * dateSource in order, starting at dateIndex.
	 */
	public static final String formatText(String template, int unitIndex, short[] dateSource, int dateIndex) {
		StringBuffer buffer = new StringBuffer();
		int start = 0;
		int insideMarkup = 0;
		int closeChar = 0;
		int dateComponentIndex = dateIndex;

		try {
			for (int i = 0; i < template.length(); ++i) {
				char ch = template.charAt(i);
				if (ch == '[') {
					buffer.append(template.substring(start, i));
					int colon;
					// Markup in square brackets with no colon keeps all of its text.
					if ((colon = template.indexOf(':', i)) == -1) {
						colon = i;
					}

					// Square brackets test only the current Unit.unitIndex, angle brackets need
					// flag 16 on both that unit and the unitIndex argument, and braces test only
					// the argument.
					if (Unit.units[Unit.unitIndex].hasFlag(16)) {
						colon = i;
					}

					i = colon;
					start = colon + 1;
					insideMarkup = 1;
					// 93, 62 and 125 are the character codes of ], > and }; the value stays set
					// after the markup closes.
					closeChar = 93;
				} else if (ch == '<') {
					buffer.append(template.substring(start, i));
					int colon = template.indexOf(':', i);

					if (Unit.units[Unit.unitIndex].hasFlag(16)
							&& Unit.units[unitIndex].hasFlag(16)) {
						colon = i;
					}

					i = colon;
					start = colon + 1;
					insideMarkup = 1;
					closeChar = 62;
				} else if (ch == '{') {
					buffer.append(template.substring(start, i));
					int colon = template.indexOf(':', i);

					if (Unit.units[unitIndex].hasFlag(16)) {
						colon = i;
					}

					i = colon;
					start = colon + 1;
					insideMarkup = 1;
					closeChar = 125;
				} else if ((ch == ':' && insideMarkup != 0) || ch == closeChar) {
					buffer.append(template.substring(start, i));
					i = template.indexOf(closeChar, i);
					start = i + 1;
					insideMarkup = 0;
				} else if (ch == '%') {
					buffer.append(template.substring(start, i));
					++i;
					char code;
					switch (code = template.charAt(i)) {
					case '-':
						buffer.append("------------");
						break;
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
						// The character code of '1' is 48, so %1 to %8 select labels[1] to
						// labels[8].
						buffer.append(labels[code - 48]);
						break;
					case 'D':
						buffer.append(textTable[dateSource[dateComponentIndex++]]);
						break;
					case 'G':
						buffer.append("''");
						break;
					case 'L':
						int labelKey;
						switch (dateSource[dateComponentIndex++]) {
						case 1:
						case 6:
							labelKey = 590045;
							break;
						case 2:
						case 5:
							labelKey = 590046;
							break;
						case 3:
						case 7:
							labelKey = 590047;
							break;
						default:
							labelKey = 590048;
							break;
						}

						buffer.append(formatText(getLabel(labelKey), 0, null, 0));
						break;
					case 'Q':
						buffer.append(getString(11));
						break;
					case 'b':
						buffer.append(labels3[digitSlots[unitIndex]]);
						break;
					case 'c':
						buffer.append(labels[unitIndex]);
						break;
					case 'd':
						buffer.append(dateSource[dateComponentIndex++]);
						break;
					case 'f':
					case 'g':
					case 'h':
					case 'i':
					case 'j':
						// 'f' is 102, so f to j select stringTable[2] to stringTable[6].
						buffer.append(stringTable[-100 + code]);
						break;
					case 'l':
						buffer.append(stringTable[dateSource[dateComponentIndex++]]);
						break;
					case 'm':
						buffer.append(Unit.playerName);
						break;
					case 'n':
						buffer.append(labels[dateSource[dateComponentIndex++]]);
						break;
					case 'o':
					case 'p':
					case 'q':
					case 'r':
						// 'o' is 111, so o to r select labels3[0] to labels3[3].
						buffer.append(labels3[code - 111]);
						break;
					case 's':
						buffer.append(labels3[dateSource[dateComponentIndex++]]);
						break;
					case 't':
						// Four shorts form one 64-bit timestamp, high part first
						buffer
								.append(formatDate(((long) dateSource[dateComponentIndex++] & 65535L) << 48 | ((long) dateSource[dateComponentIndex++] & 65535L) << 32
										| ((long) dateSource[dateComponentIndex++] & 65535L) << 16 | ((long) dateSource[dateComponentIndex++] & 65535L)));
						break;
					case 'z':
						buffer.append(formatText(getLabel(
								dateSource[dateComponentIndex++] == 1 ? 590041 : 590042
								), 0, null, 0));
						break;
					default:
						break;
					}

					start = i + 1;
				}
			}

			buffer.append(template.substring(start, template.length()));
		} catch (Exception e) {
			// Any exception, such as a % at the end or an index out of range, appends the whole
			// raw template after whatever was already built.
			buffer.append(template);
		}

		return buffer.toString();
	}

	/**
	 * Returns the saved time and the sticky flag as 1 or 0 from the first two fields of record 1,
	 * or null on any failure, including when there is no save.
	 */
	public static final long[] readSaveHeader() {
		try {
			RecordStore store;
			byte[] data = (store = RecordStore.openRecordStore("NYNights1", false)).getRecord(1);
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
			long[] header;
			(header = new long[2])[0] = stream.readLong();
			header[1] = stream.readBoolean() ? 1L : 0L;
			store.closeRecordStore();
			return header;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads fields in exactly the order saveGame writes them. Fixed-size arrays are filled in
	 * place, so their current lengths must match the lengths used when saving.
	 */
	public static final void loadGame(int ignoredSlot) throws Exception {
		RecordStore store;
		byte[] data = (store = RecordStore.openRecordStore("NYNights1", false)).getRecord(1);
		store.closeRecordStore();
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
		currentTime = stream.readLong();
		// Keeps baseDate in step with the restored clock before the clock fields are derived from
		// it.
		baseDate.setTime(currentTime);
		updateClockFields();
		stickyFlag = stream.readBoolean();
		savedOption = stream.readBoolean();
		loadedIndex = stream.readInt();
		energy2 = (short) stream.readByte();
		stage = stream.readByte();
		turn = stream.readByte();
		phase = stream.readByte();
		currentIndex = stream.readByte();
		subIndex = stream.readByte();
		mode = stream.readByte();
		bonusFlag = stream.readBoolean();
		extraFlag = stream.readBoolean();
		stream.read(cellFlags);

		for (int i = 0; i < labels.length; ++i) {
			labels[i] = stream.readUTF();
		}

		Unit.choiceIndices = new byte[3];
		stream.read(Unit.choiceIndices);
		Unit.choiceValues = new int[3];
		Unit.choiceCosts = new int[4];
		Unit.choiceFlags = new byte[3];
		stream.read(Unit.choiceFlags);
		Unit.selectedIndex = stream.readInt();
		Unit.levelIndex = stream.readInt();

		Unit.playerName = stream.readUTF();
		// The choice values and costs are not stored; they are rebuilt from the level tables using
		// the restored level and choice indices.
		Unit.choiceValues = new int[]{levelDefs[Unit.levelIndex][0][Unit.choiceIndices[0]], levelDefs[Unit.levelIndex][1][Unit.choiceIndices[1]], levelDefs[Unit.levelIndex][2][Unit.choiceIndices[2]]};
		Unit.choiceCosts = new int[]{slotTableB[Unit.levelIndex][0][Unit.choiceIndices[0]], slotTableB[Unit.levelIndex][1][Unit.choiceIndices[1]], slotTableB[Unit.levelIndex][2][Unit.choiceIndices[2]], 200492};
		Unit.startStamp = stream.readLong();
		Unit.lastStamp = stream.readLong();
		readShorts(stream, baseValues);
		readShorts(stream, enemyStats);
		energy = stream.readShort();
		stream.read(bufferA);
		stream.read(levels);
		stream.read(bufferC);
		stream.read(bufferD);
		stream.read(playerIds);

		for (int i = 0; i < dialogBytes.length; ++i) {
			stream.read(dialogBytes[i]);
		}

		eventCount = stream.readInt();
		readLongs(stream, eventDue);

		for (int i = 0; i < actorStates.length; ++i) {
			actorStates[i] = readShortArray(stream);
		}

		stream.read(effectKinds);

		for (int i = 0; i < effectParams.length; ++i) {
			effectParams[i] = readShortArray(stream);
		}

		for (int i = 0; i < effectInfo.length; ++i) {
			readShorts(stream, effectInfo[i]);
		}

		readLongs(stream, effectTimes);
		boardSize = stream.readInt();
		readShorts(stream, actionKinds);
		readShorts(stream, actionIds);

		for (int i = 0; i < actionData.length; ++i) {
			actionData[i] = readShortArray(stream);
		}

		actionCount = stream.readInt();
	}

	/**
	 * Writes a complete new save as record 1. If the stored header already has the sticky flag
	 * set, the flag is carried into the new save, so once set it stays set.
	 */
	public static final void saveGame(int ignoredSlot) throws Exception {
		long[] header;
		if ((header = readSaveHeader()) != null && header[1] == 1L) {
			stickyFlag = true;
		}

		// Keep deleting until the store no longer exists
		boolean deleted;
		// deleteRecordStore throws once the store is gone, which ends the loop, so the store
		// created below is fresh and its first record gets ID 1, the ID the readers ask for.
		do {
			deleted = false;

			try {
				RecordStore.deleteRecordStore("NYNights1");
				deleted = true;
			} catch (Exception ignored) {
			}
		} while (deleted);

		// The initial capacity is only a starting size; the stream grows as needed.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);
		DataOutputStream output = new DataOutputStream(buffer);
		output.writeLong(currentTime);
		output.writeBoolean(stickyFlag);
		output.writeBoolean(savedOption);
		output.writeInt(activeIndex);
		output.writeByte(energy2);
		output.writeByte(stage);
		output.writeByte(turn);
		output.writeByte(phase);
		output.writeByte(currentIndex);
		output.writeByte(subIndex);
		output.writeByte(mode);
		output.writeBoolean(bonusFlag);
		output.writeBoolean(extraFlag);
		output.write(cellFlags);

		for (int i = 0; i < labels.length; ++i) {
			output.writeUTF(labels[i]);
		}

		output.write(Unit.choiceIndices);
		output.write(Unit.choiceFlags);
		output.writeInt(Unit.selectedIndex);
		output.writeInt(Unit.levelIndex);
		output.writeUTF(Unit.playerName);
		output.writeLong(Unit.startStamp);
		output.writeLong(Unit.lastStamp);
		writeShorts(output, baseValues);
		writeShorts(output, enemyStats);
		output.writeShort(energy);
		output.write(bufferA);
		output.write(levels);
		output.write(bufferC);
		output.write(bufferD);
		output.write(playerIds);

		for (int i = 0; i < dialogBytes.length; ++i) {
			output.write(dialogBytes[i]);
		}

		output.writeInt(eventCount);
		writeLongs(output, eventDue);

		for (int i = 0; i < actorStates.length; ++i) {
			writeShortArray(output, actorStates[i]);
		}

		output.write(effectKinds);

		for (int i = 0; i < effectParams.length; ++i) {
			writeShortArray(output, effectParams[i]);
		}

		for (int i = 0; i < effectInfo.length; ++i) {
			writeShorts(output, effectInfo[i]);
		}

		writeLongs(output, effectTimes);
		output.writeInt(boardSize);
		writeShorts(output, actionKinds);
		writeShorts(output, actionIds);

		for (int i = 0; i < actionData.length; ++i) {
			writeShortArray(output, actionData[i]);
		}

		output.writeInt(actionCount);
		byte[] saveData = buffer.toByteArray();
		RecordStore store;
		(store = RecordStore.openRecordStore("NYNights1", true)).addRecord(saveData, 0, saveData.length);
		store.closeRecordStore();
	}

	/**
	 * On any failure, including no stored options, the current soundEnabled and bestScores stay
	 * unchanged.
	 */
	public static final void loadOptions() {
		try {
			RecordStore store;
			byte[] data = (store = RecordStore.openRecordStore("NYNightsOptions", false)).getRecord(1);
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
			soundEnabled = stream.readBoolean();
			readShorts(stream, bestScores);
			store.closeRecordStore();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Failures are ignored, so a failed write leaves no options record and the next loadOptions
	 * keeps the current values.
	 */
	public static final void saveOptions() {
		try {
			RecordStore.deleteRecordStore("NYNightsOptions");
		} catch (Exception ignored) {
		}

		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("NYNightsOptions", true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(buffer);
			output.writeBoolean(soundEnabled);
			writeShorts(output, bestScores);
			byte[] optionsData = buffer.toByteArray();
			store.addRecord(optionsData, 0, optionsData.length);
			store.closeRecordStore();
		} catch (Exception ignored) {
		}
	}

	/**
	 * No length is written, so the reader must supply an array of the same length.
	 */
	public static final void writeShorts(DataOutputStream stream, short[] values) throws Exception {
		for (int i = 0; i < values.length; ++i) {
			stream.writeShort(values[i]);
		}

	}

	public static final void readShorts(DataInputStream stream, short[] target) throws Exception {
		for (int i = 0; i < target.length; ++i) {
			target[i] = stream.readShort();
		}

	}

	public static final void writeLongs(DataOutputStream stream, long[] values) throws Exception {
		for (int i = 0; i < values.length; ++i) {
			stream.writeLong(values[i]);
		}

	}

	public static final void readLongs(DataInputStream stream, long[] target) throws Exception {
		for (int i = 0; i < target.length; ++i) {
			target[i] = stream.readLong();
		}

	}

	// Length-prefixed; a length of -1 stands for null
	public static final void writeShortArray(DataOutputStream stream, short[] values) throws Exception {
		if (values == null) {
			stream.writeInt(-1);
		} else {
			stream.writeInt(values.length);
			writeShorts(stream, values);
		}

	}

	/**
	 * Returns null for a stored length of -1, otherwise a new array of the stored length filled
	 * from the stream.
	 */
	public static final short[] readShortArray(DataInputStream stream) throws Exception {
		int length;
		if ((length = stream.readInt()) == -1) {
			return null;
		} else {
			short[] values = new short[length];
			readShorts(stream, values);
			return values;
		}
	}

	private static Object getResource(int index) {
		return resources[index];
	}

	public static final byte[] getBytes(int resourceId) {
		return (byte[]) getResource(resourceId);
	}

	// High 16 bits select the resource, low 16 bits the row within it
	public static final String getString(int resourceId) {
		// For example, 0x00030005 selects row 5 of resource 3; the bytes are turned into text with
		// the platform default encoding.
		int mask = '\uffff';
		return new String(((byte[][]) getResource(resourceId >>> 16))[resourceId & mask]);
	}

	// Reads a base-128 number, high bit set on every byte but the last
	private static int readVarInt(DataInputStream stream) {
		int value = 0;

		try {
			byte part;
			do {
				part = stream.readByte();
				value = value << 7 | part & 127;
			} while (part < 0);
		} catch (Exception ignored) {
		}

		return value;
	}

	/**
	 * Gives 30 empty resource slots with no flags set and puts loading in the idle state.
	 */
	public static final void initResources() {
		loadState = 1;
		resources = new Object[30];
		resourceFlags = new byte[30];
	}

	/**
	 * Requesting again does nothing. A resource that is not in memory adds to the count still to
	 * read; one already in memory is taken out of the count of resources that can be freed.
	 */
	public static final void markResourceUsed(int index) {
		if ((resourceFlags[index] & 1) == 0) {
			resourceFlags[index] = (byte) (resourceFlags[index] | 1);
			int usedCount = 0;
			if ((resourceFlags[index] & 2) == 0) {
				++loadedCount;
			} else {
				--unloadableCount;
			}

			if (loadState == 1) {
				loadState = 2;
			}
		}

	}

	public static final void reloadResources() {
		loadState = 3;
		int index = 0;

		// Drops resources that are loaded but no longer requested
		while (unloadableCount > 0) {
			if ((resourceFlags[index] & 3) == 2) {
				resources[index] = null;
				resourceFlags[index] = (byte) (resourceFlags[index] & -3);
				--unloadableCount;
			}
			++index;
		}

		System.gc();
		loadState = 4;
		int i = 0;
		if (loadedCount > 0) {
			try {
				// The resource file is a sequence of blocks, each with a base-128 size prefix, and
				// block i holds resource i.
				DataInputStream stream = new DataInputStream(
						(new Object()).getClass().getResourceAsStream("/0"));

				// Stops as soon as every requested resource has been read, so blocks after the
				// last needed one are never read.
				while (loadedCount > 0) {
					int blockSize = readVarInt(stream);
					// Only blocks that are requested and not yet held are decoded; all others are
					// skipped by their size.
					if ((resourceFlags[i] & 3) != 1) {
						int skipped = 0;

						while (skipped < blockSize) {
							int skipResult;
							if ((skipResult = (int) stream.skip((long) (blockSize - skipped))) < 0) {
								continue;
							}
							skipped += skipResult;
						}
					} else {
						int remaining = blockSize;
						// The first byte of a block gives its encoding and counts toward the block
						// size, so a raw block holds blockSize - 1 data bytes.
						int encoding = stream.readUnsignedByte();
						remaining = blockSize - 1;
						switch (encoding) {
							// Encoding 3 is a table: a row count, then for each row its byte
							// length and its bytes, which getString reads from.
							case 3:
								byte[][] rows = new byte[readVarInt(stream)][];

								for (int row = 0; row < rows.length; ++row) {
									byte[] rowData = new byte[readVarInt(stream)];
									int read;

									// Keeps reading until the row is full or the stream ends,
									// since a single read may return fewer bytes.
									for (int offset = 0; offset < rowData.length
											&& (read = stream.read(rowData, offset,
											rowData.length - offset)) != -1; offset += read) {
									}

									rows[row] = rowData;
								}

								resources[i] = rows;
								break;
							default:
								byte[] bytes = new byte[remaining];
								int read;

								for (int offset = 0; offset < bytes.length
										&& (read = stream.read(bytes, offset,
										bytes.length - offset)) != -1; offset += read) {
								}

								resources[i] = bytes;
								break;
						}

						// Marks the resource as held, so a later pass skips its block.
						resourceFlags[i] = (byte) (resourceFlags[i] | 6);
						--loadedCount;
						System.gc();
						Thread.yield();
					}

					++i;
				}

				stream.close();
				System.gc();
			} catch (Exception ignored) {
			}
		}

		// The state returns to idle whether or not reading succeeded.
		loadState = 1;
	}

	public static final boolean isSoundEnabled() {
		return soundEnabled;
	}
}
