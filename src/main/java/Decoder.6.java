/*
 * Holds game state in static fields and runs the end-of-turn flow: scoring a turn into a balance
 * capped at 9999, working out four bonus values, switching panel modes and keeping a menu history
 * stack. startTurn and advanceTurn both add to balance. computeBonuses calls calcBonus once per
 * category, and calcBonus leaves its raw score in the shared savedScore field, which advanceTurn
 * later adds to balance. drawStat stacks rows by advancing idleTimer. pushState and popState must
 * be called in pairs so that each history level gets back its saved selection.
 */
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Decoder extends Canvas implements Runnable  {
    public static Decoder instance;
    public static int frameCount;
    private static long startTime;
    public static int frameDelta = 0;
    private static Graphics graphics2;

    /**
     * resetPanels reads the entry at stackTop as the screen currently on top.
     */
    private static int[] screenStack = new int[8];
    private static int stackTop = 0;

    public static byte[] thresholdSteps = {0, 30, 65, 125};
    public static short[] codes = {21, 22, 23, 24, 25, 26, 27};
    private static byte[] bankA;
    private static byte[] bufferTwo;

    private static String[] labels2;
    private static int selectedIndex;

    private static Sprite2 iconPanel;
    private static Sprite2 defaultPanel;

    public static byte[] counts;
    public static short[] enabledFlags;
    public static short[] minValues;

    // Bonus values
    public static byte[] bonusA;
    public static byte[] bonusB;
    public static byte[] bonusC;
    public static byte[] bonusD;

    public static short[][] cardData;

    private static boolean flashing;
    private static int delayShort;
    private static int delayLong;

    public static int scrollX;
    public static int scrollY;
    public static int cameraY;
    public static int coins;

    private static boolean busy2;
    private static boolean failed;
    private static boolean paused2;
    private static boolean showHint;
    private static boolean finished2;
    private static byte cursor2;

    /**
     * When this is exactly 80, advanceTurn steps it down once and does no scoring on that call.
     */
    private static short waitCounter;
    private static short idleTimer;

    private static short[] bonusValues;
    private static int savedX;
    private static int savedY;
    private static Sprite2 mainPanel;
    private static String message;
    private static Sprite2 tutorialPanel;
    /**
     * Holds the four bonus values in descending order, rebuilt on every computeBonuses call.
     */
    private static short[] sortedBonus;

    private static boolean bannerShown;
    public static boolean canSwitch;
    public static boolean detailed;
    public static boolean finished4;
    public static short savedScore;

    public static byte[] actions;
    private static byte activeCount;
    private static Game currentScene;

    private static Stack history = new Stack();

    private static String[] stateNames;

    // Selection saved for each level of the history stack
    private static int[] savedValues = new int[4];

    private static int activeId;
    private static int helpIcon;

    public static boolean alertShown;

    public static boolean doubleScore;
    public static boolean dirty;
    public static boolean autoPlay;

    public static Sprite2[] buildings;
    public static int currentLevel;
    private static Sprite2 font;
    private static short[] costPerLevel;
    private static short[] enemyStats;
    /**
     * Every addition is capped at 9999.
     */
    private static short balance;
    private static short lives;
    private static byte[] bgmTracks;

    private static byte currentIndex;

    public final void startTurn()
    {
        canSwitch = true;
        resetPanels();
        busy2 = true;
        paused2 = false;
        showHint = false;
        autoPlay = false;
        message = " ";
        counts[cursor2]++;

        // A turn earns nothing once dirty or finished2 is set, and finishLevel sets finished2.
        // Otherwise minValues for the cursor is added, doubled under doubleScore. For example,
        // 9990 plus 2 times 6 gives 10002, which is capped to 9999.
        if ((!dirty && !finished2))
        {
            balance += (doubleScore ? 2 : 1) * minValues[cursor2];

            if (balance > 9999)
                balance = 9999;
        }

        // Only cursors 13, 17 and 24 set bannerShown. When detailed is off they also replace the
        // message and zero savedScore.
        if (cursor2 == 13 || cursor2 == 17 || cursor2 == 24)
        {
            if (!detailed)
            {
                message = getStringResource(458760);
                savedScore = 0;
            }
            bannerShown = true;
        }
            
        flashing = true;
        delayShort = 50;
        delayLong = 2000;

        if (doubleScore)
        {
            // The tutorial panel is released and set to null here, so later uses of it under
            // doubleScore depend on it being created again first.
            tutorialPanel.release();
            tutorialPanel = null;

            if (currentScene.getCurrentLevel() == currentLevel)
                currentScene.paused.play(1, false);
        }
    }

    public final boolean checkFinished(int actionIdx)
    {
        // A zero entry in bgmTracks for the action marks the turn as failed and shows the matching
        // message.
        if (bgmTracks[actionIdx] == 0)
        {
            canSwitch = true;
            busy2 = true;
            message = getStringResource(458764);
            failed = true;
            return true;
        }
        return false;
    }

    public final boolean advanceTurn()
    {
        if (waitCounter == 80)
        {
            waitCounter--;
            return true;
        }

        canSwitch = true;
        busy2 = true;
        message = "";
        counts[cursor2]++;
        // Adds the raw savedScore left behind by the most recent calcBonus call. After
        // computeBonuses, that is the score for bonusD at index 2.
        balance += savedScore;

        if (balance > 9999)
            balance = 9999;

        if (finished4)
            setDate(0, enabledFlags[cursor2] / 60, enabledFlags[cursor2] % 60);

        busy2 = false;
        return false;
    }

    public final void updatePanels(boolean play)
    {
        Game.sprites[Game.spriteIndex].paused.play(1, play);
        if (doubleScore)
            tutorialPanel.play(1, play);

        // Playing puts the main panel in mode 2. Stopping applies the layout to each panel again
        // and then resets the main panel to mode 0.
        if (play)
            mainPanel.setMode(2);
        else
        {
            applyLayout(Game.sprites[Game.spriteIndex], Game.sprites[Game.spriteIndex].paused);
            if (doubleScore)
                applyLayout(currentScene, tutorialPanel);
            mainPanel.setMode(0);
        }
    }

    public final void refreshMenu()
    {
        // Skipped when the panel or its frames are not loaded yet.
        if (mainPanel != null && mainPanel.frames != null)
        {
            mainPanel.refresh();
            if (showHint)
            {
                mainPanel.play(1, false);
                mainPanel.select(0);
            }
        }
    }

    public final void applyLayout(Game scene, Sprite2 panel)
    {
        // Mode is 1 when the scene has flag 16 and 4 when it does not.
        int mode = 1;
        if (!scene.hasFlag(16))
            mode += 3;
        panel.setMode(mode);
    }

    public final void resetGame()
    {
        // After this line the paused and refCount fields share the same default panel object.
        Game.sprites[Game.spriteIndex].paused = Game.sprites[Game.spriteIndex].refCount = defaultPanel;
        waitCounter = 0;
        canSwitch = true;
        busy2 = true;
        Game.sprites[Game.spriteIndex].paused.play(1, false);
        Game.sprites[Game.spriteIndex].openStream(0);
        fillDisplayData();

        // This reads the spawn tables, so they must already be filled when the game is reset.
        Game.sprites[Game.spriteIndex].positions.setPosition(3876, Game.spawnTable, null, Game.spawnMap, Game.spawnFlag);
        resetPanels();
    }

    public final void computeBonuses()
    {
        bonusValues[1] = calcBonus((short)bonusA[cursor2], 1);
        bonusValues[0] = calcBonus((short)bonusB[cursor2], 0);
        bonusValues[3] = calcBonus((short)bonusC[cursor2], 3);
        bonusValues[2] = calcBonus((short)bonusD[cursor2], 2);

        sortedBonus = new short[4];
        short temp;
        activeCount = 0;

        // activeCount counts only the nonzero bonuses. drawStat uses it to choose a single-row
        // layout.
        for (byte outer = 0; outer < 4; outer++)
        {
            sortedBonus[outer] = bonusValues[outer];
            if (sortedBonus[outer] != 0)
                activeCount++;
        }

        // sort descending
        for (byte outer = 0; outer < 3; outer++)
        {
            for (byte inner = (byte)(outer + 1); inner < 4; inner++)
            {
                if (sortedBonus[outer] < sortedBonus[inner])
                {
                    temp = sortedBonus[outer];
                    sortedBonus[outer] = sortedBonus[inner];
                    sortedBonus[inner] = temp;
                }
            }
        }
    }

    public final short calcBonus(short multiplier, int indexc)
    {
        savedScore = 0;
        int inc;

        if (multiplier > 0)
        {
            // Each step adds 2 until the level cost plus the running score reaches the enemy stat,
            // and 1 after that. With cost 5, stat 8 and multiplier 3, the score goes 2, then 4,
            // then 9 reaches 8 so it ends at 5.
            for (int idx = 0; idx < multiplier; idx++)
            {
                inc = 2;
                if (costPerLevel[indexc] + savedScore >= enemyStats[indexc])
                    inc = 1;
                savedScore += inc;
            }
        }
        else if (multiplier < 0)
        {
            // A negative multiplier is taken as is, with no threshold steps.
            savedScore += multiplier;
        }

        // The raw score stays in savedScore. The returned value is scaled by lives, doubled under
        // doubleScore, and forced to 0 when dirty.
        return dirty ? (short)0 : (short)(savedScore * lives * (doubleScore ? 2 : 1));
    }

    public final void drawStat(String label, int index)
    {
        String text;
        int yPos;

        // With one active bonus the icon sits at a fixed 174. Otherwise it sits at 160 plus
        // idleTimer.
        yPos = activeCount == 1 ? 174 : (168 + idleTimer) - 8;

        iconPanel.draw(graphics2, index + 2, 92, yPos, 0);

        // Without detailed, every row shows zero. With it, the sign comes from the value and the
        // magnitude from Math.abs.
        text = !detailed
             ? label + ": + 0"
             : label + (bonusValues[index] > 0 ? ": + " : ": - ") + Math.abs(bonusValues[index]);

        yPos = activeCount == 1 ? 168 : (168 + idleTimer) - 14;
        font.drawText(graphics2, text, 122, yPos, 24, 4);

        // Each call moves the next row 30 pixels down. idleTimer has to be reset before a new set
        // of rows is drawn.
        idleTimer += 30;
    }

    public final void finishLevel()
    {
        performAction(-1, 1, 22);
        // Moves the paused panel onto the reference panel's position before screen 13 is entered.
        Game.sprites[Game.spriteIndex].paused.moveTo(Game.sprites[Game.spriteIndex].refCount.posX, Game.sprites[Game.spriteIndex].refCount.posY);
        activeId = 0;

        helpIcon = currentIndex;
        instance.enterScreen(13);
        finished2 = true;
    }

    public final void resetPanels()
    {
        byte action;

        // The action mode is left alone on screen 14, and also when the cursor's action is -1.
        if (screenStack[stackTop] != 14 && (action = actions[cursor2]) != -1)
            mainPanel.setMode(action);

        Game.sprites[Game.spriteIndex].paused.play(1, false);
        Game.sprites[Game.spriteIndex].paused.play(32, false);
        Game.sprites[Game.spriteIndex].openStream(0);
        // Puts the saved coordinates back into the current sprite's reserved and dataSize fields.
        Game.sprites[Game.spriteIndex].reserved = savedX;
        Game.sprites[Game.spriteIndex].dataSize = savedY;
        Game.sprites[Game.spriteIndex].paused.setMode(3);
    }

    public static final void setAnimationPanels(boolean flag)
    {
        for (byte i = 0; i < buildings.length; i++)
        {
            // Only buildings of kind 52 are started or stopped.
            if (buildings[i].kind == 52)
                buildings[i].play(1, flag);
        }
    }

    public final void setTitles(String[] items)
    {
        stateNames = items;
        // New titles start with an empty history.
        history.removeAllElements();
    }


    public final void pushState(byte[] data) {
        // Saved before the push, so depth d uses slot d. Only four slots exist, so the depth has
        // to stay below four.
        savedValues[history.size()] = selectedIndex;
        selectedIndex = 0;
        history.push(data);
    }

    public final void popState() {
        if (!history.isEmpty()) {
            // Read before the pop so that the slot matches the level being left. An empty history
            // is left unchanged.
            selectedIndex = savedValues[history.size() - 1];
            history.pop();
        }
    }
}
