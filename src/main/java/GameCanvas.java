import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas; {@link #run()} drives the menus, the fight intro, the fight itself and the
 * result screens on its own thread.
 */
public class GameCanvas extends FullCanvas implements Runnable, GameConstants {
    // Progresso de carregamento: total de etapas e etapas concluidas
    public static int s_count = 0;
    public static int counter = 0;
    public static int delayTicks = 0;
    public int blinkPhase = 0;
    public int comboBonus = 0;
    public int midWins = 0;
    public int highWins = 0;
    public int bigWins = 0;
    public int perfectCount = 0;
    public byte phase = 0;
    /** fight length in seconds for game mode 6. */
    public int countdown = 60;
    public int score;
    /** Reach of each attack move (moves 8 to 15). */
    public static int[] attackRanges;
    /** how often each attack landed, indexed by attack - 8. */
    public static int[] laneHits;
    /** total number of hits counted in {@link #laneHits}. */
    public static int counter2;
    /** fight time limit in milliseconds. */
    public static int remaining = 0;
    public static int penaltyTimer = 0;
    public static int opponentPenalty = 0;
    // Se verdadeiro, o proximo reinicio preserva difficulty3 e heldReels
    public boolean keepProgress = false;
    /** vertical step of a jump. */
    public static int dragStep = 0;
    // resources
    public static Image[] sprites;
    public static int lastKey = -1;
    private byte unlockedLevels = 0;
    private byte choice = -1;
    private byte[] slots;
    /** The fighter chosen by each of the two players. */
    public static byte[] bet = new byte[2];
    public static int cooldownTicks = 0;
    private int[] savedGame;
    private byte playerIndex = 0;
    private Image backgroundImage;
    private Image arrowsImage;
    private Image barLeftImage;
    private Midlet midlet;
    private MapRenderer actor;
    private int focusIndex = 0;
    private boolean hasFocus = false;
    private boolean dirty2 = false;
    private int animFrame = 0;
    public static Thread thread;
    public static boolean shuttingDown = false;
    /** time the current fight started. */
    private static long elapsedBase = 0L;
    /** time a pause started. */
    private long elapsedMs = 0L;
    private long frameTime = 0L;
    private byte[] textData;
    /**
     * Below 30 the menu loop runs. 30 fighting, 31 round result, 32 pause, 33 intro, 34 draw, 35
     * match over, 36 quit prompt, 37 and 38 prompts, 39 bonus hold, 26 score screen, -8 loading.
     */
    public static byte mode = -6;
    public static byte gameMode;
    /**
     * This copies the static mode when the instance is built. The first paint on that same mode is
     * therefore not treated as a screen change and does not reset the counters.
     */
    private byte defaultScreen = ((GameCanvas) null).mode;
    public static int screenWidth;
    public static int screenHeight;
    private int cursor = 0;
    public static byte language = 2;
    private int extraPoints = 0;
    private int[] counters;
    /** last key codes entered by each side, newest first. */
    private byte[][] codes;
    private byte[] keyStates = new byte[21];
    private int lastKeyCode = 0;
    private static int[] keyCodes;
    private static int[] bestLevels;
    private static int[] bestTimes;
    private static int storedRobot = 0;
    private static int moveSet = 0;
    /** per side state: 0 x, 1 y, 2 input, 3 flags, 4 frame, 5 animation, 6 jump, 7 health, ... */
    public static int[][] carStates = new int[2][18];
    private byte[] digits;
    /** frames left of screen shaking. */
    private int flashTimer = 0;
    public static boolean flashScreen = false;
    private int animTick2 = 0;
    private int lanePos = 0;
    public byte difficulty3 = 1;
    /** rounds won by each side. */
    public byte[] heldReels = {0, 0};
    /** tutorial step. */
    private int menuIndex = 0;
    private int reelWaitA = 0;
    private int reelWaitB = 0;
    public static final int[] barWidths = {40, 40, 40, 40, 40};
    public static final int[] carWidths = {76, 79, 76, 90, 80};
    public int trackWidth;
    public static int difficulty = 0;
    public int cameraX = 0;
    public int cameraY = 0;
    public String leftLabel = "";
    public String messageText = "";
    public static int[][] scoreTable;
    public static String[][] nameTable;
    public static int[][] levelTable;
    public static int coinsPerLine = 0;
    public String enteredName = "";
    public int nextActionTime = 0;
    public int actionDelay = 0;
    public int brakeZoneStart = 0;
    public int brakeZoneWidth = 0;
    public int pickCount = 0;
    public Menu soundPlayer;
    public int[] laneHistory = new int[4];
    public int laneComboCount = 0;
    public int[] candidates = new int[8];
    public boolean isFlashing = false;
    public Image splashImage;
    public int newScoreRank = -1;
    public static boolean bonusPending = false;
    public static final int[] CHAR_WIDTHS = {8, 10, 18};
    /**
     * Text line spacing and offsets
     * */
    public static final int[] bonusLevels = {13, 16, 21};
    public static final byte[] charWidth = {8, 8, 8, 8, 7, 7, 8, 8, 4, 6, 8, 7, 10, 8, 8, 7, 8, 9, 7, 8, 8, 8, 10, 7, 8, 9, 8,
            8, 8, 8, 8, 6, 8, 8, 5, 6, 9, 5, 10, 8, 8, 8, 8, 8, 7, 7, 8, 7, 10, 8, 8, 8, 7, 4, 8, 7, 8, 7, 7, 8, 7, 7,
            4, 8, 4, 4, 4, 4, 4, 4};
    public static final byte[] charOverlap = {0, 1, 3, 0, 0, 0, 5, 1, 2, 2, 5, 5, 2, 3, 1, 5, 4, 3, 4, 4, 5, 4, 4, 4, 4, 4, 1,
            2, 4, 4, 4, 4, 6, 5, 5, 5, 5, 5, 5, 5, 5, 3, 3, 5, 5, 7, 5, 5, 4, 5, 5, 4, 5, 5, 5, 7, 5, 5, 5, 2, 5, 2, 5,
            4, 2, 5, 4, 4, 4, 4, 4, 4, 4, 3, 4, 5, 3, 7, 4, 4, 5, 5, 4, 3, 4, 6, 4, 7, 5, 4, 4};
    public static final byte[] charSpacing = {14, 13, 12, 17, 16, 17, 14, 18, 12, 18, 17, 14, 18, 16, 14, 15, 13, 14, 12, 18,
            17, 16, 18, 18, 15, 17, 12, 16, 16, 16, 16, 16, 16, 16, 16, 16};
    private byte returnState = 0;
    public byte pendingState = -1;
    public static int throttleLevel = 0;
    /** recorded draw calls used for replays. */
    public static int[][] drawCommands = new int[100][6];
    /**
     * Next free row of drawCommands, or the replay position while displayMode is 2.
     */
    public static byte commandIndex = 0;
    public static byte displayMode = 1;
    /**
     * Row where each side last began an attack; shifted along with the buffer.
     */
    public byte[] laneBoostTimers = new byte[2];
    public static byte flashState = 0;
    /**
     * Nonzero once a knockout replay is set up, holding its last row.
     */
    public byte commandCount = 0;
    public byte messageTimer = 0;
    public int messageId = 0;
    public boolean isTouched;
    public byte animFrame2 = 0;
    public Image[] images = new Image[3];
    public boolean scrollSnap = true;
    public byte lastCommandIndex = -1;
    public static int creditsTotal = 0;
    public static boolean painting = true;
    // four effect slots, reused through a ring of free slot indices
    private static int[][] effects;
    private static byte[] freeSlots;
    private static int effectHead;
    private static int effectTail;

    /** Picks an attack move whose reach just covers the given distance, or -1 if none does. */
    public int pickMoveInRange(int distance) {
        int found = 0;
        for (int move = attackRanges.length - 1; move >= 0; move--) {
            if (distance < attackRanges[move] && attackRanges[move] - distance < 10 && found == 0) {
                candidates[found] = move;
                found++;
            }
        }
        if (found == 0) {
            return -1;
        }
        return candidates[nextRandom() % found] + 8;
    }

    /** Mode 0 copies the game state into the save slots, mode 1 restores it from them. */
    public void syncSavedGame(int mode) {
        if (mode == 0) {
            savedGame[0] = difficulty3;
            savedGame[1] = choice;
            savedGame[2] = bet[0];
            savedGame[3] = bet[1];
            savedGame[4] = carStates[0][7];
            savedGame[5] = carStates[1][7];
            savedGame[6] = difficulty;
            savedGame[7] = heldReels[0];
            savedGame[8] = heldReels[1];
            savedGame[9] = score;
            savedGame[10] = comboBonus;
            savedGame[11] = midWins;
            savedGame[12] = highWins;
            savedGame[13] = bigWins;
            savedGame[14] = this.perfectCount;
        }
        if (mode == 1) {
            difficulty3 = (byte) savedGame[0];
            choice = (byte) savedGame[1];
            bet[0] = (byte) savedGame[2];
            bet[1] = (byte) savedGame[3];
            carStates[0][7] = savedGame[4];
            carStates[1][7] = savedGame[5];
            difficulty = savedGame[6];
            heldReels = new byte[]{0, 0};
            heldReels[0] = (byte) savedGame[7];
            heldReels[1] = (byte) savedGame[8];
            score = savedGame[9];
            comboBonus = savedGame[10];
            midWins = savedGame[11];
            highWins = savedGame[12];
            bigWins = savedGame[13];
            this.perfectCount = savedGame[14];
        }
    }

    public void resetWinCounts() {
        comboBonus = 0;
        midWins = 0;
        highWins = 0;
        bigWins = 0;
        perfectCount = 0;
    }

    public void addWinsToScore() {
        if (gameMode == 0) {
            score += comboBonus * 10;
            score += midWins * 10;
            score += highWins * 500;
            score += perfectCount * 1000;
        }
    }

    public void computeAttackRanges(int player) {
        for (int move = 8; move < 16; move++) {
            for (int frameIndex = 0; frameIndex < GameConstants.animSequences[bet[player]][move].length - 1; frameIndex++) {
                if (GameConstants.animSequences[bet[player]][move][frameIndex] == GameConstants.animSequences[bet[player]][move][frameIndex + 1]) {
                    attackRanges[move - 8] = GameConstants.ANIM_OFFSET_X[bet[player]][move][frameIndex]
                            + actor.frameWidth(player, GameConstants.animSequences[bet[player]][move][frameIndex]) / 2;
                }
            }
        }
    }

    public void scheduleAiAction() {
        nextActionTime = (int) (elapsedSeconds() + nextRandom() % 15);
        actionDelay = nextRandom() / 17 % 9;
        brakeZoneStart = nextActionTime + actionDelay;
        brakeZoneWidth = 2;
    }

    public static final int damage(int move, int attacker, int defender) {
        int result = 0;
        int multiplier = 1;
        switch (move) {
            case 9:
            case 10:
                {
                    multiplier = 1;
                    break;
                }
            case 8:
            case 11:
            case 13:
                {
                    multiplier = 2;
                    break;
                }
            case 14:
                {
                    multiplier = 3;
                    break;
                }
            case 12:
            case 15:
                {
                    multiplier = 4;
                    break;
                }
            default:
                break;
        }
        return multiplier * GameConstants.ATTACK_POWER[attacker] - GameConstants.DEFENSE[defender] * (multiplier >> 1);
    }

    public static final int nextRandom() {
        return Math.abs((int) System.currentTimeMillis());
    }

    public static final long elapsedSeconds() {
        return (System.currentTimeMillis() - elapsedBase) / 1000L;
    }

    private int getReelSymbol(int fighter, int anim, int frameIndex, boolean facingRight) {
        int direction = facingRight ? 1 : -1;
        try {
            if (frameIndex < 0) {
                return 0;
            }
            if (frameIndex > GameConstants.ANIM_OFFSET_X[fighter][anim].length * 1 - 1) {
                frameIndex = GameConstants.ANIM_OFFSET_X[fighter][anim].length * 1 - 1;
            }
            return GameConstants.ANIM_OFFSET_X[fighter][anim][frameIndex / 1] * direction;
        } catch (Exception e1) {
            return 0;
        }
    }

    private int findCounterMove(int fighter, int x1, int x2) {
        int pick = nextRandom() / 17 % GameConstants.AI_MOVES[fighter].length;
        int move = GameConstants.AI_MOVES[fighter][pick];
        int distance = Math.abs(x1 - x2);
        if (distance > attackRanges[move - 8]) {
            move = pickMoveInRange(distance);
        }
        return move;
    }

    private int findDuplicateIndex(int fighter, int anim) {
        for (int frameIndex = GameConstants.animSequences[fighter][anim].length - 1; frameIndex > 0; frameIndex--) {
            if (GameConstants.animSequences[fighter][anim][frameIndex] == GameConstants.animSequences[fighter][anim][frameIndex - 1]) {
                return frameIndex;
            }
        }
        return 0;
    }

    private int findMoveForFrame(int fighter, int frameId) {
        for (int move = 8; move < 16; move++) {
            for (int frameIndex = 0; frameIndex < GameConstants.animSequences[fighter][move].length - 2; frameIndex++) {
                if (GameConstants.animSequences[fighter][move][frameIndex] == GameConstants.animSequences[fighter][move][frameIndex + 1]
                        && GameConstants.animSequences[fighter][move][frameIndex] == frameId) {
                    return move;
                }
            }
        }
        return -1;
    }

    private int getSymbolAt(int fighter, int anim, int frameIndex) {
        if (frameIndex < 0) {
            return 0;
        }
        if (frameIndex > GameConstants.animSequences[fighter][anim].length * 1 - 1) {
            frameIndex = GameConstants.animSequences[fighter][anim].length * 1 - 1;
        }
        return GameConstants.animSequences[fighter][anim][frameIndex / 1];
    }

    private int offsetY(int fighter, int anim, int frameIndex) {
        if (frameIndex > GameConstants.ANIM_OFFSET_Y[fighter][anim].length * 1 - 1) {
            frameIndex = GameConstants.ANIM_OFFSET_Y[fighter][anim].length * 1 - 1;
        }
        return GameConstants.ANIM_OFFSET_Y[fighter][anim][frameIndex / 1];
    }

    private int extraOffset(int fighter, int anim) {
        return 0;
    }

    private void initSavedGame() {
        savedGame = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    }

    public GameCanvas(Midlet midlet) {
        initTables();
        initKeys();
        sprites = new Image[27];
        attackRanges = new int[8];
        laneHits = new int[9];
        soundPlayer = new Menu();
        soundPlayer.init();
        initSavedGame();
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        thread = new Thread(this);
        actor = new MapRenderer(this);
        actor.initBuffer(screenWidth >> 3, screenHeight >> 3);
        actor.initQueue();
        thread.start();
        try {
            splashImage = Image.createImage("/splash.png");
        } catch (Exception e1) {}
    }

    public static void resetScores() {
        nameTable[0] = new String[]{"ACE", "BLAZE", "COBRA", "DRAKE", "EAGLE"};
        scoreTable[0] = new int[]{10000, 9000, 8000, 7000, 6000};
        levelTable[0] = new int[]{0, 3, 2, 4, 1};
    }

    public static void resetWins() {
        nameTable[1] = new String[]{"ACE", "BLAZE", "COBRA", "DRAKE", "EAGLE"};
        scoreTable[1] = new int[]{6, 5, 4, 3, 2};
        levelTable[1] = new int[]{0, 4, 2, 1, 3};
    }

    private static void initTables() {
        nameTable = new String[2][5];
        scoreTable = new int[2][5];
        levelTable = new int[2][5];
        resetScores();
        resetWins();
    }

    private static void initKeys() {
        keyCodes = new int[]{50, 52, 54, 56, 53, 55, 57, 48};
        bestLevels = new int[]{-1, -1, -1, -1, -1};
        bestTimes = new int[]{-1, -1, -1, -1, -1};
    }

    /** Inserts a new entry into the given table, shifting lower entries down. */
    private void insertScore(int value, int table) {
        if (table != 0) {
            table = 1;
        }
        int[] scores = scoreTable[table];
        String[] names = nameTable[table];
        int[] levels = levelTable[table];
        for (byte rank = 0; rank < scores.length; rank++) {
            if (scores[rank] <= value) {
                for (byte below = (byte) (scores.length - 1); below > rank; below--) {
                    scores[below] = scores[below - 1];
                    names[below] = names[below - 1];
                    levels[below] = levels[below - 1];
                }
                newScoreRank = rank;
                scores[rank] = value;
                levels[rank] = bet[0];
                return;
            }
        }
    }

    /** Mode 1 loads the settings and tables from the record store, mode 0 saves them. */
    public void saveOrLoad(int mode) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("01", true);
            if (mode == 1) {
                if (store.getNumRecords() > 0) {
                    byte[] record = store.getRecord(1);
                    if (record != null) {
                        ByteArrayInputStream input = new ByteArrayInputStream(record);
                        DataInputStream data = new DataInputStream(input);
                        language = data.readByte();
                        unlockedLevels = data.readByte();
                        for (byte index = 0; index < savedGame.length; index++) {
                            savedGame[index] = data.readInt();
                        }
                        phase = data.readByte();
                        for (byte table = 0; table < nameTable.length; table++) {
                            for (byte rank = 0; rank < nameTable[table].length; rank++) {
                                nameTable[table][rank] = data.readUTF();
                                scoreTable[table][rank] = data.readInt();
                                levelTable[table][rank] = data.readInt();
                            }
                        }
                        for (int index = 0; index < keyCodes.length; index++) {
                            keyCodes[index] = data.readInt();
                        }
                        for (int index = 0; index < bestLevels.length; index++) {
                            bestLevels[index] = data.readInt();
                        }
                        for (int index = 0; index < bestTimes.length; index++) {
                            bestTimes[index] = data.readInt();
                        }
                        soundPlayer.setVolume(data.readInt());
                        data.close();
                        input.close();
                    }
                }
            } else if (mode == 0) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(output);
                data.writeByte(language);
                data.writeByte(unlockedLevels);
                for (byte index = 0; index < savedGame.length; index++) {
                    data.writeInt(savedGame[index]);
                }
                data.writeByte(phase);
                for (byte table = 0; table < nameTable.length; table++) {
                    for (byte rank = 0; rank < nameTable[table].length; rank++) {
                        data.writeUTF(nameTable[table][rank]);
                        data.writeInt(scoreTable[table][rank]);
                        data.writeInt(levelTable[table][rank]);
                    }
                }
                for (int index = 0; index < keyCodes.length; index++) {
                    data.writeInt(keyCodes[index]);
                }
                for (int index = 0; index < bestLevels.length; index++) {
                    data.writeInt(bestLevels[index]);
                }
                for (int index = 0; index < bestTimes.length; index++) {
                    data.writeInt(bestTimes[index]);
                }
                data.writeInt(soundPlayer.getVolume());
                byte[] bytes = output.toByteArray();
                data.close();
                output.close();
                if (store.getNumRecords() == 0) {
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(1, bytes, 0, bytes.length);
                }
            }
            store.closeRecordStore();
        } catch (Exception e1) {
            // A short or old record still closes the store.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e2) {}
            }
        }
    }

    public void hideNotify() {
        if (mode == 30 && phase != 2) {
            mode = 32;
        } else if (mode == 33) {
            bonusPending = true;
        }
        soundPlayer.stopAll();
        clearKeyStates();
    }

    private void loadText(String path) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            int length = ((stream.read() & 0xff) << 8) + (stream.read() & 0xff) - 1;
            stream.read();
            textData = new byte[length];
            stream.readFully(textData);
            stream.close();
        } catch (Exception e1) {}
    }

    private String getString(int index) {
        int offset = ((textData[2 * index] & 0xff) << 8) + (textData[2 * index + 1] & 0xff) - 3;
        int length = ((textData[offset] & 0xff) << 8) + (textData[offset + 1] & 0xff);
        String text = new String(textData, offset + 2, length);
        if (index != 30 && index != 45) {
            if (index == 46) {
                if (gameMode == 0) {
                    return text;
                }
                return getString(47);
            }
            return text;
        }
        return text + ": " + getString(27 + language);
    }

    public int glyphWidth(char c, boolean mapped, int font) {
        if (!mapped) {
            c = glyphIndex(c, font);
        }
        if (font == 1) {
            if (c >= '\0' && c < charWidth.length) {
                return charWidth[c] - 1;
            }
            return 5;
        }
        if (font == 2) {
            if (c >= '\0' && c < charSpacing.length) {
                return charSpacing[c];
            }
            return 5;
        }
        if (font == 0) {
            if (c >= '\0' && c < charOverlap.length) {
                return charOverlap[c] + 2;
            }
            return 3;
        }
        return 5;
    }

    public int stringWidth(String text, int font) {
        int total = 0;
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            total += glyphWidth(chars[index], false, font);
        }
        return total;
    }

    /** Maps a character to its glyph index in the given font. */
    public char glyphIndex(char c, int font) {
        if (font == 1) {
            if (c == ':') {
                c = '>';
            } else if (c == '?') {
                c = '?';
            } else if (c == '!') {
                c = '@';
            } else if (c == '.') {
                c = 'A';
            } else if (c == '#') {
                c = 'B';
            } else if (c == '\'') {
                c = 'C';
            } else if (c == ',') {
                c = 'D';
            } else if (c == '*') {
                c = 'E';
            } else if (c > '`') {
                c -= 71;
            } else if (c > '@') {
                c -= 65;
            } else if (c > '/') {
                c += 4;
            }
        } else if (font == 2) {
            c = Character.toUpperCase(c);
            if (c == '!') {
                c = '#';
            } else if (c >= '1' && c <= '9') {
                c = (char) (26 + (c - 49));
            } else if (c > '@') {
                c -= 65;
            }
        } else if (font == 0) {
            if (c == '*') {
                c = '\u0006';
            }
            if (c == '-') {
                c = '\r';
            } else if (c > ')') {
                c = (char) ((char) (c - 42) + 10);
            } else if (c == '!') {
                c = '\u0001';
            } else if (c == '#') {
                c = '\u0003';
            } else if (c == '\'') {
                c = '\u0007';
            }
        }
        return c;
    }

    private final void loadOpponents (byte excludedIndex) {

		// Resetar todas as entradas (permitindo novamente embaralhar qualquer indice)
		slots = new byte[] { 1, 2, 3, 4 };
		
		// Se houver um indice valido para remover, definimos explicitamente como 0 (nao e permitido embaralhar)
		if (excludedIndex >= 0) {
			// excludedIndex must be below 4, the length of slots.
			slots[excludedIndex] = (byte)0;
		}
	}

    // Escolhe e le o mapa, depois carrega os recursos pendentes
    private void loadMap() 
    {
        try 
        {
            // Java's % keeps the sign of mapSeed, so only a non-negative seed gives a map index of
            // 0 to 2.
            if (gameMode == 0)
                actor.animSet = (byte)(choice % 3);
            else
                actor.animSet = (byte)(nextRandom() / 13 % 3);

            DataInputStream waterDis = new DataInputStream (getClass ().getResourceAsStream ("/map" + actor.animSet));
            loadMap (waterDis);
            waterDis.close();
        }
        catch (Exception e) 
        {
        }
        // Runs even when the map read failed, because the exception above is swallowed.
        loadPendingAssets();
    }

    private final void loadAssets(int idx, boolean isMainAsset, int assetId) 
    {
        // The main asset comes from bet for this side, otherwise assetId is used as given.
        int assetIndex = (isMainAsset) ? bet[idx] : assetId;

        try {
            // The four resources are read in order, and the first exception stops the rest without
            // a report.
            DataInputStream di = new DataInputStream(getClass().getResourceAsStream("/pal" + assetIndex));
            // Paleta com 780 bytes fixos
            for (int i = 0; i < 780; i++) {
                actor.palette[idx][i] = (byte)di.readByte();
            }
            di.close();

            di = new DataInputStream(getClass().getResourceAsStream("/spr" + assetIndex));
            short sprClen = (short)GameConstants.spriteCounts[assetIndex];
            actor.frameData[idx] = new byte[sprClen][];
            for (int i = 0; i < sprClen; i++) 
            {
                int spriteWidth = (int)di.readUnsignedByte();
                int tileAtual = (int)di.readUnsignedByte();
                // The buffer is width*height+60 bytes, and the first two bytes hold width and
                // height. For 10x4 that is 100 bytes, with 98 read into indices 2 to 99.
                actor.frameData[idx][i] = new byte[spriteWidth * tileAtual + 60];
                actor.frameData[idx][i][0] = (byte)spriteWidth;
                actor.frameData[idx][i][1] = (byte)tileAtual;
				di.readFully (actor.frameData[idx][i], 2, spriteWidth * tileAtual + 58);
                // Bytes 2 and 3 are cleared after the read, so the first two bytes read from the
                // stream are not kept.
                actor.frameData[idx][i][2] = 0;
                actor.frameData[idx][i][3] = 0;
            }

            di.close();

            //Frames
            di = new DataInputStream(getClass().getResourceAsStream("/data" + assetIndex));
            short mbClen = (short)GameConstants.frameCounts[assetIndex];
            actor.frameTable[idx] = new short[mbClen][];
            for (int i = 0; i < mbClen; i++) {
                // Each frame starts with a signed count byte followed by six shorts per entry, so
                // a count of 3 reads 18 shorts.
                actor.frameTable[idx][i] = new short[(int)di.readByte() * 6];
                for (int j = 0; j < actor.frameTable[idx][i].length; j++) {
                    actor.frameTable[idx][i][j] = (short)di.readShort();
                }
            }
            di.close();

            // Parts
            di = new DataInputStream(getClass().getResourceAsStream("/effects_parts" + assetIndex));
            short partsClen = (short)GameConstants.partCounts[assetIndex];
            // Slots 2 and 3 of frameData hold the parts for sides 0 and 1, and slots 0 and 1 hold
            // their frames.
            actor.frameTable[2 + idx] = new short[partsClen][];
            for (int i = 0; i < partsClen; i++) {
                actor.frameTable[2 + idx][i] = new short[(int)di.readByte() * 6];
                for (int j = 0; j < actor.frameTable[2 + idx][i].length; j++) {
                    actor.frameTable[2 + idx][i][j] = (short)di.readShort();
                }
            }
            di.close();
        } catch (Exception ex) 
        {}
    }

    private final void loadEffects()
    {
        try 
        {
            DataInputStream di = new DataInputStream(getClass().getResourceAsStream("/efects_pal"));
            for (int i = 0; i < 780; i++) {
                actor.palette[2][i] = (byte)di.readByte();
            }
            di.close();

            di = new DataInputStream(getClass().getResourceAsStream("/effects_spr"));
            // The 72 effect sprites must match the 72 steps added to s_count in loadPendingAssets.
            actor.frameData[2] = new byte[72][];
            for (int i = 0; i < 72; i++) 
            {
                int mapX = (int)di.readUnsignedByte();
                int mapY = (int)di.readUnsignedByte();

                actor.frameData[2][i] = new byte[mapX * mapY + 60];
                actor.frameData[2][i][0] = (byte)mapX;
                actor.frameData[2][i][1] = (byte)mapY;

                di.readFully (actor.frameData[2][i], 2, mapX * mapY + 58);
                actor.frameData[2][i][2] = 0;
                actor.frameData[2][i][3] = 0;
            }

            di.close();
              
        } catch (Exception ex)
        {}
    }

    private final synchronized void loadPendingAssets() {
        // CALCULAR O QUE PRECISA CARREGAR
        boolean needA = (actor.frameData[0] == null) || (actor.frameData[0].length != GameConstants.spriteCounts[bet[0]]);
        boolean needB = (actor.frameData[1] == null) || (actor.frameData[1].length != GameConstants.spriteCounts[bet[1]]);
        boolean needC = (actor.frameData[2] == null);

        // Resetar progresso
        s_count = 0;
        counter = 0;

        // Calcular total de etapas (para a barra/monitor de progresso)
        if (needA) s_count += GameConstants.spriteCounts[bet[0]];
        if (needB) s_count += GameConstants.spriteCounts[bet[1]];
        if (needC) s_count += 72;

        // 1. Carregar Ativo A
        if (needA) {
            loadAssets (0, true, 0);
            actor.loadPagesAll (0, actor.frameData[0].length);
        }

        // 2. Carregar Ativo B
        if (needB) {
            loadAssets (1, true, 0);
            actor.loadPagesAll (1, actor.frameData[1].length);
            // The integer division rounds down, so 76 gives 9. bet[1] must be 0 to 4 to index
            // carWidths.
            dragStep = carWidths[bet[1]] / 8;
        }

        // 3. Carregar Efeitos
        if (needC) {
            loadEffects();
            actor.loadOverlayPages (actor.frameData[2].length);
        }

        // This is reached even when nothing needed loading.
        computeAttackRanges (1);
    }

    // Reinicia o estado da partida
    private void resetGame()
    {
        delayTicks = 0;
        laneHits = new int[9];
        counter2 = 0;
        penaltyTimer = 0;
        opponentPenalty = 0;
        animFrame2 = 0;
        counters = new int[2];
        codes = new byte[2][4];
        digits = new byte[4];
        Random random = new Random();
        initEffects();

        // Quatro digitos '0'..'8', sem repetir o anterior
        for (int i = 0; i < 4; i++) {
            // ASCII 48 to 56 are the digits '0' to '8'.
            digits[i] = (byte)(Math.abs(random.nextInt()) % 9 + 48);
            if (i > 0 && digits[i] == digits[i - 1]) {
                // A repeat redraws the same position. Only neighbours are compared, so "1 2 1 3"
                // is allowed.
                i--;
            }
        }

        commandCount = 0;
        flashState = 0;
        commandIndex = 0;
        displayMode = 1;
        if (!keepProgress) {
            difficulty3 = 1;
            heldReels = new byte[] { 0, 0 };
        }
        // keepProgress is used once, and the next reset starts over from stage 1 unless it is set
        // again.
        keepProgress = false;
        scheduleAiAction();
        laneHistory = new int[] { 0, 0, 0, 0 };
    }

    // ===================== MÉTODOS AUXILIARES DE DETECÇÃO DE TECLA =====================

    private boolean canEngage(int pressed, int held) 
    {
        // Bit 0x20 in pressed counts as idle no matter what else is set.
        if((pressed & 0x20) != 0) return true;
        return ((pressed & 8) == 0
             && (pressed & 0x100) == 0
             && (pressed & 0x10) == 0
             && (pressed & 0x80) == 0
             && (held & 8)  == 0
             && (held & 0x100) == 0
             && (held & 0x10)    == 0
             && (held & 4) == 0
             && (held & 0x20) == 0
             && (held & 0x80)  == 0);
    }

    private void runStartup() 
    {
        mode = -6;
        int imageIndex = 0;

        try 
        {
            for (imageIndex = 0; imageIndex < images.length; imageIndex++)
            {
                // Slot 2 is opaque black (0xff000000), slot 1 is 0x9f000000 and slot 0 is
                // 0x3f000000. The subtraction wraps in int arithmetic but still yields these
                // values.
                images[images.length - 1 - imageIndex] = DirectUtils.createImage (screenWidth, screenHeight, 0xff000000 - 0x60000000 * imageIndex);
            }

            backgroundImage = Image.createImage ("/iglogo.png");
        }
        catch (Exception e) 
        {}
      
        lanePos = 0;
        // The counter also advances when the canvas is hidden, so this loop ends after five passes
        // whether or not anything was drawn.
        while (lanePos++ < 5)
        {
            if (!isShown())
                continue;

            repaint();

            serviceRepaints();
        }

        mode = -5;

        try 
        {
            arrowsImage = Image.createImage ("/arrows.png");
            barLeftImage = Image.createImage ("/beatthis.png");
        }
        catch (Exception e) 
        {
        }

        lanePos = 0;
        while (lanePos++ < 50) 
        {
            if (!isShown())
                continue;

            repaint();
            serviceRepaints();
        }

        try 
        {
            for (imageIndex = 0; imageIndex < 5; imageIndex++)
            {
                sprites[imageIndex] = Image.createImage ("/interface" + imageIndex + ".png");
            }
        }
        catch (Exception e) 
        {
        }

        mode = -8;

        // we initialize the background while animation
        coinsPerLine = 8;
        repaint();
        serviceRepaints();
        actor.loadTileSheet ("60til.png");
        coinsPerLine += 11;
        repaint();    
        serviceRepaints();

        try 
        {
            // sprites must already exist with more than 5 entries, because slots 0 to 4 are filled
            // earlier.
            for (imageIndex = 5; imageIndex < sprites.length; imageIndex++) 
            {
                sprites[imageIndex] = Image.createImage("/interface" + imageIndex + ".png");

                coinsPerLine += 5;
                repaint();
                serviceRepaints();
            }

            coinsPerLine = 128;
            backgroundImage = Image.createImage("/title.png");
        }
        catch (Exception ex) 
        {
        }

        mode = -9;
        lanePos = 0;
        while (lanePos++ < 50) 
        {
            if (!isShown())
                continue;

            repaint();
            serviceRepaints();
        }
        
        lanePos = 0;
        mode = -7;

        while (true) 
        {
            // A hidden canvas keeps this loop spinning without drawing.
            if (!isShown())
                continue;

            if (isSelectPressed())
            {
                // From entry 0, startOption changes to 0 only when it was 2. Any other entry sets
                // it to 2.
                if (cursor == 0)
                {
                    if (language == 2) 
                    {
                        language = 0;
                    }
                }
                else
                {
                    language = 2;
                }

                lanePos = 0;
                mode = -3;
                clearKeyStates();

                lanePos = 0;
                soundPlayer.start();

                while (true)
                {
                    if (!isShown())
                        continue;

                    if (isSelectPressed()) 
                    {
                        soundPlayer.stopAll();
                        clearKeyStates();
                        lanePos = 0;
                        // Mode 0 and the return happen only after a second confirm inside the menu
                        // loop.
                        mode = 0;

                        try 
                        {
                            backgroundImage = Image.createImage ("/icon.png");
                        }
                        catch (Exception e) 
                        {
                        }
                        
                        return;
                    }

                    repaint();
                    serviceRepaints();
                }
            }
            
            if (isUpPressed())
                cursor = prevIndex (1);

            if (isDownPressed())
                cursor = nextIndex (1);
            
            clearKeyStates();
            repaint();
            serviceRepaints();
        }
    }

	public void run() {
		saveOrLoad(1);
		loadText("/english");
		mode = 0;
		runStartup();
		try {
			backgroundImage = Image.createImage("/icon.png");
		} catch (Exception ex) {
		}
		while (!shuttingDown) {
			while (mode < 30 &&
					!shuttingDown) {
				final long frameStart = System.currentTimeMillis();
				if (!isShown()) {
					continue;
				}
				// A false result ends the app and this thread.
				if (!handleInput()) {
					try {
						midlet.destroyApp(false);
					} catch (Exception ex1) {
					}
					return;
				}
				if (scrollSnap) {
					clearKeyStates();
				}
				if (mode < 30) {
					repaint();
					serviceRepaints();
					// Busy-waits with yields until 75 ms have passed since the frame began, about
					// 13 frames a second. A slow frame is not made up later.
					while (System.currentTimeMillis() - frameStart < 75L) {
						try {
							Thread.yield();
						} catch (Exception ex2) {
						}
					}
				}
			}
			// Mode is -8 while the map and fight state load.
			if (!shuttingDown) {
				mode = -8;
				loadMap();
				resetGame();
				soundPlayer.loadSounds(bet[0]);
				mode = 33;
				initEffects();
				// The limit is in ms. Mode 6 uses countdown seconds, so 60 gives 60000; every
				// other mode gets 180000.
				remaining = gameMode == 6 ? this.countdown * 1000 : 180000;
				if (gameMode == 1) {
					elapsedMs = 0L;
					actor.resetInput();
					layoutMenu(50);
					cameraX = carStates[0][0];
					cameraY = carStates[0][1];
					lanePos = 0;
					mode = 30;
				}
			}
			while (mode >= 30 &&
					!shuttingDown) {
				if (!isShown()) {
					continue;
				}
				focusIndex = 0;
				if (mode == 33) {
					// fight intro
					int savedStart = 0;
					actor.resetInput();
					// In modes 2 and 4 the player's health carries over: it is saved around
					// layoutMenu(50) and put back afterwards.
					if (gameMode == 2 || gameMode == 4) {
						savedStart = carStates[0][7];
					}
					layoutMenu(50);
					if (gameMode == 2 || gameMode == 4) {
						carStates[0][7] = savedStart;
					}
					for (int idx = 0; idx < 2; idx++) {
						// Slot 12 keeps each side's health at the start of the round.
						carStates[idx][12] = carStates[idx][7];
					}
					// Intro stages in coinsPerLine: 0 and 1 slide in, 3 plays side 0's entrance, 4
					// plays side 1's, 2 idles, and 5 slides out. Mode 1 starts at 5; modes other
					// than 0 and 5 start at 3.
					coinsPerLine = 0;
					int step = 3;
					lanePos = -1;
					animFrame = 0;
					if (gameMode == 1) {
						coinsPerLine = 5;
						lanePos = screenWidth;
					} else if (gameMode != 0 &&
							gameMode != 5) {
						lanePos = 0;
						step = 0;
						coinsPerLine = 3;
					}
					defaultScreen = mode;
					while (true) {
						if (!isShown()) {
							continue;
						}
						// Restarting the fight clock on every intro frame keeps the intro out of
						// the time limit.
						elapsedBase = System.currentTimeMillis();
						final long frameStart = System.currentTimeMillis();
						if (isLeftPressed() && throttleLevel > 0) {
							--throttleLevel;
						}
						if (isRightPressed() && throttleLevel < throttleMax[4] - 1) {
							++throttleLevel;
						}
						if (lanePos > screenWidth >> 1 && coinsPerLine == 0) {
							lanePos = 0;
							step = 1;
							coinsPerLine = 1;
						} else if (lanePos > screenWidth >> 3 && coinsPerLine == 1) {
							lanePos = 0;
							step = 0;
							coinsPerLine = 3;
						}
						// Stage 1 steps by 1 from 0, so this plays once.
						if (lanePos == 5 && coinsPerLine == 1) {
							soundPlayer.playEffect(Menu.CUE_START);
						}
						if ((gameMode == 0 ||
								gameMode == 5) &&
								coinsPerLine == 0 &&
								animFrame >= screenWidth / 2) {
							// lanePos starts at -1 and steps by 3 in stage 0, so it hits 32 and 56
							// exactly once. Changing the start or the step skips these cues.
							if (lanePos == 32) {
								soundPlayer.playTrack(Menu.CUE_BET);
							}
							if (lanePos == 56) {
								soundPlayer.playTrack(Menu.CUE_REEL_BASE + difficulty3 - 1);
							}
						}
						animFrame += 8;
						lanePos += step;
						actor.clearQueues();
						if (coinsPerLine == 2 || coinsPerLine == 5) {
							for (int car = 0; car < carStates.length; car++) {
								carStates[car][4] = (carStates[car][4] + 1) %
										(animSequences[bet[car]][1].length * 1);
								final int offsetX = getReelSymbol(bet[car], 1, carStates[car][4],
										(carStates[car][3] & 1) != 0);
								actor.pushInput(carStates[car][0] + offsetX, carStates[car][1],
										getSymbolAt(bet[car], 1, carStates[car][4]), car,
										(carStates[car][3] & 1) != 0 ? 0 : 1);
							}
						} else if (coinsPerLine >= 3) {
							int unusedCar = 0;
							actor.clearQueues();
							final int frameIdx = lanePos / 1;
							int extra = 0;
							if (coinsPerLine == 3) {
								final int carA = 0;
								final int offsetX = getReelSymbol(bet[carA], 1, carStates[carA][4],
										(carStates[carA][3] & 1) != 0);
								// laneOffsets rows are read as triples from lanePos: x offset
								// (mirrored when bit 0 is set), upward y offset, then frame id.
								actor.pushInput(carStates[carA][0] + offsetX +
										laneOffsets[bet[carA]][frameIdx] *
												((carStates[carA][3] & 1) != 0 ? -1 : 1),
										carStates[carA][1] -
												laneOffsets[bet[carA]][frameIdx + 1],
										laneOffsets[bet[carA]][frameIdx + 2],
										carA, (carStates[carA][3] & 1) != 0 ? 0 : 1);
								// lanePos grows by 3 per frame, so the entrance ends when the next
								// triple would run past the row.
								if (lanePos + 3 > laneOffsets[bet[0]].length - 1) {
									coinsPerLine = 4;
									// -3 plus the 3 added below gives 0, so side 1's entrance
									// begins at its first triple.
									lanePos = -3;
									step = 0;
								}
							} else if (coinsPerLine == 4) {
								final int carB = 1;
								final int offsetX = getReelSymbol(bet[carB], 1, carStates[carB][4],
										(carStates[carB][3] & 1) != 0);
								actor.pushInput(carStates[carB][0] + offsetX +
										laneOffsets[bet[carB]][frameIdx] *
												((carStates[carB][3] & 1) != 0 ? -1 : 1),
										carStates[carB][1] -
												laneOffsets[bet[carB]][frameIdx + 1],
										laneOffsets[bet[carB]][frameIdx + 2], carB,
										(carStates[carB][3] & 1) != 0 ? 0 : 1);
								final int carC = 0;
								carStates[carC][4] = (carStates[carC][4] + 1) %
										(animSequences[bet[carC]][1].length * 1);
								final int offsetC = getReelSymbol(bet[carC], 1, carStates[carC][4],
										(carStates[carC][3] & 1) != 0);
								actor.pushInput(carStates[carC][0] + offsetC,
										carStates[carC][1],
										getSymbolAt(bet[carC], 1, carStates[carC][4]),
										carC, (carStates[carC][3] & 1) != 0 ? 0 : 1);
								if (lanePos + 3 > laneOffsets[bet[1]].length - 1) {
									coinsPerLine = 2;
									lanePos = 0;
									step = 5;
								}
							}
							lanePos += 3;
						}
						if (coinsPerLine == 2 &&
								lanePos > screenWidth >> 2) {
							coinsPerLine = 5;
							lanePos = screenWidth - 56;
							step = 5;
						}
						repaint();
						clearKeyStates();
						serviceRepaints();
						// The intro runs at 150 ms per frame.
						while (System.currentTimeMillis() - frameStart < 150L) {
							try {
								Thread.yield();
							} catch (Exception ex3) {
							}
						}
						// The intro ends once stage 5 reaches the screen width. Mode 39 comes
						// first when bonusPending was set.
						if (lanePos >= screenWidth && coinsPerLine == 5) {
							if (gameMode != 1) {
								soundPlayer.playTrack(Menu.CUE_WIN);
							}
							elapsedMs = 0L;
							layoutMenu(0);
							cameraX = carStates[0][0];
							cameraY = carStates[0][1];
							lanePos = 0;
							if (bonusPending) {
								mode = 39;
							} else {
								mode = 30;
							}
							bonusPending = false;
							break;
						}
					}
				}

				long frameStart = System.currentTimeMillis();
				actor.clearQueues();
				if (gameMode == 0) {
					syncSavedGame(0);
				}
				if (gameMode == 4) {
					// Mode 4 restarts the clock every frame, so its limit never runs out.
					elapsedBase = System.currentTimeMillis();
				}
				soundPlayer.update(bet[0]);
				// This is true for the whole second whose count is a multiple of 32, so the
				// offsets are re-rolled on every frame of that second.
				if ((elapsedSeconds() & 0x1fL) == 0L) {
					scheduleAiAction();
				}
				// input of the computer-controlled side
				int hold = 0;
				// The AI below reads the player's current keys from here; the player's own input
				// is assigned again further down.
				carStates[0][2] = getKeyStateMask();
				int pad = 0;
				// pickMoveInRange maps the horizontal gap to an attack, or to -1.
				final int slot = pickMoveInRange(
						Math.abs(carStates[1][0] - carStates[0][0]));
				final boolean inZone = elapsedSeconds() > nextActionTime &&
						elapsedSeconds() < nextActionTime + actionDelay;
				if (slot != -1) {
					if (carStates[1][0] < carStates[0][0]) {
						carStates[1][3] |= 1;
					} else {
						carStates[1][3] &= ~1;
					}
					// The shift binds looser than the additions, so this is (5 - type + 1) << 2.
					// Type 2 gives 16 ticks between attempts, and difficulty 1 replaces the gap
					// with 2.
					int gap = 5 - carTypes[bet[1]] + 1 << 2;
					if (difficulty == 1) {
						gap = 2;
					}
					if ((carStates[1][13] % gap == 0 ||
							carStates[0][5] == 1 &&
									difficulty == 1 ||
							difficulty == 1 &&
									inZone) &&
							canEngage(carStates[0][3], carStates[1][3]) &&
							gameMode != 1) {
						hold = 16;
						carStates[1][5] = slot;
					}
				} else if (carStates[1][0] < carStates[0][0]) {
					// Input 0x2 walks toward larger x and 0x8 toward smaller x (see the walking
					// code), so these close the gap.
					hold = 2;
				} else if (carStates[1][0] > carStates[0][0]) {
					hold = 8;
				}
				if (hold == 8 || hold == 2 ||
						slot == -1) {
					int gap = 5;
					if (difficulty == 0) {
						gap <<= 1;
					}
					// Jumps (input 1) every gap ticks, 10 on difficulty 0, and only while the
					// whole jump word is 0.
					if (carStates[1][13] % gap == 0 &&
							carStates[1][6] >> 16 == 0) {
						hold = 1;
					}
				}
				// Attacks in mid-jump when stageA is 5.
				if (carStates[1][6] >> 24 > 0 &&
						(carStates[1][3] & 0x20) != 0 &&
						carStates[1][6] >> 24 == 5) {
					hold = 16;
				}
				if (carStates[0][9] < 100) {
					// Backs away during the retreat window, and drops the retreat as soon as the
					// computer leaves the visible area.
					if (elapsedSeconds() > brakeZoneStart &&
							elapsedSeconds() <
									brakeZoneStart + brakeZoneWidth) {
						hold = carStates[1][0] < carStates[0][0] ? 8 : 2;
						if (carStates[1][0] - actor.scrollX < 0 ||
								carStates[1][0] - actor.scrollX >
										screenWidth) {
							brakeZoneStart = 0;
							hold = 0;
						}
					} else if (carStates[1][0] < carStates[0][0]) {
						// The computer halts when the player walks toward it within 70 px. It
						// always does so on difficulty 0, and otherwise only when no attack
						// reaches.
						if ((carStates[0][2] & 0x2) != 0 &&
								Math.abs(carStates[1][0] -
										carStates[0][0]) < 70) {
							if (difficulty == 0) {
								hold = 0;
							} else if (slot == -1) {
								hold = 0;
							}
						}
					} else if (carStates[1][0] > carStates[0][0] &&
							(carStates[0][2] & 0x8) != 0 &&
							Math.abs(carStates[1][0] -
									carStates[0][0]) < 70) {
						if (difficulty == 0) {
							hold = 0;
						} else if (slot == -1) {
							hold = 0;
						}
					}
					// While the player attacks within four bar widths, the computer spins (64)
					// three frames before the frame findDuplicateIndex reports. Attack 8 adds
					// input 4; attack 9 makes it jump instead.
					if ((carStates[0][3] & 0x4) != 0 &&
							carStates[1][6] >> 16 == 0 &&
							Math.abs(carStates[1][0] - carStates[0][0]) <
									barWidths[0] << 2) {
						int gapB = 5 - carTypes[bet[1]] + 5;
						if (difficulty == 0) {
							gapB <<= 1;
						}
						if ((carStates[1][13] % gapB == 0
								||
								slot == -1) &&
								(carStates[1][3] & 0x8) == 0 &&
								(carStates[1][3] & 0x100) == 0 &&
								(carStates[1][3] & 0x4) == 0 &&
								(carStates[1][3] & 0x10) == 0 &&
								findDuplicateIndex(bet[0],
										carStates[0][5]) - carStates[0][4] ==
										3) {
							hold = 64;
							if (carStates[0][5] == 8) {
								hold |= 4;
							}
							if (carStates[0][5] == 9) {
								hold = 1;
							}
							carStates[1][4] = 0;
						}
					}
					// After being hit or while attacking, on frame 1 there is a one in four chance
					// that a retreat window opens a second later.
					if (((carStates[1][3] & 0x8) != 0 ||
							(carStates[1][3] & 0x4) != 0) &&
							carStates[1][4] == 1 &&
							(nextRandom() & 3) == 0) {
						brakeZoneStart = (int) (elapsedSeconds() + 1L);
					}
				}

				// && binds before ||. The computer gets no input while the player is being hit at
				// 5 health or less, or once time is up.
				if (carStates[0][7] <= 5 &&
						(carStates[0][3] & 0x8) != 0 ||
						System.currentTimeMillis() - elapsedBase >
								remaining) {
					carStates[1][2] = 0;
				} else {
					carStates[1][2] = hold;
				}
				// A spin is dropped when the computer is far from the player during the player's
				// cooldown.
				if (Math.abs(carStates[1][0] - carStates[0][0]) >
						barWidths[0] &&
						cooldownTicks > 0 &&
						(carStates[1][3] & 0x4) == 0 && (hold & 0x40) != 0 &&
						hold != 1) {
					carStates[1][2] = 0;
				}
				// While a push-back is pending, both sides get input 0x8.
				if (penaltyTimer > 0) {
					carStates[1][2] = 8;
				}
				if (hold == 16) {
					laneBoostTimers[1] = commandIndex;
				}
				if (gameMode == 1) {
					carStates[1][2] = 0;
				}
				// Special move (1024) only during one second in every eight, with full heat, the
				// player's gauge below 100 and within 50 px.
				if (carStates[1][17] >= 100 && (elapsedSeconds() & 7L) == 0L &&
						carStates[0][9] < 100 &&
						Math.abs(carStates[1][0] - carStates[0][0]) < 50) {
					carStates[1][2] = 1024;
				}
				counters[0] = getKeyStateMask();
				// The same rule applies to the player, except that the time limit is ignored in
				// the tutorial.
				if (carStates[1][7] <= 5 &&
						(carStates[1][3] & 0x8) != 0 ||
						System.currentTimeMillis() - elapsedBase > remaining &&
								gameMode != 1) {
					carStates[0][2] = 0;
				} else {
					carStates[0][2] = counters[0];
				}
				if (isFlashing) {
					carStates[1][2] = 0;
				}

				// Side 1 is processed first, so side 0's camera and hit checks see side 1's new
				// position in the same frame.
				for (int car = carStates.length - 1; car > -1; car--) {
					final int[] state = carStates[car];
					int x = state[0];
					int y = state[1];
					int anim = state[5];
					int frame = state[4];
					int tick = state[13];
					int heat = state[17];
					int waitTicks = state[11];
					int lastHitTime = state[14];
					int hitCount = state[15];
					int hitStreak = state[16];
					byte hp = (byte) state[7];
					byte hitFlag = (byte) state[8];
					byte stageA = (byte) (state[6] >> 24);
					byte stageB = (byte) (state[6] >> 16);
					boolean movingLeft = (state[3] & 0x1) != 0;
					int facing = (state[3] & 0x2) != 0 ? 1 : 0;
					int lockedEvent = (state[3] & 0x4) != 0 ? 1 : 0;
					int leftInput = (state[3] & 0x8) != 0 ? 1 : 0;
					int spinning = (state[3] & 0x10) != 0 ? 1 : 0;
					int accelerating = (state[3] & 0x20) != 0 ? 1 : 0;
					int brakeFlag = (state[3] & 0x40) != 0 ? 1 : 0;
					int finishing = (state[3] & 0x100) != 0 ? 1 : 0;
					int stalled = (state[3] & 0x80) != 0 ? 1 : 0;
					int inputMask = state[2];
					// The addition happens before the mask, so the tick wraps from 65535 to 0.
					final int nextTick = tick + 1 & 0xFFFF;
					// A special move rewinds recording to row 0 and marks row 0 as this side's
					// attack start, so a replay shows it from its beginning.
					if (inputMask == 1024 &&
							(state[3] == 1 ||
									state[3] == 0 ||
									brakeFlag != 0) &&
							heat >= 100 &&
							carStates[1 - car][9] < 100 &&
							(carStates[1 - car][3] & 0x80) == 0 &&
							(carStates[1 - car][3] & 0x100) == 0) {
						brakeFlag = 0;
						commandIndex = 0;
						laneBoostTimers[car] = commandIndex;
						stalled = 1;
						frame = 0;
					}
					// While either side performs its special move, both lose all input and move
					// flags.
					if (stalled != 0 ||
							(carStates[1 - car][3] & 0x80) != 0) {
						inputMask = 0;
						lockedEvent = 0;
						spinning = 0;
						facing = 0;
						accelerating = 0;
						brakeFlag = 0;
					}
					// Post-decrement: a pending push-back moves the player 15 px for one frame
					// only, since the timer is then zeroed.
					if (car == 0 &&
							penaltyTimer-- > 0) {
						inputMask = 8;
						x -= 15;
						penaltyTimer = 0;
					}
					if (car == 1 &&
							opponentPenalty-- > 0) {
						inputMask = 2;
					}
					if (hp == carStates[1 - car][7] &&
							hp == 30) {
						delayTicks = 50;
					}
					// While the opponent's gauge is full, this side has no input. 50 idle frames
					// take 50 off that gauge.
					if (carStates[1 - car][9] >= 100) {
						if (anim == 1) {
							++hitStreak;
						}
						inputMask = 0;
						if (hitStreak >= 50) {
							carStates[1 - car][9] -= 50;
							hitStreak = 0;
						}
					}
					int drawDx = 0;
					int drawDy = 0;
					int var_pressed_up = (inputMask & 0x8) != 0 ? 1 : 0;
					int var_pressed_down = (inputMask & 0x2) != 0 ? 1 : 0;
					final int var_pressed_slow = (inputMask & 0x4) != 0 ? 1 : 0;
					final int var_pressed_right = (inputMask & 0x1) != 0 ? 1 : 0;
					final int var_pressed_acceleration = (inputMask & 0x80) != 0 ? 1 : 0;
					final int var_pressed_boost = (inputMask & 0x100) != 0 ? 1 : 0;
					int frameId = state[10];
					int boostGauge = state[9];
					int directionFlag = movingLeft ? 0 : 1;
					final byte laneCar = bet[car];
					if (car == 0) {
						// The camera eases toward side 0 by half the remaining distance when more
						// than 5 px away, then snaps. With bit 0 clear the target is half a screen
						// further. A dx of 40 moves 20, then 10, then 5, and the last 5 px snap.
						int dx = x - cameraX;
						if (!movingLeft) {
							dx -= screenWidth >> 1;
						}
						cameraY = 20;
						if (dx != 0) {
							final int move = Math.abs(dx) > 5 ? dx >> 1 :
									dx;
							cameraX += move;
						}
						if (flashTimer > 0) {
							--flashTimer;
							cameraY -= nextRandom() % 5 *
									((nextRandom() / 17 & 1) == 0 ? 1 :
											-1);
						}
						actor.scrollTo(cameraX - (screenWidth >> 2), cameraY);
					}
					if (var_pressed_slow != 0 &&
							brakeFlag == 0) {
						inputMask &= ~4;
						brakeFlag = 1;
					}
					// A jump starts only from the ground (stageB below 1) with no other action.
					// With the brake on, the key cancels the brake instead.
					if (var_pressed_right != 0 &&
							leftInput == 0 &&
							finishing == 0 &&
							accelerating == 0 && stageB < 1 &&
							lockedEvent == 0) {
						inputMask &= ~1;
						if (brakeFlag == 0) {
							++stageB;
							if (gameMode != 1 || menuIndex > 1) {
								frame = 0;
							}
							stageA = 0;
							accelerating = 1;
						} else {
							clearKeyStates();
							brakeFlag = 0;
						}
					}
					if (((inputMask & 0x10) != 0 &&
							accelerating == 0 ||
							(inputMask & 0x10) != 0 && accelerating != 0 &&
									stageA > 4 && stageA < 7 ||
							(inputMask & 0x200) != 0 ||
							var_pressed_boost != 0 ||
							var_pressed_acceleration != 0) &&
							lockedEvent == 0 && leftInput == 0 &&
							finishing == 0 && spinning == 0) {
						boolean flagOk = true;
						// The computer's attack was chosen earlier into slot 5; anything outside
						// 8-16 becomes 10.
						if (car == 1) {
							if (anim < 8 || anim > 16) {
								anim = 10;
							}
						} else {
							if ((inputMask & 0x10) == 0 &&
									var_pressed_acceleration == 0 || gameMode == 1) {
								if (gameMode != 1) {
									anim = 13;
									if (var_pressed_up != 0) {
										anim = 14;
									}
									if (var_pressed_down != 0) {
										anim = 15;
									}
									if (codes[car][3] == codes[car][2] &&
											codes[car][2] == codes[car][1] &&
											codes[car][1] == codes[car][0]) {
									}
									if (var_pressed_boost != 0) {
										final int found = pickNextSymbol(1);
										if (found != -1) {
											anim = found;
										} else {
											flagOk = false;
										}
									}
									if (brakeFlag != 0) {
										anim = 9;
									}
								}
							} else {
								anim = 10;
								if (var_pressed_up != 0) {
									anim = 11;
								}
								if (var_pressed_down != 0) {
									anim = 12;
								}
								if (codes[car][3] == codes[car][2] &&
										codes[car][2] == codes[car][1] &&
										codes[car][1] == codes[car][0]) {
								}
								if (var_pressed_acceleration != 0) {
									final int found = pickNextSymbol(0);
									if (found != -1) {
										anim = found;
									} else {
										flagOk = false;
									}
								}
								if (brakeFlag != 0) {
									anim = 8;
								}
							}
							// Shifts the last four key codes so that index 0 is the newest.
							if (lastKeyCode != 0) {
								for (int shift = 3; shift > 0; shift--) {
									codes[0][shift] = codes[0][shift - 1];
								}
								codes[0][0] = (byte) lastKeyCode;
							}
							if ((carStates[1][3] & 0x8) == 0 ||
									carStates[1][7] >= 5) {
								laneBoostTimers[0] = commandIndex;
							}
						}
						// One attack per jump: stageB 1 becomes 2, and the attack is 16.
						if (stageB == 1 &&
								gameMode != 1) {
							anim = 16;
							stageB = 2;
						}
						if (gameMode == 1 &&
								stageB != 2) {
							anim = 1;
						}
						if (flagOk) {
							hitFlag = 0;
							if (gameMode != 1) {
								frame = -1;
							}
							lockedEvent = 1;
							boolean extraCheck = false;
							// On difficulty 1, after more than 5 counted hits, one attack making
							// up over half of them triggers a counter. Slot 0 is not checked.
							if (difficulty == 1 &&
									car == 0 &&
									counter2 > 5) {
								for (int slotIdx = laneHits.length - 1;
										slotIdx > 0; slotIdx--) {
									if (laneHits[slotIdx] >
											counter2 >> 1) {
										extraCheck = true;
									}
								}
							}
							// A counter also follows three equal attacks in a row by the player.
							if (car == 0 &&
									gameMode != 1 &&
									(laneComboCount == 3 &&
											anim == laneHistory[2] ||
											extraCheck)) {
								if (laneComboCount == 3 && car == 0 &&
										difficulty == 1) {
									laneComboCount = 0;
								}
								laneHits = new int[9];
								counter2 = 0;
								if (carStates[0][9] < 100) {
									final int absDist = Math.abs(
											x - carStates[1][0]);
									if (canEngage(4,
											carStates[1][3]) &&
											absDist < 120) {
										int hitDist = findCounterMove(
												anim - 8, x, carStates[1][0]);
										// Moves the computer 8 px per try, the way the player's
										// bit 0 points, until findCounterMove returns something
										// other than -1.
										while (hitDist == -1) {
											carStates[1][0] += !movingLeft ? 8 :
													-8;
											hitDist = findCounterMove(
													anim - 8, x, carStates[1][0]);
										}
										// 16 makes the computer jump; any other result starts that
										// attack from frame 0.
										if (hitDist == 16) {
											laneBoostTimers[1] = commandIndex;
											carStates[1 - car][3] |= 0x20;
										} else {
											laneBoostTimers[1] = commandIndex;
											hitFlag = 1;
											carStates[1 - car][3] |= 0x4;
											carStates[1 - car][5] = hitDist;
											carStates[1 - car][4] = 0;
											carStates[1 - car][8] = 0;
										}
									}
								}
							}
							if (car == 0) {
								// 30 frames on difficulty 0, 10 on difficulty 1.
								cooldownTicks = 30 - difficulty * 20;
								clearKeyStates();
							}
						}
						var_pressed_down = 0;
						var_pressed_up = 0;
					}
					if (car == 0 && cooldownTicks > 0) {
						--cooldownTicks;
					}
					if ((inputMask & 0x40) != 0 &&
							spinning == 0 && leftInput == 0 &&
							lockedEvent == 0 &&
							stageB == 0 && finishing == 0) {
						spinning = 1;
						if (gameMode != 1 || menuIndex > 0) {
							frame = 0;
						}
						clearKeyStates();
					}
					if (gameMode == 1) {
						// tutorial: each step unlocks more moves
						laneComboCount = 0;
						messageTimer = 0;
						// The tutorial pins health at 100 and gauges and heat at 0 every frame,
						// and restarts the clock, so its fights never end.
						carStates[0][7] = 100;
						carStates[1][7] = 100;
						carStates[0][9] = 0;
						carStates[1][9] = 0;
						carStates[0][17] = 0;
						carStates[1][17] = 0;
						laneComboCount = 0;
						elapsedBase = System.currentTimeMillis();
						if (keyStates[13] == 1 &&
								menuIndex < 12) {
							final int nextMenu;
							menuIndex = (nextMenu = (menuIndex < 12 ?
									(menuIndex + 1) :
									0));
							clearKeyStates();
							carStates[0][4] = 0;
							carStates[1][4] = 0;
							carStates[0][3] = 1;
							accelerating = 0;
							leftInput = 0;
							stalled = 0;
							lockedEvent = 0;
							brakeFlag = 0;
							spinning = 0;
							var_pressed_up = 0;
							var_pressed_down = 0;
						}
						if (menuIndex == 0) {
							accelerating = 0;
							leftInput = 0;
							stalled = 0;
							lockedEvent = 0;
							brakeFlag = 0;
							spinning = 0;
						} else if (menuIndex == 1) {
							leftInput = 0;
							stalled = 0;
							lockedEvent = 0;
							brakeFlag = 0;
							spinning = 0;
						} else if (menuIndex == 2) {
							leftInput = 0;
							stalled = 0;
							lockedEvent = 0;
							brakeFlag = 0;
						} else if (menuIndex == 3) {
							leftInput = 0;
							stalled = 0;
							lockedEvent = 0;
						} else if (menuIndex == 4) {
							if (car == 0) {
								leftInput = 0;
								stalled = 0;
							}
							if (accelerating != 0) {
								lockedEvent = 0;
							}
							if (brakeFlag != 0 &&
									lockedEvent != 0 &&
									anim == 1) {
								anim = 8;
								frame = -1;
							}
							if (brakeFlag == 0 ||
									codes[car][0] == 55) {
								lockedEvent = 0;
							}
						} else if (menuIndex == 5) {
							if (car == 0) {
								leftInput = 0;
								stalled = 0;
							}
							if (accelerating != 0) {
								lockedEvent = 0;
							}
							if (brakeFlag != 0 &&
									lockedEvent != 0 &&
									anim == 1) {
								if (codes[car][0] == 53) {
									anim = 8;
									frame = -1;
								} else if (codes[car][0] == 55) {
									anim = 9;
									frame = -1;
								} else {
									lockedEvent = 0;
								}
							} else if (anim == 1) {
								lockedEvent = 0;
							}
						} else if (menuIndex == 6) {
							if (car == 0) {
								leftInput = 0;
								stalled = 0;
							}
							if (accelerating != 0) {
								lockedEvent = 0;
							}
							if (brakeFlag != 0 &&
									lockedEvent != 0 &&
									anim == 1) {
								if (codes[car][0] == 53) {
									anim = 8;
									frame = -1;
								} else if (codes[car][0] == 55) {
									anim = 9;
									frame = -1;
								} else {
									lockedEvent = 0;
								}
							} else if (codes[car][0] == 53 &&
									lockedEvent != 0 &&
									anim == 1) {
								anim = 10;
								frame = -1;
							} else if (anim == 1) {
								lockedEvent = 0;
							}
						} else if (menuIndex == 7) {
							if (var_pressed_up != 0) {
								reelWaitA = 0;
							}
							if (car == 0) {
								leftInput = 0;
								stalled = 0;
							}
							if (accelerating != 0) {
								lockedEvent = 0;
							}
							if (brakeFlag != 0 &&
									lockedEvent != 0 &&
									anim == 1) {
								if (codes[car][0] == 53) {
									anim = 8;
									frame = -1;
								} else if (codes[car][0] == 55) {
									anim = 9;
									frame = -1;
								} else {
									lockedEvent = 0;
								}
							} else if (codes[car][0] == 53 &&
									lockedEvent != 0 &&
									anim == 1) {
								if (reelWaitA < 15) {
									reelWaitA = 12;
									anim = 11;
								} else {
									anim = 10;
								}
								frame = -1;
							} else if (codes[car][0] == 55 &&
									anim == 1) {
								lockedEvent = 0;
							}
							++reelWaitA;
						} else if (menuIndex == 8) {
							if (var_pressed_down != 0) {
								reelWaitB = 0;
								reelWaitA = 15;
							}
							if (var_pressed_up != 0) {
								reelWaitA = 0;
								reelWaitB = 15;
							}
							if (car == 0) {
								leftInput = 0;
								stalled = 0;
							}
							if (accelerating != 0) {
								lockedEvent = 0;
							}
							if (brakeFlag != 0 &&
									lockedEvent != 0 &&
									anim == 1) {
								if (codes[car][0] == 53) {
									anim = 8;
									frame = -1;
								} else if (codes[car][0] == 55) {
									anim = 9;
									frame = -1;
								} else {
									lockedEvent = 0;
								}
							} else if (codes[car][0] == 53 &&
									lockedEvent != 0 &&
									anim == 1) {
								anim = 10;
								if (reelWaitA < 15) {
									reelWaitA = 12;
									anim = 11;
								}
								if (reelWaitB < 15) {
									reelWaitB = 12;
									anim = 12;
								}
								frame = -1;
							} else if (codes[car][0] == 55 &&
									anim == 1) {
								lockedEvent = 0;
							}
							++reelWaitA;
							++reelWaitB;
						} else if (menuIndex == 9) {
							if (car == 0) {
								leftInput = 0;
								stalled = 0;
							}
							if (accelerating != 0) {
								lockedEvent = 0;
							}
							if (var_pressed_down != 0) {
								reelWaitB = 0;
								reelWaitA = 15;
							}
							if (var_pressed_up != 0) {
								reelWaitA = 0;
								reelWaitB = 15;
							}
							if (brakeFlag != 0 &&
									lockedEvent != 0 &&
									anim == 1) {
								if (codes[car][0] == 53) {
									anim = 8;
									frame = -1;
								} else if (codes[car][0] == 55) {
									anim = 9;
									frame = -1;
								} else {
									lockedEvent = 0;
								}
							} else if (codes[car][0] == 53 &&
									lockedEvent != 0 &&
									anim == 1) {
								anim = 10;
								if (reelWaitA < 15) {
									reelWaitA = 12;
									anim = 11;
								}
								if (reelWaitB < 15) {
									reelWaitB = 12;
									anim = 12;
								}
								frame = -1;
							} else if (codes[car][0] == 55 &&
									lockedEvent != 0 &&
									anim == 1) {
								anim = 13;
								frame = -1;
							} else if (anim == 1) {
								lockedEvent = 0;
							}
							++reelWaitA;
							++reelWaitB;
						} else if (menuIndex == 10) {
							if (car == 0) {
								leftInput = 0;
								stalled = 0;
							}
							if (accelerating != 0) {
								lockedEvent = 0;
							}
							if (var_pressed_down != 0) {
								reelWaitB = 0;
								reelWaitA = 15;
							}
							if (var_pressed_up != 0) {
								reelWaitA = 0;
								reelWaitB = 15;
							}
							if (brakeFlag != 0 &&
									lockedEvent != 0 &&
									anim == 1) {
								if (codes[car][0] == 53) {
									anim = 8;
									frame = -1;
								} else if (codes[car][0] == 55) {
									anim = 9;
									frame = -1;
								} else {
									lockedEvent = 0;
								}
							} else if (codes[car][0] == 53 &&
									lockedEvent != 0 &&
									anim == 1) {
								anim = 10;
								if (reelWaitA < 15) {
									reelWaitA = 12;
									anim = 11;
								}
								if (reelWaitB < 15) {
									reelWaitB = 12;
									anim = 12;
								}
								frame = -1;
							} else if (codes[car][0] == 55 &&
									lockedEvent != 0 &&
									anim == 1) {
								anim = 13;
								if (reelWaitA < 15) {
									reelWaitA = 12;
									anim = 14;
								}
								frame = -1;
							} else if (anim == 1) {
								lockedEvent = 0;
							}
							++reelWaitA;
							++reelWaitB;
						} else if (menuIndex == 11) {
							if (car == 0) {
								leftInput = 0;
								stalled = 0;
							}
							if (accelerating != 0) {
								lockedEvent = 0;
							}
							if (var_pressed_down != 0) {
								reelWaitB = 0;
								reelWaitA = 15;
							}
							if (var_pressed_up != 0) {
								reelWaitA = 0;
								reelWaitB = 15;
							}
							if (brakeFlag != 0 &&
									lockedEvent != 0 &&
									anim == 1) {
								if (codes[car][0] == 53) {
									anim = 8;
									frame = 0;
								} else if (codes[car][0] == 55) {
									anim = 9;
									frame = -1;
								} else {
									lockedEvent = 0;
								}
							} else if (codes[car][0] == 53 &&
									lockedEvent != 0 &&
									anim == 1) {
								anim = 10;
								if (reelWaitA < 15) {
									reelWaitA = 12;
									anim = 11;
								}
								if (reelWaitB < 15) {
									reelWaitB = 12;
									anim = 12;
								}
								frame = -1;
							} else if (codes[car][0] == 55 &&
									lockedEvent != 0 &&
									anim == 1) {
								anim = 13;
								if (reelWaitA < 15) {
									reelWaitA = 12;
									anim = 14;
								} else if (reelWaitB < 15) {
									reelWaitB = 12;
									anim = 15;
								}
								frame = -1;
							}
							if (anim == 1) {
								lockedEvent = 0;
							}
							++reelWaitA;
							++reelWaitB;
						} else if (menuIndex == 12) {
							if (car == 0) {
								leftInput = 0;
								stalled = 0;
							}
							if (var_pressed_down != 0 &&
									accelerating == 0) {
								reelWaitB = 0;
								reelWaitA = 15;
							}
							if (var_pressed_up != 0 &&
									accelerating == 0) {
								reelWaitA = 0;
								reelWaitB = 15;
							}
							if (accelerating != 0 &&
									lockedEvent != 0 &&
									anim == 1) {
								if (codes[car][0] == 55) {
									if (stageB == 1) {
										stageB = 2;
										anim = 16;
										frame = -1;
									}
								}
							} else if (brakeFlag != 0 &&
									lockedEvent != 0 &&
									anim == 1) {
								if (codes[car][0] == 53) {
									anim = 8;
									frame = -1;
								} else if (codes[car][0] == 55) {
									anim = 9;
									frame = -1;
								} else {
									lockedEvent = 0;
								}
							} else if (codes[car][0] == 53 &&
									lockedEvent != 0 &&
									anim == 1) {
								anim = 10;
								if (reelWaitA < 15) {
									reelWaitA = 12;
									anim = 11;
								}
								if (reelWaitB < 15) {
									reelWaitB = 12;
									anim = 12;
								}
								frame = -1;
							} else if (codes[car][0] == 55 &&
									lockedEvent != 0 &&
									anim == 1) {
								anim = 13;
								if (reelWaitA < 15) {
									reelWaitA = 12;
									anim = 14;
								} else if (reelWaitB < 15) {
									reelWaitB = 12;
									anim = 15;
								}
								frame = -1;
							}
							if (anim == 1) {
								lockedEvent = 0;
							}
							++reelWaitA;
							++reelWaitB;
						}
					}
					if (var_pressed_up == 0 && var_pressed_down == 0 ||
							leftInput != 0 ||
							lockedEvent != 0 ||
							spinning != 0 ||
							finishing != 0) {
						if (var_pressed_up == 0 && var_pressed_down == 0) {
							facing = 0;
						}
					} else {
						// walking
						brakeFlag = 0;
						boolean moveCheck = false;
						if (!movingLeft &&
								var_pressed_down != 0 &&
								stageB > 0) {
							var_pressed_down = 0;
						}
						if (movingLeft &&
								var_pressed_up != 0 &&
								stageB > 0) {
							var_pressed_up = 0;
						}
						// For laneCar 0, walking away skips the start-up frames. Row 2 of
						// animSequences is the start-up, row 3 the walk toward the opponent and
						// row 4 the walk away.
						if (laneCar == 0 &&
								(x < carStates[1 - car][0] &&
										var_pressed_up != 0 ||
										x > carStates[1 - car][0] &&
												var_pressed_down != 0) &&
								frame <
										animSequences[laneCar][2].length *
												1) {
							frame = animSequences[laneCar][2].length *
									1;
						}
						int cmdA;
						if (frame <
								animSequences[laneCar][2].length * 1) {
							cmdA = 2;
							frameId = getSymbolAt(laneCar, cmdA, frame);
							drawDx = getReelSymbol(laneCar, cmdA, frame, movingLeft);
						} else {
							cmdA = 3;
							if (x < carStates[1 - car][0] &&
									var_pressed_up != 0 ||
									x > carStates[1 - car][0] &&
											var_pressed_down != 0) {
								cmdA = 4;
							}
							frameId = getSymbolAt(laneCar, cmdA,
									frame -
											animSequences[laneCar][2].length *
													1);
						}
						++frame;
						// facing is set when the start-up ends. Running past the loop wraps to the
						// loop start, not to the start-up.
						if (frame == animSequences[laneCar][2].length *
								1) {
							facing = 1;
						} else if (frame >
								animSequences[laneCar][cmdA].length *
										1 +
										animSequences[laneCar][2].length *
												1) {
							frame = animSequences[laneCar][2].length * 1;
						}
						if (x > carStates[1 - car][0] &&
								var_pressed_up != 0 &&
								stageB == 0) {
							movingLeft = false;
						}
						if (x < carStates[1 - car][0] &&
								var_pressed_down != 0 &&
								stageB == 0) {
							movingLeft = true;
						}
						// Pixels per frame: 10 in a jump, 2 for the player during start-up, 4
						// otherwise.
						int holdCount =
								accelerating != 0 ?
										10 :
										facing == 0 && car != 1 ? 2 : 4;
						if (var_pressed_up != 0) {
							// Steps one pixel at a time and stops at contact from isNear, unless
							// the step leads away from the opponent.
							while (holdCount-- > 0 &&
									(!isNear(x, y,
											carStates[1 - car][0],
											carStates[1 - car][1]) ||
											x <
													carStates[1 - car][0])) {
								--x;
							}
						}
						if (var_pressed_down != 0) {
							while (holdCount-- > 0 &&
									(!isNear(x, y,
											carStates[1 - car][0],
											carStates[1 - car][1]) ||
											x >
													carStates[1 - car][0])) {
								++x;
							}
						}
						// Leftover steps mean the walk was blocked, so the walk animation
						// restarts.
						if (holdCount > 0) {
							frame = 0;
							facing = 0;
						}
					}
					if (lockedEvent != 0 &&
							spinning == 0) {
						// attack in progress
						++frame;
						frameId = getSymbolAt(laneCar, anim, frame);
						directionFlag = extraOffset(anim, frame);
						if (bet[car] == 0 && anim == 15 &&
								frameId == 39 ||
								anim == 9 && frameId == 59) {
							directionFlag = 4;
						}
						if (bet[car] == 2 &&
								(frameId == 31 ||
										frameId == 32)) {
							drawDy = 15;
						}
						if (bet[car] == 1 &&
								frameId == 37) {
							drawDy = 38;
						}
						if (!movingLeft) {
							directionFlag = 1 - directionFlag;
						}
						drawDx = getReelSymbol(laneCar, anim, frame,
								movingLeft);
						// The hit is tested on the first of two equal consecutive frames. hitFlag
						// then blocks further hits from the same attack.
						if (frameId !=
								getSymbolAt(
										laneCar, anim,
										frame -
												1) &&
								frame % 1 == 0 &&
								frameId ==
										getSymbolAt(
												laneCar,
												anim,
												frame +
														1) &&
								hitFlag == 0) {
							if (anim == 12) {
								++frame;
							}
							// dx is the gap from the attack frame's front (half its extent toward
							// the facing) to the opponent, sign-flipped when bit 0 is set. Any
							// value below 20, negative ones too, is a hit.
							int dx =
									x + drawDx +
											(actor.getExtent(car, frameId) *
													(!movingLeft ? -1 : 1)
													>> 1) -
											carStates[1 - car][0];
							if (movingLeft) {
								dx *= -1;
							}
							if ((dx < 20 ||
									Math.abs(dx) < 20) &&
									(carStates[1 - car][3] & 0x8) == 0 &&
									(carStates[1 - car][3] & 0x100) == 0) {
								// Attack 9 against a jumping opponent deals nothing; it only
								// empties this side's full gauge.
								if (anim == 9 &&
										(carStates[1 - car][3] & 0x20) !=
												0) {
									if (boostGauge >= 100) {
										boostGauge = 0;
									}
								} else {
									if (car == 0 &&
											difficulty == 1) {
										++laneHits[anim - 8];
										++counter2;
									}
									if (car == 0) {
										laneHistory[laneComboCount] =
												anim;
										if (laneComboCount > 0) {
											if (laneHistory[laneComboCount] !=
													laneHistory[laneComboCount -
															1]) {
												laneComboCount = 0;
											} else if (laneComboCount < 3) {
												++laneComboCount;
											}
										} else {
											++laneComboCount;
										}
									}
									// A spinning opponent blocks the hit. Attack 9 always gets
									// through, and attack 8 gets through unless the opponent also
									// has the brake flag.
									boolean bounce =
											(carStates[1 - car][3] &
													0x10) != 0;
									if (bounce &&
											anim == 8 &&
											(carStates[1 - car][3] &
													0x40) == 0) {
										bounce = false;
									}
									if (bounce &&
											anim == 9) {
										bounce = false;
									}
									hitFlag = 1;
									carStates[1 - car][4] = 0;
									carStates[1 - car][3] |= 8;
									carStates[1 - car][3] &= ~4;
									carStates[1 - car][6] = 0;
									int damage = damage(anim,
											bet[1 -
													car], bet[1 -
											car]);
									if (bounce) {
										damage = 0;
										carStates[1 - car][5] = 6;
										hitCount = 0;
									} else {
										// A hit less than 2 s after this side's previous hit
										// extends the combo. From the fourth such hit (hitCount
										// above 2), heat rises by 34, so three of them fill it
										// (102, held at 100).
										if (elapsedSeconds() -
												lastHitTime < 2L) {
											lastHitTime =
													(int) elapsedSeconds();
											++hitCount;
										} else {
											lastHitTime =
													(int) elapsedSeconds();
											hitCount = 0;
										}
										enqueueEvent(anim - 8, x + drawDx, y,
												movingLeft ? 0 : 1, laneCar,
												car, frame);
										carStates[1 - car][5] = 17;
										if (anim == 9 ||
												anim == 12 ||
												anim == 15) {
											messageTimer = 10;
											if (car == 0) {
												messageId = 124 +
														nextRandom() / 13 % 3;
											} else {
												messageId = 127 +
														nextRandom() / 13 % 3;
											}
											if ((carStates[1 - car][3] &
													0x20) != 0) {
												carStates[1 - car][3] &= ~0x20;
												carStates[1 - car][5] = 19;
											}
											if (anim == 9) {
												carStates[1 - car][3] &= ~0x20;
												carStates[1 - car][5] = 19;
											}
										}
										if (hitCount > 2) {
											if (heat < 100 &&
													!bounce) {
												heat += 34;
											}
											if (heat >= 100) {
												heat = 100;
												// The first time the player's heat fills during
												// phase 1, play holds in phase 2 with message 147
												// until confirmed. elapsedMs marks the start of the
												// hold.
												if (car == 0 &&
														phase == 1) {
													phase = 2;
													messageTimer = 10;
													messageId = 147;
													elapsedMs = System.currentTimeMillis();
												} else {
													messageTimer = 10;
													messageId = 146;
													extraPoints = hitCount - 2;
												}
											} else {
												messageTimer = 10;
												messageId = 146;
												extraPoints = hitCount - 2;
											}
										}
									}
									// A full gauge is spent on this hit for double damage.
									// Otherwise each hit adds 15 to the gauge and 4 to heat. Seven
									// hits reach 105, which is held at 100.
									if (boostGauge >= 100) {
										hitCount = 0;
										flashScreen = true;
										boostGauge = 0;
										damage <<= 1;
										carStates[1 - car][5] = 19;
										soundPlayer.playEffect(Menu.CUE_BIG);
									} else if (!bounce) {
										soundPlayer.playEffect(anim - 8);
										boostGauge += 15;
										if (boostGauge >= 100) {
											carStates[1 - car][16] = 0;
											boostGauge = 100;
										}
										heat += 4;
										if (heat > 100) {
											heat = 100;
										}
									} else {
										soundPlayer.playEffect(Menu.CUE_MID);
									}
									// Health may go below 0 here; the being-hit code turns 0 or
									// less into a knockdown.
									carStates[1 - car][7] -= damage;
								}
							}
						}
						if (frame ==
								animSequences[laneCar][anim].length *
										1) {
							// && binds before ||. Attacks 11 and 12 always shift x by 6 px when
							// the sides are more than a bar width apart. Attack 10 does so only
							// for side 0 after it landed.
							if ((hitFlag == 1 && car == 0 &&
									anim == 10 ||
									anim == 11 ||
									anim == 12) &&
									Math.abs(x - carStates[1 - car][0]) >
											barWidths[car] && gameMode != 1) {
								x += !movingLeft ? -6 : 6;
							}
							// After each player attack, a coin flip lets a near computer that is
							// not being hit answer with attack 10.
							if (car == 0 &&
									(nextRandom() / 17 & 1) ==
											0
									&& gameMode != 1 &&
									(carStates[1 - car][3] & 0x8) ==
											0 &&
									Math.abs(x - carStates[1 - car][0]) <
											barWidths[car] + 20 &&
									(carStates[1 - car][3] & 0x4) ==
											0 &&
									(carStates[1 - car][3] & 0x100) == 0) {
								carStates[1 - car][8] = 0;
								carStates[1 - car][3] |= 4;
								carStates[1 - car][5] = 10;
								carStates[1 - car][4] = 0;
							}
							frame = 0;
							lockedEvent = 0;
							// Ending an attack within 80 px of scrollLimitX queues a random push-back
							// for the player. The computer gets one when it ends an attack left of
							// half the screen.
							if (car == 0 &&
									actor.scrollLimitX -
											x < 80) {
								penaltyTimer = nextRandom() / 17 % 20;
							}
							if (car == 1 &&
									x < screenWidth >> 1) {
								opponentPenalty = nextRandom() / 17 % 20;
							}
							if (gameMode == 1) {
								reelWaitA = 15;
								reelWaitB = 15;
								anim = 0;
							}
						}
					}
					if (leftInput == 0 &&
							finishing == 0 && spinning == 0 &&
							stalled == 0) {
						if (accelerating != 0) {
							// jump arc
							++stageA;
							// Jump arc by stageA: 2-3 rise dragStep, 4-5 rise a quarter, 6-7 fall
							// a quarter, 8-11 fall dragStep, and 12 ends the jump. The fall is
							// longer than the rise, and the clamp to trackWidth - carWidths[0]
							// stops it at the floor. With dragStep 8 the jump goes 20 px up and 36
							// px down.
							if (stageA >= 2) {
								if (stageA < 4) {
									y -= dragStep;
								} else if (stageA < 6) {
									y -= dragStep >> 2;
								} else if (stageA < 8) {
									y += dragStep >> 2;
								} else if (stageA < 12) {
									y += dragStep;
								} else {
									accelerating = 0;
									stageA = 0;
								}
							}
							if (lockedEvent == 0) {
								frameId = getSymbolAt(laneCar, 5, stageA >> 1);
								drawDx =
										getReelSymbol(
												laneCar, 5, stageA >> 1,
												movingLeft);
							}
							y = actor.clamp(y, 0,
									trackWidth -
											carWidths[0]);
						} else {
							// Falls 10 px per frame; touching the floor clears stageB, which
							// allows the next jump.
							if (y < trackWidth - carWidths[0]) {
								y += 10;
							} else {
								stageB = 0;
							}
							y = actor.clamp(y, 0,
									trackWidth -
											carWidths[0]);
							if (var_pressed_up == 0 &&
									var_pressed_down == 0 &&
									lockedEvent == 0 &&
									leftInput == 0) {
								anim = 1;
								// Idle plays at half speed, or quarter speed while the opponent's
								// gauge is full. frame counts to length << shift and is shifted
								// back. For a length of 4 at half speed, frame runs 0-7 and shows
								// 0-3 twice each.
								final int cycleSize = carStates[1 - car][9] ==
										100 ? 2 : 1;
								frame = (frame + 1) %
										(animSequences[laneCar][1].length * 1 <<
												cycleSize);
								frameId =
										getSymbolAt(
												laneCar, 1, frame >>
														cycleSize);
								drawDx =
										getReelSymbol(
												laneCar, 1, frame >>
														cycleSize, movingLeft);
								if (brakeFlag != 0) {
									frameId = getSymbolAt(laneCar, 7, frame);
									drawDx =
											getReelSymbol(laneCar, 7, frame,
													movingLeft);
								}
							}
							if (stageB > 0 &&
									lockedEvent == 0) {
								frameId = getSymbolAt(laneCar, 5, 0);
							}
						}
					}
					if (leftInput != 0) {
						// being hit
						stageB = 2;
						hitCount = 0;
						accelerating = 0;
						stageA = 0;
						if (frame == 0 &&
								car == 1 &&
								hp <= 5
								&& (elapsedSeconds() & 3L) == 0L) {
							messageTimer = 10;
							messageId = 130;
							if (laneCar == 4) {
								messageId = 131;
							}
						}
						if (hp <= 0) {
							anim = 19;
						} else if (spinning == 0
								&&
								car == 1
								&& gameMode != 1
								&& (carStates[1 - car][3] & 0x80)
										== 0
								&&
								hp > 10
								&& (nextRandom() & 3)
										== 0
								&& frame ==
										2
								&& anim !=
										19
								&& difficulty == 0
								&&
								carStates[0][9] < 100) {
							// On difficulty 0, a computer above 10 health has a one in four chance
							// on frame 2 of a hit to break out with attack 10.
							hitFlag = 0;
							lockedEvent =
									1;
							anim = 10;
							if (gameMode != 1) {
								x -= 10;
							}
							frame = 0;
							leftInput = 0;
						}
						if ((carStates[1 - car][3] & 0x80)
								== 0
								&&
								spinning == 0) {
							// Knockback of (10 - frame) >> 1 px, in the direction given by the
							// attacker's bit 0. Frame 0 moves 5 px. Toward the positive side frame
							// 9 moves 0, toward the negative side it moves -1, because >> rounds
							// down. On difficulty 0 the computer is pushed only while
							// laneComboCount is 1 or less.
							if (difficulty != 0) {
								if (hp > 0 &&
										gameMode != 1) {
									x += (carStates[1 - car][3] & 0x1) ==
											0 ?
											-(10 - frame) >>
													1 :
											10 - frame >> 1;
								}
							} else if ((car == 1 &&
									laneComboCount <= 1 ||
									car == 0) &&
									hp > 0 &&
									gameMode != 1) {
								x +=
										(carStates[1 - car][3] & 0x1) ==
												0 ?
												-(10 - frame) >>
														1 :
												10 - frame >> 1;
							}
						}
						frameId = getSymbolAt(laneCar, anim, frame);
						drawDx = getReelSymbol(laneCar, anim, frame, movingLeft);
						// Post-increment: the check uses the frame just shown. On the last frame,
						// a side above 0 health gets up, or lies down after knockdown 19. At 0
						// health or below it becomes -100, which marks the knockout.
						if (frame++ >=
								animSequences[laneCar][anim].length *
										1 - 1) {
							if (hp > 0) {
								if (anim == 19) {
									finishing = 1;
									waitTicks = 0;
								}
								brakeFlag = 0;
								frame = 0;
								leftInput = 0;
							} else {
								hp = -100;
							}
						}
						if (y <
								trackWidth - carWidths[0]) {
							y += 5;
						} else {
							stageB = 0;
						}
						y = actor.clamp(y, 0,
								trackWidth -
										carWidths[0]);
					}
					if (finishing != 0) {
						// lying on the ground
						anim = 20;
						frameId = getSymbolAt(laneCar, 20, frame);
						drawDx =
								getReelSymbol(laneCar, 20, frame,
										movingLeft);
						// Lying time grows with damage taken. At 40 health the side waits until
						// more than 20 ticks have passed.
						if (waitTicks++ > (100 - hp) / 3) {
							if (frame++ >
									animSequences[laneCar][anim].length *
											1) {
								waitTicks = 0;
								finishing = 0;
								frame = 0;
								// The computer may attack right after getting up, every (6 - type)
								// ticks, times 4 on difficulty 0.
								int gapC =
										5 - carTypes[bet[1]] + 1;
								if (difficulty == 0) {
									gapC <<= 2;
								}
								if (car == 1 &&
										nextTick % gapC == 0 &&
										hp > 10 &&
										carStates[0][9] < 100 &&
										gameMode != 1) {
									anim = 8 + (nextRandom() & 1);
									frame = 1;
									lockedEvent = 1;
									hitFlag = 0;
								}
							}
						} else {
							frameId = getSymbolAt(laneCar, 19, 50);
							drawDx = getReelSymbol(laneCar, 19, 50, movingLeft);
						}
					}
					if (spinning != 0) {
						carStates[1 - car][15] = 0;
						if (leftInput == 0 &&
								frame++ > 4) {
							frame = 0;
							spinning = 0;
						}
						frameId = getSymbolAt(laneCar, brakeFlag != 0 ? 21 : 6,
								leftInput != 0 ? 1 : 0);
						drawDx =
								getReelSymbol(laneCar, brakeFlag != 0 ? 21 : 6,
										leftInput != 0 ? 1 : 0,
										movingLeft);
					}
					if (stalled != 0) {
						// special move
						boostGauge = 0;
						// The special move drains 4 heat per frame, never below 0.
						heat -= 4;
						if (heat < 0) {
							heat = 0;
						}
						frameId = getSymbolAt(laneCar, 22, frame);
						if (bet[car] == 0 &&
								frameId == 39) {
							directionFlag = 4;
						}
						drawDx = getReelSymbol(laneCar, 22, frame, movingLeft);
						final int symbolIdx = findMoveForFrame(laneCar, frameId);
						if (frameId !=
								getSymbolAt(
										laneCar, 22,
										frame -
												1) &&
								frame % 1 == 0 &&
								frameId ==
										getSymbolAt(
												laneCar,
												22,
												frame +
														1)) {
							int dx =
									x + drawDx +
											(actor.getExtent(car, frameId) *
													(!movingLeft ? -1 : 1)
													>> 1) -
											carStates[1 - car][0];
							if (movingLeft) {
								dx *= -1;
							}
							if (dx < 20 ||
									Math.abs(dx) < 20) {
								creditsTotal = 1;
								if (symbolIdx != -1) {
									enqueueEvent(symbolIdx - 8, x + drawDx, y,
											movingLeft ? 0 : 1,
											laneCar, car, 0);
								}
								// The frame that findDuplicateIndex gives for row 22 is the
								// finisher: 15 damage, held at 0, and a knockdown. Earlier contact
								// frames only stagger, except the last frame.
								if (frame + 1 ==
										findDuplicateIndex(laneCar,
												22)) {
									carStates[1 - car][6] = 0;
									carStates[1 - car][3] &= ~0x20;
									cooldownTicks = 10;
									carStates[1 - car][4] = 0;
									carStates[1 - car][3] |= 8;
									carStates[1 - car][3] &= ~4;
									carStates[1 - car][2] = 0;
									carStates[1 - car][5] = 19;
									soundPlayer.playEffect(Menu.CUE_BIG);
									carStates[1 - car][7] -= 15;
									if (carStates[1 - car][7] < 0) {
										carStates[1 - car][7] = 0;
									}
								} else if (frame !=
										animSequences[laneCar][22].length *
												1 -
												1) {
									carStates[1 - car][4] = 0;
									carStates[1 - car][3] |= 8;
									carStates[1 - car][5] = 17;
									soundPlayer.playImpact();
								}
							}
						}
						if (frame++ >=
								animSequences[laneCar][22].length *
										1) {
							frame = 0;
							stalled = 0;
						}
					}
					// Keeps both sides 20 px inside the playable span.
					final int clampedX = actor.clamp(x, actor.mapLeft + 20,
							actor.mapPixelWidth - 20);
					if (hp <= -100) {
						if (commandCount == 0) {
							// The replay starts where the other side last began an attack:
							// laneBoostTimers[1] when side 0 is down, laneBoostTimers[0] when side
							// 1 is. Only the first knockout frame sets this, because commandCount
							// is then nonzero.
							flashState = laneBoostTimers[0];
							if (car == 0) {
								flashState = laneBoostTimers[1];
							}
							commandCount = commandIndex;
						}
						for (byte slotB = 0; slotB < 4; ++slotB) {
							removeEffect(slotB);
						}
					}
					state[16] = hitStreak;
					state[17] = heat;
					state[10] = frameId;
					state[9] = boostGauge;
					state[0] = clampedX;
					state[1] = y;
					state[5] = anim;
					state[13] = nextTick;
					state[4] = frame;
					state[7] = hp;
					state[11] = waitTicks;
					state[8] = hitFlag;
					state[14] = lastHitTime;
					state[15] = hitCount;
					// Packs stageA into bits 24-31 and stageB into bits 16-23, with the low 16
					// bits always cleared. The reads at the top of the loop undo this with >> 24
					// and a byte cast of >> 16. For example, stageA 3 and stageB 2 store
					// 0x03020000.
					state[6] =
							(stageA << 24 & ~0xFFFFFF) +
									(stageB << 16 & 0xFF0000);
					// Rebuilds the flag word from the locals. Each bit must match the mask used
					// when it was read: 1 bit 0, 2 facing, 4 attack in progress, 8 being hit, 16
					// spinning, 32 jumping, 64 brake, 128 special move, 256 lying down. The AI
					// block and the other side's checks test the same masks.
					state[3] =
							(movingLeft ? 1 : 0) |
									(facing != 0 ? 2 : 0) |
									(lockedEvent != 0 ? 4 : 0) |
									(leftInput != 0 ? 8 : 0) |
									(spinning != 0 ? 16 : 0) |
									(accelerating != 0 ? 32 : 0) |
									(brakeFlag != 0 ? 64 : 0) |
									(stalled != 0 ? 128 : 0) |
									(finishing != 0 ? 256 : 0);
					// Row layout: 1, x, y, frame id, side, direction. Rows are recorded only while
					// displayMode is 1.
					if (displayMode == 1) {
						drawCommands[commandIndex][0] = 1;
						drawCommands[commandIndex][1] =
								clampedX + drawDx;
						drawCommands[commandIndex][2] = y + drawDy;
						drawCommands[commandIndex][3] = frameId;
						drawCommands[commandIndex][4] = car;
						drawCommands[commandIndex][5] = directionFlag;
						++commandIndex;
					}
					actor.pushInput(clampedX + drawDx, y + drawDy, frameId, car,
							directionFlag);
				}
				drawEffects();
				// Each fight frame appends two rows, one per side. Past 90 rows, and only while no
				// replay is pending, the oldest 10 rows are dropped. Every stored row index then
				// moves down by 10 so it still points at the same row, which keeps commandIndex, a
				// byte, inside the 100 rows.
				if (commandIndex > 90 &&
						commandCount == 0) {
					for (int row = 0; row < 90; row++) {
						for (int col = 0; col < 6; col++) {
							final int cell = drawCommands[row + 10][col];
							drawCommands[row][col] = cell;
						}
					}
					commandIndex -= 10;
					laneBoostTimers[0] -= 10;
					laneBoostTimers[1] -= 10;
				}
				// Sets up the knockout replay once. Recording stops, the replay ends at the last
				// written row (at most 99), and it starts at flashState. It then skips to just
				// past the first following row whose first cell is -1.
				if (commandCount != 0 &&
						displayMode == 1) {
					displayMode = 2;
					commandCount = commandIndex > 99 ? (byte) 99 : commandIndex;
					commandIndex = flashState < 0 ? (byte) 0 : flashState;
					for (int cmdIdx = commandIndex; cmdIdx < 100; cmdIdx++) {
						if (drawCommands[cmdIdx][0] == -1) {
							commandIndex = (byte) (cmdIdx + 1);
							break;
						}
					}
				}
				repaint();
				serviceRepaints();
				// The pause length is added back to the clock on confirm.
				while (phase == 2) {
					messageTimer = 9;
					if (isSelectPressed() &&
							!isFirePressed()) {
						elapsedBase += System.currentTimeMillis() - elapsedMs;
						phase = 3;
						messageTimer = 0;
						break;
					}
					clearKeyStates();
					repaint();
					serviceRepaints();
					while (System.currentTimeMillis() - frameStart < 75L) {
						try {
							Thread.yield();
						} catch (Exception ex10) {
						}
					}
				}
				if (mode == 32 ||
						mode == 39) {
					mode = 39;
					clearKeyStates();
					elapsedMs = System.currentTimeMillis();
					soundPlayer.stopAll();
					while (true) {
						if (isSelectPressed()) {
							elapsedBase += System.currentTimeMillis() - elapsedMs;
							mode = 30;
							break;
						}
						repaint();
						serviceRepaints();
					}
				}
				// Mode 32 is the pause menu and 36 the quit prompt, reached directly in the
				// tutorial. Menu entries: 0 resume, 1 cycle through the 3 languages, 2 quit
				// prompt, 3 volume with left and right.
				if (isBackPressed()) {
					// pause menu
					elapsedMs = System.currentTimeMillis();
					clearKeyStates();
					mode = 32;
					if (gameMode == 1) {
						mode = 36;
					}
					soundPlayer.stopAll();
					while (mode == 32 ||
							mode == 36) {
						while (mode == 32) {
							frameStart = System.currentTimeMillis();
							if (isUpPressed()) {
								cursor = prevIndex(2);
							}
							if (isDownPressed()) {
								cursor = nextIndex(2);
							}
							if (isLeftPressed() &&
									cursor == 3) {
								soundPlayer.volumeDown();
							}
							if (isRightPressed() &&
									cursor == 3) {
								soundPlayer.volumeUp();
							}
							if (isSelectPressed()) {
								if (cursor == 0) {
									// Adds the paused time back so that the limit does not shrink.
									elapsedBase +=
											System.currentTimeMillis() - elapsedMs;
									mode = 30;
								}
								if (cursor == 1) {
									language = (byte) ((language + 1) %
											3);
								}
								if (cursor == 2) {
									mode = 36;
								}
							}
							clearKeyStates();
							repaint();
							serviceRepaints();
							while (System.currentTimeMillis() - frameStart < 75L) {
								try {
									Thread.yield();
								} catch (Exception ex11) {
								}
							}
						}
						while (mode == 36) {
							frameStart = System.currentTimeMillis();
							if (isUpPressed()) {
								cursor = prevIndex(1);
							}
							if (isDownPressed()) {
								cursor = nextIndex(1);
							}
							if (isSelectPressed()) {
								// Entry 0 leaves to mode 0, or 12 from the tutorial. Entry 1
								// returns to the pause menu, or to the fight in the tutorial.
								if (cursor == 0) {
									elapsedBase +=
											System.currentTimeMillis() - elapsedMs;
									clearKeyStates();
									mode = 0;
									if (gameMode == 1) {
										mode = 12;
									}
									break;
								}
								if (cursor == 1) {
									mode = 32;
									if (gameMode == 1) {
										mode = 30;
									}
								}
							}
							clearKeyStates();
							repaint();
							serviceRepaints();
							while (System.currentTimeMillis() - frameStart < 75L) {
								try {
									Thread.yield();
								} catch (Exception ex12) {
								}
							}
						}
					}
				}
				// && binds before ||. A draw is either time up outside the tutorial with both
				// sides idle (animation 1) and equal health, or both sides at exactly 0 health.
				if (gameMode != 1 &&
						System.currentTimeMillis() - elapsedBase >
								remaining &&
						carStates[0][5] == 1 &&
						carStates[1][5] == 1 &&
						carStates[0][7] ==
								carStates[1][7] ||
						carStates[0][7] ==
								carStates[1][7] &&
								carStates[0][7] == 0) {
					// draw
					soundPlayer.stopAll();
					clearKeyStates();
					mode = 34;
					while (mode == 34) {
						frameStart = System.currentTimeMillis();
						if (isSelectPressed()) {
							// Replays the round until a side has 2 round points. If the player has
							// them, choice advances, at most to 3.
							elapsedBase = System.currentTimeMillis();
							commandCount = 0;
							flashState = 0;
							commandIndex = 0;
							displayMode = 1;
							lanePos = 0;
							mode = 33;
							if (heldReels[0] < 2 &&
									heldReels[1] < 2) {
								break;
							}
							if (heldReels[0] >= 2) {
								byte choiceB;
								if (choice < 3) {
									choiceB = (choice = (byte) (choice + 1));
								} else {
									choiceB = choice;
								}
								choice = choiceB;
							}
							// 42 when the player has fewer round points, 43 otherwise.
							lastKey = heldReels[0] < heldReels[1] ? 42 :
									43;
							mode = 35;
							break;
						}
						repaint();
						serviceRepaints();
						while (System.currentTimeMillis() - frameStart < 75L) {
							try {
								Thread.yield();
							} catch (Exception ex13) {
							}
						}
					}
				} else if (gameMode != 1 &&
						(carStates[0][7] <= -100 ||
								carStates[1][7] <= -100 ||
								System.currentTimeMillis() - elapsedBase >
										remaining)) {
					// round over
					soundPlayer.stopAll();
					clearKeyStates();
					// Reopens the whole map as the playable span.
					actor.mapLeft = 0;
					actor.mapPixelWidth =
							actor.scrollLimitX -
									0;
					// On equal health both sides score the round; otherwise only the side with
					// more health does.
					heldReels[0] += carStates[0][7] < carStates[1][7] ? 0 : 1;
					heldReels[1] += carStates[0][7] > carStates[1][7] ? 0 : 1;
					lanePos = 0;
					coinsPerLine = 0;
					animFrame = 0;
					flashState = 0;
					mode = 31;
					isTouched = false;
					// 40 when the player ended the round with less health, 41 otherwise, ties
					// included.
					lastKey =
							carStates[0][7] < carStates[1][7] ? 40 : 41;
					// In mode 0 a round the player takes adds its health to comboBonus and the
					// unused seconds to midWins. With 180000 ms and 45 s gone, midWins gains 135.
					// A full-health round counts in highWins.
					if (gameMode == 0 &&
							lastKey == 41) {
						comboBonus += carStates[0][7];
						midWins = (int) (midWins + (remaining / 1000 - elapsedSeconds()));
						if (carStates[0][7] == 100) {
							++highWins;
						}
					}
					animFrame2 = 0;
					// After a time-out, the replay starts just past the last -1 row before the
					// end.
					if (System.currentTimeMillis() - elapsedBase >
							remaining) {
						isTouched = true;
						displayMode = 2;
						commandCount = commandIndex;
						for (int back = commandIndex - 2; back > 0; back--) {
							if (drawCommands[back][0] == -1) {
								commandIndex = (byte) (back + 1);
								break;
							}
						}
					} else if (lastKey == 40) {
						if (actor.scrollX == 0) {
							animFrame2 = 35;
						} else if (carStates[0][0] - actor.scrollX <
								50) {
							animFrame2 = 15;
						} else if (carStates[0][0] - actor.scrollX >
								50) {
							animFrame2 = -35;
						}
					} else if (carStates[1][0] - actor.scrollX >
							125) {
						animFrame2 = -15;
					} else if (carStates[1][0] - actor.scrollX <
							45) {
						animFrame2 = 15;
					}
					// Round points that end the match: 2 in modes 0 and 5, 1 in mode 2. Modes 4
					// and 6 end after every round, and mode 6 uses message 133 after a time-out.
					switch (gameMode) {
						case 0:
						case 5: {
							if (heldReels[0] < 2 &&
									heldReels[1] < 2) {
								break;
							}
							mode = 35;
							break;
						}
						case 2: {
							if (heldReels[0] < 1 &&
									heldReels[1] < 1) {
								break;
							}
							mode = 35;
							break;
						}
						case 4: {
							if (heldReels[0] >= 1 ||
									heldReels[1] >= 1) {
								messageId = heldReels[0] >= 1 ? 41 : 40;
							}
							mode = 35;
							break;
						}
						case 6: {
							if (heldReels[0] >= 1 ||
									heldReels[1] >= 1) {
								messageId = heldReels[0] >= 1 ? 41 : 40;
							}
							if (System.currentTimeMillis() - elapsedBase >
									remaining) {
								messageId = 133;
							}
							mode = 35;
							break;
						}
						default:
							break;
					}
					if (mode == 35) {
						lastKey = heldReels[0] < heldReels[1] ? 42 :
								43;
					}
					if (gameMode == 0 &&
							lastKey == 43) {
						if (highWins == 2) {
							++bigWins;
						}
						++perfectCount;
					}
					while (mode == 31) {
						if (!isShown()) {
							continue;
						}
						frameStart = System.currentTimeMillis();
						if (++animFrame > 21) {
							redrawFrame();
						}
						if (displayMode == 3 &&
								animFrame >= 20) {
							lanePos = lanePos < screenWidth ?
									(lanePos + 8) :
									screenWidth;
							// lanePos steps by 8 from 0, so 16 and 96 are each hit once, provided
							// screenWidth exceeds 96.
							if (lanePos == 16) {
								soundPlayer.playTrack(Menu.CUE_STOP);
							}
							if (lanePos == 96) {
								soundPlayer.playTrack(
										lastKey != 41 &&
												lastKey != 43 ?
												Menu.CUE_LOSE :
												Menu.CUE_LOSE2);
							}
							if (lanePos >= screenWidth) {
								++flashState;
							}
						}
						// Continues on confirm, or in displayMode 3 ten frames after lanePos
						// reaches the screen width. Frames last 300 ms, except 75 ms during the
						// first 21 frames or in displayMode 3.
						if (!isSelectPressed() &&
								flashState < 10) {
							repaint();
							serviceRepaints();
							long waitMs = 300L;
							if (animFrame < 21 ||
									displayMode ==
											3) {
								waitMs = 75L;
							}
							while (System.currentTimeMillis() - frameStart < waitMs) {
								try {
									Thread.yield();
								} catch (Exception ex14) {
								}
							}
							continue;
						}
						// Next round: difficulty3 counts rounds from 1 and also picks the cue at
						// CUE_REEL_BASE.
						++difficulty3;
						elapsedBase = System.currentTimeMillis();
						commandCount = 0;
						flashState = 0;
						commandIndex = 0;
						displayMode = 1;
						mode = 33;
						break;
					}
				}
				while (mode == 35) {
					// match over
					if (!isShown()) {
						continue;
					}
					frameStart = System.currentTimeMillis();
					if (++animFrame > 21) {
						redrawFrame();
					}
					if (displayMode == 3 &&
							animFrame >= 20) {
						if (cursor++ > 20) {
							lanePos = lanePos < screenWidth ?
									(lanePos + 8) :
									screenWidth;
							if (lanePos == 16) {
								soundPlayer.playTrack(Menu.CUE_STOP);
							}
							if (lanePos == 96) {
								soundPlayer.playTrack(
										lastKey != 41 &&
												lastKey != 43 ?
												Menu.CUE_LOSE :
												Menu.CUE_LOSE2);
							}
							if (lanePos >= screenWidth) {
								++flashState;
							}
						}
					}
					if (!isSelectPressed() &&
							flashState < 10) {
						repaint();
						serviceRepaints();
						long waitMs = 300L;
						if (animFrame < 21 ||
								displayMode ==
										3) {
							waitMs = 75L;
						}
						while (System.currentTimeMillis() - frameStart < waitMs) {
							try {
								Thread.yield();
							} catch (Exception ex15) {
							}
						}
						continue;
					}
					clearKeyStates();
					// 1 when the player ended with more health.
					final int winner = carStates[0][7] > carStates[1][7] ? 1 : 0;
					switch (gameMode) {
						case 0: {
							// A lost match goes to 37. Otherwise the next opponent comes from
							// slots, and after the fourth unlockedLevels becomes 4.
							if (lastKey == 42) {
								mode = 37;
							} else {
								++choice;
								if (choice < 4) {
									bet[1] = slots[choice];
								} else {
									unlockedLevels = 4;
									initSavedGame();
									mode = 37;
								}
							}
							displayMode = 3;
							break;
						}
						case 2: {
							++choice;
							final byte prevBet = bet[1];
							// Picks a random opponent from 0 to unlockedLevels that differs from the
							// previous one and from the player. The loop ends only if such an
							// index exists.
							do {
								bet[1] = (byte) (nextRandom() / 17 %
										(unlockedLevels + 1));
							}
							while (bet[1] == prevBet ||
									bet[1] == bet[0]);
							if (gameMode == 4) {
								bet[1] = prevBet;
							}
							// Mode 2 ends when the player took no round. Otherwise score counts
							// opponents and a new fight loads.
							if (heldReels[0] == 0) {
								messageId = 40;
								mode = 37;
								break;
							}
							score = choice;
							difficulty3 = 1;
							heldReels = new byte[] { 0, 0 };
							elapsedBase = System.currentTimeMillis();
							mode = -8;
							loadMap();
							resetGame();
							commandCount = 0;
							flashState = 0;
							commandIndex = 0;
							displayMode = 1;
							mode = 33;
							break;
						}
						case 4:
						case 6: {
							mode = 0;
							break;
						}
						case 5: {
							messageId = winner != 0 ? 41 : 40;
							mode = 37;
							displayMode = 3;
							break;
						}
						default:
							break;
					}
					if (mode != 37 &&
							mode != 0 &&
							gameMode != 2) {
						returnState = 35;
						addWinsToScore();
						mode = 26;
					}
					break;
				}
				while (mode == 37) {
					frameStart = System.currentTimeMillis();
					repaint();
					serviceRepaints();
					if (isUpPressed()) {
						--coinsPerLine;
					}
					if (isDownPressed()) {
						++coinsPerLine;
					}
					if (!isSelectPressed()) {
						while (System.currentTimeMillis() - frameStart < 75L) {
							try {
								Thread.yield();
							} catch (Exception ex16) {
							}
						}
						continue;
					}
					// Modes 4 and up return to the menu. The others go to mode 26, or after a lost
					// mode 0 match to prompt 38.
					if (gameMode >= 4) {
						mode = 0;
					} else {
						returnState = 37;
						addWinsToScore();
						mode = 26;
						if (gameMode == 0 &&
								lastKey == 42) {
							mode = 38;
						}
					}
					clearKeyStates();
					break;
				}
				while (mode == 38) {
					frameStart = System.currentTimeMillis();
					repaint();
					serviceRepaints();
					if (isUpPressed()) {
						cursor = prevIndex(1);
					}
					if (isDownPressed()) {
						cursor = nextIndex(1);
					}
					if (!isSelectPressed()) {
						clearKeyStates();
						while (System.currentTimeMillis() - frameStart < 75L) {
							try {
								Thread.yield();
							} catch (Exception ex17) {
							}
						}
						continue;
					}
					// Takes score from slot 9 and, unless slot 0 is -1, writes comboBonus,
					// midWins, highWins, bigWins and cursor to slots 10-14.
					if (cursor == 0) {
						resetWinCounts();
						score = savedGame[9];
						if (savedGame[0] != -1) {
							savedGame[0] = 1;
							savedGame[7] = 0;
							savedGame[8] = 0;
							savedGame[10] = comboBonus;
							savedGame[11] = midWins;
							savedGame[12] = highWins;
							savedGame[13] = bigWins;
							savedGame[14] = perfectCount;
						}
						difficulty3 = 1;
						heldReels = new byte[] { 0, 0 };
						elapsedBase = System.currentTimeMillis();
						commandCount = 0;
						flashState = 0;
						commandIndex = 0;
						displayMode = 1;
						mode = 33;
						if (gameMode == 0) {
							mode = 18;
						}
					} else {
						mode = 26;
					}
					clearKeyStates();
					break;
				}
				while (mode == 26) {
					frameStart = System.currentTimeMillis();
					repaint();
					serviceRepaints();
					if (!isSelectPressed()) {
						while (System.currentTimeMillis() - frameStart < 75L) {
							try {
								Thread.yield();
							} catch (Exception ex18) {
							}
						}
						continue;
					}
					clearKeyStates();
					// Variant 37 leads to high-score entry in modes 0 and 2 (mode 15 when newScoreRank
					// is set); variant 35 starts a new match.
					if (returnState == 37) {
						if (gameMode != 0 &&
								gameMode != 2) {
							mode = 0;
						} else {
							insertScore(score, gameMode);
							if (newScoreRank == -1) {
								mode = 0;
							} else {
								mode = 15;
							}
						}
					} else if (returnState == 35) {
						difficulty3 = 1;
						heldReels = new byte[] { 0, 0 };
						elapsedBase = System.currentTimeMillis();
						if (gameMode != 0) {
							mode = -8;
							loadMap();
							resetGame();
						}
						commandCount = 0;
						flashState = 0;
						commandIndex = 0;
						displayMode = 1;
						mode = 33;
						if (gameMode == 0) {
							resetWinCounts();
							mode = 18;
						}
					}
					break;
				}

				while (System.currentTimeMillis() - frameStart < 75L) {
					try {
						Thread.yield();
					} catch (Exception ex19) {
					}
				}
			}
		}
	}

    private void redrawFrame() {
        this.animFrame = 21;
        this.actor.clearQueues();
        // 3 means the batch starts where the previous call started, 2 means it has moved on.
        displayMode = ((commandIndex == this.lastCommandIndex) ? (byte) 3 : (byte) 2);
        this.lastCommandIndex = commandIndex;
        short offsetX;
        short offsetY;
        // Wrapping returns to the index this call began at, not to zero. A command whose type is
        // neither 1 nor 2 or above is the only exit, so each batch must contain one.
        while (true) {
            if (drawCommands[commandIndex][0] != 1) {
                if (drawCommands[commandIndex][0] >= 2) {
                    offsetX = GameConstants.offsetX[drawCommands[commandIndex][4]];
                    offsetY = GameConstants.offsetY[drawCommands[commandIndex][4]];
                    int frameId = drawCommands[commandIndex][3];
                    int animId = drawCommands[commandIndex][0];
                    int frameCount = this.actor.getFrameCount(frameId, animId);

                    for (int part = 0; part < frameCount; ++part) {
                        if (drawCommands[commandIndex][5] == 0) {
                            // Each frame part takes six ints in frameTable: image id at part*6,
                            // then x and y offsets. Command columns are type, x, y, frame id,
                            // offset-table index and mirror flag, and animFrame2 shifts every part
                            // horizontally.
                            this.actor.enqueueDraw(drawCommands[commandIndex][1] - offsetX + this.actor.frameTable[animId][frameId][part * 6 + 1] + this.animFrame2, drawCommands[commandIndex][2] + this.actor.frameTable[animId][frameId][part * 6 + 2] - offsetY, this.actor.frameTable[animId][frameId][part * 6 + 0], 2, drawCommands[commandIndex][5]);
                        } else {
                            // mirrored: the part offset is applied the other way round
                            this.actor.enqueueDraw(drawCommands[commandIndex][1] + offsetX - this.actor.frameTable[animId][frameId][part * 6 + 1] + this.animFrame2, drawCommands[commandIndex][2] + this.actor.frameTable[animId][frameId][part * 6 + 2] - offsetY, this.actor.frameTable[animId][frameId][part * 6 + 0], 2, drawCommands[commandIndex][5]);
                        }
                    }
                } else {
                    // The ending command still advances the index, so the next call starts at the
                    // following batch.
                    if (commandIndex < this.commandCount - 1) {
                        ++commandIndex;
                    } else {
                        commandIndex = this.lastCommandIndex;
                    }
                    return;
                }
            } else {
                this.actor.pushInput(drawCommands[commandIndex][1] + this.animFrame2, drawCommands[commandIndex][2], drawCommands[commandIndex][3], drawCommands[commandIndex][4], drawCommands[commandIndex][5]);
            }

            if (commandIndex < this.commandCount - 1) {
                ++commandIndex;
            } else {
                commandIndex = this.lastCommandIndex;
            }
        }
    }

    private boolean isNear(int x1, int y1, int x2, int y2) {
        // Only the horizontal distance counts, and it must be strictly under 40. y1 and y2 have no
        // effect.
        return Math.abs(x1 - x2) < 40;
    }

    public int pickNextSymbol(int order) {
        if (order == 0) {
            // bet[0] must be a valid index into both tables.
            return bestLevels[bet[0]];
        }
        return bestTimes[bet[0]];
    }

    private void initCarStates() {
        for (byte car = 0; car < 2; car++) {
            carStates[car][7] = 100;
        }
    }

    private void layoutMenu(int doInit) {
        if (doInit != 0) {
            // A fresh array zeroes column 7, so initCarStates has to run after this reallocation.
            carStates = new int[2][18];
        }
        carStates[0][1] = trackWidth - carWidths[0];
        carStates[1][1] = trackWidth - carWidths[0];

        // tab must be 0 or 1, because the other car is addressed as 1 - tab.
        int tab = focusIndex;

        if (dirty2 && !hasFocus) {
            tab = 1;
        }

        // The two cars sit 100 px apart around the map centre. With scrollLimitX 512 they are at x
        // 206 and 306.
        carStates[tab][0] = (actor.scrollLimitX >> 1) - 50;
        carStates[tab][3] = 1;
        carStates[1 - tab][0] = (actor.scrollLimitX >> 1) + 50;

        if (doInit != 0) {
            initCarStates();
        }

        for (byte car = 0; car < 2; ++car) {
            carStates[car][9] = 0;
            carStates[car][10] = 0;
            carStates[car][8] = 0;
            carStates[car][13] = 1;
            carStates[car][14] = (int) elapsedSeconds();
            carStates[car][15] = 0;
            carStates[car][17] = 0;
        }

        // With scrollLimitX 512 and screenWidth 176, cameraX is 256 - 88 = 168, which centres the
        // view on the map.
        this.cameraX = (actor.scrollLimitX >> 1) - (screenWidth >> 1);
        this.actor.centerCamera(this.cameraX, 20);
    }

    public void drawWrappedText(Graphics g, String str, int maxWidth, int maxLines, int firstLineY, int fontId) {
        // From here on maxLines is the offset of the last visible line from the first.
        maxLines--;
        int len = str.length();
        char chars[] = str.toCharArray();
        int textHeight = fontId == 2 ? CHAR_WIDTHS[fontId] : 8;
        int lineSkip = fontId == 2 ? 2 : 1;
        int s = len;

        int l1 = s * 7 / (maxWidth);
        int l2 = 50;
        // The breaks array is sized about len*7/maxWidth + 50, so the text must wrap into fewer
        // lines than that.
        int lineEnds[] = new int[l1 + l2];
        int lineWidths[] = new int[lineEnds.length - 1];

        int w = 0;
        // The -1 makes line 0's substring start at index 0. Line k spans lineEnds[k]+1 up to
        // lineEnds[k+1], which leaves out the break character.
        lineEnds[0] = -1;

        int nextLine = -1;
        for (int i = 0; i < s; i++) {
            int charWidth = glyphWidth(chars[i], false, fontId);
            if (chars[i] != ' ' && chars[i] != '^') {
                w += charWidth;
            }

            if ((i == s - 1) || (chars[i] == ' ') || (chars[i] == '^')) {
                // A word joins the current line, together with the preceding space width, only if
                // it fits. The first word always opens line 0.
                if ((nextLine != -1) && (lineWidths[nextLine] + w + charWidth <= maxWidth)) {
                    lineWidths[nextLine] = lineWidths[nextLine] + charWidth;
                } else {
                    ++nextLine;
                }
                lineWidths[nextLine] += w;

                // On the last character the end is i+1, so that character is kept.
                lineEnds[nextLine + 1] = (i == s - 1) ? i + 1 : i;
                w = 0;
                // '^' forces a line break
                if (chars[i] != '^') {
                } else {
                    chars[i] = ' ';
                    ++nextLine;

                }
            }
        }
        String s3 = null;
        StringBuffer s2 = new StringBuffer(0);
        // coinsPerLine is the first visible line. It is clamped to 0..nextLine-maxLines and reset
        // when everything fits. With maxLines 4 and six lines, it stops at 2 and lines 2..5 are
        // drawn.
        if (coinsPerLine < 0) {
            coinsPerLine = 0;
        }

        if (nextLine > maxLines) {
            if (coinsPerLine >= nextLine - maxLines) {
                coinsPerLine = nextLine - maxLines;
            }
        } else {
            coinsPerLine = 0;
        }

        for (int i = coinsPerLine; i <= coinsPerLine + maxLines; i++) {
            int color = 0x666666;
            if ((i < nextLine + 1) && (i > -1)) {
                s2.setLength(0);
                s2.insert(0, str.substring(lineEnds[i] + 1, lineEnds[i + 1]));
                if (s2.length() > 0) {
                    if (mode == 22) {
                        fontId = 1;

                    }
                    // '~' marks a highlighted line
                    if (s2.charAt(0) == '~') {
                        s2 = s2.deleteCharAt(0);
                        color = 0xBBBBBB;
                        if (mode == 22) {
                            fontId = 1;

                        }
                    }

                    if (s2.charAt(0) == '`') {
                        s2 = s2.deleteCharAt(0);
                    }
                    // These modes draw top-left aligned at x 65 with a fixed 14 px pitch. The
                    // others are centred with 14 or 28 px pitch.
                    if (mode == 13 || mode == 8 || mode == 18 || (mode == 37 && lastKey == 43 && gameMode == 0)) {

                        drawText(g, (s2.toString()).trim(), 65, firstLineY + (i - coinsPerLine) * (14), 20, color, fontId);
                    } else {
                        drawText(g, (s2.toString()).trim(), (screenWidth >> 1), firstLineY + (i - coinsPerLine) * (lineSkip * 14), 17, color, fontId);
                    }
                }
            }
        }


        // A down arrow shows while lines remain below. The up arrow further on is the same sprite
        // flipped vertically.
        if (coinsPerLine < nextLine - maxLines) {
            if (mode == 13 || mode == 8 || mode == 18) {
                g.drawImage(sprites[14], screenWidth - 70, screenHeight - 63, Graphics.TOP | Graphics.HCENTER);
            } else if ((mode == 37 && lastKey == 43 && gameMode == 0)) {
                g.drawImage(sprites[14], screenWidth - 70, screenHeight - 56 + 5, Graphics.TOP | Graphics.HCENTER);
            } else {
                // Only an even nextRandom()/2 draws the arrow, so it flickers.
                if (((nextRandom()) / 2) % 2 == 0) {
                    g.drawImage(sprites[14], (screenWidth >> 1), ((screenHeight - 28) - 3), Graphics.TOP | Graphics.HCENTER);
                }
            }
        }

        if (coinsPerLine > 0) {
            if (mode == 13 || mode == 8 || mode == 18) {
                DirectUtils.getDirectGraphics(g).drawImage(sprites[14], (screenWidth - 63), (screenHeight - 63), Graphics.TOP | Graphics.HCENTER, 16384);
            } else if ((mode == 37 && lastKey == 43 && gameMode == 0)) {
                DirectUtils.getDirectGraphics(g).drawImage(sprites[14], (screenWidth - 63), (screenHeight - 56 + 5), Graphics.TOP | Graphics.HCENTER, 16384);
            } else {
                if (((nextRandom()) / 2) % 2 == 0) {
                    DirectUtils.getDirectGraphics(g).drawImage(sprites[14], (screenWidth >> 1), 22, Graphics.TOP | Graphics.HCENTER, 16384);
                }
            }
        }
    }

    private void loadMap(DataInputStream dis) throws IOException {
        // Each byte is a power-of-two exponent in 8 px tiles. Bytes 6 and 5 give 64×32 tiles
        // (512×256 px) and 2048 shorts. Exponents above 14 do not fit a short.
        actor.mapStride = (short) (1 << dis.readUnsignedByte());
        actor.extraCount = (short) (1 << dis.readUnsignedByte());
        actor.scrollLimitX = actor.mapStride << 3;
        actor.mapPixelHeight = actor.extraCount << 3;
        actor.tileIndex = readShortArray(dis, actor.mapStride * actor.extraCount);
        trackWidth = actor.mapPixelHeight - 30;
        actor.mapLeft = 0;
        actor.mapPixelWidth = actor.scrollLimitX - actor.mapLeft;
    }

    private static short[] readShortArray(DataInputStream stream, int length) throws IOException {
        short[] arr = new short[length];
        for (int i = 0; i < length; i++) {
            // A stream shorter than the map ends in an EOFException.
            arr[i] = stream.readShort();
        }
        return arr;
    }

    private void drawMenuItems(Graphics g, int fromIdx, int toIdx, int startY) {
        {
            // Over the 16-step cycle the highlighted item is visible for two calls, then hidden
            // for two.
            this.blinkPhase = (this.blinkPhase + 1) % 16;
            // Three or more items are always drawn; with one or two, the selected one blinks.
            if ((toIdx - fromIdx) > 1) {
                for (int i = fromIdx; i <= toIdx; i++) {

                    String label = getString(i);

                    // The list is centred on startY - 14 and the selected row drops 1 px. For
                    // items 0..4 the first row sits at startY - 42.
                    int yPos = (startY - 14 - (((toIdx - fromIdx) * 14) >> 1)) + ((i - fromIdx) * 14) + ((this.cursor == (i - fromIdx)) ? 1 : 0);
                    int anchor = 17;
                    int columnIndex = this.cursor == (i - fromIdx) ? 12303291 : 6710886;
                    int fontIndex = 1;

                    drawText(g, label, (screenWidth >> 1), yPos, anchor, columnIndex, fontIndex);

                }
            } else {
                // with few items the selected one blinks
                for (int i = fromIdx; i <= toIdx; i++) {
                    if ((this.cursor != (i - fromIdx)) || (((this.blinkPhase / 2) % 2 == 0))) {

                        String label = getString(i);

                        int yPos = (startY - 14 - (((toIdx - fromIdx) * 14) >> 1)) + ((i - fromIdx) * 14) + ((this.cursor == (i - fromIdx)) ? 1 : 0);
                        int anchor = 17;
                        int columnIndex = this.cursor == (i - fromIdx) ? 12303291 : 6710886;
                        int fontIndex = 1;

                        drawText(g, label, (screenWidth >> 1), yPos, anchor, columnIndex, fontIndex);
                    }
                }
            }
        }
    }

    public void drawBackground(Graphics g, int variant) {
        g.drawImage(sprites[11], (screenWidth >> 1), (screenHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);

        if ((mode == 0) || (mode == 4) || (mode == 12) || (mode == 16) || (mode == 17) || (mode == 5) || mode == 25
                || mode == 14 || mode == 6 || mode == 23 || mode == 20) {
            g.drawImage(sprites[12], (screenWidth >> 1), (screenHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);


        }

        if (mode != 13 && mode != 8) {
            // Bottom-anchored 7 px below the screen, so the lowest 7 px of this sprite are cut
            // off.
            g.drawImage(sprites[13], (screenWidth >> 1), (screenHeight + 7), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

	/**
	 * Draws screens
	 * 
	 * */
	public void paint(Graphics g) {

		// painting stays false for the whole draw and is set back to true on every exit (the
		// loading screen, the missing background on -6, and the end). Any new early return must
		// also set it to true.
		painting = false;

		DirectGraphics dg = DirectUtils.getDirectGraphics(g);

		// A screen change is detected by comparing mode with the value seen on the previous paint.
		// The per-screen counters are cleared once here, so every screen starts with attackFlag,
		// coinsPerLine, inputCount and messageTimer at zero, except that attackFlag starts at 1 on
		// screens 6, 14, 25 and 36.
		if (mode != defaultScreen) {
			defaultScreen = mode;
			cursor = 0;

			if (mode == 14 || mode == 6 || mode == 36 || mode == 25) {
				cursor = 1;
			}

			coinsPerLine = 0;
			pickCount = 0;
			messageTimer = 0;

			if (mode > -3 && mode < 30) {
				// This arms the overlay at the end of paint. With three images, the next three
				// paints draw images[2], images[1] and images[0] in that order on top of the
				// screen.
				creditsTotal = images.length;
			}
		}

		if (mode < 30) {

			if (mode > -3) {
				drawBackground(g, 3);
			} else {
				if (mode != -8) {
					g.setColor(0x0);
					g.fillRect(0, 0, screenWidth, screenHeight);
				} else {

					// loading screen
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, screenHeight);
					// The loading picture is built up in stages driven by coinsPerLine. Each part
					// is revealed upward by a clip whose bottom edge stays fixed while its height
					// grows.
					if (coinsPerLine < 21) {
						// Example: coinsPerLine 10 gives a clip from y 168 to 178, showing the
						// lowest 10 px of the sprite.
						g.setClip(46, 178 - coinsPerLine, screenWidth,
								coinsPerLine);
						// Each sprite is drawn twice: once unflipped to the right of x, and once
						// mirrored at x, forming a symmetric pair.
						g.drawImage(sprites[2], 46 + sprites[2].getWidth(),
								178 - coinsPerLine, 20);
						dg.drawImage(sprites[2], 46, 178 - coinsPerLine, 20,
								DirectGraphics.FLIP_HORIZONTAL);
					} else if (coinsPerLine < 33) {
						g.drawImage(sprites[2], 46 + sprites[2].getWidth(), 157,
								20);
						dg.drawImage(sprites[2], 46, 157, 20,
								DirectGraphics.FLIP_HORIZONTAL);
						g.setClip(53, 141 - (coinsPerLine - 21), screenWidth,
								coinsPerLine - 21);
						g.drawImage(sprites[3], 53 + sprites[3].getWidth(),
								141 - (coinsPerLine - 21), 20);
						dg.drawImage(sprites[3], 53, 141 - (coinsPerLine - 21),
								20, DirectGraphics.FLIP_HORIZONTAL);
					}
					// Values from 22 to 118 take this branch. The final branch is therefore
					// reached only from 119 upward, and 21 itself draws neither.
					if (coinsPerLine > 21 && coinsPerLine < 119) {
						g.drawImage(sprites[2], 46 + sprites[2].getWidth(), 157,
								20);
						dg.drawImage(sprites[2], 46, 157, 20,
								DirectGraphics.FLIP_HORIZONTAL);
						if (coinsPerLine > 33) {
							g.drawImage(sprites[3], 112, 129, 20);
							dg.drawImage(sprites[3], 53, 129, 20,
									DirectGraphics.FLIP_HORIZONTAL);
						} else {
							g.setClip(53, 141 - (coinsPerLine - 21),
									screenWidth, coinsPerLine - 21);
							g.drawImage(sprites[3], 112,
									141 - (coinsPerLine - 21), 20);
							dg.drawImage(sprites[3], 53,
									141 - (coinsPerLine - 21), 20,
									DirectGraphics.FLIP_HORIZONTAL);
						}
						g.setClip(11, 130 - (coinsPerLine - 21), screenWidth,
								coinsPerLine - 21);
						g.drawImage(sprites[4], 94, 130 - (coinsPerLine - 21),
								20);

						dg.drawImage(sprites[4], 11, 130 - (coinsPerLine - 21),
								20, DirectGraphics.FLIP_HORIZONTAL);
					} else if (coinsPerLine >= 100) {
						g.drawImage(sprites[2], 46 + sprites[2].getWidth(), 157,
								20);
						dg.drawImage(sprites[2], 46, 157, 20,
								DirectGraphics.FLIP_HORIZONTAL);
						g.drawImage(sprites[3], 112, 129, 20);
						dg.drawImage(sprites[3], 53, 129, 20,
								DirectGraphics.FLIP_HORIZONTAL);
						g.drawImage(sprites[4], 94, 33, 20);
						dg.drawImage(sprites[4], 11, 33, 20,
								DirectGraphics.FLIP_HORIZONTAL);
					}
					// The stages above leave the clip narrowed, so it is widened again before the
					// frame and title are drawn.
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawImage(sprites[1], 8 + sprites[1].getWidth(), 23, 20);
					dg.drawImage(sprites[1], 8, 23, 20,
							DirectGraphics.FLIP_HORIZONTAL);
					g.drawImage(sprites[0], 25, 53, 20);
					g.setColor(0xff0000);
					// This shows 0 to 3 dots, for example coinsPerLine 6 gives two.
					g.drawString(new String("....").substring(0,
							coinsPerLine % 4), screenWidth * 3 / 4, 140, 20);
					painting = true;
					return;
				}
			}

			switch (mode) {
			case -9:
				drawWrappedText(g, getString(11), screenWidth - 20,
						(screenWidth - 20) / 14, (screenHeight >> 1) - 50, 1);
				break;

			case -7:
				drawWrappedText(g, getString(163), screenWidth,
						(screenWidth - 20) / 14, (screenHeight >> 1) - 50, 1);
				drawMenuItems(g, 17, 18, screenHeight >> 1);

				leftLabel = getString(14);
				messageText = "";
				break;

			case -6:

				// paint Background.
				g.setColor(0);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
				if (backgroundImage == null) {
					painting = true;
					return;
				}
				g.drawImage(backgroundImage, this.getWidth() / 2,
						this.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
				// Each step adds a strip on both edges. The strip height position changes every 5
				// steps and its width every 10, by integer division, so j 12 lands at 30 px up
				// with width 1.
				for (int j = 0; j < lanePos; j++) {
					g.setColor(0xffffff);
					g.fillRect(0, this.getHeight() - j / 5 * 15, j / 10, 10);
					g.fillRect(this.getWidth() - 2 - j / 10, this.getHeight()
							- j / 5 * 15, j / 10, 10);
				}

				break;

			case -5:

				g.setColor(0);
				g.fillRect(0, 0, this.getWidth(), this.getHeight());

				try {
					// This sleeps 10 ms inside paint, holding up the paint thread on every frame
					// of this screen.
					Thread.sleep(10L);
				} catch (Exception e) {
				}

				g.drawImage(backgroundImage, this.getWidth() / 2,
						this.getHeight() / 2,
						Graphics.VCENTER | Graphics.HCENTER);

				// Positions are drawn first and then set by the switch below, so a value assigned
				// at step n first appears on the next paint. attackFlag and cameraX/cameraY serve
				// here only as x positions.
				if (lanePos >= 0) {
					g.setClip(trackWidth, 163, 55, 11);

					g.drawImage(barLeftImage, trackWidth, 163, 20);

					g.setClip(0, 0, this.getWidth(), this.getHeight());
				}
				if (lanePos > 3) {
					g.setClip(cursor, 177, 34, 15);
					g.drawImage(arrowsImage, cursor, 177, 20);
					g.setClip(0, 0, this.getWidth(), this.getHeight());
				}
				if (lanePos > 9) {
					g.setClip(cameraX, 163, 55, 11);
					g.drawImage(barLeftImage, cameraX - 55, 163, 20);
					g.setClip(0, 0, this.getWidth(), this.getHeight());
				}
				if (lanePos > 14) {
					g.setClip(cameraY, 177, 34, 15);
					g.drawImage(arrowsImage, cameraY - 33, 177, 20);
					g.setClip(0, 0, this.getWidth(), this.getHeight());
				}

				switch (lanePos) {
				case 0:
					trackWidth = 0;
					break;
				case 1:
					trackWidth = 16;
					break;
				case 2:
					trackWidth = 32;
					break;
				case 3:
					cursor = 0;
					break;
				case 4:
					cursor = 23;
					break;
				case 5:
					cursor = 63;
					break;
				case 6:
					cursor = 103;
					break;
				case 7:
					cursor = 123;
					break;
				case 8:
					cameraX = 148;
					break;
				case 9:
					cameraX = 128;
					break;
				case 10:
					cameraX = 108;
					break;
				case 11:
					cameraX = 98;
					break;
				case 12:
					cameraX = 88;
					break;
				case 13:
					cameraX = 98;
					break;
				case 14:
					cameraY = 0;
					break;
				case 15:
					cameraY = 19;
					break;
				case 16:
					cameraY = 49;
					break;
				case 17:
					cameraY = 99;
					break;
				case 18:
				case 20:
					cameraY = 119;
					break;
				case 19:
					cameraY = 122;
					break;
				}
				break;

			case -3:

				g.drawImage(backgroundImage, this.getWidth() / 2,
						this.getHeight() / 2,
						Graphics.VCENTER | Graphics.HCENTER);
				if (nextRandom() / 2 % 2 == 0) {
					drawText(g, getString(164), screenWidth >> 1,
							screenHeight - 25, Graphics.TOP | Graphics.HCENTER,
							0xBBBBBB, 0x0);
				}
				messageText = "";
				leftLabel = "";

				break;

			case 0:
				drawMenuItems(g, 0, 5, screenHeight >> 1);

				leftLabel = getString(14);
				messageText = "";

				break;

			case 1:
				drawMenuItems(g, 35, 36, screenHeight >> 1);

				leftLabel = getString(14);
				messageText = getString(15);

				break;

			case 2: {
				// controls help, scrolled by coinsPerLine
				if (nextRandom() / 2 % 2 == 0) {
					// The lower arrow shows while more text is below (coinsPerLine under 60), and
					// the upper one once the list has scrolled.
					if (coinsPerLine < 60) {
						g.drawImage(sprites[14], screenWidth >> 1,
								screenHeight - 28 - 3, Graphics.TOP | Graphics.HCENTER);
					}
					if (coinsPerLine > 0) {
						DirectUtils.getDirectGraphics(g).drawImage(sprites[14],
								screenWidth >> 1, 22, Graphics.TOP | Graphics.HCENTER,
								DirectGraphics.FLIP_VERTICAL);
					}
				}
				StringBuffer buffer = new StringBuffer(0);
				for (int i = 64; i <= 71; i++) {
					buffer.setLength(0);
					buffer.append(getKeyName(i - 64) + getString(i));
					// Each row sits 14 px below the previous, starting at 28, and is shifted up by
					// coinsPerLine. Rows outside 23 to 140 are skipped. Example: coinsPerLine 14
					// hides row 0 (at 14) and shows row 1 (at 28).
					if (28 + (i - 64) * 14 - coinsPerLine >= 23
							&& 28 + (i - 64) * 14 - coinsPerLine <= 140) {
						// Every help string must contain '-'. The part before it is drawn on the
						// left, and the part from it onward at mid-screen.
						int indexOf = buffer.toString().indexOf('-');
						drawText(g, buffer.toString().substring(0, indexOf),
								screenWidth >> 3,
								28 + (i - 64) * 14 - coinsPerLine + 5,
								Graphics.TOP | Graphics.LEFT, 0x666666, 0x0);
						drawText(g, buffer.toString().substring(indexOf),
								(screenWidth >> 1) - 10,
								28 + (i - 64) * 14 - coinsPerLine + 5,
								Graphics.TOP | Graphics.LEFT, 0x666666, 0x0);
					}
				}
				for (int i = 72; i <= 76; i++) {
					buffer.setLength(0);
					if (28 + (i - 64) * 14 - coinsPerLine >= 23
							&& 28 + (i - 64) * 14 - coinsPerLine <= 140) {
						if (i < 76) {
							// Rows 72 to 75 combine two key names: 72 is 1+4, 73 is 2+4, 74 is 1+5
							// and 75 is 2+5. Row 76 is plain text.
							String first = (i - 72) % 2 == 0 ? getKeyName(1)
									: getKeyName(2);
							String combo = first + "+";
							String keys = combo
									+ (i > 73 ? getKeyName(5) : getKeyName(4));
							buffer.append(keys + getString(i));
							int indexOf = buffer.toString().indexOf('-');
							drawText(g, buffer.toString().substring(0, indexOf),
									screenWidth >> 3,
									28 + (i - 64) * 14 - coinsPerLine + 5,
									Graphics.TOP | Graphics.LEFT, 0x666666, 0x0);
							drawText(g, buffer.toString().substring(indexOf),
									(screenWidth >> 1) - 10,
									28 + (i - 64) * 14 - coinsPerLine + 5,
									Graphics.TOP | Graphics.LEFT, 0x666666, 0x0);
						} else {
							drawText(g, getString(i), screenWidth >> 3,
									28 + (i - 64) * 14 - coinsPerLine + 5,
									Graphics.TOP | Graphics.LEFT, 0x666666, 0x0);
						}
					}
				}
				drawText(g, getString(1), screenWidth >> 1, screenHeight >> 7,
						Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
				leftLabel = "";
				messageText = getString(15);
				break;
			}

			case 3:

				drawText(g, getString(51 + coinsPerLine), screenWidth >> 1, 28,
						Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
				// coinsPerLine picks which score table is shown. Only table 1 gets the unit text
				// appended.
				for (int k = 0; k < nameTable[0].length; k++) {
					int ordpos = 42 + k * 26;
					drawText(g, nameTable[coinsPerLine][k], 70,
							ordpos + 3, Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);

					drawText(g, "" + scoreTable[coinsPerLine][k]
							+ ((coinsPerLine == 1) ? (" " + getString(169)) : ""),
							screenWidth - 20, ordpos + 3,
							Graphics.TOP | Graphics.RIGHT, 0x666666, 1);

					// draw ranks
					int scale = sprites[5].getWidth() / 6;
					g.setClip(20, ordpos + 2, scale, sprites[5].getHeight() - 6);
					g.drawImage(sprites[5],
							20 - levelTable[coinsPerLine][k] * scale,
							ordpos - 3, 20);
					g.setClip(0, 0, screenWidth, screenHeight);
				}
				if (nextRandom() / 2 % 2 == 0) {
					if (coinsPerLine == 1) {
						// DirectGraphics transforms 270 and 90 rotate the arrow to point left and
						// right respectively.
						dg.drawImage(sprites[14], (screenWidth >> 1) - 40, 30,
								20, 270);
					} else if (coinsPerLine == 0) {
						dg.drawImage(sprites[14], (screenWidth >> 1) + 40, 30,
								20, 90);
					}
				}

				drawText(g, getString(2), screenWidth >> 1, screenHeight >> 7,
						Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);

				leftLabel = "";
				messageText = getString(15);

				break;

			case 4:

				drawMenuItems(g, 30, 32, screenHeight >> 1);
				drawText(g, getString(3), screenWidth >> 1, screenHeight >> 7,
						Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);

				leftLabel = getString(14);
				messageText = getString(15);

				break;
			case 5:

				drawMenuItems(g, 6, 7, screenHeight >> 1);

				leftLabel = getString(14);
				messageText = getString(15);

				break;
			case 6:
			case 14:

				drawText(g, getString(25), screenWidth >> 1,
						(screenHeight >> 2) + 14, Graphics.TOP | Graphics.HCENTER,
						0x666666, 1);
				drawMenuItems(g, 17, 18, screenHeight >> 1);

				leftLabel = getString(14);
				messageText = "";

				break;
			case 7:
				drawText(g, getString(8), screenWidth >> 1, 0,
						Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
				drawWrappedText(g, getString(12), screenWidth - 24,
						(screenWidth - 42) / 14 - 1, 36, 0);
				messageText = getString(16);
				leftLabel = getString(22);
				break;
			case 8: {

				g.setClip(screenWidth >> 4, 3 + screenHeight - 56
						- sprites[21 + cursor].getHeight(),
						sprites[21 + cursor].getWidth() / 4, 100);
				// The clip is one quarter of the sheet wide, and the extra one-frame shift means
				// flashState 0 to 2 shows frames 1 to 3.
				drawSpriteFrame(g, (screenWidth >> 4)
						- sprites[21 + cursor].getWidth() / 4
						- flashState * (sprites[21 + cursor].getWidth() / 4),
						3 + screenHeight - 56
								- sprites[21 + cursor].getHeight(),
						21 + cursor);

				if (animFrame++ % 10 == 0) {
					// flashState cycles 0, 1, 2 once every 10 paints. The pre-increment result is
					// what gets assigned.
					flashState = (flashState < 2) ? ++flashState : 0;
				}

				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(sprites[15], screenWidth >> 1,
						3 + screenHeight - 56, Graphics.TOP | Graphics.HCENTER);

				int xpos = 11;
				final int spriteSize = sprites[15].getWidth() / 6 - 2;
				int offset = 6;

				for (int i = 0; i < 5; i++) {
					g.setClip(xpos + i * spriteSize + (i == 0 ? 0 : i
							* offset), screenHeight - 49,
							spriteSize, spriteSize + 4);
					g.drawImage(sprites[5], xpos + (i * offset)
							+ (i * -1), screenHeight - 49, 20);
					// Slots above unlockedLevels are drawn again from another offset in sprites[5],
					// so they look different from the reachable ones.
					if (i > unlockedLevels) {
						g.setClip(xpos + i * spriteSize
								+ (i == 0 ? 0 : i * offset),
								screenHeight - 49, spriteSize + 1,
								spriteSize + 4);
						g.drawImage(sprites[5], xpos + (i * offset) - 5
								- ((5 - i) * spriteSize),
								screenHeight - 49, 20);
					}
				}

				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffff00);

				// The selection frame is drawn on 3 of every 6 paints.
				blinkPhase = (blinkPhase + 1) % 6;
				if (blinkPhase < 3) {
					g.drawRect(xpos + spriteSize * cursor
							+ cursor * offset, screenHeight - 49,
							spriteSize - 1, spriteSize + 2);
				}

				g.setClip(0, 0, screenWidth, screenHeight);

				drawText(g, getString(58 + cursor), screenWidth >> 1, 28,
						Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
				drawWrappedText(g, getString(101 + cursor),
						(screenWidth >> 1) + 10, 7, 42, 0);

				drawText(g, getString(117), screenWidth >> 1, screenHeight >> 7,
						Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);

				messageText = getString(16);
				leftLabel = getString(22);

				break;
			}

			case 9:

				drawMenuItems(g, 37, 38, screenHeight >> 1);

				leftLabel = getString(14);
				messageText = getString(15);

				break;

			case 10:
			case 11:

				drawText(g, getString(39), screenWidth >> 1, screenHeight >> 1,
						Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);

				break;

			case 12:

				// A negative savedGame[0] drops the first menu item by starting at string 51.
				// savedGame must be set before this screen is shown.
				if (savedGame[0] < 0) {
					drawMenuItems(g, 51, 54, screenHeight >> 1);

				} else {
					drawMenuItems(g, 50, 54, screenHeight >> 1);
				}

				leftLabel = getString(14);
				messageText = getString(15);
				if (messageTimer > 0) {
					g.setColor(0);
					g.fillRect(0, (screenHeight >> 1) - 42, screenWidth, 70);
					drawWrappedText(g, getString(messageId), screenWidth - 24,
							(screenWidth - 42) / 14, (screenHeight >> 1) - 28, 1);
					messageTimer--;

				}

				break;

			case 13: {

				// This cycles 0 to 5 on every paint and drives the pulsing frame colour of full
				// stat bars.
				coinsPerLine = (coinsPerLine + 1) % 6;

				g.setClip(screenWidth >> 4, 3 + screenHeight - 56
						- sprites[21 + cursor].getHeight(),
						sprites[21 + cursor].getWidth() / 4, 100);

				drawSpriteFrame(g, (screenWidth >> 4)
						- sprites[21 + cursor].getWidth() / 4
						- flashState * (sprites[21 + cursor].getWidth() / 4),
						3 + screenHeight - 56
								- sprites[21 + cursor].getHeight(),
						21 + cursor);

				if (animFrame++ % 10 == 0) {
					flashState = (flashState < 2) ? ++flashState : 0;
				}

				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(sprites[15], screenWidth >> 1,
						3 + screenHeight - 56, Graphics.TOP | Graphics.HCENTER);

				int x = 11;
				int spriteSize = sprites[15].getWidth() / 6 - 2;
				int offset = 6;

				for (int i = 0; i < 5; i++) {
					g.setClip(x + i * spriteSize + (i == 0 ? 0 : i
							* offset), screenHeight - 49,
							spriteSize + 1, spriteSize + 4);
					g.drawImage(sprites[5], x + (i * offset)
							+ (i * -1), screenHeight - 49, 20);
					if (i == cursor) {
						g.setClip(0, 0, screenWidth, screenHeight);
						g.setColor(0xffff00);

						blinkPhase = (blinkPhase + 1) % 6;
						if (blinkPhase < 3) {
							g.drawRect(x + spriteSize * cursor
									+ cursor * offset,
									screenHeight - 49, spriteSize - 1,
									spriteSize + 2);
						}
					}
					if (i > unlockedLevels) {
						g.setClip(x + i * spriteSize
								+ (i == 0 ? 0 : i * offset),
								screenHeight - 49, spriteSize + 1,
								spriteSize + 4);
						g.drawImage(sprites[5], (x + i * offset)
								+ (-5 - (5 - i) * spriteSize),
								screenHeight - 49, 20);
					}

				}

				drawText(g, getString(58 + cursor), screenWidth >> 1, 28,
						Graphics.TOP | Graphics.HCENTER, 0x666666, 1);

				// four stat bars, each out of 5
				g.setColor(0xffff00);
				// A stat of 5 fills a quarter of the screen width. Example: width 176 gives a 44
				// px maximum, and stat 3 gives 3*44/5 = 26 px. Rows are 26 px apart and each bar
				// is 16 px below its label.
				g.fillRect(screenWidth >> 1, (screenHeight >> 2) + bonusLevels[1]
						+ 0 * bonusLevels[0],
						GameConstants.topBarStats[cursor] * (screenWidth >> 2) / 5, 5);
				g.fillRect(screenWidth >> 1, (screenHeight >> 2) + bonusLevels[1]
						+ 2 * bonusLevels[0],
						GameConstants.upperBarStats[cursor] * (screenWidth >> 2) / 5, 5);
				g.fillRect(screenWidth >> 1, (screenHeight >> 2) + bonusLevels[1]
						+ 4 * bonusLevels[0],
						GameConstants.lowerBarStats[cursor] * (screenWidth >> 2) / 5, 5);
				g.fillRect(screenWidth >> 1, (screenHeight >> 2) + bonusLevels[1]
						+ 6 * bonusLevels[0],
						GameConstants.bottomBarStats[cursor] * (screenWidth >> 2) / 5, 5);
				g.setColor(0xffffff);
				for (int i = 0; i < 4; i++) {
					int value = GameConstants.topBarStats[cursor];
					if (i == 1) {
						value = GameConstants.upperBarStats[cursor];
					}
					if (i == 2) {
						value = GameConstants.lowerBarStats[cursor];
					}
					if (i == 3) {
						value = GameConstants.bottomBarStats[cursor];
					}
					drawText(g, getString(106 + i), screenWidth >> 1,
							(screenHeight >> 2) + i * 2 * bonusLevels[0],
							Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);
					if (value != 5) {
						g.setColor(0x660000);
					} else {
						// a full bar pulses its frame colour
						switch (coinsPerLine) {
						case 0:
							g.setColor(0xFF8C24);
							break;
						case 1:
							g.setColor(0xFF6600);
							break;
						case 2:
							g.setColor(0xFF0000);
							break;
						case 3:
							g.setColor(0x990000);
							break;
						case 4:
							g.setColor(0x660000);
							break;
						case 5:
							g.setColor(0);
							break;
						}
					}
					g.drawRect((screenWidth >> 1) - 1, (screenHeight >> 2)
							+ bonusLevels[1] + i * 2 * bonusLevels[0] - 1,
							(screenWidth >> 2) + 1, 6);
				}
				int portraitW = sprites[5].getWidth() / 6;
				// A bet value of -1 means no portrait is drawn on that side.
				if (bet[0] != -1 && gameMode >= 3) {
					g.setClip(0, 30, portraitW, 40);
					g.drawImage(sprites[5], 0 - bet[0] * portraitW, 30, 20);
				}
				if (bet[1] != -1 && gameMode >= 3) {
					g.setClip(screenWidth - portraitW - 1, 30, portraitW, 40);
					g.clipRect(screenWidth - portraitW - 1, 30, portraitW, 40);
					dg.drawImage(sprites[5], screenWidth + bet[1] * portraitW - 1,
							30, 24, DirectGraphics.FLIP_HORIZONTAL);
				}
				if (gameMode >= 3) {
					// From inputCount 2 onward no header is drawn in these game modes.
					if (pickCount < 2) {
						drawText(g, getString(82 + pickCount), screenWidth >> 1,
								7, Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
					}
				} else {
					drawText(g, getString(82), screenWidth >> 1, 7,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
				}
				if (nextRandom() / 2 % 2 == 0) {
					if (cursor > 0) {
						dg.drawImage(sprites[14], 9, 3 + screenHeight - 42, 24, 270);
					}
					if (cursor < unlockedLevels) {
						dg.drawImage(sprites[14], screenWidth - 4,
								3 + screenHeight - 42, 24, 90);
					}
				}

				leftLabel = getString(14);
				messageText = getString(16);
				break;
			}

			case 15: {

				int spx = (screenWidth >> 3) + 30, spy = (screenHeight >> 2) + 10;
				for (int i = 0; i < 26; i++) {

					// There are nine letters per row, so rows start at A, J and S. Each new row
					// moves down 14 px and back to the left margin. Example: width 176 gives 132/9
					// = 14 px between letters.
					if (i % 9 == 0) {
						spy += 14;
						spx = screenWidth >> 3;
					} else {
						spx += ((screenWidth * 6 / 8) / 9);
					}
					drawText(g, "" + (char) (i + 'A'), spx, spy,
							Graphics.TOP | Graphics.LEFT,
							(cursor == i) ? 0xBBBBBB : 0x666666, 1);

				}

				g.drawRect((screenWidth >> 1) - 20 - 2,
						(screenHeight >> 1) - 2 + 30, 40, 15);
				drawText(g, enteredName +
						((System.currentTimeMillis() % 4 == 0) ? "|"
								: ""),
						(screenWidth >> 1) - 20, (screenHeight >> 1) + 30,
						Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);
				leftLabel = getString(24);

				if (enteredName.length() > 0) {
					messageText = getString(23);
				} else {
					messageText = "";
				}

				break;
			}

			case 16:
				drawMenuItems(g, 55, 57, screenHeight >> 1);

				leftLabel = getString(14);
				messageText = getString(16);

				break;

			case 17:
				drawMenuItems(g, 111, 112, screenHeight >> 1);

				leftLabel = getString(14);
				messageText = getString(16);

				break;

			case 18: {

				int space = 11;
				int lar = sprites[15].getWidth() / 6 - 2;
				int interp = 6;
				// bet[1] must be 0 to 4 here because it selects both the sprite and a slot.
				g.setClip(screenWidth >> 4, 3 + screenHeight
						- 56 - sprites[21 + bet[1]].getHeight(),
						sprites[21 + bet[1]].getWidth() / 4, 100);
				drawSpriteFrame(g, (screenWidth >> 4)
						- sprites[21 + bet[1]].getWidth() / 4
						- flashState * (sprites[21 + bet[1]].getWidth() / 4),
						3 + screenHeight - 56
								- sprites[21 + bet[1]].getHeight(),
						21 + bet[1]);
				if (animFrame++ % 10 == 0) {
					flashState = (flashState < 2) ? ++flashState : 0;
				}

				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(sprites[15], screenWidth >> 1,
						3 + screenHeight - 56, Graphics.TOP | Graphics.HCENTER);

				for (int i = 0; i < 5; i++) {
					g.setClip(space + i * lar + (i == 0 ? 0 : i * interp),
							screenHeight - 49, lar, lar + 4);

					g.drawImage(sprites[5], space + (i * interp)
							+ (i * -1), screenHeight - 49, 20);

					if (i != bet[1]) {
						g.setColor(0);
						g.setClip(space + i * lar
								+ (i == 0 ? 0 : i * interp),
								screenHeight - 49, lar + 1, lar + 4);

						g.drawImage(images[1], space + i * lar
								+ (i == 0 ? 0 : i * interp),
								screenHeight - 49, 20);
						g.setClip(0, 0, screenWidth, screenHeight);
					}
				}

				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffff00);
				blinkPhase = (blinkPhase + 1) % 6;
				if (blinkPhase < 3) {
					g.drawRect(space + lar * bet[1] + bet[1] * interp,
							screenHeight - 49, lar - 1, lar + 2);
				}

				drawText(g, getString(118), screenWidth >> 1, screenHeight >> 7,
						Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
				drawText(g, getString(58 + bet[1]), screenWidth >> 1, 28,
						Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
				drawWrappedText(g, getString(101 + bet[1]),
						(screenWidth >> 1) + 10, 7, 42, 0);

				// The right-hand text appears only when savedGame[0] is negative, choice is 0,
				// difficulty3 is 1 and gameMode is 0.
				messageText = (savedGame[0] < 0) ? ((choice == 0
						&& difficulty3 == 1 && gameMode == 0) ? getString(16)
						: "")
						: "";
				leftLabel = getString(22);

				break;
			}
			case 19: {

				int l = 11;
				int lar = sprites[15].getWidth() / 6 - 2;
				int interp = 6;

				// attackFlag selects a sub-screen in bands: under 3 a menu, under 10 key
				// assignment, under 20 the coinsPerLine selection, under 30 the storedRobot
				// detail, and under 40 the animation preview. Each break leaves the whole case.
				if (cursor < 3) {
					drawMenuItems(g, 77, 78, screenHeight >> 1);

					leftLabel = getString(14);
					messageText = getString(16);

					break;
				}
				if (cursor < 10) {
					// key assignment list
					for (int k = 64; k <= 71; k++) {
						if (nextRandom() / 2 % 2 == 0 && coinsPerLine == (k - 64)
								|| coinsPerLine != (k - 64)) {
							// Entries after the current one show "?". The current entry blinks and
							// the earlier ones are steady.
							drawText(g, (k - 64 > coinsPerLine) ? "?"
									: getKeyName(k - 64),
									screenWidth >> 3, 42 + (k - 64) * 14,
									Graphics.LEFT | Graphics.TOP,
									(coinsPerLine == (k - 64)) ? 0xBBBBBB : 0x666666, 1);
						}
						drawText(g, getString(k), (screenWidth >> 2) + 5,
								42 + (k - 64) * 14,
								Graphics.LEFT | Graphics.TOP, 0x666666, 0x0);
					}

					messageText = getString(166);
					leftLabel = "";
					if (coinsPerLine == 7) {
						leftLabel = getString(24);
					}

					if (messageTimer > 0) {
						messageTimer--;
						g.setColor(0);
						g.fillRect(0, screenHeight >> 1, screenWidth,
								bonusLevels[1]);
						drawText(g, getString(messageId), screenWidth >> 1,
								screenHeight >> 1,
								Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
					}

					break;
				}

				if (cursor < 20) {
					g.setClip((screenWidth >> 1) - 40, 3 + screenHeight - 56
							- sprites[21 + coinsPerLine].getHeight(), sprites[21
							+ coinsPerLine].getWidth() / 4, 100);
					drawSpriteFrame(g, (screenWidth >> 1)
							- sprites[21 + coinsPerLine].getWidth() / 4 - 40
							- flashState
							* (sprites[21 + coinsPerLine].getWidth() / 4),
							3 + screenHeight - 56
									- sprites[21 + coinsPerLine].getHeight(),
							21 + coinsPerLine);

					if (animFrame++ % 10 == 0) {
						flashState = (flashState < 2) ? ++flashState : 0;
					}

					g.setClip(0, 0, screenWidth, screenHeight);

					g.drawImage(sprites[15], screenWidth >> 1,
							3 + screenHeight - 56, Graphics.TOP | Graphics.HCENTER);

					for (int i = 0; i < 5; i++) {
						g.setClip(l + i * lar + (i == 0 ? 0 : i * interp),
								screenHeight - 49, lar, lar + 4);
						g.drawImage(sprites[5], l + (i * interp)
								+ (i * -1), screenHeight - 49, 20);
						if (i == coinsPerLine) {
							g.setClip(0, 0, screenWidth, screenHeight);
							g.setColor(0xffff00);

							blinkPhase = (blinkPhase + 1) % 6;
							if (blinkPhase < 3) {
								g.drawRect(l + lar * coinsPerLine + coinsPerLine
										* interp, screenHeight - 49,
										lar - 1, lar + 2);
							}
						}
						if (i > unlockedLevels) {
							g.setClip(l + i * lar
									+ (i == 0 ? 0 : i * interp),
									screenHeight - 49, lar + 1, lar + 4);
							g.drawImage(sprites[5], (l + i * interp)
									+ (-5 - (5 - i) * lar),
									screenHeight - 49, 20);
						}
					}

					if (nextRandom() / 2 % 2 == 0) {
						g.setClip(0, 0, screenWidth, screenHeight);
						if (coinsPerLine > 0) {
							dg.drawImage(sprites[14], 9, 3 + screenHeight - 42, 24, 270);
						}
						if (coinsPerLine < unlockedLevels) {
							dg.drawImage(sprites[14], screenWidth - 4, 3 + screenHeight - 42, 24, 90);
						}
					}

					drawText(g, getString(58 + coinsPerLine), screenWidth >> 1,
							28, Graphics.TOP | Graphics.HCENTER, 0x666666, 1);

					leftLabel = getString(14);
					messageText = getString(16);
					break;
				}

				if (cursor < 30) {
					g.setClip((screenWidth >> 1) - 80, 3 + screenHeight - 56
							- sprites[21 + storedRobot].getHeight(), sprites[21
							+ storedRobot].getWidth() / 4, 100);

					drawSpriteFrame(g, (screenWidth >> 1)
							- sprites[21 + storedRobot].getWidth() / 4
							- flashState
							* (sprites[21 + storedRobot].getWidth() / 4) - 80,
							3 + screenHeight - 56
									- sprites[21 + storedRobot].getHeight(),
							21 + storedRobot);

					if (animFrame++ % 10 == 0) {
						flashState = (flashState < 2) ? ++flashState : 0;
					}

					g.setClip(0, 0, screenWidth, screenHeight);

					g.drawImage(sprites[15], screenWidth >> 1,
							3 + screenHeight - 56, Graphics.TOP | Graphics.HCENTER);

					for (int i = 0; i < 5; i++) {
						g.setClip(l + i * lar + (i == 0 ? 0 : i * interp),
								screenHeight - 49, lar, lar + 4);
						g.drawImage(sprites[5], l + (i * interp)
								+ (i * -1), screenHeight - 49, 20);
						if (i == storedRobot) {
							g.setClip(0, 0, screenWidth, screenHeight);
							g.setColor(0xffff00);

							blinkPhase = (blinkPhase + 1) % 6;
							if (blinkPhase < 3) {
								g.drawRect(l + lar * storedRobot + storedRobot
										* interp, screenHeight - 49,
										lar - 1, lar + 2);
							}
						}
						if (i > unlockedLevels) {
							g.setClip(l + i * lar
									+ (i == 0 ? 0 : i * interp),
									screenHeight - 49, lar + 1, lar + 4);
							g.drawImage(sprites[5], (l + i * interp)
									+ (-5 - (5 - i) * lar),
									screenHeight - 49, 20);
						}
					}

					drawText(g, getString(58 + storedRobot), screenWidth >> 1,
							28, Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
					if (bestLevels[storedRobot] > 0) {
						// Strings are offset so that a bestLevels value of 10 maps to 135 and a
						// bestTimes value of 13 maps to 138. A value of zero or less draws
						// nothing.
						drawText(g, getString(135 + bestLevels[storedRobot] - 10),
								screenWidth >> 1, screenHeight / 2 - 14,
								Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);
					}

					if (bestTimes[storedRobot] > 0) {
						drawText(g, getString(138 + bestTimes[storedRobot] - 13),
								screenWidth >> 1, screenHeight / 2 + 14,
								Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);
					}

					// Line 167 is steady when coinsPerLine is 1 and blinks every 17 ticks when it
					// is 0. Line 168 is the reverse.
					if (coinsPerLine == 1 || (coinsPerLine == 0
							&& nextRandom() / 17 % 2 == 0)) {
						drawText(g, getString(167), (screenWidth >> 1) - 20,
								screenHeight / 2 - 28,
								Graphics.TOP | Graphics.LEFT, 0x666666, 1);
					}
					if (coinsPerLine == 0 || (coinsPerLine == 1
							&& nextRandom() / 17 % 2 == 0)) {
						drawText(g, getString(168), (screenWidth >> 1) - 20,
								screenHeight / 2,
								Graphics.TOP | Graphics.LEFT, 0x666666, 1);
					}

					leftLabel = getString(14);
					messageText = getString(16);
					break;
				}

				// animation preview
				if (cursor < 40) {

					actor.clearQueues();

					animTick2++;

					// moveSet selects a base of 10 or 13, and coinsPerLine (0 to 2) picks within
					// it, matching the three option lines drawn below.
					int frame = ((moveSet == 0) ? 10 : 13) + coinsPerLine;
					// Each animation frame is held for 4 paints. The tick resets once it reaches
					// four times the frame count.
					int i = getSymbolAt(storedRobot, frame, animTick2 / 4);

					int shadowCorrec = 0, yCorrec = 0;

					yCorrec = getReelSymbol(storedRobot, frame, animTick2 / 4, true);

					if (storedRobot == 0 && frame == 15 && (i == 39) || frame == 9 && (i == 59)) {
						shadowCorrec = 4;
					}
					int depth = 0;

					if (storedRobot == 2 && (i == 31 || i == 32)) {
						depth = 15;

					}

					if (storedRobot == 1 && i == 37) {
						depth = 38;
					}

					actor.pushInput((screenWidth >> 1) + yCorrec
							+ actor.scrollX - 20, (screenHeight >> 2)
							+ depth + actor.scrollY + 10, i, 0, shadowCorrec);

					actor.render(g, dg, 0, 0);

					if (animTick2 >= animSequences[storedRobot][frame].length
							* 1 * 4) {
						animTick2 = 0;
					}

					int baseIdx = (moveSet == 0) ? 135 : 138;
					for (int k = 0; k <= 2; k++) {
						drawText(g, getString(baseIdx + k), screenWidth >> 1,
								screenHeight - 84 + k * 14,
								Graphics.TOP | Graphics.HCENTER,
								(k == coinsPerLine) ? 0xBBBBBB : 0x666666, 1);
					}

					leftLabel = getString(14);
					messageText = getString(16);
				}
				break;
			}

			case 20:

				drawWrappedText(g, getString(162), screenWidth - 40,
						(screenWidth - 20) / 14, (screenHeight >> 1) - 30, 1);
				drawMenuItems(g, 17, 18, screenHeight - 70);

				leftLabel = getString(14);
				messageText = "";
				break;

			case 21:
				drawWrappedText(g, getString(13), screenWidth - 24,
						(screenWidth - 42) / 14 - 1, 36, 0);
				drawText(g, getString(6), screenWidth >> 1, screenHeight >> 7,
						Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
				leftLabel = "";
				messageText = getString(16);
				break;

			case 22:
				drawWrappedText(g, getString(9), screenWidth - 24,
						(screenWidth - 42) / 14 - 1, 36, 1);
				drawText(g, getString(7), screenWidth >> 1, screenHeight >> 7,
						Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
				leftLabel = "";
				messageText = getString(16);

				break;
			case 23:
				drawMenuItems(g, 33, 34, screenHeight >> 1);

				leftLabel = getString(14);
				messageText = getString(16);

				break;

			case 24:

				// Both string groups are offset by gameMode - 4, so gameMode 4 maps to 55 and 150.
				drawText(g, getString(55 + gameMode - 4), screenWidth >> 1,
						screenHeight >> 7, Graphics.TOP | Graphics.HCENTER,
						0xBBBBBB, 1);
				drawWrappedText(g, getString(150 + gameMode - 4),
						screenWidth - 24, (screenWidth - 42) / 14, 84, 1);
				if (gameMode == 6) {
					g.setColor(0xffffff);
					g.drawRect((screenWidth >> 1) - 15, (screenHeight >> 1) + 20,
							30, 25);
					drawText(g, "" + countdown, screenWidth >> 1,
							(screenHeight >> 1) + 25,
							Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
					if (nextRandom() / 2 % 2 == 0) {
						// The down arrow hides at 60 or below and the up arrow at 180 or above.
						if (countdown > 60) {
							g.drawImage(sprites[14], (screenWidth >> 1) - 2,
									(screenHeight >> 1) + 48, 20);
						}
						if (countdown < 180) {
							dg.drawImage(sprites[14], (screenWidth >> 1) - 2,
									(screenHeight >> 1) + 13, 20,
									DirectGraphics.FLIP_VERTICAL);
						}
					}
					drawText(g, getString(171), (screenWidth >> 1) + 20,
							(screenHeight >> 1) + 27,
							Graphics.TOP | Graphics.LEFT, 0x666666, 1);
				}

				leftLabel = getString(22);
				messageText = getString(16);

				break;

			case 25:

				drawWrappedText(g, getString(153), screenWidth - 24,
						(screenWidth - 42) / 14, (screenHeight >> 1) - 42, 1);
				drawMenuItems(g, 17, 18, (screenHeight >> 1) + 28);

				leftLabel = getString(14);
				messageText = "";
				break;

			case 26:

				if (gameMode == 0) {

					for (int k = 0; k <= 3; k++) {
						String i = getString(156 + k) + " ";

						switch (k) {
						case 0:
							// The loop runs k 0 to 3. Example: cursor 3 shows 3000. Strings 156 to
							// 159 must contain ':' because each line is split there into a label
							// and a value.
							i += (perfectCount * 1000);
							break;
						case 1:
							i += (comboBonus * 10);
							break;
						case 2:
							i += ((midWins) * 10);
							break;
						case 3:
							i += ((highWins) * 500);
							break;
						case 4:
							i += ((bigWins) * 1000);
							break;
						}
						int beginIndex = i.indexOf(':');
						drawText(g, i.substring(0, beginIndex), 20, 70 + k * 14,
								Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 0x0);
						drawText(g, i.substring(beginIndex),
								(screenWidth >> 1) + 25, 70 + k * 14,
								Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);
					}

					drawText(g, getString(165), (screenWidth >> 1) - 40,
							screenHeight - 70,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 0x0);
					drawText(g, "" + score, screenWidth >> 1,
							screenHeight - 70,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
				}
				if (gameMode == 2) {
					drawText(g, score + "  " + getString(169), screenWidth >> 1,
							screenHeight >> 1, Graphics.TOP | Graphics.HCENTER,
							0xBBBBBB, 1);
				}

				messageText = "";
				leftLabel = getString(22);
				break;

			}
		} else {

			if (mode == 31 || mode == 35) {
				// translate is cumulative on a Graphics, so this shift must be undone right after
				// the render for the overlays below to land in screen coordinates.
				g.translate(0, -1 * animFrame);
			}

			actor.render(g, dg, 0, 0);

			if (mode == 31 || mode == 35) {
				g.translate(0, animFrame);
			}

			if (mode == 30) {

				leftLabel = "";
				messageText = getString(21);

				if (gameMode == 1) {
					drawWrappedText(g,
							getString(87 + menuIndex), screenWidth,
							(screenWidth - 20) / 14, 28, 0);

					leftLabel = "";
					if (menuIndex < 12) {
						leftLabel = getString(100);
					}
					messageText = getString(5);

				}
			}

			if (mode != 31 && mode != 35 && gameMode != 1) {

				if (gameMode == 0 || gameMode == 5) {
					for (int k = 0; k < heldReels[0]; k++) {
						g.drawImage(sprites[26], 35 + k * 10, 24, 17);
					}

					for (int k = 0; k < heldReels[1]; k++) {
						g.drawImage(sprites[26], screenWidth - 35 - k * 10,
								24, 17);
					}

				}

				// top panel
				g.drawImage(sprites[20], screenWidth >> 1, 0, 17);

				// upper bars blink unless at rest and at least 30
				g.setColor(0xFF0099);

				boolean fltr = true;

				// The upper bar is drawn steadily only when its shown value [12] has caught up
				// with [7] and is at least 30. Otherwise it is drawn only on even tick pairs, so
				// it blinks.
				if (carStates[1][12] != carStates[1][7] || carStates[1][7] < 30) {
					fltr = false;
				}

				if (nextRandom() / 2 % 2 == 0) {
					fltr = true;
				}

				if (fltr) {
					// This is 68 px at 100. Example: a value of 50 gives a 34 px bar.
					g.fillRect(100, 6, carStates[1][12] * 68 / 100, 3);
				}

				fltr = true;
				if (carStates[0][12] != carStates[0][7] || carStates[0][7] < 30) {
					fltr = false;
				}

				if (nextRandom() / 2 % 2 == 0) {
					fltr = true;
				}

				if (fltr) {
					// The left bar is right-aligned so it grows toward the centre. Example: value
					// 50 gives width 34 at x = 8 + 34 = 42.
					g.fillRect(8 + (68 - ((carStates[0][12] * 68) / 100)), 6, carStates[0][12] * 68 / 100, 3);
				}

				// lower bars blink unless full
				g.setColor(0x0066CC);
				fltr = true;
				// The lower bars blink unless they are exactly 100. Width is 32 px at 100, for
				// example 25 gives 8 px.
				if (carStates[1][17] == 100) {
					fltr = false;
				}

				if (nextRandom() / 2 % 2 == 0) {
					fltr = true;
				}

				if (fltr) {
					g.fillRect(109, 14, carStates[1][17] * 32 / 100, 3);
				}

				fltr = true;
				if (carStates[0][17] == 100) {
					fltr = false;
				}

				if (nextRandom() / 2 % 2 == 0) {
					fltr = true;
				}

				if (fltr) {
					g.fillRect(37 + (32 - ((carStates[0][17] * 32) / 100)), 14, carStates[0][17] * 32 / 100, 3);
				}

				// shown value catches up with the actual one
				if (carStates[1][12] > carStates[1][7]) {

					if (carStates[1][12] - carStates[1][7] > 3) {
						carStates[1][12] = carStates[1][7];
					} else {
						carStates[1][12]--;
					}

					if (carStates[1][12] < 2) {
						carStates[1][12] = 2;
					}
				}

				if (carStates[0][12] > carStates[0][7]) {
					if (carStates[0][12] - carStates[0][7] > 3) {
						carStates[0][12] = carStates[0][7];
					} else {
						carStates[0][12]--;
					}

					if (carStates[0][12] < 2) {
						carStates[0][12] = 2;
					}
				}

				int w, h;
				// effect above a car once the opponent's value [9] is full
				for (int k = 0; k < 2; k++) {
					// The effect over car k depends on the other car's [9] reaching 100 while this
					// car's [5] is 1. bet[k] must be 0 to 4 because it indexes carWidths.
					if (carStates[1 - k][9] >= 100 && carStates[k][5] == 1) {
						w = carStates[k][0];
						h = 200;

						g.setClip(w - actor.scrollX - 18,
								h - 20 - actor.scrollY - carWidths[bet[k]],
								36, 18);

						// The sheet holds 36 px frames, and one of 6 is picked every 17 ticks by
						// shifting the image left under a 36 px clip.
						g.drawImage(sprites[19],
								w - actor.scrollX - 18 - nextRandom() / 17 % 6
										* 36,
								h - 20 - actor.scrollY - carWidths[bet[k]],
								20);
						g.setClip(0, 0, screenWidth, screenHeight);
					}
				}

				final int oilW = sprites[5].getWidth() / 6;

				// player portraits
				int x = 0;

				g.setClip(x, 12, oilW, 40);
				g.drawImage(sprites[5], x - bet[0] * oilW, 12, 20);

				// The red cover is drawn only when bit value 8 of [3] is set and [4] is 1.
				if ((carStates[0][3] & 8) != 0
						&& carStates[0][4] == 1) {
					g.setColor(0xff0000);
					g.fillRect(x, 12, oilW, 30);

				}

				x = screenWidth - oilW;
				g.setClip(x, 12, oilW, 40);

				g.clipRect(x, 12, oilW, 40);
				// With FLIP_HORIZONTAL and a TOP|RIGHT anchor, the mirrored sheet's right edge
				// sits bet[1] frames past the screen edge. Example: frame width 20 and bet[1] 2
				// put the right edge at screenWidth + 40, and the clip then shows source frame 2,
				// mirrored.
				dg.drawImage(sprites[5], screenWidth + bet[1] * (oilW), 12, 24, DirectGraphics.FLIP_HORIZONTAL);

				if ((carStates[1][3] & 8) != 0 && carStates[1][4] == 1) {
					g.setColor(0xff0000);
					g.fillRect(x, 12, oilW, 30);
				}

				g.setClip(0, 0, screenWidth, screenHeight);

				// level indicator
				if (gameMode == 0 || gameMode == 5) {
					drawText(g, "" + difficulty3, screenWidth >> 1, 2,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);

				}

				// stage indicator
				if (gameMode == 2) {
					drawText(g, "" + (choice + 1), screenWidth >> 1, 2,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);

				}

				// Timing code

				if (gameMode != 1 && displayMode != 2) {
					long bT = elapsedBase;

					// While paused (modes 32, 36, 39 or phase 2), the start time is pushed forward
					// by the pause length so far. This freezes the displayed time instead of
					// letting it run.
					if (mode == 32 || mode == 36
							|| phase == 2 || mode == 39) {
						bT += (System.currentTimeMillis() - elapsedMs);
					}

					// The cast applies to the millisecond difference before the division, so that
					// difference must fit in an int. Example: remaining 90000 and 30 s elapsed
					// gives 90 - 30 = 60 s left.
					int elapsedSecs = (int) (System.currentTimeMillis() - bT) / 1000;

					int timeLeft = (remaining / 1000) - elapsedSecs;

					// Below 11 seconds a red box behind the time blinks on alternate tick pairs.
					if (timeLeft < 11) {
						if (nextRandom() / 2 % 2 == 0) {
							g.setColor(255, 0, 0);
							g.fillRect(73, 21, 29, 9);
						}

					}

					if (gameMode != 4) {
						drawText(g, "" + timeLeft, screenWidth >> 1, 20,
								Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 0x0);
					}
				}

				// Show information texts
				if (messageTimer > 0) {
					if (phase == 2) {
						g.drawImage(images[1], 0, 0, 20);
						messageText = "";
						leftLabel = getString(22);
					}
					messageTimer--;
					// The message is drawn only on even counts while the timer runs down, so it
					// flickers until it expires. Id 146 is prefixed with extraPoints.
					if (messageTimer % 2 == 0) {

						if (messageId == 146) {
							drawWrappedText(g, extraPoints + getString(messageId),
									screenWidth, 7, 56, 2);

						} else {
							drawWrappedText(g, getString(messageId),
									screenWidth, 7, 56, (phase == 2) ? 1 : 2);
						}

					}
				}

			}
			if (mode == 31 || mode == 35) {

				if (displayMode == 2) {
					g.setClip(0, 0, screenWidth, screenHeight + 100);
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, animFrame * 2);
					g.fillRect(0, screenHeight - animFrame * 2,
							screenWidth, animFrame * 2 + 100);
					if (isTouched) {
						drawText(g, getString(133), screenWidth >> 1,
								screenHeight >> 1,
								Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
					} else {
						drawText(g, getString(110), screenWidth >> 1,
								screenHeight >> 1,
								Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
					}

				} else {
					if (lastKey == 43
							&& displayMode != 2
							&& gameMode == 0) {

						drawWrappedText(g,
								getString(119 + bet[0]),
								screenWidth - 24,
								(screenWidth - 20) / 14,
								(screenHeight >> 1) - 50, 1);

					}
					g.setClip(0, 0, screenWidth, screenHeight + 100);
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, 45);
					g.fillRect(0, screenHeight - 44, screenWidth, 72);

					g.drawImage(sprites[16], -1 * screenWidth + lanePos,
							47, 20);
					g.drawImage(sprites[17], screenWidth - lanePos,
							45, 20);

					if (lastKey != 41 && lastKey != 43) {
						drawText(g, getString(lastKey),
								-1 * screenWidth + lanePos + 36,
								(screenHeight >> 1) - 14,
								Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 2);
					} else {
						drawText(g, getString(lastKey),
								-1 * screenWidth + lanePos + 41,
								(screenHeight >> 1) - 14,
								Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 2);
					}
				}
				messageText = "";
				leftLabel = getString(134);
			}

			if (mode == 32) {
				g.drawImage(images[1], 0, 0, 20);
				drawMenuItems(g, 44, 46, screenHeight >> 1);
				messageText = "";
				leftLabel = getString(14);
			}

			if (mode == 39) {
				g.drawImage(images[1], 0, 0, 20);
				drawText(g, getString(44), screenWidth >> 1, screenHeight >> 1,
						Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
				messageText = "";
				leftLabel = getString(14);
			}

			if (mode == 36) {
				g.drawImage(images[1], 0, 0, 20);
				drawText(g, getString(25), screenWidth >> 1,
						(screenHeight >> 2) + 14,
						Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
				drawMenuItems(g, 17, 18, screenHeight >> 1);

				leftLabel = getString(14);
				messageText = "";
			}

			if (mode == 33) {
				if (coinsPerLine == 0 || coinsPerLine == 1) {
					if (coinsPerLine == 1) {

						// After step 11 the index alternates between 10 and 11 with lanePos
						// parity. The transform and origin tables therefore need at least 12
						// entries.
						int startPos = (lanePos > 11) ? ((lanePos % 2 == 0) ? 10
								: 11)
								: lanePos;

						g.drawImage(sprites[11], screenWidth >> 1, screenHeight >> 1,
								Graphics.HCENTER | Graphics.VCENTER);

						dg.drawImage(sprites[12], screenWidth >> 1, (screenHeight >> 1) - 10,
								Graphics.HCENTER | Graphics.VCENTER,
								GameConstants.frameTransforms[startPos]);

						g.drawImage(sprites[13], screenWidth >> 1, screenHeight + 7,
								Graphics.HCENTER | Graphics.BOTTOM);

						g.setClip(GameConstants.originX[startPos],
								GameConstants.originY[startPos], 78, 90);

						g.drawImage(sprites[18],
								GameConstants.originX[startPos]
										- GameConstants.stepTable[startPos] * 78,
								GameConstants.originY[startPos], 20);

					} else {
						g.drawImage(sprites[11], screenWidth >> 1, screenHeight >> 1,
								Graphics.HCENTER | Graphics.VCENTER);
						g.drawImage(sprites[12], screenWidth >> 1, (screenHeight >> 1) - 10,
								Graphics.HCENTER | Graphics.VCENTER);
						g.drawImage(sprites[13], screenWidth >> 1, screenHeight + 7,
								Graphics.HCENTER | Graphics.BOTTOM);
					}

					// This stops the two sliding titles at 88 px from their edges.
					animFrame = (animFrame > 88) ? 88 : animFrame;
					drawText(g, getString(113), animFrame,
							(screenHeight >> 1) - 28,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
					drawText(g, getString(113 + difficulty3),
							screenWidth - animFrame, screenHeight >> 1,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
				} else if (coinsPerLine == 2) {
					// The names move 35 px at most, one toward each edge.
					int startPos = (lanePos > 35) ? 35 : lanePos;
					drawText(g, getString(58 + bet[0]), screenWidth >> 1,
							28 + startPos,
							Graphics.TOP | Graphics.HCENTER, 0x666666, 2);

					drawText(g, getString(172), screenWidth >> 1,
							(screenHeight >> 1) + 8,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);

					drawText(g, getString(58 + bet[1]), screenWidth >> 1,
							screenHeight - (28 + startPos),
							Graphics.TOP | Graphics.HCENTER, 0x666666, 2);

				} else if (coinsPerLine == 5 && lanePos > (screenWidth - 56)
						&& gameMode != 1) {
					// After lanePos passes screenWidth - 56, the text moves 4 px per step from
					// the left.
					drawText(g, getString(48),
							(lanePos - (screenWidth - 56)) << 2,
							(screenHeight >> 1) - 28,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
				}

				messageText = "";
				leftLabel = "";

				g.setClip(0, 0, screenWidth, screenHeight);
			}

			if (mode == 34) {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, 45);
				g.fillRect(0, screenHeight - 45, screenWidth, 45);
				g.drawImage(sprites[16], 0, 47, 20);
				g.drawImage(sprites[17], 0, 45, 20);
				drawText(g, getString(49), screenWidth >> 1, screenHeight >> 1,
						Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
				messageText = "";
				leftLabel = getString(22);

			}

			if (mode == 37) {

				if (lastKey == 43 && gameMode == 0) {
					actor.clearQueues();

					animTick2++;
					int frame = 1;
					int i = getSymbolAt(bet[0], frame, animTick2 / 4);
					int shadowCorrec = 0, yCorrec = 0;

					yCorrec = getReelSymbol(bet[0], frame, animTick2 / 4, true);

					if ((bet[0] == 0 && frame == 15 && (i == 39)) || frame == 9
							&& (i == 59)) {
						shadowCorrec = 4;
					}
					int depth = 0;
					if (bet[0] == 2 && (i == 31 || i == 32)) {
						depth = 15;
					}

					if (bet[0] == 1 && i == 37) {
						depth = 38;
					}

					actor.pushInput(((screenWidth >> 3) + yCorrec
							+ actor.scrollX + 5),
							((screenHeight >> 1) + depth
									+ actor.scrollY + 5), i, 0, shadowCorrec);
					actor.render(g, dg, 0, 0);

					if (animTick2 >= animSequences[bet[0]][frame].length
							* 1 * 4) {
						animTick2 = 0;
					}
				} else {
					g.drawImage(sprites[16], 0, 47, 20);
					g.drawImage(sprites[17], 0, 45, 20);
				}
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, 45);
				g.fillRect(0, screenHeight - 45, screenWidth, 45);

				if (lastKey == 43 && gameMode == 0) {
					drawWrappedText(g, getString(141 + bet[0]), screenWidth >> 1,
							7, (screenHeight >> 1) - 50, 1);
				}
				else {
					if (gameMode == 0 || gameMode == 2) {
						// In modes 0 and 2 the shown text is always string 161, whatever messageId
						// held.
						messageId = 161;
					}

					drawText(g, getString(messageId), screenWidth >> 1,
							(screenHeight >> 1) - 14,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
				}

				messageText = "";
				leftLabel = getString(22);
			} else if (mode == 38) {

				g.setColor(0);
				g.fillRect(0, 0, screenWidth, 45);
				g.fillRect(0, screenHeight - 45, screenWidth, 45);
				g.drawImage(sprites[16], 0, 47, 20);
				g.drawImage(sprites[17], 0, 45, 20);

				drawText(g, getString(173), screenWidth >> 1,
						(screenHeight >> 2) + 14,
						Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
				drawMenuItems(g, 17, 18, screenHeight >> 1);
				leftLabel = getString(14);

			}
		}
		// Every screen assigns leftLabel and messageText before this point. A screen that assigns
		// neither, such as 10, 11 or screen 19 with attackFlag at 40 or more, shows whatever the
		// previous paint left.
		drawText(g, leftLabel, 0, screenHeight - 14,
				Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);
		drawText(g, messageText, screenWidth, screenHeight - 14,
				Graphics.TOP | Graphics.RIGHT, 0xBBBBBB, 1);

		// flicker screen
		if (flashScreen) {
			// This whites out one frame and then sleeps 200 ms inside paint, stalling the paint
			// thread for that time.
			flashTimer = 10;
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			flashScreen = false;
			try {
				Thread.sleep(200L);
			} catch (Exception e) {
			}
		}

		// This counts down the overlay armed on a screen change, drawing one image per paint from
		// the highest index down to 0.
		if (creditsTotal > 0) {
			creditsTotal--;
			g.drawImage(images[creditsTotal], 0, 0, 20);
		}

		painting = true;

	}

  private final void drawSpriteFrame(Graphics g, int x, int y, int index)
  {
    // Anchor 20 is TOP | LEFT.
    g.drawImage(sprites[index], x, y, 20);
  }

  private int getKeyStateMask()
  {
    // Each key has its own bit; up plus fire gives 1 + 16 = 17.
    return (isUpPressed() ? 1 : 0) | (isRightPressed() ? 2 : 0) | (isDownPressed() ? 4 : 0) | (isLeftPressed() ? 8 : 0) | (isFirePressed() ? 16 : 0) | (isBackPressed() ? 32 : 0)
        | (isAction15() ? 64 : 0) | (isAction16() ? 128 : 0) | (isAction17() ? 256 : 0) | (isAction18() ? 512 : 0) | (isAction19() ? 1024 : 0);
  }

  private boolean isBackPressed()
  {
    return this.keyStates[14] == 1;
  }

  private boolean isSelectPressed()
  {
    return this.keyStates[13] == 1 || this.keyStates[8] == 1;
  }

  private boolean isUpPressed()
  {
    return this.keyStates[1] == 1;
  }

  private boolean isAction16()
  {
    return this.keyStates[16] == 1;
  }

  private boolean isAction17()
  {
    return this.keyStates[17] == 1;
  }

  private boolean isRightPressed()
  {
    return this.keyStates[5] == 1;
  }

  private boolean isDownPressed()
  {
    return this.keyStates[6] == 1;
  }

  private boolean isLeftPressed()
  {
    return this.keyStates[2] == 1;
  }

  private boolean isFirePressed()
  {
    return this.keyStates[8] == 1;
  }

  private boolean isAction15()
  {
    return this.keyStates[15] == 1;
  }

  private boolean isAction18()
  {
    return this.keyStates[18] == 1;
  }

  private boolean isAction19()
  {
    return this.keyStates[19] == 1;
  }

  private void clearKeyStates()
  {
    // A fresh array makes every key 0, so keys read as neither held nor just released.
    this.keyStates = new byte[21];
  }

  private static void initEffects()
  {
    effects = new int[4][7];
    freeSlots = new byte[4];
    effectHead = 0;
    effectTail = 0;

    for (int i = 0; i < 4; i++) {
      freeSlots[i] = (byte) i;
    }
    for (byte slot = 0; slot < 4; slot++) {
      effects[slot][0] = -1;
    }
  }

  private final void enqueueEvent(int action, int x, int y, int flip, int anim, int layer, int extra)
  {
    // A new effect is silently dropped when all four slots are busy (head minus tail is the number
    // in use) or when action is negative.
    if (effectHead < effectTail + 4 && action >= 0) {
      // Masking with 3 wraps the head around the four-entry ring of free slot indices.
      int[] effect = effects[freeSlots[effectHead++ & 3]];
      effect[0] = action;
      effect[1] = x;
      effect[2] = y;
      effect[3] = flip;
      effect[4] = anim;
      effect[5] = 0;
      effect[6] = layer;
    }
  }

  private final void removeEffect(byte slot)
  {
    effects[slot][0] = -1;
    // The slot goes back at the tail of the ring, so it is handed out again only after the free
    // slots queued before it.
    freeSlots[effectTail++ & 3] = slot;
  }

  private final void drawEffects()
  {
    for (byte slot = 0; slot < 4; slot++) {
      int[] effect = effects[slot];
      if (effect[0] >= 0) {
        int frame = offsetY(effect[4], effect[0], effect[5]);
        if (frame > -1) {
          short offsetX = GameConstants.offsetX[effect[4]];
          short offsetY = GameConstants.offsetY[effect[4]];
          int layer = 2 + effect[6];
          int partCount = this.actor.getFrameCount(frame, layer);
          for (int part = 0; part < partCount; part++) {
            if (effect[3] == 0) {
              this.actor.enqueueDraw(effect[1] - offsetX + this.actor.frameTable[layer][frame][part * 6 + 1], effect[2] + this.actor.frameTable[layer][frame][part * 6 + 2] - offsetY,
                  this.actor.frameTable[layer][frame][part * 6 + 0], 2, effect[3]);
            } else {
              // mirrored: x offset is subtracted
              this.actor.enqueueDraw(effect[1] + offsetX - this.actor.frameTable[layer][frame][part * 6 + 1], effect[2] + this.actor.frameTable[layer][frame][part * 6 + 2] - offsetY,
                  this.actor.frameTable[layer][frame][part * 6 + 0], 2, effect[3]);
            }
          }
          if (displayMode == 1) {
            drawCommands[commandIndex][0] = 2 + effect[6];
            drawCommands[commandIndex][1] = effect[1];
            drawCommands[commandIndex][2] = effect[2];
            drawCommands[commandIndex][3] = frame;
            drawCommands[commandIndex][4] = effect[4];
            drawCommands[commandIndex][5] = effect[3];
            commandIndex++;
          }
        }
        // free the slot once the last frame has been shown
        if (effect[5]++ == GameConstants.ANIM_OFFSET_Y[effect[4]][effect[0]].length * 1 - 1) {
          removeEffect(slot);
        }
      }
    }
    // Each call ends its rows in drawCommands with a -1 marker, even when no effect was drawn.
    if (displayMode == 1) {
      drawCommands[commandIndex][0] = -1;
      commandIndex++;
    }
  }

  // default keypad layout: digit key code -> key state index
  private int mapDefaultKey(int keyCode)
  {
    if (keyCode == 50) return 1;
    if (keyCode == 52) return 2;
    if (keyCode == 54) return 5;
    if (keyCode == 56) return 6;
    if (keyCode == 53) return 8;
    if (keyCode == 55) return 18;
    if (keyCode == 57) return 15;
    if (keyCode == 48) {
      return 19;
    }
    return 20;
  }

  private int mapKey(int keyCode)
  {
    // status 1 uses the fixed keypad layout. Otherwise the layout comes from keyCodes.
    if (gameMode == 1) {
      return mapDefaultKey(keyCode);
    }
    if (keyCode == keyCodes[0]) return 1;
    if (keyCode == keyCodes[1]) return 2;
    if (keyCode == keyCodes[2]) return 5;
    if (keyCode == keyCodes[3]) return 6;
    if (keyCode == keyCodes[4]) return 8;
    if (keyCode == keyCodes[5]) return 18;
    if (keyCode == keyCodes[6]) return 15;
    if (keyCode == keyCodes[7]) return 19;
    // Keys 1 and 3 play the special punch and kick chosen in the options (pickNextSymbol).
    if (keyCode == 49) return 16;
    if (keyCode == 51) return 17;
    // Index 20 is a catch-all that no key test reads.
    return 20;
  }

  private void setKeyState(int keyCode, byte state)
  {
    int action = getGameAction(keyCode);

    // The soft keys are stored whatever type is, before and alongside any game action.
    if (keyCode == -6)
      this.keyStates[13] = state;
    else if (keyCode == -7) {
      this.keyStates[14] = state;
    }
    // For type 30, digit, star and hash keys go through mapKey. For other types they are ignored
    // and only game actions are stored.
    if (mode == 30) {
      if (((keyCode >= 48) && (keyCode <= 57)) || (keyCode == 42) || (keyCode == 35)) {
        this.keyStates[mapKey(keyCode)] = state;
      }
      else if (action < 21) this.keyStates[action] = state;
    }
    else if ((action < 21) && (((keyCode < 48) || (keyCode > 57)) && (keyCode != 42) && (keyCode != 35))) {
      this.keyStates[action] = state;
    }
  }

  public void sizeChanged(int width, int height)
  {
    screenWidth = width;
    screenHeight = height;
  }

  public void keyPressed(int keyCode)
  {
    // Key code -10 is ignored entirely, so ID keeps its previous value.
    if (keyCode == -10) {
      return;
    }
    this.lastKeyCode = keyCode;
    setKeyState(keyCode, (byte)1);
  }

  public void keyReleased(int keyCode)
  {
    this.lastKeyCode = 0;

    setKeyState(keyCode, (byte)2);
  }

	// Draws text glyph by glyph from the bitmap font sheets.
	private void drawText(Graphics graphics, String text, int x, int y, int anchor, int color, int fontSize) {
		// One color value picks sheet 0 and any other picks sheet 1. Size 1 shifts these to 6 or
		// 7, while sizes 2 and 0 use sheets 8 and 9 whatever the color.
		int imageIndex = color == 12303291 ? 0 : 1;
		if (fontSize == 1) {
			imageIndex += 6;
		}
		if (fontSize == 2) {
			imageIndex = 8;
		}
		if (fontSize == 0) {
			imageIndex = 9;
		}
		int width = stringWidth(text, fontSize);
		// Anchors follow the Graphics constants: 24 is TOP|RIGHT, placed left by the width plus a
		// 2-pixel gap, and 17 is TOP|HCENTER.
		if (anchor == 24) {
			x = x - width - 2;
		} else if (anchor == 17) {
			x -= width >> 1;
		}
		char[] chars = text.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			char ch = chars[index];
			// Spaces and control characters draw nothing but still advance x.
			if (ch > ' ') {
				ch = (char) glyphIndex(ch, fontSize);
				// Clip to a single cell so neighbouring glyphs on the sheet stay hidden.
				graphics.setClip(x, y, CHAR_WIDTHS[fontSize], bonusLevels[fontSize]);
				// The whole sheet is drawn shifted so that only one glyph falls inside the clip,
				// and sheets hold 13 glyphs per row. For glyph 15 at size 0 (8x13 cells) that is
				// column 2, row 1, so the sheet is drawn at x-16, y-13.
				graphics.drawImage(sprites[imageIndex], x - ch % 13 * CHAR_WIDTHS[fontSize], y - ch / 13 * bonusLevels[fontSize], 20);
			}
			x += glyphWidth(ch, true, fontSize);
		}
		// Restore the full-screen clip so later drawing is not cut to the last glyph cell.
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public String getKeyName(int index) {
		String keyName = super.getKeyName(keyCodes[index]);
		// In state 2 the first four bindings also show their direction.
		if (mode == 2) {
			switch (index) {
				case 0:
					return new StringBuffer().append(keyName).append("/up").toString();
				case 1:
					return new StringBuffer().append(keyName).append("/left").toString();
				case 2:
					return new StringBuffer().append(keyName).append("/right").toString();
				case 3:
					return new StringBuffer().append(keyName).append("/down").toString();
				default:
					break;
			}
		}
		return keyName;
	}

	public int getGameAction(int keyCode) {
		try {
			return super.getGameAction(keyCode);
		} catch (IllegalArgumentException ex) {
			return -1;
		}
	}

	// Moves the cursor up, wrapping to last.
	private final int prevIndex(int last) {
		return cursor > 0 ? cursor - 1 : last;
	}

	// Moves the cursor down, wrapping to 0.
	private final int nextIndex(int last) {
		return cursor < last ? cursor + 1 : 0;
	}

	// Handles input for the current state; returns false to quit.
	public boolean handleInput() {
		// The scroll keys below clear this, so any call without them lets the view snap back.
		scrollSnap = true;
		if (mode == 20) {
			if (isUpPressed()) {
				cursor = prevIndex(1);
			}
			if (isDownPressed()) {
				cursor = nextIndex(1);
			}
			if (isSelectPressed()) {
				clearKeyStates();
				if (cursor == 0) {
					if (phase == 0) {
						phase = 1;
					}
					gameMode = 1;
					bet[0] = playerIndex = (byte) cursor;
					// cursor is 0 here, so loadOpponents receives -1.
					loadOpponents((byte) (cursor - 1));
					bet[1] = slots[0];
					mode = 30;
				} else {
					mode = 12;
				}
			}
		} else if (mode == 5) {
			if (isUpPressed()) {
				cursor = prevIndex(1);
			}
			if (isDownPressed()) {
				cursor = nextIndex(1);
			}
			if (isSelectPressed()) {
				clearKeyStates();
				if (cursor == 0) {
					mode = 21;
				} else {
					mode = 22;
				}
			}
			if (isBackPressed()) {
				mode = 0;
			}
		} else if (mode == 0) {
			if (isUpPressed()) {
				cursor = prevIndex(5);
			}
			if (isDownPressed()) {
				cursor = nextIndex(5);
			}
			if (isSelectPressed()) {
				if (cursor == 0) {
					hasFocus = false;
					mode = 12;
					if (phase == 0) {
						mode = 20;
					}
				} else {
					// Menu entries 1..5 open states 2..6.
					mode = (byte) (cursor + 1);
				}
				returnState = 0;
			}
		} else if (mode == 3) {
			if (isBackPressed()) {
				mode = 0;
			}
			if (isLeftPressed()) {
				coinsPerLine = 0;
			}
			if (isRightPressed()) {
				coinsPerLine = 1;
			}
		} else if (mode == 15) {
			if (isLeftPressed()) {
				cursor = prevIndex(25);
			}
			if (isRightPressed()) {
				cursor = nextIndex(25);
			}
			// Up and down jump by 9 letters. The clamp below brings the cursor back into 0..25.
			if (isDownPressed()) {
				cursor += 9;
			}
			if (isUpPressed()) {
				cursor -= 9;
			}
			// Names hold at most 4 letters, and cursor 0..25 maps to 'A'..'Z'.
			if (isFirePressed() && enteredName.length() < 4) {
				enteredName = new StringBuffer().append(enteredName).append((char) (cursor + 65)).toString();
			} else if (isBackPressed() && !isFirePressed() && enteredName.length() > 0) {
				enteredName = enteredName.substring(0, enteredName.length() - 1);
			}
			cursor = actor.clamp(cursor, 0, 25);
			// newScoreRank must already be a valid row index when this state is entered. It is
			// reset to -1 once the score is stored.
			if (isSelectPressed() && !isFirePressed()) {
				if (enteredName.length() == 0) {
					enteredName = "ANON";
				}
				// Mode 0 scores go in table 0, every other mode in table 1.
				coinsPerLine = gameMode == 0 ? 0 : 1;
				nameTable[coinsPerLine][newScoreRank] = enteredName;
				scoreTable[coinsPerLine][newScoreRank] = score;
				newScoreRank = -1;
				mode = 3;
				creditsTotal = images.length;
				defaultScreen = mode;
				enteredName = "";
			}
		} else if (mode == 8) {
			if (isBackPressed()) {
				mode = 7;
			}
			if (isSelectPressed()) {
				mode = 18;
			}
			if (isUpPressed()) {
				coinsPerLine--;
				scrollSnap = false;
			}
			if (isDownPressed()) {
				coinsPerLine++;
				scrollSnap = false;
			}
			if (isLeftPressed() && cursor > 0 && returnState == 0) {
				coinsPerLine = 0;
				cursor--;
			}
			if (isRightPressed() && cursor < 4 && returnState == 0) {
				coinsPerLine = 0;
				cursor++;
			}
		} else if (mode == 18) {
			if (isSelectPressed()) {
				mode = 30;
			}
			// Back is honoured only when no save exists, at stage 0, on side 1, in mode 0.
			if (isBackPressed() && savedGame[0] < 0 && choice == 0 && difficulty3 == 1 && gameMode == 0) {
				if (unlockedLevels == 0) {
					mode = 8;
				} else {
					bet[0] = -1;
					mode = 13;
				}
			}
			if (isUpPressed()) {
				coinsPerLine--;
				scrollSnap = false;
			}
			if (isDownPressed()) {
				coinsPerLine++;
				scrollSnap = false;
			}
		} else if (mode != 21 && mode != 22) {
			if (mode == 7) {
				if (isBackPressed()) {
					mode = 17;
				}
				if (isSelectPressed()) {
					mode = 8;
				}
				if (isUpPressed()) {
					coinsPerLine--;
					scrollSnap = false;
				}
				if (isDownPressed()) {
					coinsPerLine++;
					scrollSnap = false;
				}
			} else if (mode == 2) {
				if (isUpPressed() && coinsPerLine > 0) {
					coinsPerLine -= 5;
					scrollSnap = false;
				}
				if (isDownPressed() && coinsPerLine < 60) {
					coinsPerLine += 5;
					scrollSnap = false;
				}
				if (isBackPressed()) {
					mode = 0;
				}
			} else if (mode == 19) {
				if (isLeftPressed()) {
					if (cursor != 3 && cursor < 20 && coinsPerLine > 0) {
						coinsPerLine--;
					}
				} else if (isRightPressed()) {
					if (cursor != 3 && cursor < 20 && coinsPerLine < unlockedLevels) {
						coinsPerLine++;
					}
				} else if (isBackPressed()) {
					// Back steps up one level: 30 and 20 return to 20 and 10, 10 returns to the
					// top of this screen, and cursor 0 or 1 leaves to state 4.
					if (cursor < 2) {
						mode = 4;
					} else if (cursor == 3) {
						initKeys();
						coinsPerLine = 0;
					} else if (cursor == 10) {
						mode = 19;
						cursor = 0;
						coinsPerLine = 0;
					} else if (cursor > 10) {
						mode = 19;
						cursor -= 10;
						coinsPerLine = 0;
					}
				} else if (!isSelectPressed()) {
					if (isDownPressed()) {
						if (cursor < 10) {
							if (cursor < 1) {
								cursor++;
							} else if (coinsPerLine < 7) {
								int duplicate = 0;
								for (int index = 0; index < coinsPerLine; index++) {
									// A binding can be left only when its key differs from every
									// earlier one. Otherwise message 154 shows for 10 ticks and
									// the cursor stays.
									if (keyCodes[coinsPerLine] == keyCodes[index]) {
										duplicate = 1;
									}
								}
								if (duplicate == 0) {
									coinsPerLine++;
									return true;
								}
								messageTimer = 10;
								messageId = 154;
								return true;
							}
						} else if (cursor >= 20) {
							if (cursor < 30) {
								if (coinsPerLine < 1) {
									coinsPerLine++;
								}
							} else if (cursor < 40 && coinsPerLine < 2) {
								coinsPerLine++;
							}
						}
					} else if (isUpPressed()) {
						if (cursor < 10) {
							if (cursor <= 1 && cursor > 0) {
								cursor--;
							}
						} else if (cursor >= 20) {
							if (cursor < 30) {
								if (coinsPerLine > 0) {
									coinsPerLine--;
								}
							} else if (cursor < 40 && coinsPerLine > 0) {
								coinsPerLine--;
							}
						}
					} else if (cursor == 3 && coinsPerLine < 8 && (lastKeyCode >= 48 && lastKeyCode <= 57 || lastKeyCode == 42 || lastKeyCode == 35)) {
						// Assign a digit, '*' or '#' key unless it is already bound
						int duplicate = 0;
						for (int index = 0; index < coinsPerLine; index++) {
							if (lastKeyCode == keyCodes[index]) {
								duplicate = 1;
							}
						}
						if (duplicate == 0) {
							// Only earlier bindings are checked before this overwrite, so the
							// final select re-checks every pair.
							keyCodes[coinsPerLine] = lastKeyCode;
							return true;
						}
						messageTimer = 10;
						messageId = 154;
						return true;
					}
				} else if (cursor == 0) {
					cursor = 3;
					coinsPerLine = 0;
				} else if (cursor == 1) {
					cursor = 10;
					coinsPerLine = 0;
				} else {
					// Leaving the binding list needs all key codes distinct. Otherwise the select
					// is consumed and nothing changes.
					if (cursor == 3 && coinsPerLine == 7) {
						int unique = 1;
						for (int first = 0; first < keyCodes.length; first++) {
							for (int second = first + 1; second < keyCodes.length; second++) {
								if (keyCodes[first] == keyCodes[second]) {
									unique = 0;
								}
							}
						}
						if (unique != 0) {
							mode = 2;
							cursor = 0;
							coinsPerLine = 0;
						}
						return true;
					}
					if (cursor == 10) {
						bet[0] = (byte) coinsPerLine;
						// The set is reloaded only when it is missing or differs in size from what
						// the chosen slot needs.
						if (actor.frameData[0] == null || actor.frameData[0].length != GameConstants.spriteCounts[coinsPerLine]) {
							loadAssets(0, false, coinsPerLine);
							actor.loadPages(0, actor.frameData[0].length, false);
						}
						storedRobot = coinsPerLine;
						cursor = 20;
						coinsPerLine = 0;
					} else if (cursor == 20) {
						animTick2 = 0;
						moveSet = coinsPerLine;
						cursor = 30;
						coinsPerLine = 0;
					} else if (cursor == 30) {
						if (moveSet == 0) {
							// Stored values are offset: primary choices start at 10, secondary
							// ones at 13.
							bestLevels[storedRobot] = 10 + coinsPerLine;
						} else {
							bestTimes[storedRobot] = 13 + coinsPerLine;
						}
						cursor -= 10;
						coinsPerLine = 0;
					}
				}
			} else if (mode == 23) {
				if (isUpPressed()) {
					cursor = prevIndex(1);
				}
				if (isDownPressed()) {
					cursor = nextIndex(1);
				}
				if (isSelectPressed()) {
					storedRobot = cursor;
					mode = 14;
				}
				if (isBackPressed()) {
					mode = 4;
				}
			} else if (mode == 4) {
				if (isUpPressed()) {
					cursor = prevIndex(2);
				}
				if (isDownPressed()) {
					cursor = nextIndex(2);
				}
				if (isLeftPressed() && cursor == 3) {
					soundPlayer.volumeDown();
				}
				if (isRightPressed() && cursor == 3) {
					soundPlayer.volumeUp();
				}
				if (isSelectPressed()) {
					if (cursor == 0) {
						// Difficulty cycles 0, 1, 2, 0.
						language = (byte) ((language + 1) % 3);
					} else if (cursor == 1) {
						mode = 23;
					} else if (cursor == 2) {
						mode = 19;
					}
				}
				if (isBackPressed()) {
					mode = 0;
				}
			} else if (mode == 14) {
				if (isUpPressed()) {
					cursor = prevIndex(1);
				}
				if (isDownPressed()) {
					cursor = nextIndex(1);
				}
				if (isSelectPressed()) {
					if (cursor == 0) {
						if (storedRobot == 0) {
							coinsPerLine = 0;
							resetScores();
						} else {
							coinsPerLine = 1;
							resetWins();
						}
						creditsTotal = images.length;
						mode = 3;
						defaultScreen = mode;
					} else if (cursor == 1) {
						mode = 23;
					}
				}
			} else if (mode == 6) {
				if (isUpPressed()) {
					cursor = prevIndex(1);
				}
				if (isDownPressed()) {
					cursor = nextIndex(1);
				}
				if (isSelectPressed()) {
					if (cursor == 0) {
						// Returning false tells the caller to quit.
						return false;
					}
					mode = 0;
				}
			} else if (mode == 1) {
				dirty2 = false;
				if (isUpPressed() && cursor > 0) {
					cursor--;
				}
				if (isDownPressed() && cursor < 1) {
					cursor++;
				}
				if (isSelectPressed()) {
					mode = 9;
					if (cursor == 0) {
						mode = 12;
					}
				}
				if (isBackPressed()) {
					mode = 0;
				}
			} else if (mode == 16) {
				if (isUpPressed()) {
					cursor = prevIndex(2);
				}
				if (isDownPressed()) {
					cursor = nextIndex(2);
				}
				if (isSelectPressed()) {
					mode = 24;
					flashState = 0;
					// Entries 0..2 give game modes 4..6.
					gameMode = (byte) (cursor + 1 + 3);
					bet[0] = -1;
					bet[1] = -1;
				}
				if (isBackPressed()) {
					mode = 12;
				}
			} else if (mode == 24) {
				// Only mode 6 has an adjustable time limit, from 60 to 180 in steps of 5.
				if (isUpPressed() && countdown < 180 && gameMode == 6) {
					countdown += 5;
				}
				if (isDownPressed() && countdown > 60 && gameMode == 6) {
					countdown -= 5;
				}
				if (isSelectPressed()) {
					returnState = 16;
					mode = 17;
					flashState = 0;
				}
				if (isBackPressed()) {
					mode = 16;
				}
			} else if (mode == 17) {
				if (isUpPressed()) {
					cursor = prevIndex(1);
				}
				if (isDownPressed()) {
					cursor = nextIndex(1);
				}
				if (isSelectPressed()) {
					difficulty = cursor;
					flashState = 0;
					// A new game starts at full health; modes 2 and 4 carry it over from there.
					carStates[0][7] = 100;
					mode = 13;
					// With fewer than 4 levels unlocked, mode 0 skips selection and starts with
					// player 0 against the opponent for the current stage.
					if (unlockedLevels < 4 && gameMode == 0) {
						bet[0] = 0;
						loadOpponents((byte) -1);
						bet[1] = slots[choice];
						mode = 7;
					}
				}
				if (isBackPressed()) {
					mode = returnState;
				}
			} else if (mode == 25) {
				if (isUpPressed()) {
					cursor = prevIndex(1);
				}
				if (isDownPressed()) {
					cursor = nextIndex(1);
				}
				if (isSelectPressed()) {
					if (cursor == 0) {
						resetWinCounts();
						initSavedGame();
						clearKeyStates();
						mode = 17;
					} else {
						clearKeyStates();
						mode = 12;
					}
				}
			} else if (mode == 12) {
				// Input here is ignored while a message is showing.
				if (isUpPressed() && messageTimer == 0) {
					if (cursor > 0) {
						cursor--;
					} else if (savedGame[0] < 0) {
						cursor = 3;
					} else {
						cursor = 4;
					}
				}
				if (isDownPressed() && messageTimer == 0) {
					// Without a save the menu has entries 0..3. With one (savedGame[0] >= 0) it
					// has 0..4, with resume first and the rest shifted down by one.
					if (savedGame[0] < 0 && cursor < 3 || savedGame[0] >= 0 && cursor < 4) {
						cursor++;
					} else {
						cursor = 0;
					}
				}
				if (isSelectPressed() && messageTimer == 0) {
					if (phase == 0) {
						phase = 1;
					}
					score = 0;
					bet[0] = -1;
					bet[1] = -1;
					flashState = 0;
					mode = 13;
					returnState = -1;
					if (savedGame[0] < 0) {
						switch (cursor) {
							case 0:
								choice = 0;
								resetWinCounts();
								gameMode = 0;
								mode = 17;
								returnState = 12;
								break;
							case 1:
								choice = 0;
								gameMode = 2;
								mode = 17;
								returnState = 12;
								// Modes 2 and 3 need at least 4 unlocked levels. Otherwise message
								// 155 shows for 20 ticks and the menu stays open.
								if (unlockedLevels < 4) {
									messageTimer = 20;
									messageId = 155;
									mode = 12;
								}
								break;
							case 2:
								gameMode = 3;
								mode = 16;
								if (unlockedLevels < 4) {
									messageTimer = 20;
									messageId = 155;
									mode = 12;
								}
								break;
							case 3:
								gameMode = 1;
								bet[0] = playerIndex = 0;
								loadOpponents((byte) -1);
								bet[1] = slots[0];
								mode = 30;
								break;
							default:
								break;
						}
						menuIndex = 0;
						reelWaitA = 0;
						reelWaitB = 0;
					} else {
						switch (cursor) {
							case 0:
								syncSavedGame(1);
								loadOpponents((byte) (bet[0] - 1));
								gameMode = 0;
								mode = 30;
								keepProgress = true;
								break;
							case 1:
								choice = 0;
								mode = 25;
								gameMode = 0;
								returnState = 12;
								break;
							case 2:
								choice = 0;
								gameMode = 2;
								mode = 17;
								returnState = 12;
								if (unlockedLevels < 4) {
									messageTimer = 20;
									messageId = 155;
									mode = 12;
								}
								break;
							case 3:
								gameMode = 3;
								mode = 16;
								if (unlockedLevels < 4) {
									messageTimer = 20;
									messageId = 155;
									mode = 12;
								}
								break;
							case 4:
								choice = 0;
								gameMode = 1;
								bet[0] = playerIndex = 0;
								loadOpponents((byte) -1);
								bet[1] = slots[0];
								mode = 30;
								break;
							default:
								break;
						}
						menuIndex = 0;
						reelWaitA = 0;
						reelWaitB = 0;
					}
				}
				if (isBackPressed() && messageTimer == 0) {
					mode = 0;
				}
			} else if (mode == 13) {
				if (gameMode >= 3 && pickCount > 1) {
					clearKeyStates();
					// After the second pick, waitTicks is reset to 0. The post-increment test
					// passes on the 22nd call, which then moves to state 30. Keys are cleared
					// meanwhile so no input can change the picks.
					if (lanePos++ > 20) {
						mode = 30;
					}
				}
				if (isLeftPressed() && cursor > 0) {
					if (gameMode >= 3) {
						// Skip over the entry already picked
						if (cursor - 1 != bet[0] || cursor - 1 != 0) {
							if (cursor - 1 == bet[0]) {
								cursor -= 2;
							} else {
								cursor--;
							}
						}
					} else {
						cursor--;
					}
					coinsPerLine = 0;
				}
				if (isRightPressed() && cursor < unlockedLevels) {
					if (gameMode >= 3) {
						// The same rule applies on the right: the move is blocked when the next
						// entry is the first pick and also the last unlocked one.
						if (cursor + 1 != bet[0] || cursor + 1 != unlockedLevels) {
							if (cursor + 1 == bet[0]) {
								cursor += 2;
							} else {
								cursor++;
							}
						}
					} else {
						cursor++;
					}
					coinsPerLine = 0;
				}
				if (isUpPressed()) {
					coinsPerLine--;
				}
				if (isDownPressed()) {
					coinsPerLine++;
				}
				if (isSelectPressed()) {
					switch (gameMode) {
						case 0:
						case 1:
						case 2:
							bet[0] = playerIndex = (byte) cursor;
							loadOpponents((byte) (cursor - 1));
							bet[1] = slots[0];
							mode = 30;
							if (gameMode == 0) {
								mode = 18;
							}
							break;
						default:
							if (pickCount < 2) {
								bet[pickCount] = (byte) cursor;
							}
							// Choosing the first pick again as the second undoes it, so pickCount
							// stays at 1.
							if (pickCount == 1 && bet[0] == cursor) {
								bet[pickCount] = -1;
								pickCount--;
							}
							pickCount++;
							if (pickCount > 1) {
								lanePos = 0;
							}
							break;
					}
				}
				if (isBackPressed()) {
					if (pickCount == 1 && gameMode >= 3) {
						cursor = 0;
						pickCount = 0;
						// pickCount is 0 here, so this clears the first pick.
						bet[pickCount] = -1;
					} else {
						mode = 17;
					}
				}
			}
		} else {
			// This branch is reached only in states 21 and 22.
			if (isBackPressed()) {
				mode = 5;
			}
			if (isUpPressed()) {
				coinsPerLine--;
				scrollSnap = false;
			}
			if (isDownPressed()) {
				coinsPerLine++;
				scrollSnap = false;
			}
		}
		return true;
	}
}
