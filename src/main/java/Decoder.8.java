/*
 * Runs two screens of the game canvas, a screen for typing codes and a timed arithmetic mini game,
 * along with some drawing helpers, all working on static state shared across the class. Screens
 * sit on screenStack, and each handler is called with an action: 0 reads input and advances logic,
 * 1 draws, 2 initialises, and 3 tears down. A handler reacts to keys only when its index equals
 * stackTop. Key tests combine keyState with lastKeys so that only fresh presses count, and all
 * drawing goes through graphics2 into a 352 by 416 area using font, smallFont and iconPanel.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class Decoder extends Canvas implements Runnable {
    private int lastKey = -1;
	private Player player;

	/**
	 * Used as keyState & ~lastKeys, which keeps only the bits set in keyState but not in lastKeys,
	 * so a held key does not repeat its action.
	 */
	public static int lastKeys;

    public static int keyState;
    public static int frameCount;
    public static int elapsed;

	private static int lastKeyIndex;
	private static long cursorTimer;

    public static int frameDelta = 0;
    public static int tickCount;
    public static boolean backRequested = false;

	private static Graphics graphics2;
	private static int waitTime = 2000;
	private static long lastTime = 0L;

	/**
	 * Screen ids from index 0 up to stackTop. Handlers receive their own index, take input only
	 * when index == stackTop, and draw index - 1 to repaint the screen underneath them.
	 */
	private static int[] screenStack = new int[8];
	private static int stackTop = 0;

	public static byte[] modeMap = {0, 0, 1, 2};
	public static String[] texts;
	public static String[] labels = new String[9];

	public static int[][][] menuArt;

	private static byte[] resourceData;
	private static byte[] tileData;
	private static byte[] levelData;
	private static byte[] objectData;
	private static byte[] textData;
	private static byte[] soundData;

	private static int selectedIndex;
	private static int menuCount;

	private static byte[] imageData;
	private static byte[] paletteData;
	private static byte[] mapData;

	private static boolean needsRedraw2;
	private static int holdLimit;
	private static boolean fullVersion;

    private static Sprite2 iconPanel;

	private static boolean inputLocked;
	private static boolean paused;
	private static int animFrame;

	public static short[][] tableData;
	public static byte daysLeft;
	private static int hintCount;
	/**
	 * Index i - 1 mirrors ownedItems[i] for items 1 to 8; the 9999 code sets both together.
	 */
	private static byte[] unlockedItems = new byte[8];

	public static int scrollX;
	public static int scrollY;
	public static boolean playing;
	public static short lastScore;

	private static String[] actionTexts;
	private static int lastDrawnCursor;
	public static Sprite2 bottomBar;

	// state of the code entry screen
	private static String codeInput;
	private static boolean codeDirty;
	/**
	 * One parsed digit per character between the leading "#*#" and the trailing "#". Index 0 picks
	 * the category in applyCode.
	 */
	private static int[] codeDigits;
	/**
	 * 0 while typing, 1 after an accepted code, 2 after a rejected one. The draw action shows the
	 * typed text, "Valid" or "Invalid" to match, and any editing key resets it to 0.
	 */
	private static int codeStatus;

	private static Random random;
	private static long currentTime;
	private static long previousTime;
	/**
	 * Milliseconds left in a round. It is set to 30000 when a difficulty is chosen and reduced by
	 * updateTimer.
	 */
	private static int timeLeft;

	// state of the arithmetic mini game
	private static byte difficulty;
	/**
	 * Counts down from 1000 in frameDelta steps while a correct or wrong result is shown, before
	 * the next attempt.
	 */
	private static short resultTimer;
	private static short endTimer;
	/**
	 * 0 is the intro until a key is pressed, 1 waits for a difficulty key, 3 is answering, 4 is
	 * the end of the round, 5 shows a correct answer and 6 a wrong one.
	 */
	private static byte gameState;
	private static String playerName;
	private static boolean bestDrawn;
	/**
	 * Indexed by mode; the mini game reads and writes index 1.
	 */
	private static short[] bestScores = new short[3];
	private static short bonusScore;
	private static short displayScore;
	/**
	 * Frame countdown that paces displayScore's one-point steps toward bonusScore in drawScoreBox.
	 */
	private static short combo;
	public static Sprite2 resultIcons;
	/**
	 * When set, the next draw fills the screen with black and clears bestDrawn so the best score
	 * is painted again.
	 */
	private static boolean clearScreen;
	public static boolean noBackKey;
	public static boolean endSoundPlayed;
	private static short answer;
	/**
	 * Number of digits the current answer needs. digitsEntered counts typed digits, and the answer
	 * is checked once the two match.
	 */
	private static byte answerLength;
	private static byte digitsEntered;
	private static String answerInput;
	private static String[] operands;
	private static String cursorText;
	private static boolean newProblem;
	private static boolean keyHandled;
	private static boolean deletePressed;
	private static boolean cursorVisible;
	private static boolean rewardGiven;
	/**
	 * Counts down from 50 by frameDelta; each time it runs out, the input cursor's visibility
	 * flips.
	 */
	private static int blinkTimer;

	public static String blank = " ";
	public static long gameTime;

	// coordinates and size of the currently hilited (selected) menu entry.
	private static int itemX;
	private static int itemY;
	private static int itemWidth;
	private static int itemHeight;

	private static Sprite2 font;
	private static Sprite2 smallFont;

	private static short[] attributes;
	private static short balance;
	private static short rank;
	private static byte stage;
	private static byte[] unlockedModes;
	private static byte[] skills;
	private static byte[] ownedItems;
	private static byte characterId;
	private static boolean cheatsUsed;

	/**
	 * Paints a white full screen, the heading strip from drawChoiceDialog with an empty title, and
	 * a separator at y 96, with the optional message above it at x 176.
	 */
	private void drawMessageScreen( int mainArt, String msg0Id ) {
		graphics2.setClip( 0, 0, 352, 416 );
		
		// draw background
		graphics2.setColor( 16777215 );
		graphics2.fillRect( 0, 0, 352, 416 );
		drawChoiceDialog( "", null, -1, 0, 0, 386, 0, false );

		// draw separator
		graphics2.setColor( 3368601 );
		graphics2.drawLine( 20, 96, 332, 96 );

		// draw main text
		if ( msg0Id != null )
			font.drawString( graphics2, msg0Id, 176, 80, 0, 1 );
	}	
	
	/**
	 * Left-pads with zeros and keeps the last four characters. For example, 42 becomes "000042"
	 * and then "0042", while 12345 would show as "2345".
	 */
	private String formatFourDigits( int v )
	{
		String s = "0000" + v;
		return s.substring( s.length() - 4 );
	}
	
	/**
	 * Repaints everything only while needsRedraw2 is set, then clears the flag. Separately, it
	 * redraws the hilited entry whenever selectedIndex differs from lastDrawnCursor, so a cursor
	 * move needs only a small redraw.
	 */
	public final void drawSelectionScreen()
	{
	    if( needsRedraw2 )
	    {
            // clear screen
            graphics2.setClip( 0, 0, 352, 416 );
            graphics2.setColor( 16777215 );
            graphics2.fillRect( 0, 0, 352, 416 );
	        
	        // draw title
	        drawChoiceDialog( getStringResource( 20 ), null, -1, 0, 0, 386, 40, false );
	        
	        // draw menu items
	        drawMenuItems( actionTexts, selectedIndex, 42, 88, 240, 34, false, false, true );
	        // Kept for the hilite drawing done on cursor changes; itemHeight is set just before
	        // that drawing below.
	        itemX = 42;
	        itemY = 88;
	        itemWidth = 240;
	        drawSoftKeys( font, 1, 0 );
	        
	        // draw date and time
	        font.drawString( graphics2, formatDate( 0L ), 20, 68, 0, 4 );
	        smallFont.drawString( graphics2, formatTime( 0L ), 328, 20, 0, 8 );
	        iconPanel.drawFrame( graphics2, getDateField( 0L, 9 ) == 0 ? 17 : 18, 328, 20, 0 );

	        iconPanel.drawFrame( graphics2, 13, 276, 42, 0 );
	        smallFont.drawString( graphics2, formatFourDigits( balance ), 342, 40, 0, 24 );
            drawSidebar( 310 );
	        // draw menu
	        for( int i = 0, y = 112; i < actionTexts.length; ++i, y += 34 ) {

	            // Icon i for each entry, with rows from y 112 every 34 pixels, matching the menu
	            // item height used above.
	            bottomBar.drawFrame( graphics2, i, 22, y, 0 );
	        }
	        
	        needsRedraw2 = false;
	    }

	    if( actionTexts != null && selectedIndex != lastDrawnCursor ) {

	        itemHeight = 34;
	        showMenuPage( actionTexts, selectedIndex );
	        lastDrawnCursor = selectedIndex;
	        holdLimit = selectedIndex;
	    }
	}

	/**
	 * Typing takes input only while this screen is on top. A redraw happens on action 1 only when
	 * the text changed or a full repaint is pending; action 2 resets the input and action 3 closes
	 * the screen.
	 */
	private void handleCodeScreen( int action, int index, int[] params ) {
		if ( action == 0 ) {
			if ( index == stackTop ) {
				// confirm the entered code
				if ( (keyState & ~lastKeys & 0x208000) != 0 ) {
					// Confirm keys (0x208000) check the code, then empty the text. codeStatus
					// keeps the verdict on screen until the next editing key.
					applyCode();
					codeInput = "";
					codeDirty = true;
					return;
				}
				if ( (keyState & ~lastKeys & 0x4000) != 0 ) {
					closeScreen( true );
					return;
				}
				// Any other fresh key edits the text up to 15 characters. At 15, only confirm and
				// back still work, because delete is inside this check too.
				if ( (keyState & ~lastKeys) != 0 && codeInput.length() < 15 ) {
					// Delete needs a non-empty string. On empty input it falls through to the '#',
					// '*' and digit checks, and only the status is reset.
					if ( (keyState & ~lastKeys & 0x240000) != 0 && codeInput.length() > 0 ) {
						codeInput = codeInput.substring( 0, codeInput.length() - 1 );
					} else if ( (keyState & ~lastKeys & 0x400) != 0 ) {
						codeInput = codeInput + "#";
					} else if ( (keyState & ~lastKeys & 0x800) != 0 ) {
						codeInput = codeInput + "*";
					} else if ( pressedDigit() != -1 ) {
						codeInput = codeInput + pressedDigit();
					}
					codeDirty = true;
					codeStatus = 0;
					return;
				}
			}
		} else if ( action == 1 ) {
			if ( codeDirty || needsRedraw2 ) {
				if ( needsRedraw2 ) {
					// A full repaint first draws the screen below with action 1, so the dialog
					// appears on top of it.
					callScreen( index - 1, screenStack[index - 1], 1, params );
					needsRedraw2 = false;
				}
				graphics2.setClip( 0, 0, 352, 416 );
				String text;
				switch ( codeStatus ) {
					case 1:
						text = "Valid";
						break;
					case 2:
						text = "Invalid";
						break;
					default:
						text = codeInput;
						break;
				}
				drawInputDialog( getStringResource( 38 ), text, "" );
				graphics2.setColor( 16777215 );
				graphics2.fillRect( 0, 404, 352, 12 );
				drawSoftKeys( font, 1, 6 );
				codeDirty = false;
				return;
			}
		} else {
			if ( action == 2 ) {
				codeInput = "";
				codeDirty = true;
				resetInput();
				inputLocked = false;
				codeStatus = 0;
				return;
			}
			if ( action == 3 ) {
				closeCodeScreen();
			}
		}
	}

	// codes have the form "#*#<digits>#"; codeStatus becomes 1 when accepted, 2 when rejected
	public final void applyCode() {
		// Starts as accepted; each rejecting path overwrites it with 2 before returning.
		codeStatus = 1;
		// The shortest form that can pass is eight characters, such as "#*#1492#".
		if ( codeInput.length() < 8 ) {
			codeStatus = 2;
			return;
		}
		if ( codeInput.substring( 0, 3 ).equals( "#*#" ) && codeInput.substring( codeInput.length() - 1, codeInput.length() ).equals( "#" ) ) {
			// For example, "#*#100312#" yields {1,0,0,3,1,2}; each inner character is parsed as
			// one decimal digit.
			codeDigits = new int[codeInput.length() - 4];
			for ( byte i = 3; i < codeInput.length() - 1; i++ ) {
				codeDigits[i - 3] = Integer.parseInt( codeInput.substring( i, i + 1 ) );
			}
			// This exact code queues a batch of events at the current gameTime instead of going
			// through the category switch.
			if ( codeInput.equals( "#*#1492#" ) ) {
				addEvent( 3, gameTime, new short[]{0, (short) characterId} );
				addEvent( 2, gameTime, new short[]{56, -1} );
				addEvent( 2, gameTime, new short[]{54, -1} );
				addEvent( 2, gameTime, new short[]{50, -1} );
				addEvent( 2, gameTime, new short[]{42, -1} );
				addEvent( 2, gameTime, new short[]{41, -1} );
				addEvent( 2, gameTime, new short[]{40, -1} );
				addEvent( 2, gameTime, new short[]{20, -1} );
				addEvent( 5, gameTime, new short[]{-1, -1} );
				return;
			}
			// The first digit picks the category. A 3, or any value without a case, leaves the
			// switch still marked accepted without changing anything.
			switch ( codeDigits[0] ) {
				case 1:
					// For example, in "#*#100312#" digits 1 and 2 are 0 and digit 3 is 3, so
					// attribute 2 grows by 12. Digits 4 and 5 form the amount, and digit 3 must be
					// 1 to 4.
					if ( isPlainCode( codeDigits[3] < 5 && codeInput.length() == 10 ) ) {
						setAttribute( codeDigits[3] - 1, attributes[codeDigits[3] - 1] + (codeDigits[4] * 10 + codeDigits[5]) );
						return;
					}
					// When digits 1, 2 and 3 are all 1, as in "#*#1111#", all four attributes gain
					// 125.
					if ( codeDigits[1] == 1 && codeDigits[2] == 1 && codeDigits[3] == 1 ) {
						for ( int i = 0; i < 4; i++ ) {
							setAttribute( i, attributes[i] + 125 );
						}
						break;
					}
					codeStatus = 2;
					return;
				case 2:
					// Digit 3 picks a skill from 1 to 8, again with a two-digit amount in digits 4
					// and 5.
					if ( isPlainCode( codeDigits[3] < 9 ) && codeInput.length() == 10 ) {
						setSkill( codeDigits[3], skills[codeDigits[3]] + (codeDigits[4] * 10 + codeDigits[5]) );
						return;
					}
					// When those digits are all 2, skills 1 to 8 each gain 125; index 0 is not
					// touched.
					if ( codeDigits[1] == 2 && codeDigits[2] == 2 && codeDigits[3] == 2 ) {
						for ( int i = 1; i < 9; i++ ) {
							setSkill( i, skills[i] + 125 );
						}
						break;
					}
					codeStatus = 2;
					return;
				case 3:
					return;
				case 4:
					// Digit 3 from 1 to 4 unlocks the mode at index digit 3 minus 1.
					if ( isPlainCode( codeDigits[3] <= 4 ) ) {
						unlockedModes[codeDigits[3] - 1] = 1;
						return;
					}
					codeStatus = 2;
					return;
				case 5:
					if ( isPlainCode( codeDigits[3] < 6 ) ) {
						rank = (short) (byte) codeDigits[3];
						return;
					}
					codeStatus = 2;
					return;
				case 6:
					// Eleven characters give seven digits. Digit 3 is the sign (1 adds, 2
					// subtracts) and digits 4 to 6 are the amount, so "#*#6001250#" adds 250; the
					// result is then clamped to 0..9999.
					if ( isPlainCode( codeDigits[3] < 3 ) && codeInput.length() == 11 ) {
						balance += (byte) (codeDigits[3] == 1 ? 1 : -1) * (codeDigits[4] * 100 + codeDigits[5] * 10 + codeDigits[6]);
						if ( balance > 9999 ) {
							balance = 9999;
						}
						if ( balance < 0 ) {
							balance = 0;
							return;
						}
						break;
					}
					codeStatus = 2;
					return;
				case 7:
					// Digit 3 picks how time moves. With 1, the amount (at most 59, since digit 4
					// is at most 5) goes to advanceTime as its third argument. With 2, up to 23
					// goes as its second argument. With 3, advanceTime(1, 0, 0) and updateDay are
					// called that many times.
					if ( isPlainCode( codeDigits[3] < 4 ) && codeInput.length() == 10 ) {
						if ( codeDigits[3] == 1 && codeDigits[4] <= 5 ) {
							advanceTime( 0, 0, codeDigits[4] * 10 + codeDigits[5] );
							return;
						}
						if ( codeDigits[3] == 2 && codeDigits[4] * 10 + codeDigits[5] <= 23 ) {
							int day = getDateField( 0L, 5 );
							int timeBefore = getTimeOfDay();
							advanceTime( 0, codeDigits[4] * 10 + codeDigits[5], 0 );
							// daysLeft drops by one when getTimeOfDay ends above 720 and either
							// the day field changed or the time was below 720 beforehand.
							if ( day != getDateField( 0L, 5 ) && getTimeOfDay() > 720 || getTimeOfDay() > 720 && timeBefore < 720 ) {
								daysLeft--;
								return;
							}
							break;
						}
						if ( codeDigits[3] == 3 ) {
							for ( int i = 0; i < codeDigits[4] * 10 + codeDigits[5]; i++ ) {
								advanceTime( 1, 0, 0 );
								updateDay();
							}
							daysLeft -= codeDigits[4] * 10 + codeDigits[5];
							return;
						}
						break;
					}
					codeStatus = 2;
					return;
				case 8:
					if ( isPlainCode( codeDigits[3] < 6 ) ) {
						stage = (byte) codeDigits[3];
						return;
					}
					codeStatus = 2;
					return;
				case 9:
					// Only codes whose digits 1 to 3 are all 9 unlock every mode, raise all
					// attributes and skills by 125, give items 1 to 8, and set cheatsUsed.
					if ( codeDigits[1] == 9 && codeDigits[2] == 9 && codeDigits[3] == 9 ) {
						for ( int i = 0; i < 4; i++ ) {
							unlockedModes[i] = 1;
						}
						for ( int i = 0; i < 4; i++ ) {
							setAttribute( i, attributes[i] + 125 );
						}
						for ( int i = 1; i < 9; i++ ) {
							setSkill( i, skills[i] + 125 );
							ownedItems[i] = 1;
							unlockedItems[i - 1] = 1;
						}
						cheatsUsed = true;
						return;
					}
					codeStatus = 2;
					break;
				default:
					break;
			}
			return;
		}
		// Reached when the code lacks the "#*#" prefix or the closing "#".
		codeStatus = 2;
	}

	/**
	 * True only when digits 1 and 2 are 0, digit 3 is positive, and the category-specific
	 * condition holds. It reads codeDigits, so applyCode must fill that array first.
	 */
	public final boolean isPlainCode( boolean condition ) {
		if ( codeDigits[1] == 0 && codeDigits[2] == 0 && codeDigits[3] > 0 && condition ) {
			return true;
		}
		return false;
	}

	// digit 0..9 of the key pressed, or -1
	public final byte pressedDigit() {
		// The shift plus the doubling before each compare means key bit i maps to digit i. For
		// example, getPressedKey() returning 8 gives a mask of 16, which matches when i is 3. A
		// value with several bits set, or none, matches nothing and gives -1.
		int keyMask = getPressedKey() << 1;
		int bit = 1;
		byte digit = -1;
		for ( byte i = 0; i < 10; i++ ) {
			bit *= 2;
			if ( keyMask == bit ) {
				digit = i;
				break;
			}
		}
		return digit;
	}

	/**
	 * State 2 shows the score, first clamping a negative score to zero. State 3 shows one of two
	 * messages, chosen by whether the top screen id is 23. State 5 adds playerName, and other
	 * states draw nothing.
	 */
	private void drawStatePanel( int state, Sprite2 f )
	{
			switch( state )
			{
				case 2:
					if ( bonusScore < 0 )
						bonusScore = 0;
					drawFramedDialog( getStringResource( 458784 ), 52, 100, 252, 200 );
					f.drawString( graphics2, getStringResource( 458759 ), 176, 168, 24, 1 );
					f.drawString( graphics2, "" + bonusScore, 150, 232, 24, 1 );
					iconPanel.drawFrame( graphics2, 7, 194, 232, 0 );

					drawSoftKeys( smallFont, 1, 0 );
					return;
				case 3:
					{
						drawFramedDialog( getStringResource( 458784 ), 52, 100, 252, 200 );
						int textId = screenStack[stackTop] == 23 ? 458762 : 458760;
						f.drawString( graphics2, getStringResource( textId ), 176, 198, 24, 1 );

						drawSoftKeys( smallFont, 1, 0 );
						return;
					}
				case 5:
					drawFramedDialog( getStringResource( 458784 ), 52, 100, 252, 200 );
					f.drawString( graphics2, getStringResource( 458759 ), 176, 168, 24, 1 );
					f.drawString( graphics2, getStringResource( 458761 ) + playerName, 176, 232, 24, 1 );
					break;
				default:break;
			}

	}

	/**
	 * @param x
	 * @param y
	 */
	private void drawScoreBox( int x, int y, Sprite2 f ) {
		// Each time combo reaches zero, displayScore takes one step toward bonusScore and combo
		// restarts at 1. The shown number therefore rolls one point at a time instead of jumping.
		combo -= frameDelta;

		// move the shown score one step towards the real one
		if ( combo <= 0 ) {
			if ( displayScore < bonusScore )
				displayScore++;
			else if ( displayScore > bonusScore ) {
				displayScore--;
				// If the shown value goes below zero, both values are reset to 0.
				if ( displayScore < 0 ) {
					displayScore = 0;
					bonusScore = 0;
				}
			}

			combo = 1;
		}
		if ( displayScore > 999 )
			displayScore = 999;
		// The score is padded and cut to its last three digits, so 7 shows as "007"; the cap at
		// 999 keeps larger scores from losing digits.
		String s = "000" + displayScore;
		f.drawSubstring( graphics2, s, s.length() - 3, 6, x + 22, y - 2, 0, 0 );

		iconPanel.drawFrame( graphics2, 13, x, y, 0 );

	}

	private void initMiniGame() {
		loadResources( 7 );
		loadMiniGameArt();
		random = new Random( System.currentTimeMillis() );
		bonusScore = 0;
		// Starts one below zero, so the first drawScoreBox step brings it to 0 against a
		// bonusScore of 0.
		displayScore = -1;
		combo = 0;
		loadResultIcons();
	}

	private void freeMiniGame() {
		random = null;
		releaseResultIcons();
	}

	// counts the remaining time down; false once it has run out
	public final boolean updateTimer() {
		// A gap of 1000 ms or more between calls is ignored rather than subtracted from timeLeft.
		// This also covers the first call, when previousTime is stale.
		previousTime = currentTime;
		currentTime = System.currentTimeMillis();
		long delta;
		if ( (delta = currentTime - previousTime) >= 1000L ) {
			delta = 0L;
		}
		timeLeft = (int) (timeLeft - delta);
		if ( timeLeft <= 0 ) {
			timeLeft = 0;
			return false;
		}
		return true;
	}

	public final void drawTimer( short x, short y, Sprite2 f ) {
		// Shows whole seconds with a leading zero below ten, so 9500 ms shows "0:09". The format
		// fits only times under a minute, which the 30000 ms rounds stay within.
		short seconds = (short) (timeLeft / 1000);
		f.drawString( graphics2, "0:" + (seconds < 10 ? "0" : "") + seconds, x, y, 24, 20 );
	}

	public final void loadResultIcons() {
		resultIcons = new Sprite2( 6612 );
	}

	public final void releaseResultIcons() {
		resultIcons.release();
		resultIcons = null;
	}

	/**
	 * Without fullVersion the difficulty is always 1. Otherwise, key values 2, 4 and 8, which
	 * pressedDigit maps to digits 1, 2 and 3, choose 0, 1 and 2. Anything else returns -1, so the
	 * caller keeps waiting.
	 */
	private static byte readDifficulty() {
		if ( !fullVersion ) {
			return 1;
		}
		switch ( getPressedKey() ) {
			case 2:
				return 0;
			case 4:
				return 1;
			case 8:
				return 2;
			default:
				return -1;
		}
	}

	public final void drawTextDialog( String text, int x, int y, int width, int height ) {
		drawFramedDialog( getStringResource( 458784 ), x, y, width, height );
		font.drawWrapped( graphics2, text, x, y, width - 40, height, 24, 65537 );
		font.drawWrapped( graphics2, text, 176, 161, width - 40, height, 24, 1 );
		if ( screenStack[stackTop] == 23 && !fullVersion ) {
			drawSoftKeys( smallFont, -1, 0 );
			return;
		}
		drawSoftKeys( smallFont, 1, noBackKey ? -1 : 0 );
	}

	public final void drawBestScore( int mode ) {
		if ( fullVersion && !bestDrawn ) {
			smallFont.drawString( graphics2, getStringResource( 458791 ), 268, 40, 24, 8 );
			iconPanel.drawFrame( graphics2, 7, 276, 40, 0 );
			String s = "0000" + bestScores[mode];
			smallFont.drawSubstring( graphics2, s, s.length() - 4, 8, 352, 40, 0, 8 );
			bestDrawn = true;
		}
	}

	/**
	 * Keeps the higher of this round's bonusScore and the stored best, and only in the full
	 * version.
	 */
	public final void updateBestScore( int mode ) {
		if ( fullVersion ) {
			bestScores[mode] = bonusScore > bestScores[mode] ? bonusScore : bestScores[mode];
		}
	}

	/**
	 * Uses the same action codes as the code screen; only the top screen reacts to a finished
	 * round or to backRequested.
	 */
	private void handleMathGame( int action, int index, int[] params ) {
		if ( action == 0 ) {
			boolean finished = updateMathGame();
			// blink the input cursor
			if ( blinkTimer <= 0 ) {
				// Flips cursorVisible and restarts the countdown at 50 each time blinkTimer runs
				// out; otherwise the timer falls by frameDelta.
				cursorVisible = !cursorVisible;
				blinkTimer = 50;
			} else {
				blinkTimer -= frameDelta;
			}
			if ( index == stackTop ) {
				// The finished round's score is copied to lastScore before the screen closes.
				if ( finished ) {
					lastScore = bonusScore;
					closeScreen( true );
				}
				if ( backRequested ) {
					if ( fullVersion ) {
						closeScreen( true );
						return;
					}
					// Outside the full version, a back request opens screen 14 on top, and
					// clearScreen makes the game repaint fully when it is shown again.
					pushScreen( 14, params );
					backRequested = false;
					clearScreen = true;
					return;
				}
			}
		} else if ( action == 1 ) {
			if ( clearScreen ) {
				graphics2.setColor( 0 );
				graphics2.fillRect( 0, 0, 352, 416 );
				bestDrawn = false;
			}
			// Only the answering state draws over the previous frame; every other state clears the
			// screen first on the next draw.
			clearScreen = gameState != 3;
			drawSoftKeys( smallFont, 1, -1 );
			switch ( gameState ) {
				case 0:
					drawTextDialog( getStringResource( 458752 ), 22, 122, 306, 200 );
					return;
				case 1:
					if ( fullVersion ) {
						noBackKey = true;
						drawTextDialog( getStringResource( 458757 ), 22, 122, 306, 200 );
						return;
					}
					break;
				case 3:
					drawCalculator();
					keyHandled = false;
					// The blinking cursor text shows only while no digit has been typed.
					if ( answerInput == "" && cursorVisible ) {
						smallFont.drawString( graphics2, cursorText, 154, 218, 24, 8 );
						return;
					}
					drawControls( 1 );
					return;
				case 4:
					if ( displayScore > 0 ) {
						drawStatePanel( 2, font );
						return;
					}
					drawStatePanel( 3, font );
					return;
				case 5:
					drawCalculator();
					drawControls( 0 );
					resultIcons.drawFrame( graphics2, 0, 210, 160, 0 );
					return;
				case 6:
					drawCalculator();
					drawControls( 0 );
					resultIcons.drawFrame( graphics2, 1, 210, 160, 0 );
					return;
				default:
					return;
			}
		} else if ( action == 2 ) {
			// The full version starts at difficulty selection and plays music; otherwise the intro
			// state 0 comes first.
			initMiniGame();
			operands = new String[3];
			gameState = fullVersion ? (byte) 1 : (byte) 0;
			cursorVisible = true;
			clearScreen = true;
			blinkTimer = 50;
			difficulty = -1;
			rewardGiven = false;
			digitsEntered = 0;
			noBackKey = false;
			bestDrawn = false;
			if ( fullVersion ) {
				startMusic();
				return;
			}
		} else if ( action == 3 ) {
			freeMiniGame();
			operands = null;
			if ( fullVersion ) {
				stopMusic();
			}
		}
	}

	// returns true when the mini game is over
	public final boolean updateMathGame() {
		// A fresh press of the 0x4000 key ends the game at once; if answering has not yet started,
		// it also clears playing.
		if ( (keyState & ~lastKeys & 0x4000) != 0 ) {
			if ( gameState < 3 ) {
				playing = false;
			}
			return true;
		}
		switch ( gameState ) {
			case 0:
				if ( (keyState & ~lastKeys) != 0 ) {
					gameState = 1;
				}
				break;
			case 1:
				// Starting a round resets score, input and counters and gives 30000 ms. It also
				// clears the keys so the difficulty key is not read as an answer digit.
				difficulty = readDifficulty();
				if ( difficulty != -1 ) {
					keyHandled = false;
					deletePressed = false;
					newProblem = true;
					answerInput = "";
					bonusScore = 0;
					displayScore = -1;
					combo = 0;
					timeLeft = 30000;
					resultTimer = 1000;
					gameState = 3;
					clearKeys();
				}
				break;
			case 3:
				tickGame();
				// digitsEntered is raised before handleCalculatorKey and lowered again if the key
				// was consumed (keyHandled), so only digits count toward answerLength.
				if ( (keyState & ~lastKeys) != 0 ) {
					digitsEntered++;
					handleCalculatorKey();
					if ( keyHandled ) {
						digitsEntered--;
						break;
					}
					if ( deletePressed && answerInput == "" ) {
						digitsEntered = 0;
						deletePressed = false;
						break;
					}
					// Delete removes the last of at most two typed characters and sets the count
					// to match; input of any other length is left alone.
					if ( deletePressed ) {
						if ( answerInput.length() == 1 ) {
							answerInput = "";
							digitsEntered = 0;
						} else if ( answerInput.length() == 2 ) {
							answerInput = "" + answerInput.charAt( 0 );
							digitsEntered = 1;
						}
						deletePressed = false;
						break;
					}
					// Once as many digits as the answer needs are typed, the input is compared
					// with answer. A correct answer goes to state 5 with sound 29, a wrong one to
					// state 6 with sound 28.
					if ( digitsEntered == answerLength ) {
						if ( answer == Integer.valueOf( answerInput ).intValue() ) {
							rewardGiven = false;
							gameState = 5;
							playSound( 29, true );
						} else {
							gameState = 6;
							playSound( 28, true );
						}
						digitsEntered = 0;
					}
				}
				break;
			case 4:
				if ( !endSoundPlayed ) {
					playSound( 13, true );
					endSoundPlayed = true;
				}
				endTimer -= frameDelta;
				// Until endTimer runs out or the 0x4000 key is pressed, the best score for mode 1
				// is updated. After that, keys are cleared and the game reports that it is over.
				if ( endTimer > 0 && (keyState & ~lastKeys & 0x4000) == 0 ) {
					updateBestScore( 1 );
					break;
				}
				clearKeys();
				return true;
			case 5:
				tickGame();
				// The reward is added once per correct answer: 5, 20 or 30 points for difficulty
				// 0, 1 or 2.
				if ( !rewardGiven ) {
					switch ( difficulty ) {
						case 0:
							bonusScore += 5;
							break;
						case 1:
							bonusScore += 20;
							break;
						case 2:
							bonusScore += 30;
							break;
						default:
							break;
					}
					rewardGiven = true;
				}
				resultTimer -= frameDelta;
				if ( resultTimer <= 0 ) {
					clearKeys();
					resultTimer = 1000;
					gameState = 3;
					answerInput = "";
					newProblem = true;
				}
				break;
			case 6:
				// A wrong answer waits the same 1000-unit delay but does not set newProblem, so
				// the same problem is asked again.
				tickGame();
				resultTimer -= frameDelta;
				if ( resultTimer <= 0 ) {
					clearKeys();
					resultTimer = 1000;
					gameState = 3;
					answerInput = "";
				}
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * Draws the whole calculator every frame: panel, black display, keypad, timer, score and
	 * problem. A pending newProblem is generated here, so a new problem appears on the first draw
	 * after the state returns to 3.
	 */
	public final void drawCalculator() {
		drawBestScore( 1 );
		drawPanel( 70, 104, 210, 236, 10074060, 10074060 );
		graphics2.setColor( 0 );
		graphics2.fillRect( 80, 114, 192, 130 );
		graphics2.setColor( 4488366 );
		// digit keys 1 to 9
		byte digit = 1;
		// Keys 1 to 9 form a 3 by 3 grid with 36-pixel columns and 22-pixel rows starting at (88,
		// 250); key 0 sits under the middle column at x 124.
		for ( short row = 0, dy = 0; row < 3; row++, dy += 22 ) {
			for ( short col = 0, dx = 0; col < 3; col++, dx += 36 ) {
				graphics2.fillRect( 88 + dx, 250 + dy, 22, 18 );
				smallFont.drawString( graphics2, "" + digit, 94 + dx, 266 + dy, 24, 4 );
				digit++;
			}
		}
		graphics2.fillRect( 124, 318, 22, 18 );
		smallFont.drawString( graphics2, "0", 130, 334, 24, 4 );
		// enter key with its arrow
		graphics2.fillRect( 194, 250, 44, 84 );
		graphics2.setColor( 16777215 );
		graphics2.drawLine( 222, 276, 222, 320 );
		graphics2.drawLine( 222, 320, 204, 320 );
		graphics2.drawLine( 204, 320, 210, 314 );
		graphics2.drawLine( 204, 320, 210, 326 );
		// operator keys
		graphics2.setColor( 4488366 );
		for ( byte i = 0, dy = 0; i < 4; i++, dy += 22 ) {
			graphics2.fillRect( 244, 250 + dy, 22, 18 );
		}
		smallFont.drawString( graphics2, "/", 250, 264, 24, 4 );
		smallFont.drawString( graphics2, "*", 250, 284, 24, 4 );
		smallFont.drawString( graphics2, "+", 252, 308, 24, 4 );
		smallFont.drawString( graphics2, "-", 252, 332, 24, 4 );
		drawTimer( (short) 226, (short) 132, smallFont );
		drawScoreBox( 212, 240, smallFont );
		if ( newProblem ) {
			generateProblem();
			newProblem = false;
		}
		keyHandled = false;
		// the problem and the answer box
		smallFont.drawString( graphics2, operands[1], 96, 174, 24, 4 );
		// operands[0] and operands[2] are drawn one above the other at x 158, with operands[1]
		// further left, followed by the rule and the answer box at (114, 198).
		smallFont.drawString( graphics2, operands[0], 158, 152, 24, 8 );
		smallFont.drawString( graphics2, operands[2], 158, 178, 24, 8 );
		graphics2.setColor( 16777215 );
		graphics2.drawLine( 114, 186, 158, 186 );
		graphics2.drawRect( 114, 198, 44, 24 );
	}
}
