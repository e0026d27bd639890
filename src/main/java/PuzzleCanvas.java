/*
 * Runs a full-screen falling-pair gem puzzle on a 240 by 320 canvas, from the title menu through
 * character select, rounds, continue, results and ending. runGameLoop is a state machine on the
 * static mode field (9 title, 1 main menu, 2 character select, 3 round, 4 continue, 5 results, 7
 * ending, 10 quit), and each run method loops until it changes mode. During a round, runBattle
 * calls updateFalling for gravity and landing and movePair for input; a landing goes on to
 * ageGems, settleBoard, clear marking and awardClears, which scores, chains and, in gameType 1,
 * trades attack against garbage and timeLeft. Input reaches the loops through keyPressed and
 * keyReleased as the keysHeld bitmask and two latched soft-key flags, and the loops pace
 * themselves by waiting for tick() to advance frameCounter while calling
 * ticker.sleepThenAdvance(). Strings come from all.txt, and loadDialogue must run before any index
 * above 4 in texts is read; the high score and sound setting persist in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all game state is static, so score, board, mode and the rest carry over between run
 * methods and between rounds; prepareRound, runBattle and runCharacterSelect each reset the parts
 * their stage needs.
 */
public final class PuzzleCanvas extends GameCanvas {

	private static Graphics graphics;
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private static Image[] images;
	private static Image logoImage;
	private String[] texts;
	private static String[] wrappedLines;
	/**
	 * Besides runGameLoop and the screens, updateFalling sets 4 when the spawn cell board[3][15]
	 * is occupied, and awardClears sets 5 when timeLeft reaches 0.
	 */
	private static int mode;
	/**
	 * gameType 1 turns on the opponent sequence, energy, garbage and the timeLeft countdown.
	 * gameType 0 rounds end only by filling the well, because timeLeft is lowered only inside the
	 * gameType 1 branch of awardClears.
	 */
	private static int gameType;
	private static int clearedCount;
	/**
	 * Frame of the last consumed sideways key press; movePair waits more than two frames past it
	 * before auto-repeating.
	 */
	private static int lastMoveTick;
	private static int dropMask;
	private static int slideMask;
	/**
	 * Written by the key callbacks and read and cleared by the game loops, hence volatile. Each
	 * key sets bit 1 << keyCode; Java uses only the low five bits of a shift distance, so key
	 * codes 32 apart share a bit and -1 lands on bit 31.
	 */
	public volatile int keysHeld;
	public int keysReleased;
	/**
	 * keysPressed follows the keys physically down and is cleared only by keyReleased, while
	 * keysHeld is also cleared by the loops once a press is handled. A bit set here but not in
	 * keysHeld is therefore a key still down after being consumed, which movePair uses for
	 * auto-repeat.
	 */
	public int keysPressed;
	private static boolean startAtLastOpponent = false;
	/**
	 * Number of secretKeys matched in order on the main menu; any other key press there resets it
	 * to 0.
	 */
	private static int secretIndex = 0;
	private static final int[] secretKeys = { 0x400, 0x200000, 0x2000000, 0x40000, 0x10000, 0x20000 };
	/**
	 * Tile loops use <= on these bounds, so 64 px tiles at x 0..256 and y 0..320 cover the whole
	 * 240 by 320 screen; some loops swap the two bounds between x and y.
	 */
	private int gridCols = 4;
	private int gridRows = 5;
	/**
	 * Every wait loop calls sleepThenAdvance on this one instance until frameCounter changes.
	 */
	public static ShortTimer ticker;
	/**
	 * Advanced only by tick() and only while roundActive is true, so a paused round freezes every
	 * loop that waits on it.
	 */
	private static int frameCounter = 0;
	/**
	 * Base refill of fallTimer after each gravity step; updateFalling subtracts up to 40 from it
	 * as level rises.
	 */
	private static int frameDelay = 60;
	private static int fallTimer;
	/**
	 * Sum of stage times for the run, each a frame-count difference divided by 10.
	 */
	private static int totalTime;
	/**
	 * startTick is taken when a round starts, currentTick when it ends; runContinue and runResults
	 * subtract them.
	 */
	private static int startTick;
	private static int currentTick;
	/**
	 * Colours by index: 0 black, 1 white, 2 red, 3 green, 4 blue, 5 yellow; 8 fills the screen
	 * backgrounds and 9 the score field.
	 */
	private static final int[] palette = {
		0, 0xFFFFFF, 0xFF0000, 0x00FF00, 255, 0xFFFF00, 0x008080, 0x3C3C6E, 0x646446, 0xCC65AC
	};
	/**
	 * Cleared when a round is paused and set again on resume or exit; tick() counts only while it
	 * is true.
	 */
	private static boolean roundActive = false;
	/**
	 * Loaded with the high score and saved with it; true when no record exists or loading fails.
	 */
	private static boolean soundOn;
	/**
	 * playModeMusic plays nothing while this is true; resuming from pause resets it to false.
	 */
	private boolean soundSuspended = false;
	/**
	 * Every update of highScore is skipped while this is false; only the hidden key sequence flips
	 * it.
	 */
	private boolean highScoreEnabled = true;
	private static int highScore;
	/**
	 * Points earned since the current landing began; in gameType 1 awardClears turns them into the
	 * attack that cancels garbage and lowers timeLeft.
	 */
	private static int score;
	/**
	 * Attack summed across one chain; awardClears reads it to choose comboLevel and then resets
	 * it.
	 */
	private static int roundScore;
	private static int roundTotal;
	/**
	 * Longest chain of the whole game, kept across rounds until runCharacterSelect clears it.
	 */
	private static int bestCombo;
	/**
	 * Clear steps in the current chain; updateFalling and addGarbage reset it.
	 */
	private static int chainCount;
	/**
	 * Longest chain of the current round, used by the chain bonus in runResults.
	 */
	private static int maxChain;
	private static int maxClear;
	private static int blockSize;
	/**
	 * Block cells cleared in the current step, waiting for the size bonus in awardClears, which
	 * sets it back to 0.
	 */
	private static int pendingGems;
	/**
	 * Both arrays are indexed by colour - 2 for colours 2..5. clearedThisRound counts block cells
	 * cleared in one step; clearedByColor keeps each colour's best step of the round.
	 */
	private static int[] clearedByColor = new int[4];
	private static int[] clearedThisRound = new int[4];
	/**
	 * Times the well was emptied this round; each emptying is worth 600 times the new count.
	 */
	private static int emptiedWells;
	/**
	 * Highest occupied row of column 3, 28 when empty; below 21 it switches drawFighter to the
	 * danger frames.
	 */
	private static int topRow;
	/**
	 * 0, 1 or 2; raises drawFighter's frame index and falls back to 0 after two fighter redraws.
	 */
	private static int comboLevel;
	/**
	 * Slots 0..2 hold best score, chain and block clear for gameType 0; slots 3..5 hold the same
	 * for gameType 1.
	 */
	private static int[] bestScores = new int[6];
	/**
	 * Indexed [col][row], 6 by 28, with row 27 at the bottom. Rows 0..14 are hidden space for
	 * garbage; rows 15..27 are the 13 visible rows, 13 times 12 px being the 156 px well. Each
	 * stored Piece keeps its own col and row, which must match its index.
	 */
	private static Piece[][] board;
	/**
	 * Preview queue; updateFalling turns both entries into the next falling pair.
	 */
	private static Piece[] pieces = new Piece[2];
	/**
	 * The falling pair is not on the board until it lands. leftPiece is the pivot: movePair
	 * rotates rightPiece around it and draws it with the marker overlay.
	 */
	private static Piece leftPiece;
	private static Piece rightPiece;
	/**
	 * Set when a clear is marked or dropGems moves a cell; it decides whether awardClears runs and
	 * whether another chain step follows.
	 */
	private static boolean boardChanged;
	/**
	 * Running count of cleared cells for the round, reset only in runBattle.
	 */
	private static int clearedGems = 0;
	/**
	 * Pairs placed this round; past 80, 160, 240 and 320 it shortens the gravity interval.
	 */
	private static int level;
	private static int playerCharacter;
	/**
	 * Alternates 0 and 1 on each drawFighter call.
	 */
	private static int animFrame;
	private static final String[] characterNames = {
		"RYU", "CHUN-LI", "SAKURA", "KEN", "MORRIGAN", "LEI-LEI", "DONOVAN", "FELICIA", "AKUMA"
		};
	/**
	 * Garbage colours by opponent number, then column 0..5, then hidden row 0..3; every value is a
	 * colour in 2..5.
	 */
	private static final int[][][] pieceLayouts = {
		{
			{ 2, 2, 2, 2 }, { 2, 2, 2, 2 }, { 2, 2, 2, 2 }, { 2, 2, 2, 2 }, { 2, 2, 2, 2 }, { 2, 2, 2, 2 }
		}, {
			{ 2, 2, 2, 2 }, { 3, 3, 3, 3 }, { 4, 4, 4, 4 }, { 5, 5, 5, 5 }, { 2, 2, 2, 2 }, { 3, 3, 3, 3 }
		}, {
			{ 5, 5, 2, 2 }, { 5, 5, 2, 2 }, { 2, 2, 3, 3 }, { 2, 2, 3, 3 }, { 3, 3, 4, 4 }, { 3, 3, 4, 4 }
		}, {
			{ 3, 3, 3, 3 }, { 4, 2, 4, 2 }, { 4, 2, 4, 2 }, { 4, 2, 4, 2 }, { 4, 2, 4, 2 }, { 5, 5, 5, 5 }
		}, {
			{ 5, 4, 3, 2 }, { 5, 4, 3, 2 }, { 5, 4, 3, 2 }, { 5, 4, 3, 2 }, { 5, 4, 3, 2 }, { 5, 4, 3, 2 }
		}, {
			{ 5, 5, 4, 4 }, { 4, 4, 5, 5 }, { 3, 3, 2, 2 }, { 3, 2, 2, 2 }, { 4, 4, 5, 5 }, { 5, 5, 4, 4 }
		}, {
			{ 3, 4, 4, 5 }, { 3, 3, 4, 4 }, { 2, 3, 3, 4 }, { 2, 2, 3, 3 }, { 5, 2, 2, 3 }, { 5, 5, 2, 2 }
		}, {
			{ 3, 3, 2, 2 }, { 3, 3, 5, 5 }, { 3, 3, 2, 2 }, { 4, 4, 5, 5 }, { 4, 4, 2, 2 }, { 4, 4, 5, 5 }
		}, {
			{ 3, 3, 3, 3 }, { 4, 4, 2, 2 }, { 4, 4, 2, 2 }, { 2, 2, 4, 4 }, { 2, 2, 4, 4 }, { 5, 5, 5, 5 }
		}, {
			{ 2, 5, 4, 3 }, { 5, 4, 3, 2 }, { 4, 3, 2, 5 }, { 3, 2, 5, 4 }, { 2, 5, 4, 3 }, { 5, 4, 3, 2 }
		}
		};
	/**
	 * Per opponent number: [0] energy added each battle frame, [1] garbage pieces sent when energy
	 * is cashed in. Opponent 1 adds 5 per frame and sends 4; opponent 2 adds 1 and sends 20.
	 */
	private static final int[][] levelTable = {
		{ 0, 0 }, { 5, 4 }, { 1, 20 }, { 4, 5 }, { 3, 6 }, { 3, 6 }, { 2, 10 }, { 2, 10 }, { 4, 5 }, { 2, 15 }
		};
	/**
	 * Starts at 1200 each round and drops by a tenth of each attack; reaching 0 wins the round.
	 * The blue bar draws 1200 as 200 px.
	 */
	private static int timeLeft;
	/**
	 * Grows by the opponent's levelTable rate every frame; at 830 or more it can be cashed in for
	 * garbage.
	 */
	private static int energy;
	/**
	 * Counts single garbage pieces: addGarbage places one piece per unit, and each 50 attack
	 * points cancel one.
	 */
	private static int garbageRows;
	private static boolean colorRemoved;
	/**
	 * Position in opponentOrder, 0..9; runResults advances it, and passing 9 ends the run in mode
	 * 7.
	 */
	private static int opponentIndex;
	/**
	 * Slot 0 stays 0, slots 1..8 receive the shuffle made in runIntroScreen, and slot 9 is always
	 * 9.
	 */
	private static int[] opponentOrder = new int[10];
	/**
	 * Strings 26..34 of the loaded text set, indexed by character number - 1.
	 */
	private String[] opponentDialogue;
	private PuzzleFighter game;
	/**
	 * Bottom bar labels for setLine: lines[0] on the left, lines[1] on the right.
	 */
	private String[] lines = { "", "" };
	/**
	 * Set by key codes -6 and -7, which never reach keysHeld. keyReleased does not clear them, so
	 * each press stays latched until a loop handles it and resets the flag.
	 */
	private volatile boolean softKey1Held = false;
	private volatile boolean softKey2Held = false;
	/**
	 * Highlighted title entry 0..4; it also chooses the text set loadDialogue reads.
	 */
	private int menuIndex = 0;
	/**
	 * runGameLoop runs while this is true; mode 10 clears it.
	 */
	public boolean alive = true;
	private Player player;
	/**
	 * Tracks by index: 0 main menu, 1 character select, 2 results, 3 battle, 4 battle against
	 * opponent slot 9.
	 */
	private String[] midiFiles = { "0.mid", "1.mid", "2.mid", "3.mid", "4.mid" };
	/**
	 * The first five strings of all.txt, listed on the title menu.
	 */
	private String[] menuItems = null;

	/**
	 * super(false) lets key events reach keyPressed and keyReleased instead of suppressing them.
	 * Saved settings, the ticker, text and images are all loaded before the canvas is made
	 * current.
	 */
	public PuzzleCanvas(PuzzleFighter parent) {
		super(false);
		game = parent;
		setFullScreenMode(true);
		loadResources();
		Display.getDisplay(parent).setCurrent(this);
	}

	/**
	 * The ticker must exist before any wait loop runs, which is why loadResources calls this
	 * before anything else waits.
	 */
	private void initTicker() {
		ticker = new ShortTimer(this, 100);
		ticker.sleepThenAdvance();
	}

	/**
	 * Picks the track for the current mode and starts it; a loop count of -1 repeats until stopped
	 * and 1 plays once. Modes without a case, and any call while sound is off or suspended, play
	 * nothing.
	 */
	private void playModeMusic() {
		if ((soundOn) && (!soundSuspended)) {
			try {
				switch (mode) {
				case 1:
					playMidi(midiFiles[0]);
					playLoops(-1);
					break;
				case 2:
					playMidi(midiFiles[1]);
					playLoops(-1);
					break;
				case 3:
					if (opponentIndex != 9) {
						playMidi(midiFiles[3]);
					} else {
						playMidi(midiFiles[4]);
					}
					playLoops(-1);
					break;
				case 5:
					playMidi(midiFiles[2]);
					playLoops(1);
					break;
				}
			} catch (Exception e) {
				System.out.println(e);
				System.out.println("Exception playing sound in mode- " + mode);
			}
		}
	}

	/**
	 * Any previous player is closed first. The VolumeControl exists only after realize, so volume
	 * is set between realize and prefetch. A failure is only printed; if creation failed the field
	 * stays null and playLoops returns at once.
	 */
	private void playMidi(String fileName) {
		if (player != null) {
			releasePlayer();
		}
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(fileName), "audio/midi");
			player.realize();
			setVolume(100);
			player.prefetch();
			player.getControl("MIDIControl");
		} catch (Exception e) {
			System.out.println("playSong " + e);
		}
	}

	/**
	 * loops follows Player.setLoopCount: -1 repeats forever, 1 plays once.
	 */
	private void playLoops(int loops) {
		if (player == null) {
			return;
		}
		try {
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
			System.out.println("play " + e);
		}
	}

	private void stopPlayback() {
		if (player == null) {
			return;
		}
		// Only a STARTED player is stopped; other states are left as they are.
		switch (player.getState()) {
		default:
			break;
		case Player.STARTED:
			try {
				player.stop();
			} catch (Exception e) {
				System.out.println("stopSound " + e);
			}
	        break;
		}
	}

	private void releasePlayer() {
		if (player != null) {
			stopPlayback();
			// Spins until the player has left STARTED before close().
			while (player.getState() == Player.STARTED) {
			}
			player.close();
			// With the field null, playLoops and stopPlayback return at once until playMidi
			// creates a new player.
			player = null;
		}
	}

	/**
	 * Needs a realized player that offers a VolumeControl; 100 is the top of its 0..100 range.
	 */
	private void setVolume(int level) {
		VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
		vc.setLevel(level);
	}

	/**
	 * Shows the off-screen buffer kept by GameCanvas; the game draws into that buffer and pushes
	 * it with flushGraphics.
	 */
	public final void paint(Graphics g) {
		super.paint(g);
	}

	public static void tick() {
		if (roundActive) {
			frameCounter++;
		}
	}

	/**
	 * Codes -6 and -7 only latch their flags. Any other key sets its bit in keysHeld and
	 * keysPressed and clears it in keysReleased.
	 */
	public final void keyPressed(int keyCode) {
		if (keyCode == -6) {
			softKey1Held = true;
			return;
		} else if (keyCode == -7) {
			softKey2Held = true;
			return;
		}
		
		int bit = 1 << keyCode;
		keysHeld |= bit;
		keysPressed |= bit;
		keysReleased &= ~bit;
	}

	/**
	 * Clearing the bit in both masks means a key counts as down only between its press and release
	 * events.
	 */
	public final void keyReleased(int keyCode) {
		int bit = 1 << keyCode;
		keysReleased |= bit;
		keysHeld &= ~bit;
		keysPressed &= ~bit;
	}

	/**
	 * loadHighScore runs first so soundOn is known before any music; roundActive must be true for
	 * tick() to count, and the ticker must exist before any loop waits on it.
	 */
	private void loadResources() {
		loadHighScore();
		roundActive = true;
		initTicker();
		menuItems = loadIntroTexts();
		
		try {
			// Files 0..19 go to slots 0..19. The second loop increments index before loading, so
			// files 97..142 land in slots 21..66, file f in slot f - 76, and slot 20 stays empty.
			// Expressions such as 120 + d - 76 elsewhere use this mapping to reach a file's slot.
			images = new Image[191];
			int index;

			// A failure here jumps to the outer catch and skips every later image, the gem tiles
			// included.
			for (index = 0; index < 20; index++) {
				images[index] = Image.createImage("/img/" + index);
			}

			for (int i = 97; i < 143; i++) {
				try {
					// index advances even when the load fails, so one bad file leaves only its own
					// slot null.
					index++;
					images[index] = Image.createImage("/img/" + i);
				} catch (Exception e) {
					System.out.println("errrorrr");
				}
			}

			// The gem tiles overwrite slots 62..66 filled by the loop above.
			loadGemImages(images, 62);
		} catch (Exception e) {
		}
	}

    /**
     * Cuts 12 by 12 tiles from file 138, ten per row for eight rows, into startIndex to startIndex
     * + 79, then one more tile from x 120, y 84 into the next slot; from 62 that fills 62..142.
     * Slots 74..76 are then replaced with files 139..141, the overlays drawPiece uses. Each tile
     * becomes an immutable copy so the scratch image can be dropped.
     */
    private static void loadGemImages(Image[] imgArray, int startIndex) {
        try {
            Image source = Image.createImage("/img/138");
            int index = startIndex;
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 10; col++) {
                    Image temp = Image.createImage(12, 12);
                    Graphics g = temp.getGraphics();
                    g.drawRegion(source, col * 12, row * 12, 12, 12, 0, 0, 0, 0);
                    imgArray[index] = Image.createImage(temp);
                    index++;
                }
            }
            Image temp = Image.createImage(12, 12);
            Graphics g = temp.getGraphics();
            g.drawRegion(source, 120, 84, 12, 12, 0, 0, 0, 0);
            imgArray[index] = Image.createImage(temp);
            imgArray[74] = Image.createImage("/img/139");
            imgArray[75] = Image.createImage("/img/140");
            imgArray[76] = Image.createImage("/img/141");
        } catch (Exception e) {
            System.out.println("Exception thrown in loadGems() " + e);
        }
        System.gc();
    }

    /**
     * Reloads slots 9..19 from files 9 + 11 * offset to 19 + 11 * offset, one set of 11 per
     * character. offset is playerCharacter - 1, so playerCharacter 1 restores the files loaded at
     * start. A file that fails stops the copy and keeps the old images in the slots after it.
     */
    private void loadImageRange(int offset) {
        int imgIndex = 9 + offset * 11;
        int arrayIndex = 9;
        try {
            while (imgIndex <= 19 + offset * 11) {
                images[arrayIndex] = Image.createImage("/img/" + imgIndex);
                arrayIndex++;
                imgIndex++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Example: slot 10 with offset 3 loads file 43. A failed load keeps the slot's previous image.
     */
    private static void loadImageAt(int offset, int slot) {
        int imgIndex = slot + offset * 11;
        try {
            images[slot] = Image.createImage("/img/" + imgIndex);
        } catch (IOException e) {
        }
    }

	/**
	 * Black screen with the logo centred horizontally at y 130; runGameLoop holds it for two
	 * seconds.
	 */
	private void showLogo() {
		try {
			graphics.setColor(palette[0]);
			graphics.fillRect(0, 0, 240, 320);
			logoImage = Image.createImage("/logo.png");
			graphics.drawImage(logoImage, (240 - logoImage.getWidth()) / 2, 130, Graphics.TOP | Graphics.LEFT);
			flushGraphics();

		} catch (Exception e) {
			System.out.println("displayCapcomLogo: " + e);
		}
	}

	/**
	 * Runs while mode is 9, redrawing the five entries 60 px apart from y 30 with the highlighted
	 * one in yellow. Accepting loads the 49-string text set for that entry and moves to mode 1.
	 */
	private void runTitleMenu() {
		while (mode == 9) {
            graphics.setColor(palette[0]);
            graphics.fillRect(0, 0, 240, 320);
            for (int i = 0; i < 5; i++) {
                graphics.setColor(palette[1]);
                if (menuIndex == i) {
                    graphics.setColor(palette[5]);
                }
				graphics.drawString(menuItems[i], (240 - font.stringWidth(menuItems[i])) / 2, 60 * i + 30, Graphics.TOP | Graphics.LEFT);
            }
            flushGraphics();
			// Either of bits 0x8000000 and 0x200000 accepts; 0x80000000 or 0x40000 steps back with
			// wrap from 0 to 4, and 0x40000000 or 0x1000000 steps forward with wrap from 4 to 0.
			// With none of them set the loop just redraws and checks again.
			if ((keysHeld & 0x8000000) != 0 || (keysHeld & 0x200000) != 0) {
                loadDialogue(menuIndex);
				// Must follow loadDialogue, which replaces texts with a new array holding the
				// chosen set.
				opponentDialogue = new String[]{ texts[26], texts[27], texts[28], texts[29], texts[30], texts[31], texts[32], texts[33], texts[34] };
                mode = 1;
				// Clearing keysHeld makes one press act once; a key still down is not seen again
				// until it is pressed anew.
				keysHeld = 0;
			} else if ((keysHeld & 0x80000000) == 0 && (keysHeld & 0x40000) == 0) {
				if ((keysHeld & 0x40000000) == 0 && (keysHeld & 0x1000000) == 0) 
					continue;
				menuIndex = menuIndex != 4 ? menuIndex + 1 : 0;
            	keysHeld = 0;
			} else {
				menuIndex = menuIndex != 0 ? menuIndex - 1 : 4;
            	keysHeld = 0;
			}
		}
	}

	private void clearScreen() {
		graphics.setColor(palette[0]);
		graphics.fillRect(0, 0, 240, 320);
		flushGraphics();
	}

	/**
	 * graphics is taken once from the canvas, so every draw method writes to the same off-screen
	 * buffer. Each run method returns after changing mode and this loop dispatches on the new
	 * value; mode 3 always prepares the board before the battle. After mode 10 the loop ends and
	 * the parent's quit is called.
	 */
	public final void runGameLoop() {
		graphics = this.getGraphics();
		mode = 9;
		showLogo();
		try {
			Thread.sleep(2000L);
		} catch (Exception e) {
		}
		clearScreen();
		while (alive) {
			switch (mode) {
			case 1:
				runIntroScreen();
				continue;

			case 2:
				runCharacterSelect();
				continue;

			case 3:
				prepareRound();
				runBattle();
				continue;

			case 4:
				runContinue();
				continue;

			case 5:
				runResults();
				continue;

			case 7:
				runEnding();
				continue;

			case 9:
				runTitleMenu();
				continue;

			case 10:
				alive = false;
				continue;
			default:
                continue;
			}
		}
		game.quit();
	}

	/**
	 * Plays the opening animation, then acts as the main menu while mode is 1. options[2] is the
	 * sound label, refreshed after each key; the selection cycles 0..2 only, so options[3] is
	 * never shown.
	 */
	private void runIntroScreen() {

		int selectedIndex = 0;
		int nextIndex = 0;
		Random random = new Random();
        String[] options = {this.texts[13], this.texts[14], this.texts[15], this.texts[17]};
        if (soundOn) {
            options[2] = this.texts[15];
        } else {
            options[2] = this.texts[16];
        }
		if (soundOn) {
			try {
				playModeMusic();
			} catch (Exception ex) {
			}
		}
		// A soft key 2 press latched from the previous screen quits before the animation.
		if (softKey2Held) {
			game.quit();
			softKey2Held = false;
			mode = 10;
		}
		// Thirty-two frames, one per frameCounter change; after frame 4 any key skips the rest.
		// From frame 12 and again from frame 23 a different image is added at 125, 26.
		for (int i = 0; i < 32; i++) {
			int currentFrame = frameCounter;

			if (i > 4 && keysHeld != 0) {
				keysHeld = 0;
				break;
			}
			for (int y = 0; y <= gridRows; y++) {
				for (int x = 0; x <= gridCols; x++) {
					graphics.drawImage(images[58], x * 64, y * 64, 0);
				}

			}

			graphics.drawImage(images[57], (getWidth() - 133) / 2, 27, 0);
			if (i > 22) {
				graphics.drawImage(images[55], 125, 26, 0);

			} else if (i > 11) {
				graphics.drawImage(images[56], 125, 26, 0);

			}
			flushGraphics();
			while (currentFrame == frameCounter) {
				ticker.sleepThenAdvance();
			}
		}
		while (mode == 1) {
			for (int x = 0; x <= gridRows; x++) {
				for (int y = 0; y <= gridCols; y++) {
					graphics.drawImage(images[58], x * 64, y * 64, 0);
				}

			}

			graphics.drawImage(images[57], (getWidth() - 133) / 2, 27, 0);
			graphics.drawImage(images[55], 125, 26, 0);
			graphics.drawImage(images[59], 24, 230, 0);
			graphics.drawImage(images[60], 204, 230, 0);
			// Each text is drawn in red and again in white one pixel right and down, giving a
			// two-tone edge.
			graphics.setColor(palette[2]);
			graphics.drawString(texts[19], (240 - font.stringWidth(texts[19])) / 2, 167, 0);
			graphics.setColor(palette[1]);
			graphics.drawString(texts[19], ((240 - font.stringWidth(texts[19])) / 2) + 1, 168, 0);
			graphics.setColor(palette[2]);
			graphics.drawString(String.valueOf(highScore), (240 - font.stringWidth(String.valueOf(highScore))) / 2, 200 + font.getHeight() - 26, 0);
			graphics.setColor(palette[1]);
			graphics.drawString(String.valueOf(highScore), ((240 - font.stringWidth(String.valueOf(highScore))) / 2) + 1, 200 + font.getHeight() + 1 - 26, 0);
			graphics.drawImage(images[61], 70, 285, 0);
			graphics.setColor(palette[2]);
			graphics.drawString(options[selectedIndex], (240 - font.stringWidth(options[selectedIndex])) / 2, 226, 0);
			graphics.setColor(palette[1]);
			graphics.drawString(options[selectedIndex], ((240 - font.stringWidth(options[selectedIndex])) / 2) + 1, 227, 0);
			// The bar is repainted on every pass, empty on the left and text 20 on the right.
			setLine(0, "");
			setLine(1, texts[20]);
			flushGraphics();

			// Soft key 2 quits, the accept bits act on the selection, bits 0x20000000 or 0x100000
			// step back with wrap from 0 to 2, bits 0x10000000 or 0x400000 step forward, and any
			// other key is tested against the hidden sequence. Every handled key also resets that
			// sequence.
			if (softKey2Held) {
				game.quit();
				softKey2Held = false;
				mode = 10;
			} else if ((keysHeld & 0x8000000) != 0 || (keysHeld & 0x200000) != 0) {
				secretIndex = 0;
                if (selectedIndex == 0) {
                    mode = 2;
                    gameType = 0;
                    opponentIndex = 0;
                } else if (selectedIndex == 1) {
                    mode = 2;
                    gameType = 1;
                    // Shuffles opponents into slots 1..8 by rejection: |nextInt() % 9| gives 0..8,
                    // and a value already in slots 0..i-1 is drawn again. Slot 0 always holds 0
                    // and is part of the check, so 0 is always rejected and slots 1..8 end up a
                    // permutation of 1..8. The sign flip is needed because Java's % keeps a
                    // negative dividend's sign.
                    for (int i = 1; i < 9; i++) {
                        boolean duplicate = true;
                        while (duplicate) {
                            duplicate = false;
                            nextIndex = (random.nextInt()%9);
                            if (nextIndex < 0) {
                                nextIndex *= -1;
                            }
                            for (int j = 0; j < i; j++) {
                                if (opponentOrder[j] != nextIndex) continue;
                                duplicate = true;
                                break;
                            }
                        }
                        opponentOrder[i] = nextIndex;
                    }
                    opponentOrder[9] = 9;
                    // With startAtLastOpponent set, play starts at the last slot, so only the round
                    // against opponent 9 is fought.
                    if (startAtLastOpponent) {
                        opponentIndex = 9;
                    } else {
                        opponentIndex = 1;
                    }
                } else if (selectedIndex == 2) {
                    // Toggling sound here stops or restarts the menu track immediately.
                    if (soundOn) {
                        soundOn = false;
                        stopPlayback();
                    } else {
                        soundOn = true;
                        playModeMusic();
                    }
                }
            } else if ((keysHeld & 0x20000000) != 0 || (keysHeld & 0x100000) != 0) {
				secretIndex = 0;
                --selectedIndex;
                if (selectedIndex < 0) {
                	selectedIndex = 2;
                }
            } else if ((keysHeld & 0x10000000) == 0 && (keysHeld & 0x400000) == 0) {
				// key sequence that toggles the hidden flags
				if ((keysHeld & secretKeys[secretIndex]) != 0) {
					if (secretIndex != secretKeys.length - 1) {
						++secretIndex;
					} else {
						// Both flags flip, so startAtLastOpponent and highScoreEnabled always stay
						// opposite (false and true at start).
						startAtLastOpponent = !startAtLastOpponent;
						highScoreEnabled = !highScoreEnabled;
						secretIndex = 0;
					}
				} else {
					secretIndex = 0;
				}
            } else {
				secretIndex = 0;
                ++selectedIndex;
                if (selectedIndex > 2) {
                    selectedIndex = 0;
                }
            }
            if (soundOn) {
                options[2] = this.texts[15];
            } else {
                options[2] = this.texts[16];
            }
			// Every pass consumes all pending keys, so each press moves or triggers once.
			keysHeld = 0;
		}

		try {

			// Leaving the menu stops its track; the next screen starts its own.
			if (soundOn) {
				stopPlayback();
			}
		} catch (Exception ex) {
		}
		System.gc();
	}

	/**
	 * The eight characters sit in a 2 by 4 grid with playerCharacter = row * 4 + col + 1.
	 * playerCharacter therefore stays in 1..8 and indexes characterNames and the image sets by
	 * playerCharacter - 1.
	 */
	private void runCharacterSelect() {

		int col = 0;
		int row = 0;
		playerCharacter = 1;
		// Slot 10 holds the highlighted character's portrait and is reloaded on every cursor move.
		loadImageAt(playerCharacter - 1, 10);
		playModeMusic();
		// Waits until all keys are up so the press that left the previous screen is not read as a
		// choice here.
		while (keysHeld != 0) {
			ticker.sleepThenAdvance();
		}
		do {
			graphics.setColor(palette[0]);
			graphics.fillRect(0, 0, 240, 300);
			for (int x = 0; x <= gridCols; x++) {
				for (int y = 0; y <= gridRows; y++) {
					graphics.drawImage(images[58], x * 64, y * 64, 0);
				}

			}

			graphics.setColor(palette[1]);
			graphics.fillRect(24, 20, 192, 27);
			graphics.setColor(palette[2]);
			graphics.drawString(texts[35], (240 - font.stringWidth(texts[35])) / 2, (24 + (font.getHeight() + 4) / 2) - 15, 0);
			graphics.drawImage(images[10], 67, 41, 0);
			graphics.setColor(palette[1]);
			graphics.drawString(characterNames[playerCharacter - 1], 80, ((75 + font.getHeight() / 2) + 110) - 43, 0);
			graphics.drawImage(images[33], 40, 175, 0);
			graphics.drawImage(images[34], 80, 175, 0);
			graphics.drawImage(images[35], 120, 175, 0);
			graphics.drawImage(images[36], 160, 175, 0);
			graphics.drawImage(images[37], 40, 215, 0);
			graphics.drawImage(images[38], 80, 215, 0);
			graphics.drawImage(images[39], 120, 215, 0);
			graphics.drawImage(images[40], 160, 215, 0);
			graphics.setColor(palette[2]);
			// The cursor is a double 38 px frame over grid cell (col, row), whose images sit at x
			// 40 + 40 col and y 175 + 40 row.
			graphics.drawRect(40 + (40 * col), ((190 + (40 * row)) - 15), 38, 38);
			graphics.drawRect(40 + (40 * col) + 1, ((190 + (40 * row)) - 14), 38, 38);
			setLine(0, texts[22]);
			if (soundOn) {
				setLine(1, texts[15]);
			} else {
				setLine(1, texts[16]);
			}
			flushGraphics();
			// Soft key 2 toggles sound and loops again without clearing keysHeld; soft key 1
			// returns to mode 1; an accept bit starts the round in mode 3.
			if (softKey2Held) {
				if (soundOn) {
					stopPlayback();
					soundOn = false;
					setLine(0, texts[22]);
					setLine(1, texts[16]);
					softKey2Held = false;
					continue;
				}
				setLine(0, texts[22]);
				setLine(1, texts[15]);
				soundOn = true;
				softKey2Held = false;
				playModeMusic();
				continue;
			}
			if (softKey1Held) {
				mode = 1;
				softKey1Held = false;
				break;
			}
			if ((keysHeld & 0x8000000) != 0 || (keysHeld & 0x200000) != 0) {
				mode = 3;
				keysHeld = 0;
				break;
			}
			// Moves stay inside the 2 by 4 grid, changing playerCharacter by 4 per row and 1 per
			// column so it stays equal to row * 4 + col + 1.
			if ((keysHeld & 0x80000000) != 0 || (keysHeld & 0x40000) != 0) {
				if (row != 0) {
					row--;
					playerCharacter = playerCharacter - 4;
					loadImageAt(playerCharacter - 1, 10);
				}
			} else if ((keysHeld & 0x40000000) != 0 || (keysHeld & 0x1000000) != 0) {
				if (row != 1) {
					row++;
					playerCharacter = playerCharacter + 4;
					loadImageAt(playerCharacter - 1, 10);
				}
			} else if ((keysHeld & 0x20000000) != 0 || (keysHeld & 0x100000) != 0) {
				if (col != 0) {
					col--;
					playerCharacter--;
					loadImageAt(playerCharacter - 1, 10);
				}
			} else if ((keysHeld & 0x10000000) != 0 || (keysHeld & 0x400000) != 0) {
				if (col != 3) {
					col++;
					playerCharacter++;
					loadImageAt(playerCharacter - 1, 10);
				}
			} else {
				// No relevant key: redraw without consuming input.
				continue;
			}
			keysHeld = 0;
		} while (true);
		try {
			if (soundOn) {
				stopPlayback();
			}
		} catch (Exception ex) {
		}
		// A new game starts here, so the run totals are cleared; a retry from runContinue zeroes
		// only score and keeps bestCombo and maxClear.
		score = 0;
		bestCombo = 0;
		maxClear = 0;
		totalTime = 0;
	}

	/**
	 * Shown when the well tops out. It records the round time and the best score, chain and block
	 * clear for the game type, slides an image down over the board for ten frames, pauses two
	 * seconds and, in gameType 1, shows the opponent's line. A countdown from 9 follows: accept
	 * retries the round with score reset, and when the count runs out the high score may update
	 * and play returns to mode 1.
	 */
	private void runContinue() {

		int toggle = 0;
		boolean isFirst = true;
		int count = 9;
        currentTick = frameCounter;
		// startTick comes from runBattle; the frame-count difference divided by 10 is added to
		// totalTime.
		totalTime += (currentTick - startTick) / 10;

		if (gameType == 0) {
			if (bestScores[0] < score) {
				bestScores[0] = score;
			}
			if (bestScores[1] < bestCombo) {
				bestScores[1] = bestCombo;
			}
			if (bestScores[2] < maxClear) {
				bestScores[2] = maxClear;
			}
		} else {
			if (bestScores[3] < score) {
				bestScores[3] = score;
			}
			if (bestScores[4] < bestCombo) {
				bestScores[4] = bestCombo;
			}
			if (bestScores[5] < maxClear) {
				bestScores[5] = maxClear;
			}
		}
		setLine(0, "");
		graphics.setColor(palette[8]);
		graphics.fillRect(107, 101, 106, 110);
		graphics.drawImage(images[19], 107, 100, 0);
		for (int i = 0; i < 10; i++) {
			int currentFrame = frameCounter;
			graphics.setColor(palette[0]);
			graphics.fillRect(31, 41, 71, 155);
			for (int col = 0; col < 6; col++) {
				for (int row = 0; row < 28; row++) {
					if (board[col][row] != null) {
						drawPiece(board[col][row], 1);
					}
				}
			}
			// i * 300 / 30 is i * 10, so the image's top moves 41, 51, up to 131.
			graphics.drawImage(images[43], 31, ((i * 300) / 30 + 40) + 1, 0);
			flushGraphics();
			while (currentFrame == frameCounter) {
				ticker.sleepThenAdvance();
			}
		}
		try {
			Thread.sleep(2000L);
		} catch (Exception ex) {
		}
		if (softKey2Held) {
			if (soundOn) {
				soundOn = false;
				stopPlayback();
				setLine(0, "");
				setLine(1, texts[16]);
			} else {
				playModeMusic();
				soundOn = true;
				setLine(0, "");
				setLine(1, texts[15]);
			}
			softKey2Held = false;
		}
		if (gameType == 1) {
			do {
				if (softKey2Held) {
					if (!soundOn) {
						soundOn = true;
						playModeMusic();
						setLine(0, "");
						setLine(1, texts[15]);
					} else {
						soundOn = false;
						stopPlayback();
						setLine(0, "");
						setLine(1, texts[16]);
					}
					softKey2Held = false;
				} else {
					break;
				}
			} while (true);
			try {
				if (soundOn) {
					playModeMusic();
				}
			} catch (Exception ex) {
			}
			graphics.setColor(palette[8]);
			graphics.fillRect(0, 0, 240, 300);
			for (int i = 0; i < 5; i++) {
				// Background tiles use the image of opponent number - 1; opponent 9 shows the
				// fixed image in slot 21 instead of a reloaded portrait.
				graphics.drawImage(images[opponentOrder[opponentIndex] - 1], i * 60, 0, 0);
				graphics.drawImage(images[opponentOrder[opponentIndex] - 1], i * 60, 236, 0);
			}

			graphics.drawImage(images[19], 34, 60, 0);
			if (opponentOrder[opponentIndex] == 9) {
				graphics.drawImage(images[21], 120, 50, 0);
			} else {
				loadImageAt(opponentOrder[opponentIndex] - 1, 18);
				graphics.drawImage(images[18], 129, 60, 0);
			}
			graphics.setColor(palette[0]);
			graphics.fillRect(4, 165, 232, 130);
			graphics.setColor(palette[1]);
			graphics.drawRect(4, 165, 232, 130);
			// The line is wrapped to 232 px and laid out from the last line upward, each line one
			// font height above the next, inside the box at y 165.
			wrappedLines = wrapText(opponentDialogue[opponentOrder[opponentIndex] - 1], 232);
			for (int i = wrappedLines.length - 1; i >= 0; i--) {
				graphics.drawString(wrappedLines[i], (240 - font.stringWidth(wrappedLines[i])) / 2, (295 - (130 - font.getHeight() * wrappedLines.length) / 2) - (wrappedLines.length - 1 - i) * font.getHeight(), 0);
			}
			flushGraphics();
		}
		do {
			if (softKey1Held) {
				mode = 1;
				softKey1Held = false;
				break;
			}
			if (softKey2Held) {
				if (!soundOn) {
					playModeMusic();
					soundOn = true;
					setLine(0, "");
					setLine(1, texts[15]);
				} else {
					stopPlayback();
					soundOn = false;
					setLine(0, "");
					setLine(1, texts[16]);
				}
				softKey2Held = false;
			} else {
				break;
			}
		} while (true);
		// While any key is down the loop only waits. Images 9 and 10 alternate on each redraw for
		// counts above 4, 11 and 12 for counts 1..4, and slot 19 appears at 0; slot 23 + count - 1
		// shows the image for the count.
		do {
			if (keysHeld != 0) {
				ticker.sleepThenAdvance();
				continue;
			}
			int currentFrame = frameCounter;
			if (toggle % 5 == 0) {
				graphics.setColor(palette[8]);
				graphics.fillRect(0, 0, 240, 300);
				if (gameType == 0) {
					for (int i = 0; i < 5; i++) {
						graphics.drawImage(images[playerCharacter - 1], i * 60, 0, 0);
						graphics.drawImage(images[playerCharacter - 1], i * 60, 236, 0);
					}
				} else {
					for (int i = 0; i < 5; i++) {
						graphics.drawImage(images[opponentOrder[opponentIndex] - 1], i * 60, 0, 0);
						graphics.drawImage(images[opponentOrder[opponentIndex] - 1], i * 60, 236, 0);
					}
				}
				if (count > 4) {
					if (isFirst) {
						graphics.drawImage(images[9], 30, 100, 0);
						isFirst = false;
					} else {
						graphics.drawImage(images[10], 30, 100, 0);
						isFirst = true;
					}
				} else if (count > 0) {
					if (isFirst) {
						graphics.drawImage(images[11], 30, 100, 0);
						isFirst = false;
					} else {
						graphics.drawImage(images[12], 30, 100, 0);
						isFirst = true;
					}
				} else {
					graphics.drawImage(images[19], 30, 100, 0);
				}

				graphics.drawImage(images[32], 48, 60, 0);
				graphics.drawImage(images[23 + (count - 1)], 136, 105, 0);
				flushGraphics();
			}
			while (currentFrame == frameCounter) {
				ticker.sleepThenAdvance();
			}

			// toggle runs 0..10 for the first count and 1..10 afterwards, redrawing at 0, 5 and
			// 10, so each count lasts ten or eleven frames unless a key shortens it.
			if (toggle >= 10) {
				toggle = 0;
				count--;
			}
			toggle++;
			if ((keysHeld & 0x8000000) != 0 || (keysHeld & 0x200000) != 0) {
				score = 0;
				mode = 3;
				break;
			}
			if (softKey2Held) {
				if (!soundOn) {
					playModeMusic();
					soundOn = true;
					setLine(0, "");
					setLine(1, texts[15]);
				} else {
					stopPlayback();
					soundOn = false;
					setLine(0, "");
					setLine(1, texts[16]);
				}
				softKey2Held = false;
			} else if (keysHeld != 0) {
				toggle = 0;
				count--;
				keysHeld = 0;
			}
			// The count drops below 0 only after the 0 image has been shown; only then does the
			// run end.
			if (count < 0) {
				// highScore moves only while highScoreEnabled is true.
				if (highScoreEnabled) {
					if (score > highScore) {
						highScore = score;
					}
				}
				mode = 1;
				break;
			}
		} while (true);
		System.gc();
	}

	/**
	 * Stage won in gameType 1. It adds the stage time to totalTime, slides an image over the
	 * board, shows three pages of bonuses for three seconds each, then the opponent's line unless
	 * this was the last opponent. opponentIndex then advances: below 10 the next round starts in
	 * mode 3, otherwise best values and the high score are stored and mode 7 follows.
	 */
	private void runResults() {

		try {
			if (soundOn) {
				playModeMusic();
			}
		} catch (Exception ex) {
		}
		// currentTick was set by awardClears when timeLeft reached 0.
		int stageTime = (currentTick - startTick) / 10;

		totalTime += stageTime;
		setLine(0, "");
		setLine(1, "");
		graphics.setColor(palette[8]);
		graphics.fillRect(107, 100, 106, 110);
		graphics.drawImage(images[18], 107, 100, 0);
		for (int i = 0; i < 10; i++) {
			int currentFrame = frameCounter;
			graphics.setColor(palette[1]);
			graphics.drawLine(30, 40, 72, 40);
			graphics.setColor(palette[0]);
			graphics.fillRect(31, 41, 72, 155);
			for (int col = 0; col < 6; col++) {
				for (int row = 0; row < 28; row++) {
					if (board[col][row] != null) {
						drawPiece(board[col][row], 1);
					}
				}
			}
			graphics.drawImage(images[42], 31, ((i * 300) / 30 + 40) + 1, 0);
			flushGraphics();
			while (currentFrame == frameCounter) {
				ticker.sleepThenAdvance();
			}
		}
		try {
			Thread.sleep(2000L);
		} catch (Exception ex) {
		}
		// 1000 per stage number plus one, 100 per unit under 180 of stage time, 500 per step of
		// the best chain, 100 per cell of the best colour clear. Example: opponentIndex 3,
		// stageTime 150, maxChain 2 and best colour 12 give 5000 + 3000 + 1000 + 1200 = 10200.
		int stageBaseBonus = (opponentIndex + 2) * 1000;
		int speedBonus = (180 - stageTime) * 100;
		if (speedBonus < 0) {
			speedBonus = 0;
		}
		graphics.setColor(palette[8]);
		graphics.fillRect(0, 0, 240, 300);
		for (int i = 0; i < 6; i++) {
			graphics.drawImage(images[opponentOrder[opponentIndex] - 1], i * 60, 0, 0);
			graphics.drawImage(images[opponentOrder[opponentIndex] - 1], i * 60, 236, 0);
		}

		int[] lineWidths = new int[10];
		lineWidths[0] = font.stringWidth(texts[36]);
		lineWidths[1] = font.stringWidth(texts[37]);
		lineWidths[2] = font.stringWidth(texts[38]);
		lineWidths[3] = font.stringWidth(texts[39]);
		lineWidths[4] = font.stringWidth(texts[40]);
		lineWidths[5] = font.stringWidth(texts[41]);
		lineWidths[6] = font.stringWidth(texts[41]);
		lineWidths[7] = font.stringWidth(texts[42]);
		lineWidths[8] = font.stringWidth(texts[43]);
		lineWidths[9] = font.stringWidth(texts[44]);
		int bestColorClears = 0;
		for (int i = 0; i < 4; i++) {
			if (clearedByColor[i] > bestColorClears) {
				bestColorClears = clearedByColor[i];
			}
		}

		int chainBonus = maxChain * 500;
		int clearBonus = bestColorClears * 100;
		int totalBonus = stageBaseBonus + speedBonus + chainBonus + clearBonus;
		score += totalBonus;
		// Ten values over pages of 3, 3 and 4; values 1 and 8, stage and total time, print as
		// minutes:seconds. Labels are texts 36..44, and labelIndex steps back once after value 5,
		// so text 41 labels both the bonus total and the score, matching lineWidths[5] and [6].
		int[] linesPerPage = {3, 3, 4};
		int[] scoreValues = {
				stageBaseBonus, stageTime, speedBonus, chainBonus, clearBonus, totalBonus,
				score, maxChain, totalTime, bestColorClears
		};
		int valueIndex = 0;
		boolean[] isLongText = new boolean[10];
		int labelIndex = 36;
		for (int i = 0; i < 10; i++) {
			// A label wider than 120 px is wrapped and adds one line to its page's panel height.
			if (lineWidths[i] > 120) {
				isLongText[i] = true;
			} else {
				isLongText[i] = false;
			}
		}

		for (int page = 0; page < 3; page++) {
			graphics.setColor(palette[8]);
			graphics.fillRect(0, 0, 240, 300);
			for (int i = 0; i < 6; i++) {
				graphics.drawImage(images[opponentOrder[opponentIndex] - 1], i * 60, 0, 0);
				graphics.drawImage(images[opponentOrder[opponentIndex] - 1], i * 60, 236, 0);
			}

			int extraLines = 0;
			for (int i = valueIndex; i < valueIndex + linesPerPage[page]; i++) {
				if (isLongText[i]) {
					extraLines++;
				}
			}
			// Each entry takes a label line and a value line, so three short labels need six font
			// heights; the panel is centred in the 300 px above the bar.
			int panelHeight = ((linesPerPage[page] * 2) + extraLines) * font.getHeight();
			int panelTop = (300 - panelHeight) / 2;
			graphics.setColor(palette[0]);
			graphics.fillRect(0, panelTop, 125, panelHeight);
			graphics.setColor(palette[1]);
			graphics.drawRect(0, panelTop, 125, panelHeight);
			graphics.drawImage(images[18], 133, 100, 0);
			int textYPos = panelTop + 2;
			int lastIndex = valueIndex + linesPerPage[page];
			for (int i = valueIndex; i < lastIndex; i++) {
				if (isLongText[i]) {
					String[] wrappedText = wrapText(texts[labelIndex], 120);
					for (int line = 0; line < wrappedText.length; line++) {
						graphics.drawString(wrappedText[line], 2, textYPos, 0);
						textYPos += font.getHeight();
					}
				} else {
					graphics.drawString(texts[labelIndex], 2, textYPos, 0);
					textYPos += font.getHeight();
				}
				if (valueIndex == 1 || valueIndex == 8) {
					drawNumber(scoreValues[valueIndex], 112, textYPos, 1);
				} else {
					drawNumber(scoreValues[valueIndex], 112, textYPos, 0);
				}
				textYPos += font.getHeight();
				valueIndex++;
				labelIndex++;
				if (valueIndex == 6) {
					labelIndex--;
				}
			}
			flushGraphics();
			try {
				Thread.sleep(3000L);
			} catch (Exception ex) {
			}
		}

		// Opponent slot 9 is the last stage, so no dialogue follows it.
		if (opponentIndex != 9) {
			graphics.setColor(palette[8]);
			graphics.fillRect(0, 0, 240, 300);
			for (int i = 0; i < 6; i++) {
				graphics.drawImage(images[opponentOrder[opponentIndex] - 1], i * 60, 0, 0);
				graphics.drawImage(images[opponentOrder[opponentIndex] - 1], i * 60, 236, 0);
			}

			graphics.drawImage(images[18], 34, 15, 0);
			if (opponentOrder[opponentIndex] == 9) {
				graphics.drawImage(images[21], 160, 30, 0);
			} else {
				loadImageAt(opponentOrder[opponentIndex] - 1, 19);
				graphics.drawImage(images[19], 129, 15, 0);
			}
			graphics.setColor(palette[0]);
			graphics.fillRect(4, 125, 232, 130);
			graphics.setColor(palette[1]);
			graphics.drawRect(4, 125, 232, 130);
			// Chosen by the player's character number, unlike runContinue, which uses the
			// opponent's number.
			String[] dialogueLines = wrapText(opponentDialogue[playerCharacter - 1], 232);
			for (int i = dialogueLines.length - 1; i >= 0; i--) {
				graphics.drawString(dialogueLines[i], (240 - font.stringWidth(dialogueLines[i])) / 2, ((295 - (130 - font.getHeight() * dialogueLines.length) / 2) - (dialogueLines.length - 1 - i) * font.getHeight()) - 60, 0);
			}
			flushGraphics();
			try {
				Thread.sleep(3000L);
			} catch (Exception ex) {
			}
		}
		// Stops the stage music before the next round; runBattle starts it again.
		opponentIndex++;
		if (opponentIndex < 10) {
			if (soundOn) {
				try {
					stopPlayback();
				} catch (Exception ex) {
				}
			}
			mode = 3;
		} else {
			if (gameType == 0) {
				if (bestScores[0] < score) {
					bestScores[0] = score;
				}
				if (bestScores[1] < bestCombo) {
					bestScores[1] = bestCombo;
				}
				if (bestScores[2] < maxClear) {
					bestScores[2] = maxClear;
				}
			} else {
				if (bestScores[3] < score) {
					bestScores[3] = score;
				}
				if (bestScores[4] < bestCombo) {
					bestScores[4] = bestCombo;
				}
				if (bestScores[5] < maxClear) {
					bestScores[5] = maxClear;
				}
			}
			if (highScoreEnabled) {
				if (score > highScore) {
					highScore = score;
				}
			}
			mode = 7;
		}
		System.gc();
	}

	/**
	 * Redraws the ending screen until a soft key or an accept bit is seen, then returns to mode 1;
	 * it does not wait on the ticker between passes.
	 */
	private void runEnding() {

		System.out.println("ending sequence");
		boolean looping = true;
		setLine(1, texts[21]);
		while (looping) {
			for (int x = 0; x <= gridRows; x++) {
				for (int y = 0; y <= gridCols; y++) {
					graphics.drawImage(images[58], x * 64, y * 64, 0);
				}

			}

			graphics.setColor(palette[1]);
			graphics.drawString(texts[45], (240 - font.stringWidth(texts[45])) / 2, 75, 0);
			graphics.setColor(palette[2]);
			graphics.drawString(texts[45], (240 - font.stringWidth(texts[45])) / 2, 76, 0);
			graphics.drawImage(images[18], 67, 100, 0);
			flushGraphics();
			if (softKey1Held || softKey2Held || (keysHeld & 0x200000) != 0 || (keysHeld & 0x8000000) != 0) {
				mode = 1;
				softKey1Held = false;
				softKey2Held = false;
				looping = false;
			}
		}
	}

	/**
	 * In gameType 1 first shows the VS screen. Then it draws the well frame and preview box,
	 * reloads the player's image set into slots 9..19, clears the board and resets round state.
	 * The two previews made here become the first falling pair in runBattle.
	 */
	private void prepareRound() {

		setLine(0, "");
		if (gameType == 1) {
			setLine(1, "");
			graphics.setColor(palette[8]);
			graphics.fillRect(0, 0, 240, 300);
			for (int i = 0; i < 6; i++) {
				graphics.drawImage(images[opponentOrder[opponentIndex] - 1], i * 60, 0, 0);
				graphics.drawImage(images[opponentOrder[opponentIndex] - 1], i * 60, 236, 0);
			}

			graphics.drawImage(images[10], 24, 40, 0);
			if (opponentOrder[opponentIndex] == 9) {
				graphics.drawImage(images[21], 136, 150, 0);
			} else {
				loadImageAt(opponentOrder[opponentIndex] - 1, 10);
				graphics.drawImage(images[10], 110, 150, 0);
			}
			graphics.setColor(palette[1]);
			graphics.drawString(characterNames[playerCharacter - 1], (((120 - font.stringWidth(characterNames[playerCharacter - 1])) / 2) + 80) + 24, 124, 0);
			graphics.drawString(characterNames[opponentOrder[opponentIndex] - 1], ((120 - font.stringWidth(characterNames[opponentOrder[opponentIndex] - 1])) / 2) + 0, 176, 0);
			graphics.setColor(palette[5]);
			graphics.drawString("VS", (240 - font.stringWidth("VS")) / 2, 150, 0);
			flushGraphics();
			// Spins, discarding soft-key presses, until bit 0x8000000 or 0x200000 is set in
			// keysHeld.
			do {
				if (softKey1Held) {
					softKey1Held = false;
				}
				if (softKey2Held) {
					softKey2Held = false;
				}
			} while ((keysHeld & 0x8000000) == 0 && (keysHeld & 0x200000) == 0);
		}
		setLine(0, texts[23]);
		graphics.setColor(palette[8]);
		graphics.fillRect(0, 0, 240, 300);

		if (gameType == 0) {
			System.out.println("Game Type 0");
			for (int i = 0; i < 6; i++) {
				graphics.drawImage(images[playerCharacter - 1], i * 60, 0, 0);
				graphics.drawImage(images[playerCharacter - 1], i * 60, 236, 0);
			}

		} else {
			for (int i = 0; i < 6; i++) {
				graphics.drawImage(images[opponentOrder[opponentIndex] - 1], i * 60, 0, 0);
				graphics.drawImage(images[opponentOrder[opponentIndex] - 1], i * 60, 236, 0);
			}
		}

		// The well frame at 30, 40 is 73 by 156: six 12 px columns and thirteen 12 px rows plus
		// the border.
		graphics.drawImage(images[54], 100, 241, 0);
		graphics.setColor(palette[0]);
		graphics.fillRect(30, 40, 73, 156);
		graphics.setColor(palette[1]);
		graphics.drawRect(30, 40, 73, 156);
		graphics.setColor(palette[0]);
		graphics.fillRect(114, 40, 24, 36);
		graphics.setColor(palette[1]);
		graphics.drawRect(114, 40, 25, 36);
		// Slots 9..19 get this character's set; drawFighter reads slots 9..12 and the continue and
		// results screens read further ones.
		loadImageRange(playerCharacter - 1);
		board = new Piece[6][28];
		for (int col = 0; col < 6; col++) {
			for (int row = 0; row < 28; row++) {
				board[col][row] = null;
			}
		}

		topRow = 28;
		animFrame = 0;
		comboLevel = 0;
		level = 0;
		boardChanged = false;
		maxChain = 0;
		for (int i = 0; i < 4; i++) {
			clearedByColor[i] = 0;
		}
		pieces[0] = new Piece();
		pieces[1] = new Piece();
		drawNextPiece(pieces[0], 0);
		drawNextPiece(pieces[1], 1);
		drawFighter();
		drawScore();
		if (gameType == 1) {
			// The opponent's badge is file 108 + opponent number, which loadResources put in slot
			// 32 + that number.
			timeLeft = 1200;
			energy = 0;
			graphics.drawImage(images[108 + opponentOrder[opponentIndex] - 76], 220, 20, Graphics.TOP | Graphics.RIGHT);
			drawEnergyBar();
		}
		flushGraphics();
		System.gc();
	}

	/**
	 * Plays one round while mode is 3: each pass waits one frame, runs gravity and landing in
	 * updateFalling, then input in movePair unless the well topped out. A soft key 1 pause stops
	 * the frame count and spins in the inner loop until soft key 1 resumes or soft key 2 leaves to
	 * mode 1.
	 */
	private void runBattle() {

		int frameCount = 0;
		int swapFrame = 0;
		chainCount = 0;
		maxChain = 0;
		pendingGems = 0;
		emptiedWells = 0;
		colorRemoved = false;
		comboLevel = 0;
		roundTotal = 0;
		garbageRows = 0;
		clearedCount = 0;
		clearedGems = 0;
		timeLeft = 1200;
		energy = 0;
		leftPiece = pieces[0];
		rightPiece = pieces[1];
		// The pivot starts at row 15, the first visible row.
		leftPiece.row = 15;
		pieces[0] = new Piece();
		pieces[1] = new Piece();
		// The first pair may not hold two state-7 pieces either, so the second one becomes plain.
		if (pieces[0].state == 7 && pieces[1].state == 7) {
			pieces[1].state = 0;
		}
		drawNextPiece(pieces[0], 0);
		drawNextPiece(pieces[1], 1);
		// Round start for the stage time shown on the results and continue screens.
		startTick = frameCounter;
		try {
			if (soundOn) {
				playModeMusic();
			}
		} catch (Exception ex) {
		}
		while (mode == 3) {
			if (soundOn) {
				setLine(1, texts[15]);
			} else {
				setLine(1, texts[16]);
			}
			int currentFrame = frameCounter;
			while (currentFrame == frameCounter) {
				ticker.sleepThenAdvance();
			}
			// Only this frame's landing counts toward the attack awardClears computes.
			roundScore = 0;
			updateFalling();
			if (mode != 4) {
				movePair();
			}
			frameCount++;
			// Every fifth frame topRow becomes the highest occupied row of column 3 (28 when
			// empty), which feeds the fighter's danger pose.
			if (frameCount >= 5) {
				topRow = 28;
				for (int row = 0; row < 28; row++) {
					if (board[3][row] != null) {
						if (topRow > row) {
							topRow = row;
						}
						break;
					}
				}
				drawFighter();
				frameCount = 0;
			}
			if (gameType == 1) {
				// Energy grows each frame by the opponent's rate from levelTable column 0.
				energy += levelTable[opponentOrder[opponentIndex]][0];
			}
			// swapFrame alternates 0 and 1, so state-7 pieces blink between two images.
			drawPieces(swapFrame % 2);
			swapFrame++;
			if (swapFrame > 1) {
				swapFrame = 0;
			}
			if (softKey1Held) {
				graphics.setColor(palette[7]);
				graphics.fillRect(31, 41, 72, 155);
				graphics.setColor(palette[1]);
				graphics.drawRect(30, 40, 73, 156);
				graphics.drawString(texts[23], 30 + (72 - font.stringWidth(texts[23])) / 2, 40 + (156 - font.getHeight()) / 2, 0);
				setLine(0, texts[22]);
				setLine(1, texts[21]);
				// With roundActive false, tick() stops advancing frameCounter until play resumes.
				roundActive = false;
				stopPlayback();
				flushGraphics();
				softKey1Held = false;
			}
			if (softKey2Held) {
				if (soundOn) {
					try {
						stopPlayback();
						soundOn = false;
						setLine(1, texts[16]);
					} catch (Exception ex) {
					}
				} else {
					try {
						playModeMusic();
						soundOn = true;
						setLine(1, texts[15]);
					} catch (Exception ex) {
					}
				}
				softKey2Held = false;
				flushGraphics();
			}
			// Pause loop. soundSuspended is reset on resume, so music plays again if sound is on.
			while (!roundActive) {
				if (softKey2Held) {
					mode = 1;
					softKey2Held = false;
					roundActive = true;
				} else if (softKey1Held) {
					graphics.setColor(palette[0]);
					graphics.fillRect(30, 40, 73, 156);
					graphics.setColor(palette[1]);
					graphics.drawRect(30, 40, 73, 156);
					for (int col = 0; col < 6; col++) {
						for (int row = 0; row < 28; row++) {
							if (board[col][row] != null) {
								drawPiece(board[col][row], 1);
							}
						}
					}
					setLine(0, texts[23]);
					soundSuspended = false;
					try {
						if (soundOn && (!soundSuspended)) {
							setLine(1, texts[15]);
							playModeMusic();
						} else {
							setLine(1, texts[16]);
							stopPlayback();
						}
					} catch (Exception ex) {
					}
					flushGraphics();
					roundActive = true;
					softKey1Held = false;
				}
			}
		}
		try {
			if (soundOn) {
				stopPlayback();
			}
		} catch (Exception ex) {
		}
		System.gc();
	}

	/**
	 * color is 2..5, and state 0 plain, 1..5 counter, 6 and 7 the special pieces handled in
	 * updateFalling, 8 a block cell whose position 1..9 is its keypad position, 9 and 10 marked
	 * for removal. Each colour has 16 tiles from 79 + (color - 2) * 16: +0 plain, +1 state 6,
	 * +2..+6 state 1..5, +7..+15 block positions 1..9.
	 */
	private static void drawPiece(Piece piece, int plain) {

		// Screen position is x = 31 + 12 col and y = 12 row - 141: row 15 draws at y 39 and row 27
		// at y 183, so rows 0..14 would lie above the well and are skipped.
		int drawX = 30 + 12 * piece.col + 1;
		int drawY = 40 + 12 * (piece.row - 32) + 16 + 192 - 5;
		int state = piece.state;
		if (piece.row < 15) {
			return;
		}
		if (state == 0) {
			// plain 0 adds an overlay from slots 74..76; movePair passes 0 only for leftPiece,
			// which marks the pivot.
			graphics.drawImage(images[79 + (piece.color - 2) * 16], drawX, drawY, 0);
			if (plain == 0) {
				graphics.drawImage(images[74], drawX, drawY, 0);
			}
		} else if (state == 6) {
			graphics.drawImage(images[80 + (piece.color - 2) * 16], drawX, drawY, 0);
			if (plain == 0) {
				graphics.drawImage(images[75], drawX, drawY, 0);
			}
		} else if (state == 7) {
			graphics.drawImage(images[77], drawX, drawY, 0);
			if (plain == 0) {
				graphics.drawImage(images[76], drawX, drawY, 0);
			}
		} else if (state == 8) {
			graphics.drawImage(images[86 + (piece.color - 2) * 16 + (piece.position - 1)], drawX, drawY, 0);
		} else {
			graphics.drawImage(images[81 + (state - 1) + (piece.color - 2) * 16], drawX, drawY, 0);
		}
		// Every call also redraws two boxes on the well's top edge and, while garbage is pending,
		// fills the left one by amount: green up to 10, yellow 11..30, red above 30.
		graphics.setColor(palette[1]);
		graphics.drawRect(30, 40, 36, 12);
		graphics.drawRect(78, 40, 25, 12);
		if (garbageRows > 0) {
			if (garbageRows <= 10) {
				graphics.setColor(palette[3]);
			}

			if (garbageRows > 10 && garbageRows <= 30) {
				graphics.setColor(palette[5]);
			}

			if (garbageRows > 30) {
				graphics.setColor(palette[2]);
			}

			graphics.fillRect(31, 41, 35, 11);
		}
	}

	/**
	 * Same geometry and frame redraw as drawPiece, but only a state-7 piece gets an image, the
	 * same one and overlay drawPiece uses; drawPieces calls this on the other blink phase.
	 */
	private static void drawPieceOutline(Piece piece, int plain) {

		int drawX = 30 + 12 * piece.col + 1;
		int drawY = 40 + 12 * (piece.row - 32) + 16 + 192 - 5;
		int state = piece.state;
		if (piece.row < 15) {
			return;
		}
		
        if (state == 7) {
            graphics.drawImage(images[77], drawX, drawY, 0);
            if (plain == 0) {
                graphics.drawImage(images[76], drawX, drawY, 0);
            }
        }
        graphics.setColor(palette[1]);
        graphics.drawRect(30, 40, 36, 12);
        graphics.drawRect(78, 40, 25, 12);
        if (garbageRows > 0) {
            if (garbageRows <= 10) {
                graphics.setColor(palette[3]);
            }
            if (garbageRows > 10 && garbageRows <= 30) {
                graphics.setColor(palette[5]);
            }
            if (garbageRows > 30) {
                graphics.setColor(palette[2]);
            }
            graphics.fillRect(31, 41, 35, 11);
        }
    }

	/**
	 * Preview slots sit at y 46 (pieces[0]) and y 58 (pieces[1]). Only state 0, 6 and 7 have a
	 * preview image; any other value leaves the slot blank.
	 */
	private static void drawNextPiece(Piece piece, int index) {

		int state = piece.state;
		int drawY;
		if (index == 0) {
			drawY = 46;
		} else {
			drawY = 58;
		}
		graphics.setColor(palette[0]);
		graphics.fillRect(119, drawY, 12, 12);
		if (state == 6) {
			graphics.drawImage(images[80 + (piece.color - 2) * 16], 119, drawY, 0);
		} else if (state == 0) {
			graphics.drawImage(images[79 + (piece.color - 2) * 16], 119, drawY, 0);
		} else if (state == 7) {
			graphics.drawImage(images[77], 119, drawY, 0);
		}
	}

	/**
	 * Blacks out one cell with drawPiece's mapping, skipping hidden rows, and redraws the top-edge
	 * boxes as drawPiece does.
	 */
	private static void eraseCell(int col, int row) {

		int drawX = 30 + 12 * col + 1;
		int drawY = 40 + 12 * (row - 32) + 16 + 192 - 5;
		if (row < 15) {
			return;
		}
		graphics.setColor(palette[0]);
		graphics.fillRect(drawX, drawY, 12, 12);
		graphics.setColor(palette[1]);
		graphics.drawRect(30, 40, 36, 12);
		graphics.drawRect(78, 40, 25, 12);
	}

	/**
	 * Draws a cell in its marked-for-removal look from slot 62 onward. state is read before the
	 * hidden-row check, so the cell must be occupied.
	 */
	private void drawMarkedCell(int col, int row) {

		int drawX = 30 + 12 * col + 1;
		int drawY = 40 + 12 * (row - 32) + 16 + 192 - 5;
		int state = board[col][row].state;
		if (row < 15) {
			return;
		}
		// States below 6 share slot 62, 6 uses 63, 7 uses 64 and block cells 65 + position - 1,
		// that is 65..73; states 9 and 10 draw nothing.
		if (state < 6) {
			graphics.drawImage(images[62], drawX, drawY, 0);
		} else if (state == 6) {
			graphics.drawImage(images[63], drawX, drawY, 0);
		} else if (state == 7) {
			graphics.drawImage(images[64], drawX, drawY, 0);
		} else if (state == 8) {
			graphics.drawImage(images[65 + (board[col][row].position - 1)], drawX, drawY, 0);
		}
	}

	/**
	 * fallTimer loses 10 per call and a gravity step happens when it reaches 0; it is then
	 * refilled with frameDelay less 0..40 by level. At the start a step comes every sixth call;
	 * past level 320 the refill is 20, a step every second call.
	 */
	private void updateFalling() {

		fallTimer = fallTimer - 10;
		if (fallTimer <= 0) {
			fallTimer += frameDelay;
			if (level > 320) {
				fallTimer -= 40;
			} else if (level > 240) {
				fallTimer -= 30;
			} else if (level > 160) {
				fallTimer -= 20;
			} else if (level > 80) {
				fallTimer -= 10;
			}
			// Both cells are erased first; movePair redraws the pair after this call.
			eraseCell(leftPiece.col, leftPiece.row);
			eraseCell(rightPiece.col, rightPiece.row);
			// The pair falls as a unit only when both cells have room; canMove never sees the
			// partner, because falling pieces are not on the board.
			if (canMove(rightPiece, 0, 1) && canMove(leftPiece, 0, 1)) {
				leftPiece.row++;
				rightPiece.row++;
				return;
			}
			// Holding a down bit at the landing step scores 10.
			if ((keysHeld & 0x40000000) != 0 || (keysHeld & 0x1000000) != 0) {
				score += 10;
				roundScore += 10;
				drawScore();
			}
			// Whichever cell is blocked is fixed first and the other keeps falling one row at a
			// time, flushed each row, so a horizontal pair can split over an edge.
			if (!canMove(leftPiece, 0, 1)) {
				board[leftPiece.col][leftPiece.row] = leftPiece;
				eraseCell(leftPiece.col, leftPiece.row);
				drawPiece(leftPiece, 1);
				while (canMove(rightPiece, 0, 1)) {
					eraseCell(rightPiece.col, rightPiece.row);
					rightPiece.row++;
					drawPiece(rightPiece, 1);
					flushGraphics();
				}
				board[rightPiece.col][rightPiece.row] = rightPiece;
				drawPiece(rightPiece, 1);
			} else {
				board[rightPiece.col][rightPiece.row] = rightPiece;
				drawPiece(rightPiece, 1);
				while (canMove(leftPiece, 0, 1)) {
					eraseCell(leftPiece.col, leftPiece.row);
					leftPiece.row++;
					drawPiece(leftPiece, 1);
					flushGraphics();
				}
				board[leftPiece.col][leftPiece.row] = leftPiece;
				drawPiece(leftPiece, 1);
			}
			// Order matters: counters age first, blocks merge, state 6 and 7 pieces mark clears,
			// blocks merge again, and only then does awardClears remove marked cells and chain.
			ageGems();
			settleBoard();
			// Scans each column bottom-up. State 6 pieces spread a clear through touching
			// same-colour pieces; state 7 pieces call removeColor. Both only mark cells with 9 or
			// 10, and awardClears removes them.
			for (int col = 0; col < 6; col++) {
				for (int row = 27; row >= 0; row--) {
					if (board[col][row] != null && board[col][row].state == 6) {
						spreadClear(board[col][row]);
						continue;
					}
					if (board[col][row] == null || board[col][row].state != 7) {
						continue;
					}
					// A state-7 piece clears every piece with the colour of the piece directly
					// below it. On the floor row it has none and scores 10000 instead.
					if (row < 27) {
						removeColor(board[col][row + 1].color);
					} else {
						score += 10000;
					}
					drawMarkedCell(col, row);
					board[col][row].state = 9;
					boardChanged = true;
				}

			}

			settleBoard();
			if (boardChanged) {
				awardClears();
				// maxChain keeps this chain's length if longer; chainCount restarts at 0 for the
				// next landing.
				if (chainCount > maxChain) {
					maxChain = chainCount;
				}
				chainCount = 0;
				if (bestCombo < maxChain) {
					bestCombo = maxChain;
				}
			}
			if (gameType == 1) {
				// Pending garbage drops only after the player's clears had the chance to cancel it
				// in awardClears.
				if (garbageRows > 0) {
					addGarbage();
				}
				// Energy is cashed in only when it has reached 830 and the next two pieces include
				// one with state 6 or higher. It then resets to 0 and adds garbage rows.
				if (pieces[0].state >= 6 || pieces[1].state >= 6) {
					if (energy >= 830) {
						energy = 0;
						garbageRows = garbageRows + levelTable[opponentOrder[opponentIndex]][1];
					}
					drawEnergyBar();
				}
			}
			// A piece left in the spawn cell, column 3 row 15, ends the round in mode 4.
			if (board[3][15] != null) {
				mode = 4;
				return;
			}
			level++;
			// Previews enter the pair crosswise: pieces[0] becomes the partner and pieces[1] the
			// pivot.
			rightPiece = pieces[0];
			leftPiece = pieces[1];
			pieces[0] = new Piece();
			pieces[1] = new Piece();
			// One pair never holds two state-7 pieces: the second becomes plain.
			if (pieces[0].state == 7 && pieces[1].state == 7) {
				pieces[1].state = 0;
			}
			drawNextPiece(pieces[0], 0);
			drawNextPiece(pieces[1], 1);
			leftPiece.row = 15;
			flushGraphics();
			// Two frames pass before the new pair starts moving.
			for (int i = 0; i < 2; i++) {
				int currentFrame = frameCounter;
				while (currentFrame == frameCounter) {
					ticker.sleepThenAdvance();
				}
			}

		}
	}

	/**
	 * Applies one frame of input to the falling pair: sideways moves with auto-repeat, soft drop,
	 * and rotation in either direction around leftPiece. Both cells are erased first and redrawn
	 * at the end, so nothing remains at their old cells.
	 */
	private void movePair() {

		int currentFrame = frameCounter;

		if (softKey2Held) {
			if (soundOn) {
				soundOn = false;
				stopPlayback();
			} else {
				soundOn = true;
				playModeMusic();
			}
			softKey2Held = false;
		}

		eraseCell(leftPiece.col, leftPiece.row);
		eraseCell(rightPiece.col, rightPiece.row);
		// A sideways move happens when its bit is unconsumed in keysHeld, or when the key is still
		// down in keysPressed after being consumed and more than two frames have passed since
		// lastMoveTick; holding the opposite direction blocks it. Only a fresh press sets
		// lastMoveTick, so after the first delay a held key moves one column every frame.
		if ((((keysPressed & 0x20000000) != 0 && (keysHeld & 0x20000000) == 0 && currentFrame > lastMoveTick + 2) || (keysHeld & 0x20000000) != 0) && (keysHeld & 0x10000000) == 0 || (((keysPressed & 0x100000) != 0 && (keysHeld & 0x100000) == 0 && currentFrame > lastMoveTick + 2) || (keysHeld & 0x100000) != 0) && (keysHeld & 0x400000) == 0) {
			if (leftPiece.col > 0 && rightPiece.col > 0 && canMove(rightPiece, -1, 0) && canMove(leftPiece, -1, 0)) {
				leftPiece.col--;
				rightPiece.col--;
			}
			if ((keysHeld & 0x20000000) != 0 || (keysHeld & 0x100000) != 0) {
				keysHeld &= 0xDFEFFFFF;
				lastMoveTick = frameCounter;
			}
		} else if ((keysPressed & 0x10000000) != 0 && (keysHeld & 0x10000000) == 0 && currentFrame > lastMoveTick + 2 || (keysHeld & 0x10000000) != 0 || (keysPressed & 0x400000) != 0 && (keysHeld & 0x400000) == 0 && currentFrame > lastMoveTick + 2 || (keysHeld & 0x400000) != 0) {
			if (leftPiece.col < 5 && rightPiece.col < 5 && canMove(rightPiece, 1, 0) && canMove(leftPiece, 1, 0)) {
				leftPiece.col++;
				rightPiece.col++;
			}
			if ((keysHeld & 0x10000000) != 0 || (keysHeld & 0x400000) != 0) {
				keysHeld &= 0xEFBFFFFF;
				lastMoveTick = frameCounter;
			}
		}
		// Soft drop: one extra row per frame while a down bit is held and both cells have room.
		if (((keysHeld & 0x40000000) != 0 || (keysHeld & 0x1000000) != 0) && (canMove(rightPiece, 0, 1) && canMove(leftPiece, 0, 1))) {
			leftPiece.row++;
			rightPiece.row++;
		}
		// Rotation one way: the partner goes from right of the pivot to above, left, below and
		// back to right. If the target cell is blocked the pivot steps the other way so the
		// partner takes its old cell; in the vertical cases with both sides blocked the two cells
		// swap rows. The bits are cleared, so one press rotates once.
		if ((keysHeld & slideMask) != 0 || (keysHeld & 0x400) != 0 || (keysHeld & 0x800000) != 0) {
			keysHeld &= ~slideMask;
			keysHeld &= 0xFFFFFBFF;
			keysHeld &= 0xFF7FFFFF;

			if (leftPiece.col != rightPiece.col) {
				if (leftPiece.col < rightPiece.col) {
					if (canMove(leftPiece, 0, -1)) {
						rightPiece.col--;
						rightPiece.row--;
					} else if (leftPiece.row != 27 && canMove(leftPiece, 0, 1)) {
						leftPiece.row++;
						rightPiece.col--;
					}
				} else if (leftPiece.row != 27 && canMove(leftPiece, 0, 1)) {
					rightPiece.col++;
					rightPiece.row++;
				} else if (canMove(leftPiece, 0, -1)) {
					leftPiece.row--;
					rightPiece.col++;
				}
			} else {
				if (leftPiece.row < rightPiece.row) {
					if (leftPiece.col != 5 && canMove(leftPiece, 1, 0)) {
						rightPiece.col++;
						rightPiece.row--;
					} else if (leftPiece.col != 0 && canMove(leftPiece, -1, 0)) {
						leftPiece.col--;
						rightPiece.row--;
					} else {
						leftPiece.row++;
						rightPiece.row--;
					}
				} else {
					if (leftPiece.col != 0 && canMove(leftPiece, -1, 0)) {
						rightPiece.col--;
					} else if (leftPiece.col != 5 && canMove(leftPiece, 1, 0)) {
						leftPiece.col++;
					} else {
						leftPiece.row--;
					}
					rightPiece.row++;
				}
			}
		} else if ((keysHeld & dropMask) != 0 || (keysHeld & 0x8000000) != 0 || (keysHeld & 0x200000) != 0 || (keysHeld & 8) != 0 || (keysHeld & 0x2000000) != 0) {
			keysHeld &= ~dropMask;
			keysHeld &= 0xF7FFFFFF;
			keysHeld &= 0xFFDFFFFF;
			keysHeld &= 0xFFFFFFF7;
			keysHeld &= 0xFDFFFFFF;

			if (leftPiece.col != rightPiece.col) {
				if (leftPiece.col > rightPiece.col) {
					if (canMove(leftPiece, 0, -1)) {
						rightPiece.col++;
						rightPiece.row--;
					} else if (leftPiece.row != 27 && canMove(leftPiece, 0, 1)) {
						leftPiece.row++;
						rightPiece.col++;
					}
				} else if (leftPiece.row != 27 && canMove(leftPiece, 0, 1)) {
					rightPiece.col--;
					rightPiece.row++;
				} else if (canMove(leftPiece, 0, -1)) {
					leftPiece.row--;
					rightPiece.col--;
				}
			} else {
				if (leftPiece.row < rightPiece.row) {
					if (leftPiece.col != 0 && canMove(leftPiece, -1, 0)) {
						rightPiece.col--;
						rightPiece.row--;
					} else if (leftPiece.col != 5 && canMove(leftPiece, 1, 0)) {
						leftPiece.col++;
						rightPiece.row--;
					} else {
						leftPiece.row++;
						rightPiece.row--;
					}
				} else {
					if (leftPiece.col != 5 && canMove(leftPiece, 1, 0)) {
						rightPiece.col++;
					} else if (leftPiece.col != 0 && canMove(leftPiece, -1, 0)) {
						leftPiece.col--;
					} else {
						leftPiece.row--;
					}
					rightPiece.row++;
				}
			}
		}
		drawPiece(leftPiece, 0);
		drawPiece(rightPiece, 1);
		flushGraphics();
	}

	/**
	 * True only when the target row is above the floor and that cell is empty. The target column
	 * must be 0..5 and the row not negative; callers check the column bounds for sideways moves.
	 */
	private static boolean canMove(Piece piece, int dx, int dy) {

		int nextCol = piece.col + dx;
		int nextRow = piece.row + dy;
		if (nextRow < 28) {
			if (board[nextCol][nextRow] != null) {
				return false;
			} else
			return true;
		} else
		return false;
	}

	/**
	 * Called for each state 6 piece. If an orthogonal neighbour has the same colour and is not a
	 * counter (state 1..5 or 10), this piece is marked 9 and the spread continues into that
	 * neighbour. A neighbour already at state 9 or higher ends the recursion. A marked piece then
	 * turns touching counters into state 10, which awardClears removes for 10 points each.
	 */
	private void spreadClear(Piece piece) {

		int col = piece.col;
		int row = piece.row;
		int color = piece.color;
		if (piece.row > 0 && board[col][row - 1] != null && board[col][row - 1].color == color && (board[col][row - 1].state < 1 || board[col][row - 1].state > 5) && board[col][row - 1].state != 10) {
			drawMarkedCell(col, row);
			// Marking this piece before recursing stops the spread from coming back: the neighbour
			// sees state 9 here and does not call into it.
			piece.state = 9;
			boardChanged = true;
			if (board[col][row - 1].state < 9) {
				spreadClear(board[col][row - 1]);
			}
		}
		if (piece.row < 27 && board[col][row + 1] != null && board[col][row + 1].color == color && (board[col][row + 1].state < 1 || board[col][row + 1].state > 5) && board[col][row + 1].state != 10) {
			drawMarkedCell(col, row);
			piece.state = 9;
			boardChanged = true;
			if (board[col][row + 1].state < 9) {
				spreadClear(board[col][row + 1]);
			}
		}
		if (piece.col < 5 && board[col + 1][row] != null && board[col + 1][row].color == color && (board[col + 1][row].state < 1 || board[col + 1][row].state > 5) && board[col + 1][row].state != 10) {
			drawMarkedCell(col, row);
			piece.state = 9;
			boardChanged = true;
			if (board[col + 1][row].state < 9) {
				spreadClear(board[col + 1][row]);
			}
		}
		if (piece.col > 0 && board[col - 1][row] != null && board[col - 1][row].color == color && (board[col - 1][row].state < 1 || board[col - 1][row].state > 5) && board[col - 1][row].state != 10) {
			drawMarkedCell(col, row);
			piece.state = 9;
			boardChanged = true;
			if (board[col - 1][row].state < 9) {
				spreadClear(board[col - 1][row]);
			}
		}
		if (piece.state == 9) {
			if (piece.row > 0 && board[col][row - 1] != null && board[col][row - 1].state >= 1 && board[col][row - 1].state <= 5) {
				drawMarkedCell(col, row);
				board[col][row - 1].state = 10;
			}
			if (piece.row < 27 && board[col][row + 1] != null && board[col][row + 1].state >= 1 && board[col][row + 1].state <= 5) {
				drawMarkedCell(col, row);
				board[col][row + 1].state = 10;
			}
			if (piece.col < 5 && board[col + 1][row] != null && board[col + 1][row].state >= 1 && board[col + 1][row].state <= 5) {
				drawMarkedCell(col, row);
				board[col + 1][row].state = 10;
			}
			if (piece.col > 0 && board[col - 1][row] != null && board[col - 1][row].state >= 1 && board[col - 1][row].state <= 5) {
				drawMarkedCell(col, row);
				board[col - 1][row].state = 10;
			}
		}
	}

	/**
	 * Runs tryMergeGroup on every piece from the bottom row up and repeats the whole pass while
	 * anything merged, so one merge that enables another is picked up. Each call, repeats
	 * included, ends with a flush and four ticker steps.
	 */
	private void settleBoard() {

		boolean combined = false;
		for (int row = 27; row >= 0; row--) {
			for (int col = 0; col < 6; col++) {
				if (board[col][row] != null && tryMergeGroup(board[col][row])) {
					combined = true;
				}
			}
		}

		if (combined) {
			settleBoard();
		}
		flushGraphics();
		for (int i = 0; i < 4; i++) {
			ticker.sleepThenAdvance();
		}
	}

	/**
	 * Run bottom-up by settleBoard; returns true when anything merged. A plain piece (state 0)
	 * becomes the bottom-left corner of a block when same-colour plain runs at least 2 high stand
	 * in at least 2 adjacent columns from it rightwards. The block is as wide as those columns and
	 * as high as the shortest run: heights 3, 2, 4 then 1 give a block 3 wide and 2 high.
	 */
	private boolean tryMergeGroup(Piece piece) {

		int col = piece.col;
		int row = piece.row;
		int color = piece.color;
		int blockWidth = 0;
		// 29 exceeds any run possible in 28 rows, so it also marks that no column qualified.
		int blockHeight = 29;
		boolean growing = true;
		boolean combined = false;
		if (board[col][row].state == 0) {
			// measure a rectangle of plain gems of this colour, growing right and upwards
			for (int checkCol = col; checkCol < 6; checkCol++) {
				int checkRow = row;
				while (checkRow >= 0) {
					if (board[checkCol][checkRow] != null && color == board[checkCol][checkRow].color && board[checkCol][checkRow].state == 0) {
						checkRow--;
						continue;
					}
					// row - checkRow is the length of the same-colour plain run from row upward;
					// only runs of 2 or more add width and set height, and the first shorter run
					// ends the widening.
					if (row - checkRow < blockHeight && row - checkRow > 1) {
						blockHeight = row - checkRow;
					}
					if (row - checkRow > 1) {
						blockWidth++;
					} else {
						growing = false;
					}
					break;
				}
				if (!growing) {
					break;
				}
			}
			// Numbering trace for 3 wide by 2 high: the bottom row gets 1, 2, 3 and position is
			// set to 4 after its right cell; the top row restarts at 7 and gets 7, 8, 9. Taller
			// blocks get 4, 5, 6 on each middle row, so the corners are always 1, 3, 7 and 9.
			int position = 1;
			if (blockWidth > 1 && blockHeight > 1 && blockHeight != 29) {
				// number the block cells like a keypad: 1-3 bottom row, 7-9 top row
				for (int fillRow = row; fillRow > row - blockHeight; fillRow--) {
					for (int fillCol = col; fillCol < col + blockWidth; fillCol++) {
						board[fillCol][fillRow].state = 8;
						if (fillCol == col) {
							if (fillRow == row - blockHeight + 1) {
								position = 7;
							}
							board[fillCol][fillRow].position = position;
							position++;
						} else if (fillCol == col + blockWidth - 1) {
							position++;
							board[fillCol][fillRow].position = position;
							if (fillRow != row - blockHeight + 1) {
								position = 4;
							}
						} else {
							board[fillCol][fillRow].position = position;
						}
						drawPiece(board[fillCol][fillRow], 1);
					}
				}
				combined = true;
			}
		}
		int corners = 0;
		// A block cell (state 8) then tries to grow by one line. From position 1 it grows left by
		// a column, or else down by a row; from position 3 it grows right; from position 7 it
		// grows up. A neighbouring line is absorbed only if it has one colour and one state
		// throughout, holds no state 1..7 piece and meets the block edge with matching corner
		// numbers. Cells are renumbered, and the merge repeats from the new corner.
		if (board[col][row].state == 8) {
			boolean joinsBlock = false;
			int lineState = 0;
			// Growing left walks up the neighbour column until this column reaches its position-7
			// cell, testing each neighbour on the way.
			if (board[col][row].position == 1) {
				if (col != 0 && board[col - 1][row] != null) {
					lineState = board[col - 1][row].state;
				}
				for (int checkRow = row; checkRow >= 0; checkRow--) {
					if (col != 0 && board[col - 1][checkRow] != null && board[col - 1][checkRow].state == 8) {
						joinsBlock = true;
					}
					if (col == 0 || board[col - 1][checkRow] == null || board[col - 1][checkRow].state >= 1 && board[col - 1][checkRow].state <= 7
							|| board[col - 1][checkRow].color != color
							|| board[col - 1][checkRow].state == 8 && board[col - 1][checkRow].position != 3 && board[col][checkRow].position == 1
							|| board[col - 1][checkRow].state == 8 && board[col - 1][checkRow].position != 9 && board[col][checkRow].position == 7
							|| lineState != board[col - 1][checkRow].state) {
						// cannot grow to the left: try growing one row downwards
						if (row < 27 && board[col][row + 1] != null) {
							lineState = board[col][row + 1].state;
						}
						boolean belowMerged = false;
						if (row < 27) {
							for (int checkCol = col; checkCol < 6; checkCol++) {
								if (board[checkCol][row + 1] != null && board[checkCol][row + 1].state == 8) {
									belowMerged = true;
								}
								if (board[checkCol][row + 1] == null || board[checkCol][row + 1].state >= 1 && board[checkCol][row + 1].state <= 7
										|| board[checkCol][row + 1].color != color
										|| board[checkCol][row + 1].state == 8 && board[checkCol][row + 1].position != 7 && board[checkCol][row].position == 1
										|| board[checkCol][row + 1].state == 8 && board[checkCol][row + 1].position != 9 && board[checkCol][row].position == 3
										|| lineState != board[checkCol][row + 1].state || corners > 1) {
									return combined;
								}
								if (board[checkCol][row + 1] != null && board[checkCol][row + 1].state == 8 && board[checkCol][row + 1].position == 7) {
									corners++;
								}
								// At this row's position-3 cell the row below joins from col to
								// checkCol: it copies 1, 2, 3 and this row becomes 4, 5, 6, or a
								// block below has its top row 7, 8, 9 lowered by 3.
								if (board[checkCol][row].position == 3) {
									for (int fillCol = col; fillCol <= checkCol; fillCol++) {
										board[fillCol][row + 1].state = 8;
										if (belowMerged) {
											board[fillCol][row + 1].position = board[fillCol][row + 1].position - 3;
										} else {
											board[fillCol][row + 1].position = board[fillCol][row].position;
										}
										board[fillCol][row].position = board[fillCol][row].position + 3;
										drawPiece(board[fillCol][row + 1], 1);
										drawPiece(board[fillCol][row], 1);
									}
									tryMergeGroup(board[col][row + 1]);
									return true;
								}
							}
						}
						return combined;
					}
					if (col != 0 && board[col - 1][checkRow] != null && board[col - 1][checkRow].state == 8 && board[col - 1][checkRow].position == 9) {
						corners++;
					}
					// At the top-left corner the neighbour column from row to checkRow joins.
					// Copied numbers make it 1, 4, 7 and the old edge 2, 5, 8; when the neighbour
					// is another block's right edge, its 3, 6, 9 are lowered to 2, 5, 8 instead.
					if (board[col][checkRow].position == 7) {
						for (int fillRow = row; fillRow >= checkRow; fillRow--) {
							board[col - 1][fillRow].state = 8;
							if (joinsBlock) {
								board[col - 1][fillRow].position = board[col - 1][fillRow].position - 1;
							} else {
								board[col - 1][fillRow].position = board[col][fillRow].position;
							}
							board[col][fillRow].position = board[col][fillRow].position + 1;
							drawPiece(board[col - 1][fillRow], 1);
							drawPiece(board[col][fillRow], 1);
						}

						tryMergeGroup(board[col - 1][row]);
						return true;
					}
				}
				return combined;
			}
			// Growing right mirrors the left case: at this column's position-9 cell the right
			// column joins, copying 3, 6, 9 while this column drops to 2, 5, 8, or another block's
			// left edge 1, 4, 7 is raised by 1.
			if (board[col][row].position == 3) {
				if (col != 5) {
					if (board[col + 1][row] != null) {
						lineState = board[col + 1][row].state;
					}
					for (int checkRow = row; checkRow >= 0; checkRow--) {
						if (board[col + 1][checkRow] != null && board[col + 1][checkRow].state == 8) {
							joinsBlock = true;
						}
						if (board[col + 1][checkRow] == null || board[col + 1][checkRow].state >= 1 && board[col + 1][checkRow].state <= 7
								|| board[col + 1][checkRow].color != color
								|| board[col + 1][checkRow].state == 8 && board[col + 1][checkRow].position != 1 && board[col][checkRow].position == 3
								|| board[col + 1][checkRow].state == 8 && board[col + 1][checkRow].position != 7 && board[col][checkRow].position == 9
								|| lineState != board[col + 1][checkRow].state || corners > 1) {
							return combined;
						}
						if (col != 5 && board[col + 1][checkRow] != null && board[col + 1][checkRow].state == 8 && board[col + 1][checkRow].position == 7) {
							corners++;
						}
						if (board[col][checkRow].position == 9) {
							for (int fillRow = row; fillRow >= checkRow; fillRow--) {
								board[col + 1][fillRow].state = 8;
								if (joinsBlock) {
									board[col + 1][fillRow].position = board[col + 1][fillRow].position + 1;
								} else {
									board[col + 1][fillRow].position = board[col][fillRow].position;
								}
								board[col][fillRow].position = board[col][fillRow].position - 1;
								drawPiece(board[col + 1][fillRow], 1);
								drawPiece(board[col][fillRow], 1);
							}

							tryMergeGroup(board[col + 1][row]);
							return true;
						}
					}
					return combined;
				}
			} else if (board[col][row].position == 7 && row != 0) {
				if (board[col][row - 1] != null) {
					lineState = board[col][row - 1].state;
				}
				for (int checkCol = col; checkCol < 6; checkCol++) {
					if (board[checkCol][row - 1] != null && board[checkCol][row - 1].state == 8) {
						joinsBlock = true;
					}
					if (board[checkCol][row - 1] == null || board[checkCol][row - 1].state >= 1 && board[checkCol][row - 1].state <= 7
							|| board[checkCol][row - 1].color != color
							|| board[checkCol][row - 1].state == 8 && board[checkCol][row - 1].position != 1 && board[checkCol][row].position == 7
							|| board[checkCol][row - 1].state == 8 && board[checkCol][row - 1].position != 3 && board[checkCol][row].position == 9
							|| lineState != board[checkCol][row - 1].state || corners > 1) {
						return combined;
					}
					if (board[checkCol][row - 1] != null && board[checkCol][row - 1].state == 8 && board[checkCol][row - 1].position == 1) {
						corners++;
					}
					if (board[checkCol][row].position == 9) {
						for (int fillCol = col; fillCol <= checkCol; fillCol++) {
							board[fillCol][row - 1].state = 8;
							if (joinsBlock) {
								board[fillCol][row - 1].position = board[fillCol][row - 1].position + 3;
							} else {
								board[fillCol][row - 1].position = board[fillCol][row].position;
							}
							board[fillCol][row].position = board[fillCol][row].position - 3;
							drawPiece(board[fillCol][row - 1], 1);
							drawPiece(board[fillCol][row], 1);
						}

						tryMergeGroup(board[col][row - 1]);
						return true;
					}
				}
				return combined;
			}
		}
		return combined;
	}

	/**
	 * Every piece of that colour is marked, counters included, and colorRemoved halves this step's
	 * attack in awardClears.
	 */
	private void removeColor(int colorId) {

		for (int col = 0; col < 6; col++) {
			for (int row = 0; row < 28; row++) {
				if (board[col][row] != null && board[col][row].color == colorId) {
					drawMarkedCell(col, row);
					board[col][row].state = 9;
				}
			}
		}

		colorRemoved = true;
	}

	/**
	 * Draws only state-7 pieces, on the board and in the falling pair, plus the garbage indicator;
	 * toggle picks the blink image.
	 */
	private void drawPieces(int toggle) {

		for (int col = 0; col < 6; col++) {
			for (int row = 0; row < 28; row++) {
				if (board[col][row] == null || board[col][row].state != 7) {
					continue;
				}
				if (toggle == 1) {
					drawPiece(board[col][row], 1);
				} else {
					drawPieceOutline(board[col][row], 1);
				}
			}
		}

		if (leftPiece.state == 7) {
			if (toggle == 1) {
				drawPiece(leftPiece, 1);
			} else {
				drawPieceOutline(leftPiece, 1);
			}
		}
		if (rightPiece.state == 7) {
			if (toggle == 1) {
				drawPiece(rightPiece, 1);
			} else {
				drawPieceOutline(rightPiece, 1);
			}
		}
		if (garbageRows > 0) {
			if (garbageRows <= 10) {
				graphics.setColor(palette[3]);
			}

			if (garbageRows > 10 && garbageRows <= 30) {
				graphics.setColor(palette[5]);
			}

			if (garbageRows > 30) {
				graphics.setColor(palette[2]);
			}

			graphics.fillRect(31, 41, 35, 11);
		}
	}

	/**
	 * Counters (state 1..5) drop by one per landed pair. A counter at 1 becomes plain (0) and can
	 * then join blocks.
	 */
	private void ageGems() {

		for (int col = 0; col < 6; col++) {
			for (int row = 0; row < 28; row++) {
				if (board[col][row] == null || board[col][row].state > 5 || board[col][row].state <= 0) {
					continue;
				}
				board[col][row].state--;
				drawPiece(board[col][row], 1);
			}
		}
	}

	/**
	 * One chain step. It adds the chain bonus, shows the marks for five frames, removes and scores
	 * marked cells, adds size, colour and empty-well bonuses, waits five more frames, lets
	 * everything fall, re-checks state 6 pieces and merges, and in gameType 1 turns the step's
	 * points into attack. If new clears were marked it recurses for the next step.
	 */
	private void awardClears() {

		int currentFrame = frameCounter;
		int counter = 0;
		int remainingCount = 0;
		int colorsCleared = 0;
		for (int i = 0; i < 4; i++) {
			clearedThisRound[i] = 0;
		}

		chainCount++;
		// Step 1 adds 0 and step 3 adds 400; the bonus reaches its 4000 cap at step 21.
		int comboBonus = (chainCount - 1) * 200;
		if (comboBonus > 4000) {
			comboBonus = 4000;
		}
		score += comboBonus;
		roundScore += comboBonus;
		flushGraphics();
		// Waits five frame changes with the marks visible; counter carries on to 10 in the second
		// wait below.
		while (counter < 5) {
			if (currentFrame != frameCounter) {
				counter++;
				currentFrame = frameCounter;
			}
			ticker.sleepThenAdvance();
		}
		System.gc();
		for (int col = 0; col < 6; col++) {
			for (int row = 0; row < 28; row++) {
				if (board[col][row] != null && board[col][row].state == 9) {
					// Position 7 is a block's top-left cell. Walking right to position 9 and down
					// to position 1 gives its size: a block 3 wide and 2 tall adds 6 to pendingGems
					// and to its colour's count.
					if (board[col][row].position == 7) {
						int localCol = 0;
						int localRow = 0;
						while (board[col + localCol][row].position != 9) {
							localCol++;
						}
						while (board[col][row + localRow].position != 1) {
							localRow++;
						}
						blockSize = (localCol + 1) * (localRow + 1);
						pendingGems += blockSize;
						clearedThisRound[board[col][row].color - 2] += blockSize;
					}
					clearedGems++;
					clearedCount++;
					// colorsCleared keeps one bit per colour 2..5 cleared in this step. More than
					// one colour adds 200 per colour, so three colours add 600.
					if (board[col][row].color == 2 && (colorsCleared & 1) == 0) {
						colorsCleared |= 1;
					} else if (board[col][row].color == 3 && (colorsCleared & 1<<1) == 0) {
						colorsCleared |= 1<<1;
					} else if (board[col][row].color == 4 && (colorsCleared & 1<<2) == 0) {
						colorsCleared |= 1<<2;
					} else if (board[col][row].color == 5 && (colorsCleared & 1<<3) == 0) {
						colorsCleared |= 1<<3;
					}
					eraseCell(col, row);
					board[col][row] = null;
					score += 100;
					roundScore += 100;
				} else if (board[col][row] != null && board[col][row].state == 10) {
					clearedGems++;
					clearedCount++;
					eraseCell(col, row);
					board[col][row] = null;
					score += 10;
					roundScore += 10;
				}
				// Counted after removal, so remainingCount is the number of cells left; 0 means
				// the well was emptied.
				if (board[col][row] != null) {
					remainingCount++;
				}
			}
		}

		// clearedByColor keeps each colour's best step and maxClear the best of any colour; both
		// count block cells only.
		for (int i = 0; i < 4; i++) {
			if (clearedByColor[i] < clearedThisRound[i]) {
				clearedByColor[i] = clearedThisRound[i];
			}
			if (maxClear < clearedThisRound[i]) {
				maxClear = clearedThisRound[i];
			}
		}
		flushGraphics();
		// clearedGems is the round's running total, so this bonus grows through the round: a total
		// of 5 adds 30.
		if (clearedGems > 1) {
			score += (clearedGems - 2) * 10;
			roundScore += (clearedGems - 2) * 10;
		}
		int distinctColors = 0;
		if ((colorsCleared & 1) != 0) {
			distinctColors++;
		}
		if ((colorsCleared & 1<<1) != 0) {
			distinctColors++;
		}
		if ((colorsCleared & 1<<2) != 0) {
			distinctColors++;
		}
		if ((colorsCleared & 1<<3) != 0) {
			distinctColors++;
		}
		if (distinctColors > 1) {
			score += distinctColors * 200;
			roundScore += distinctColors * 200;
		}
		// The per-cell size bonus rises with this step's block cells: 9 cells score 150 each, 1350
		// in all.
		int bonusMultiplier;
		if (pendingGems <= 8) {
			bonusMultiplier = 100;
		} else if (pendingGems <= 15) {
			bonusMultiplier = 150;
		} else if (pendingGems <= 24) {
			bonusMultiplier = 200;
		} else if (pendingGems <= 35) {
			bonusMultiplier = 250;
		} else if (pendingGems <= 48) {
			bonusMultiplier = 300;
		} else {
			bonusMultiplier = 350;
		}
		score += bonusMultiplier * pendingGems;
		roundScore += bonusMultiplier * pendingGems;
		clearedGems += pendingGems;
		clearedCount += pendingGems;
		pendingGems = 0;
		// Each emptying is worth more than the last: 600, then 1200, then 1800.
		if (remainingCount == 0) {
			emptiedWells++;
			score += emptiedWells * 600;
			roundScore += emptiedWells * 600;
		}
		drawScore();
		int nextFrame = frameCounter;
		while (counter < 10) {
			if (nextFrame != frameCounter) {
				counter++;
				nextFrame = frameCounter;
			}
			ticker.sleepThenAdvance();
		}
		boardChanged = false;
		// dropGems resets boardChanged on entry and sets it on any move, so this repeats until a
		// full pass moves nothing. spreadClear may set the flag again below, which triggers another
		// chain step.
		do {
			dropGems(0, 0, 6, 27);
			if (!boardChanged) {
				break;
			}
		} while (true);
		for (int col = 0; col < 6; col++) {
			for (int row = 27; row > 0; row--) {
				if (board[col][row] != null && board[col][row].state == 6) {
					spreadClear(board[col][row]);
				}
			}
		}
		
		settleBoard();

		if (gameType == 1) {
			if (colorRemoved) {
				roundScore /= 2;
				colorRemoved = false;
			}
			// Attack scaling: up to 129 points keeps 50 percent, up to 189 keeps 62.5, up to 249
			// keeps 75, up to 309 keeps 87.5, and more keeps all. Example: 200 points become 150.
			if (roundScore / 10 <= 12) {
				roundScore = (roundScore * 500) / 1000;
			} else if (roundScore / 10 <= 18) {
				roundScore = (roundScore * 625) / 1000;
			} else if (roundScore / 10 <= 24) {
				roundScore = (roundScore * 750) / 1000;
			} else if (roundScore / 10 <= 30) {
				roundScore = (roundScore * 875) / 1000;
			}
			// Each 50 attack points cancel one pending garbage piece. Example: 2 pending and 150
			// points leave no garbage and 50 points; 4 pending and 150 points leave 1 pending and
			// no attack.
			if (garbageRows > 0) {
				int remaining = roundScore - garbageRows * 50;
				if (remaining < 0) {
					garbageRows -= roundScore / 50;
					roundScore = 0;
				} else {
					garbageRows -= roundScore / 50;
					roundScore = remaining;
					if (garbageRows <= 0) {
						garbageRows = 0;
						graphics.setColor(palette[0]);
						graphics.fillRect(31, 41, 35, 11);
					}
				}
			}
			// Remaining attack lowers timeLeft by a tenth: 50 points take 5.
			timeLeft -= roundScore / 10;
			roundTotal += roundScore;
			roundScore = 0;
			if (timeLeft <= 0) {
				timeLeft = 0;
			}
			drawEnergyBar();
		}
		flushGraphics();
		// boardChanged here can only come from spreadClear above, so a state 6 piece that now
		// touches its colour starts the next chain step.
		if (boardChanged) {
			awardClears();
		}
		// comboLevel picks the fighter animation: an attack total of 110 or more in this chain
		// gives 2, and 10 or more gives 1.
		if (roundTotal / 10 > 10) {
			comboLevel = 2;
		} else if (roundTotal / 10 > 0) {
			comboLevel = 1;
		}
		playComboEffect();
		animFrame = 0;
		roundTotal = 0;
		// Round won; currentTick fixes the end time runResults reads.
		if (timeLeft <= 0) {
			currentTick = frameCounter;
			mode = 5;
		}
		System.gc();
	}

	/**
	 * After a chain, 5 to 29 cleared cells show images 13 then 14 and more than 30 show 15 then
	 * 16, each flushed after a 120 ms wait; exactly 30 or fewer than 5 show nothing. clearedCount
	 * then restarts for the next chain.
	 */
	private void playComboEffect() {
		try {
			if (clearedCount > 4 && clearedCount < 30) {
				graphics.setColor(palette[8]);
				graphics.fillRect(106, 100, 106, 120);
				graphics.drawImage(images[13], 106, 100, 0);
				Thread.sleep(120L);
				flushGraphics();
				graphics.setColor(palette[8]);
				graphics.fillRect(106, 100, 106, 120);
				graphics.drawImage(images[14], 106, 100, 0);
				Thread.sleep(120L);
				flushGraphics();
			}
			if (clearedCount > 30) {
				graphics.setColor(palette[8]);
				graphics.fillRect(106, 100, 106, 120);
				graphics.drawImage(images[15], 106, 100, 0);
				Thread.sleep(120L);
				flushGraphics();
				graphics.setColor(palette[8]);
				graphics.fillRect(106, 100, 106, 120);
				graphics.drawImage(images[16], 106, 100, 0);
				Thread.sleep(120L);
				flushGraphics();
			}
		} catch (Exception ex) {
		}
		clearedCount = 0;
	}

	/**
	 * Gravity for settled cells, scanning each column bottom-up. For each empty cell it finds the
	 * nearest occupied cell above and moves it into the gap as a new Piece with updated col and
	 * row, keeping each piece's coordinates equal to its index. A block's bottom row moves only
	 * whole and one row at a time. boardChanged reports any move, so callers repeat until it stays
	 * false.
	 */
	private void dropGems(int colStart, int rowStart, int colEnd, int rowEnd) {

		boardChanged = false;
		for (int col = colStart; col < colEnd; col++) {
			rows: for (int row = rowEnd; row >= rowStart; row--) {
				if (board[col][row] != null) {
					continue;
				}
				int currentRow = row;
				do {
					// Nothing occupied above this gap, so it stays empty.
					if (currentRow <= 0) {
						continue rows;
					}
					currentRow--;
					// A block's bottom cell (state 8, position 1..3) ends the search. Only from
					// position 1, and only if every cell under the span up to position 3 is empty,
					// does the whole bottom row move down one.
					if (currentRow < 27 && board[col][currentRow] != null && board[col][currentRow].state == 8 && board[col][currentRow].position <= 3) {
						// bottom row of a block: the whole row falls only if the space under it is free
						if (board[col][currentRow].position == 1) {
							for (int checkCol = col; checkCol < 6 && board[checkCol][currentRow + 1] == null; checkCol++) {
								if (board[checkCol][currentRow].position == 3) {
									boardChanged = true;
									for (int fillCol = col; fillCol <= checkCol; fillCol++) {
										board[fillCol][currentRow + 1] = new Piece();
										board[fillCol][currentRow + 1].col = fillCol;
										board[fillCol][currentRow + 1].row = currentRow + 1;
										board[fillCol][currentRow + 1].color = board[fillCol][currentRow].color;
										board[fillCol][currentRow + 1].state = board[fillCol][currentRow].state;
										board[fillCol][currentRow + 1].position = board[fillCol][currentRow].position;
										board[fillCol][currentRow] = null;
										eraseCell(fillCol, currentRow);
										drawPiece(board[fillCol][currentRow + 1], 1);
									}
									break;
								}
							}
						}
						continue rows;
					}
				} while (board[col][currentRow] == null);
				boardChanged = true;
				board[col][row] = new Piece();
				board[col][row].col = col;
				board[col][row].row = row;
				board[col][row].color = board[col][currentRow].color;
				board[col][row].state = board[col][currentRow].state;
				board[col][row].position = board[col][currentRow].position;
				board[col][currentRow] = null;
				eraseCell(col, currentRow);
				drawPiece(board[col][row], 1);
			}

		}

	}

	/**
	 * Shows image 17 in the fighter area, places the pending garbage as state-5 counters in hidden
	 * rows 0..3, then lets every state-5 piece fall one row per pass until none can move, flushing
	 * every second pass. It clears garbageRows, the indicator box and chainCount.
	 */
	private void addGarbage() {

		int col;
		int row;
		graphics.setColor(palette[8]);
		graphics.fillRect(106, 95, 106, 110);
		graphics.drawImage(images[17], 106, 95, 0);
		// The i-th garbage piece goes to column i % 6 in the order 0, 1, 2, 5, 4, 3, in hidden row
		// 3 - i / 6; i = 7 lands in column 1, row 2. Each is a counter at 5 in the colour
		// pieceLayouts gives this opponent, column and row.
		for (int i = 0; i < garbageRows; i++) {
			row = 3 - i / 6;
			col = i % 6 >= 3 ? 8 - i % 6 : i % 6;
			board[col][row] = new Piece();
			board[col][row].col = col;
			board[col][row].row = 3;
			board[col][row].color = pieceLayouts[opponentOrder[opponentIndex]][col][row];
			board[col][row].state = 5;
			board[col][row].position = 0;
		}

		garbageRows = 0;
		for (col = 0; col < 6; col++) {
			if (board[col][15] != null) {
				drawPiece(board[col][15], 1);
			}
		}
		boolean shifted = true;
		int passCount = 0;
        // Drops the garbage one row per pass until nothing moves; only state 5 pieces fall here.
        while (shifted) {
            shifted = false;
            for (col = 0; col < 6; col++) {
                for (row = 27; row >= 0; row--) {
                    if (board[col][row] != null && board[col][row].state == 5 && canMove(board[col][row], 0, 1)) {
                        eraseCell(board[col][row].col, board[col][row].row);
                        board[col][row + 1] = new Piece();
                        board[col][row + 1].col = col;
                        board[col][row + 1].row = row + 1;
                        board[col][row + 1].color = board[col][row].color;
                        board[col][row + 1].state = board[col][row].state;
                        board[col][row + 1].position = board[col][row].position;
                        drawPiece(board[col][row + 1], 1);
                        board[col][row] = null;
                        shifted = true;
                    }
                }
            }
            // show the falling garbage on every second pass
            if (passCount % 2 == 1) {
                flushGraphics();
                passCount = 0;
            } else {
                passCount++;
            }
        }
        graphics.setColor(palette[0]);
        graphics.fillRect(31, 41, 35, 11);
        for (col = 0; col < 4; col++) {
            if (board[col][15] == null) continue;
            drawPiece(board[col][15], 1);
        }
        flushGraphics();
        chainCount = 0;
    }

	/**
	 * Frame index is comboLevel * 2 + danger * 2 + animFrame, folded into slots 9..12 in steps of
	 * 4. Example: comboLevel 2, danger 1 and animFrame 0 give 6, drawn from slot 11. danger is set
	 * when column 3 is occupied at row 20 or higher. After every second call comboLevel drops back
	 * to 0.
	 */
	private static void drawFighter() {

		int danger = 0;
		graphics.setColor(palette[8]);
		graphics.fillRect(106, 100, 106, 120);
		if (topRow < 21) {
			danger = 1;
		}
		int frame = comboLevel * 2 + danger * 2 + animFrame;
		if (frame < 4) {
			graphics.drawImage(images[9 + frame], 106, 100, 0);
		} else if (frame < 8) {
			graphics.drawImage(images[9 + (frame - 4)], 106, 100, 0);
		} else {
			graphics.drawImage(images[9 + (frame - 8)], 106, 100, 0);
		}
		animFrame++;
		if (animFrame >= 2) {
			animFrame = 0;
			comboLevel = 0;
		}
	}

	/**
	 * Clamps score to seven digits and draws them most significant first at x 108, 118 up to 168,
	 * y 257, each on a 10 by 14 field. 120 + d - 76 is slot 44 + d, where loadResources put file
	 * 120 + d.
	 */
	private static void drawScore() {

		int[] digits = new int[7];
		if (score > 9999999) {
			score = 9999999;
		}
		int value = score;
		for (int i = 0; i < 7; i++) {
			digits[i] = value % 10;
			value /= 10;
		}
		graphics.setColor(palette[9]);
		for (int i = 6; i >= 0; i--) {
			graphics.fillRect(114 + ((7 - i) * 10 + 1) + 5 - 22, 257, 10, 14);
			graphics.drawImage(images[120 + digits[i] - 76], 114 + ((7 - i) * 10 + 1) + 5 - 22, 257, 0);
		}
	}

	/**
	 * With leadingSpace 0 the number is right-aligned in 7 slots 8 px apart, leading zeros skipped
	 * but the last digit always drawn, so 0 prints as 0. Otherwise value is seconds shown as
	 * minutes:seconds, 125 giving 2:05 and 8 giving 0:08, with up to 4 minute digits.
	 */
	private static void drawNumber(int value, int x, int y, int leadingSpace) {

		boolean started = false;
		if (leadingSpace == 0) {
			int[] digits = new int[7];
			for (int i = 0; i < 7; i++) {
				digits[6 - i] = value % 10;
				value /= 10;
				if (value <= 0) {
					break;
				}
			}

			for (int i = 0; i < 7; i++) {
				if (digits[i] > 0) {
					started = true;
				}
				if (started || i == 6) {
					graphics.drawImage(images[120 + digits[i] - 76], (x + 8 * i) - 55, y, 0);
				}
			}

		} else {
			int[] splitValue = new int[2];
			int[] minutes = new int[4];
			int[] seconds = new int[2];
			splitValue[0] = value / 60;
			splitValue[1] = value % 60;
			for (int i = 0; i < 4; i++) {
				minutes[3 - i] = splitValue[0] % 10;
				splitValue[0] /= 10;
				if (splitValue[0] <= 0) {
					break;
				}
			}

			for (int i = 0; i < 2; i++) {
				seconds[1 - i] = splitValue[1] % 10;
				splitValue[1] /= 10;
			}

			// Minute digits sit 6 px apart ending at x - 24, the colon at x - 18 and the two
			// seconds digits at x - 11 and x - 5.
			for (int i = 0; i < 4; i++) {
				if (minutes[i] > 0 || i == 3) {
					started = true;
				}
				if (started) {
					graphics.drawImage(images[120 + (minutes[i] - 76)], x - (7 - i) * 6, y, 0);
				}
			}

			try {
				// The colon image is read from file 142 on every call rather than from the image
				// table.
				Image colon = Image.createImage("/img/142");
				graphics.drawImage(colon, x - 18, y, 0);
			} catch (Exception ex) {
				System.out.println(ex);
			}
			for (int i = 0; i < 2; i++) {
				if (seconds[i] > 0) {
					started = true;
				}
				if (started) {
					graphics.drawImage(images[120 + (seconds[i] - 76)], (x - (2 - i) * 6) + 1, y, 0);
				}
			}

		}
	}

	/**
	 * The left 12 px column shows energy and the right 11 px column timeLeft, both rising from y
	 * 270 with 200 px full scale: energy 415 of 830 or timeLeft 600 of 1200 fills 100 px.
	 */
	private static void drawEnergyBar() {

		graphics.setColor(palette[0]);
		graphics.fillRect(213, 69, 24, 201);
		graphics.setColor(palette[1]);
		graphics.drawRect(213, 69, 24, 201);
		int energyHeight = energy < 830 ? energy * 200 / 830 : 200;
		graphics.setColor(palette[2]);
		graphics.fillRect(214, 270 - energyHeight, 12, energyHeight);
		graphics.setColor(palette[4]);
		graphics.fillRect(226, 270 - timeLeft * 200 / 1200, 11, timeLeft * 200 / 1200);
	}

	/**
	 * Repaints the whole 20 px bar at y 300 with both labels, lines[0] at the left and lines[1] at
	 * the right. A flushGraphics call is still needed to show it.
	 */
	private void setLine(int index, String text) {

		lines[index] = text;
		graphics.setColor(palette[1]);
		graphics.fillRect(0, 300, 240, 320);
		graphics.setColor(palette[0]);
		graphics.drawString(lines[0], 1, 320, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawString(lines[1], 239, 320, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Greedy word wrap. At each space or newline, if the text since the line start has reached
	 * maxWidth, the line is cut at the previous break; otherwise a newline ends the line there.
	 * The tail, measured without its last character, may be cut once more, and the rest is the
	 * final line. The scratch array holds 10 lines and is copied to an exactly sized result.
	 */
	private static String[] wrapText(String text, int maxWidth) {

		int lastBreak = 0;
		int lineStart = 0;
		int count = 0;
		wrappedLines = new String[10];
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == ' ' || text.charAt(i) == '\n') {
				if (font.stringWidth(text.substring(lineStart, i)) >= maxWidth) {
					wrappedLines[count++] = text.substring(lineStart, lastBreak);
					lineStart = lastBreak + 1;
				} else if (text.charAt(i) == '\n') {
					wrappedLines[count++] = text.substring(lineStart, i);
					lineStart = i + 1;
				}
				lastBreak = i;
			}
		}
		if (font.stringWidth(text.substring(lineStart, text.length() - 1)) >= maxWidth) {
			wrappedLines[count++] = text.substring(lineStart, lastBreak);
			lineStart = lastBreak + 1;
		}
		wrappedLines[count++] = text.substring(lineStart);
		String[] result = new String[count];
		System.arraycopy(wrappedLines, 0, result, 0, result.length);
		return result;
	}

	/**
	 * Reads the first five strings of all.txt into a new five-slot texts array and returns it; a
	 * read failure leaves later slots null. loadDialogue later replaces texts, but the caller
	 * keeps this array.
	 */
	private final String[] loadIntroTexts() {

		DataInputStream stream = null;
		texts = new String[5];
		try {
			stream = new DataInputStream(getClass().getResourceAsStream("all.txt"));
			for (int i = 0; i < 5; i++) {
				texts[i] = stream.readUTF();
			}
		} catch (Throwable t) {
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}
		return texts;
	}

	/**
	 * all.txt holds five menu strings, then 49 strings per text set, so set k starts after 5 + 49
	 * k strings and set 1 skips 54. readUTF never returns null, so the loop ends on an exception,
	 * at end of stream or when a 50th string would not fit; the catch keeps what was read.
	 */
	private final void loadDialogue(int menuChoice) {

		DataInputStream stream = null;
		int count = 0;
		texts = new String[49];
		int skip = menuChoice * 49 + 5;
		try {
			stream = new DataInputStream(getClass().getResourceAsStream("all.txt"));
			for (int i = 0; i < skip; i++) {
				stream.readUTF();
			}
			String line;
			while ((line = stream.readUTF()) != null) {
				texts[count] = line;
				count++;
			}
		} catch (Throwable t) {
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Record 1 holds a 4-byte int high score followed by a 1-byte boolean for sound. An empty
	 * store, or any error, gives 0 and sound on.
	 */
	private static void loadHighScore() {

		RecordStore store = null;
		try {
			try {
				store = RecordStore.openRecordStore("SPFRS", true);
				if (store.getNumRecords() == 0) {
					highScore = 0;
					soundOn = true;
				} else {
					byte[] record = store.getRecord(1);
					DataInputStream scoreStream = new DataInputStream(new ByteArrayInputStream(record, 0, 4));
					highScore = scoreStream.readInt();
					DataInputStream soundStream = new DataInputStream(new ByteArrayInputStream(record, 4, 1));
					soundOn = soundStream.readBoolean();
					soundStream.close();
				}
			} finally {
				if (store != null) {
					store.closeRecordStore();
				}
			}
		} catch (Exception e) {
			System.out.println(e);
			highScore = 0;
			soundOn = true;
		}
	}

	/**
	 * Deletes the store and creates it again, so the single record added gets ID 1, the ID
	 * loadHighScore reads. writeInt then writeBoolean match that layout. Errors are ignored.
	 */
	public static void saveHighScore() {

		RecordStore store = null;
		try {
			try {
				RecordStore.deleteRecordStore("SPFRS");
				store = RecordStore.openRecordStore("SPFRS", true);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeInt(highScore);
				out.writeBoolean(soundOn);
				byte[] data = bytes.toByteArray();
				store.addRecord(data, 0, data.length);
			} finally {
				if (store != null) {
					store.closeRecordStore();
				}
			}
		} catch (Exception e) {
		}
	}
}
