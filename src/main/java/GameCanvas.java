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
    public static int loadTotal = 0;
    public static int loadDone = 0;
    public static int stormTicks = 0;
    public int blinkPhase = 0;
    public int healthBonus = 0;
    public int timeBonus = 0;
    public int perfectRounds = 0;
    public int perfectMatches = 0;
    public int opponentsBeaten = 0;
    public byte phase = 0;
    /** fight length in seconds for game mode 6. */
    public int timeLimit = 60;
    public int score;
    /** Reach of each attack move (moves 8 to 15). */
    public static int[] attackRanges;
    /** how often each attack landed, indexed by attack - 8. */
    public static int[] attackHits;
    /** total number of hits counted in {@link #attackHits}. */
    public static int attackHitTotal;
    /** fight time limit in milliseconds. */
    public static int timeLimitMs = 0;
    public static int pushBackTimer = 0;
    public static int opponentPushBack = 0;
    // Se verdadeiro, o proximo reinicio preserva round e roundsWon
    public boolean keepProgress = false;
    /** vertical step of a jump. */
    public static int jumpStep = 0;
    // resources
    public static Image[] sprites;
    public static int resultMessage = -1;
    private byte unlockedLevels = 0;
    private byte stage = -1;
    private byte[] opponents;
    /** The fighter chosen by each of the two players. */
    public static byte[] fighters = new byte[2];
    public static int cooldownTicks = 0;
    private int[] savedGame;
    private byte playerIndex = 0;
    private Image backgroundImage;
    private Image arrowsImage;
    private Image barLeftImage;
    private Midlet midlet;
    private MapRenderer renderer;
    private int focusIndex = 0;
    private boolean hasFocus = false;
    private boolean dirty2 = false;
    private int animFrame = 0;
    public static Thread thread;
    public static boolean shuttingDown = false;
    /** time the current fight started. */
    private static long fightStart = 0L;
    /** time a pause started. */
    private long pauseStart = 0L;
    private long frameTime = 0L;
    private byte[] textData;
    /**
     * Below 30 the menu loop runs. 30 fighting, 31 round result, 32 pause, 33 intro, 34 draw, 35
     * match over, 36 quit prompt, 37 and 38 prompts, 39 hold, 26 score screen, -8 loading.
     */
    public static byte mode = -6;
    public static byte gameMode;
    /**
     * This copies the static mode when the instance is built. The first paint on that same mode is
     * therefore not treated as a screen change and does not reset the counters.
     */
    private byte paintedMode = mode;
    public static int screenWidth;
    public static int screenHeight;
    private int cursor = 0;
    public static byte soundMode = 2;
    private int comboHits = 0;
    private int[] inputMasks;
    /** last key codes entered by each side, newest first. */
    private byte[][] keyHistory;
    private byte[] keyStates = new byte[21];
    private int lastKeyCode = 0;
    private static int[] keyCodes;
    private static int[] specialPunches;
    private static int[] specialKicks;
    private static int selectedSlot = 0;
    private static int specialKind = 0;
    /** per side state: 0 x, 1 y, 2 input, 3 flags, 4 frame, 5 animation, 6 jump, 7 health, ... */
    public static int[][] fighterStates = new int[2][18];
    private byte[] digits;
    /** frames left of screen shaking. */
    private int shakeTimer = 0;
    public static boolean flashScreen = false;
    private int previewTick = 0;
    private int slideStep = 0;
    public byte round = 1;
    /** rounds won by each side. */
    public byte[] roundsWon = {0, 0};
    /** tutorial step. */
    private int tutorialStep = 0;
    private int ticksSinceLeft = 0;
    private int ticksSinceRight = 0;
    public static final int[] fighterWidths = {40, 40, 40, 40, 40};
    public static final int[] fighterHeights = {76, 79, 76, 90, 80};
    public int groundY;
    public static int difficulty = 0;
    public int cameraX = 0;
    public int cameraY = 0;
    public String leftLabel = "";
    public String rightLabel = "";
    public static int[][] scoreTable;
    public static String[][] nameTable;
    public static int[][] fighterTable;
    public static int subCursor = 0;
    public String enteredName = "";
    public int nextActionTime = 0;
    public int actionDelay = 0;
    public int retreatStart = 0;
    public int retreatLength = 0;
    public int pickCount = 0;
    public Menu soundPlayer;
    public int[] attackHistory = new int[4];
    public int repeatCount = 0;
    public int[] candidates = new int[8];
    public boolean isFlashing = false;
    public Image splashImage;
    public int newScoreRank = -1;
    public static boolean holdPending = false;
    public static final int[] CHAR_WIDTHS = {8, 10, 18};
    /**
     * Text line spacing and offsets
     * */
    public static final int[] CHAR_HEIGHTS = {13, 16, 21};
    public static final byte[] charWidth = {8, 8, 8, 8, 7, 7, 8, 8, 4, 6, 8, 7, 10, 8, 8, 7, 8, 9, 7, 8, 8, 8, 10, 7, 8, 9, 8,
            8, 8, 8, 8, 6, 8, 8, 5, 6, 9, 5, 10, 8, 8, 8, 8, 8, 7, 7, 8, 7, 10, 8, 8, 8, 7, 4, 8, 7, 8, 7, 7, 8, 7, 7,
            4, 8, 4, 4, 4, 4, 4, 4};
    public static final byte[] smallCharWidths = {0, 1, 3, 0, 0, 0, 5, 1, 2, 2, 5, 5, 2, 3, 1, 5, 4, 3, 4, 4, 5, 4, 4, 4, 4, 4, 1,
            2, 4, 4, 4, 4, 6, 5, 5, 5, 5, 5, 5, 5, 5, 3, 3, 5, 5, 7, 5, 5, 4, 5, 5, 4, 5, 5, 5, 7, 5, 5, 5, 2, 5, 2, 5,
            4, 2, 5, 4, 4, 4, 4, 4, 4, 4, 3, 4, 5, 3, 7, 4, 4, 5, 5, 4, 3, 4, 6, 4, 7, 5, 4, 4};
    public static final byte[] largeCharWidths = {14, 13, 12, 17, 16, 17, 14, 18, 12, 18, 17, 14, 18, 16, 14, 15, 13, 14, 12, 18,
            17, 16, 18, 18, 15, 17, 12, 16, 16, 16, 16, 16, 16, 16, 16, 16};
    private byte returnState = 0;
    public byte pendingState = -1;
    public static int throttleLevel = 0;
    /** recorded draw calls used for replays. */
    public static int[][] drawCommands = new int[100][6];
    /**
     * Next free row of drawCommands, or the replay position while replayState is 2.
     */
    public static byte commandIndex = 0;
    public static byte replayState = 1;
    /**
     * Row where each side last began an attack; shifted along with the buffer.
     */
    public byte[] attackStartRows = new byte[2];
    public static byte flashState = 0;
    /**
     * Nonzero once a knockout replay is set up, holding its last row.
     */
    public byte replayEnd = 0;
    public byte messageTimer = 0;
    public int messageId = 0;
    public boolean timedOut;
    public byte replayShiftX = 0;
    public Image[] fadeImages = new Image[3];
    public boolean scrollSnap = true;
    public byte lastCommandIndex = -1;
    public static int fadeStep = 0;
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
            savedGame[0] = round;
            savedGame[1] = stage;
            savedGame[2] = fighters[0];
            savedGame[3] = fighters[1];
            savedGame[4] = fighterStates[0][7];
            savedGame[5] = fighterStates[1][7];
            savedGame[6] = difficulty;
            savedGame[7] = roundsWon[0];
            savedGame[8] = roundsWon[1];
            savedGame[9] = score;
            savedGame[10] = healthBonus;
            savedGame[11] = timeBonus;
            savedGame[12] = perfectRounds;
            savedGame[13] = perfectMatches;
            savedGame[14] = opponentsBeaten;
        }
        if (mode == 1) {
            round = (byte) savedGame[0];
            stage = (byte) savedGame[1];
            fighters[0] = (byte) savedGame[2];
            fighters[1] = (byte) savedGame[3];
            fighterStates[0][7] = savedGame[4];
            fighterStates[1][7] = savedGame[5];
            difficulty = savedGame[6];
            roundsWon = new byte[]{0, 0};
            roundsWon[0] = (byte) savedGame[7];
            roundsWon[1] = (byte) savedGame[8];
            score = savedGame[9];
            healthBonus = savedGame[10];
            timeBonus = savedGame[11];
            perfectRounds = savedGame[12];
            perfectMatches = savedGame[13];
            opponentsBeaten = savedGame[14];
        }
    }

    public void resetBonuses() {
        healthBonus = 0;
        timeBonus = 0;
        perfectRounds = 0;
        perfectMatches = 0;
        opponentsBeaten = 0;
    }

    public void addBonusesToScore() {
        if (gameMode == 0) {
            score += healthBonus * 10;
            score += timeBonus * 10;
            score += perfectRounds * 500;
            score += opponentsBeaten * 1000;
        }
    }

    public void computeAttackRanges(int player) {
        for (int move = 8; move < 16; move++) {
            for (int frameIndex = 0; frameIndex < GameConstants.animSequences[fighters[player]][move].length - 1; frameIndex++) {
                if (GameConstants.animSequences[fighters[player]][move][frameIndex] == GameConstants.animSequences[fighters[player]][move][frameIndex + 1]) {
                    attackRanges[move - 8] = GameConstants.ANIM_OFFSET_X[fighters[player]][move][frameIndex]
                            + renderer.frameWidth(player, GameConstants.animSequences[fighters[player]][move][frameIndex]) / 2;
                }
            }
        }
    }

    public void scheduleAiAction() {
        nextActionTime = (int) (elapsedSeconds() + nextRandom() % 15);
        actionDelay = nextRandom() / 17 % 9;
        retreatStart = nextActionTime + actionDelay;
        retreatLength = 2;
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
        return (System.currentTimeMillis() - fightStart) / 1000L;
    }

    private int getOffsetX(int fighter, int anim, int frameIndex, boolean facingRight) {
        int direction = facingRight ? 1 : -1;
        try {
            if (frameIndex < 0) {
                return 0;
            }
            if (frameIndex > GameConstants.ANIM_OFFSET_X[fighter][anim].length - 1) {
                frameIndex = GameConstants.ANIM_OFFSET_X[fighter][anim].length - 1;
            }
            return GameConstants.ANIM_OFFSET_X[fighter][anim][frameIndex] * direction;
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

    private int getFrameId(int fighter, int anim, int frameIndex) {
        if (frameIndex < 0) {
            return 0;
        }
        if (frameIndex > GameConstants.animSequences[fighter][anim].length - 1) {
            frameIndex = GameConstants.animSequences[fighter][anim].length - 1;
        }
        return GameConstants.animSequences[fighter][anim][frameIndex];
    }

    private int getEffectPart(int fighter, int anim, int frameIndex) {
        if (frameIndex > GameConstants.EFFECT_PARTS[fighter][anim].length - 1) {
            frameIndex = GameConstants.EFFECT_PARTS[fighter][anim].length - 1;
        }
        return GameConstants.EFFECT_PARTS[fighter][anim][frameIndex];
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
        attackHits = new int[9];
        soundPlayer = new Menu();
        soundPlayer.init();
        initSavedGame();
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        thread = new Thread(this);
        renderer = new MapRenderer(this);
        renderer.initBuffer(screenWidth >> 3, screenHeight >> 3);
        renderer.initQueue();
        thread.start();
        try {
            splashImage = Image.createImage("/splash.png");
        } catch (Exception e1) {}
    }

    public static void resetScores() {
        nameTable[0] = new String[]{"ACE", "BLAZE", "COBRA", "DRAKE", "EAGLE"};
        scoreTable[0] = new int[]{10000, 9000, 8000, 7000, 6000};
        fighterTable[0] = new int[]{0, 3, 2, 4, 1};
    }

    public static void resetWins() {
        nameTable[1] = new String[]{"ACE", "BLAZE", "COBRA", "DRAKE", "EAGLE"};
        scoreTable[1] = new int[]{6, 5, 4, 3, 2};
        fighterTable[1] = new int[]{0, 4, 2, 1, 3};
    }

    private static void initTables() {
        nameTable = new String[2][5];
        scoreTable = new int[2][5];
        fighterTable = new int[2][5];
        resetScores();
        resetWins();
    }

    private static void initKeys() {
        keyCodes = new int[]{KEY_NUM2, KEY_NUM4, KEY_NUM6, KEY_NUM8, KEY_NUM5, KEY_NUM7, KEY_NUM9, KEY_NUM0};
        specialPunches = new int[]{-1, -1, -1, -1, -1};
        specialKicks = new int[]{-1, -1, -1, -1, -1};
    }

    /** Inserts a new entry into the given table, shifting lower entries down. */
    private void insertScore(int value, int table) {
        if (table != 0) {
            table = 1;
        }
        int[] scores = scoreTable[table];
        String[] names = nameTable[table];
        int[] levels = fighterTable[table];
        for (byte rank = 0; rank < scores.length; rank++) {
            if (scores[rank] <= value) {
                for (byte below = (byte) (scores.length - 1); below > rank; below--) {
                    scores[below] = scores[below - 1];
                    names[below] = names[below - 1];
                    levels[below] = levels[below - 1];
                }
                newScoreRank = rank;
                scores[rank] = value;
                levels[rank] = fighters[0];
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
                        soundMode = data.readByte();
                        unlockedLevels = data.readByte();
                        for (byte index = 0; index < savedGame.length; index++) {
                            savedGame[index] = data.readInt();
                        }
                        phase = data.readByte();
                        for (byte table = 0; table < nameTable.length; table++) {
                            for (byte rank = 0; rank < nameTable[table].length; rank++) {
                                nameTable[table][rank] = data.readUTF();
                                scoreTable[table][rank] = data.readInt();
                                fighterTable[table][rank] = data.readInt();
                            }
                        }
                        for (int index = 0; index < keyCodes.length; index++) {
                            keyCodes[index] = data.readInt();
                        }
                        for (int index = 0; index < specialPunches.length; index++) {
                            specialPunches[index] = data.readInt();
                        }
                        for (int index = 0; index < specialKicks.length; index++) {
                            specialKicks[index] = data.readInt();
                        }
                        soundPlayer.setVolume(data.readInt());
                        data.close();
                        input.close();
                    }
                }
            } else if (mode == 0) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(output);
                data.writeByte(soundMode);
                data.writeByte(unlockedLevels);
                for (byte index = 0; index < savedGame.length; index++) {
                    data.writeInt(savedGame[index]);
                }
                data.writeByte(phase);
                for (byte table = 0; table < nameTable.length; table++) {
                    for (byte rank = 0; rank < nameTable[table].length; rank++) {
                        data.writeUTF(nameTable[table][rank]);
                        data.writeInt(scoreTable[table][rank]);
                        data.writeInt(fighterTable[table][rank]);
                    }
                }
                for (int index = 0; index < keyCodes.length; index++) {
                    data.writeInt(keyCodes[index]);
                }
                for (int index = 0; index < specialPunches.length; index++) {
                    data.writeInt(specialPunches[index]);
                }
                for (int index = 0; index < specialKicks.length; index++) {
                    data.writeInt(specialKicks[index]);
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
            holdPending = true;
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
        return text + ": " + getString(27 + soundMode);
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
            if (c >= '\0' && c < largeCharWidths.length) {
                return largeCharWidths[c];
            }
            return 5;
        }
        if (font == 0) {
            if (c >= '\0' && c < smallCharWidths.length) {
                return smallCharWidths[c] + 2;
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
                c = (char) (c - 42 + 10);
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
		opponents = new byte[] { 1, 2, 3, 4 };
		
		// Se houver um indice valido para remover, definimos explicitamente como 0 (nao e permitido embaralhar)
		if (excludedIndex >= 0) {
			// excludedIndex must be below 4, the length of opponents.
			opponents[excludedIndex] = 0;
		}
	}

    // Escolhe e le o mapa, depois carrega os recursos pendentes
    private void loadMap() 
    {
        try 
        {
            // Java's % keeps the sign of stage, so only a non-negative stage gives a map index of
            // 0 to 2.
            if (gameMode == 0)
                renderer.mapIndex = (byte)(stage % 3);
            else
                renderer.mapIndex = (byte)(nextRandom() / 13 % 3);

            DataInputStream stream = new DataInputStream (getClass ().getResourceAsStream ("/map" + renderer.mapIndex));
            loadMap (stream);
            stream.close();
        }
        catch (Exception e) 
        {
        }
        // Runs even when the map read failed, because the exception above is swallowed.
        loadPendingAssets();
    }

    private final void loadAssets(int idx, boolean isMainAsset, int assetId) 
    {
        // The main asset comes from fighters for this side, otherwise assetId is used as given.
        int assetIndex = (isMainAsset) ? fighters[idx] : assetId;

        try {
            // The four resources are read in order, and the first exception stops the rest without
            // a report.
            DataInputStream di = new DataInputStream(getClass().getResourceAsStream("/pal" + assetIndex));
            // Paleta com 780 bytes fixos
            for (int i = 0; i < 780; i++) {
                renderer.palette[idx][i] = di.readByte();
            }
            di.close();

            di = new DataInputStream(getClass().getResourceAsStream("/spr" + assetIndex));
            int spriteCount = GameConstants.spriteCounts[assetIndex];
            renderer.frameData[idx] = new byte[spriteCount][];
            for (int i = 0; i < spriteCount; i++) 
            {
                int spriteWidth = di.readUnsignedByte();
                int spriteHeight = di.readUnsignedByte();
                // The buffer is width*height+60 bytes, and the first two bytes hold width and
                // height. For 10x4 that is 100 bytes, with 98 read into indices 2 to 99.
                renderer.frameData[idx][i] = new byte[spriteWidth * spriteHeight + 60];
                renderer.frameData[idx][i][0] = (byte)spriteWidth;
                renderer.frameData[idx][i][1] = (byte)spriteHeight;
				di.readFully (renderer.frameData[idx][i], 2, spriteWidth * spriteHeight + 58);
                // Bytes 2 and 3 are cleared after the read, so the first two bytes read from the
                // stream are not kept.
                renderer.frameData[idx][i][2] = 0;
                renderer.frameData[idx][i][3] = 0;
            }

            di.close();

            //Frames
            di = new DataInputStream(getClass().getResourceAsStream("/data" + assetIndex));
            int frameCount = GameConstants.frameCounts[assetIndex];
            renderer.frameTable[idx] = new short[frameCount][];
            for (int i = 0; i < frameCount; i++) {
                // Each frame starts with a signed count byte followed by six shorts per entry, so
                // a count of 3 reads 18 shorts.
                renderer.frameTable[idx][i] = new short[di.readByte() * 6];
                for (int j = 0; j < renderer.frameTable[idx][i].length; j++) {
                    renderer.frameTable[idx][i][j] = di.readShort();
                }
            }
            di.close();

            // Parts
            di = new DataInputStream(getClass().getResourceAsStream("/effects_parts" + assetIndex));
            int partCount = GameConstants.partCounts[assetIndex];
            // Slots 2 and 3 of frameTable hold the parts for sides 0 and 1, and slots 0 and 1 hold
            // their frames.
            renderer.frameTable[2 + idx] = new short[partCount][];
            for (int i = 0; i < partCount; i++) {
                renderer.frameTable[2 + idx][i] = new short[di.readByte() * 6];
                for (int j = 0; j < renderer.frameTable[2 + idx][i].length; j++) {
                    renderer.frameTable[2 + idx][i][j] = di.readShort();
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
                renderer.palette[2][i] = di.readByte();
            }
            di.close();

            di = new DataInputStream(getClass().getResourceAsStream("/effects_spr"));
            // The 72 effect sprites must match the 72 steps added to loadTotal in loadPendingAssets.
            renderer.frameData[2] = new byte[72][];
            for (int i = 0; i < 72; i++) 
            {
                int width = di.readUnsignedByte();
                int height = di.readUnsignedByte();

                renderer.frameData[2][i] = new byte[width * height + 60];
                renderer.frameData[2][i][0] = (byte)width;
                renderer.frameData[2][i][1] = (byte)height;

                di.readFully (renderer.frameData[2][i], 2, width * height + 58);
                renderer.frameData[2][i][2] = 0;
                renderer.frameData[2][i][3] = 0;
            }

            di.close();
              
        } catch (Exception ex)
        {}
    }

    private final synchronized void loadPendingAssets() {
        // CALCULAR O QUE PRECISA CARREGAR
        boolean needA = (renderer.frameData[0] == null) || (renderer.frameData[0].length != GameConstants.spriteCounts[fighters[0]]);
        boolean needB = (renderer.frameData[1] == null) || (renderer.frameData[1].length != GameConstants.spriteCounts[fighters[1]]);
        boolean needC = (renderer.frameData[2] == null);

        // Resetar progresso
        loadTotal = 0;
        loadDone = 0;

        // Calcular total de etapas (para a barra/monitor de progresso)
        if (needA) loadTotal += GameConstants.spriteCounts[fighters[0]];
        if (needB) loadTotal += GameConstants.spriteCounts[fighters[1]];
        if (needC) loadTotal += 72;

        // 1. Carregar Ativo A
        if (needA) {
            loadAssets (0, true, 0);
            renderer.loadPagesAll (0, renderer.frameData[0].length);
        }

        // 2. Carregar Ativo B
        if (needB) {
            loadAssets (1, true, 0);
            renderer.loadPagesAll (1, renderer.frameData[1].length);
            // The integer division rounds down, so 76 gives 9. fighters[1] must be 0 to 4 to index
            // fighterHeights.
            jumpStep = fighterHeights[fighters[1]] / 8;
        }

        // 3. Carregar Efeitos
        if (needC) {
            loadEffects();
            renderer.loadOverlayPages (renderer.frameData[2].length);
        }

        // This is reached even when nothing needed loading.
        computeAttackRanges (1);
    }

    // Reinicia o estado da partida
    private void resetGame()
    {
        stormTicks = 0;
        attackHits = new int[9];
        attackHitTotal = 0;
        pushBackTimer = 0;
        opponentPushBack = 0;
        replayShiftX = 0;
        inputMasks = new int[2];
        keyHistory = new byte[2][4];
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

        replayEnd = 0;
        flashState = 0;
        commandIndex = 0;
        replayState = 1;
        if (!keepProgress) {
            round = 1;
            roundsWon = new byte[] { 0, 0 };
        }
        // keepProgress is used once, and the next reset starts over from stage 1 unless it is set
        // again.
        keepProgress = false;
        scheduleAiAction();
        attackHistory = new int[] { 0, 0, 0, 0 };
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
            for (imageIndex = 0; imageIndex < fadeImages.length; imageIndex++)
            {
                // Slot 2 is opaque black (0xff000000), slot 1 is 0x9f000000 and slot 0 is
                // 0x3f000000. The subtraction wraps in int arithmetic but still yields these
                // values.
                fadeImages[fadeImages.length - 1 - imageIndex] = DirectUtils.createImage (screenWidth, screenHeight, 0xff000000 - 0x60000000 * imageIndex);
            }

            backgroundImage = Image.createImage ("/iglogo.png");
        }
        catch (Exception e) 
        {}
      
        slideStep = 0;
        // The counter also advances when the canvas is hidden, so this loop ends after five passes
        // whether or not anything was drawn.
        while (slideStep++ < 5)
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

        slideStep = 0;
        while (slideStep++ < 50) 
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
        subCursor = 8;
        repaint();
        serviceRepaints();
        renderer.loadTileSheet ("60til.png");
        subCursor += 11;
        repaint();    
        serviceRepaints();

        try 
        {
            // sprites must already exist with more than 5 entries, because slots 0 to 4 are filled
            // earlier.
            for (imageIndex = 5; imageIndex < sprites.length; imageIndex++) 
            {
                sprites[imageIndex] = Image.createImage("/interface" + imageIndex + ".png");

                subCursor += 5;
                repaint();
                serviceRepaints();
            }

            subCursor = 128;
            backgroundImage = Image.createImage("/title.png");
        }
        catch (Exception ex) 
        {
        }

        mode = -9;
        slideStep = 0;
        while (slideStep++ < 50) 
        {
            if (!isShown())
                continue;

            repaint();
            serviceRepaints();
        }
        
        slideStep = 0;
        mode = -7;

        while (true) 
        {
            // A hidden canvas keeps this loop spinning without drawing.
            if (!isShown())
                continue;

            if (isSelectPressed())
            {
                // From entry 0, soundMode changes to 0 only when it was 2. Any other entry sets
                // it to 2.
                if (cursor == 0)
                {
                    if (soundMode == 2) 
                    {
                        soundMode = 0;
                    }
                }
                else
                {
                    soundMode = 2;
                }

                slideStep = 0;
                mode = -3;
                clearKeyStates();

                slideStep = 0;
                soundPlayer.start();

                while (true)
                {
                    if (!isShown())
                        continue;

                    if (isSelectPressed()) 
                    {
                        soundPlayer.stopAll();
                        clearKeyStates();
                        slideStep = 0;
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
				soundPlayer.loadSounds(fighters[0]);
				mode = 33;
				initEffects();
				// The limit is in ms. Mode 6 uses timeLimit seconds, so 60 gives 60000; every
				// other mode gets 180000.
				timeLimitMs = gameMode == 6 ? this.timeLimit * 1000 : 180000;
				if (gameMode == 1) {
					pauseStart = 0L;
					renderer.resetSprites();
					placeFighters(50);
					cameraX = fighterStates[0][0];
					cameraY = fighterStates[0][1];
					slideStep = 0;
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
					int savedHealth = 0;
					renderer.resetSprites();
					// In modes 2 and 4 the player's health carries over: it is saved around
					// placeFighters(50) and put back afterwards.
					if (gameMode == 2 || gameMode == 4) {
						savedHealth = fighterStates[0][7];
					}
					placeFighters(50);
					if (gameMode == 2 || gameMode == 4) {
						fighterStates[0][7] = savedHealth;
					}
					for (int idx = 0; idx < 2; idx++) {
						// Slot 12 keeps each side's health at the start of the round.
						fighterStates[idx][12] = fighterStates[idx][7];
					}
					// Intro stages in subCursor: 0 and 1 slide in, 3 plays side 0's entrance, 4
					// plays side 1's, 2 idles, and 5 slides out. Mode 1 starts at 5; modes other
					// than 0 and 5 start at 3.
					subCursor = 0;
					int step = 3;
					slideStep = -1;
					animFrame = 0;
					if (gameMode == 1) {
						subCursor = 5;
						slideStep = screenWidth;
					} else if (gameMode != 0 &&
							gameMode != 5) {
						slideStep = 0;
						step = 0;
						subCursor = 3;
					}
					paintedMode = mode;
					while (true) {
						if (!isShown()) {
							continue;
						}
						// Restarting the fight clock on every intro frame keeps the intro out of
						// the time limit.
						fightStart = System.currentTimeMillis();
						final long frameStart = System.currentTimeMillis();
						if (isLeftPressed() && throttleLevel > 0) {
							--throttleLevel;
						}
						if (isRightPressed() && throttleLevel < throttleMax[4] - 1) {
							++throttleLevel;
						}
						if (slideStep > screenWidth >> 1 && subCursor == 0) {
							slideStep = 0;
							step = 1;
							subCursor = 1;
						} else if (slideStep > screenWidth >> 3 && subCursor == 1) {
							slideStep = 0;
							step = 0;
							subCursor = 3;
						}
						// Stage 1 steps by 1 from 0, so this plays once.
						if (slideStep == 5 && subCursor == 1) {
							soundPlayer.playEffect(Menu.CUE_START);
						}
						if ((gameMode == 0 ||
								gameMode == 5) &&
								subCursor == 0 &&
								animFrame >= screenWidth / 2) {
							// slideStep starts at -1 and steps by 3 in stage 0, so it hits 32 and 56
							// exactly once. Changing the start or the step skips these cues.
							if (slideStep == 32) {
								soundPlayer.playTrack(Menu.CUE_ROUND);
							}
							if (slideStep == 56) {
								soundPlayer.playTrack(Menu.CUE_ROUND_NUMBER + round - 1);
							}
						}
						animFrame += 8;
						slideStep += step;
						renderer.clearQueues();
						if (subCursor == 2 || subCursor == 5) {
							for (int side = 0; side < fighterStates.length; side++) {
								fighterStates[side][4] = (fighterStates[side][4] + 1) %
										(animSequences[fighters[side]][1].length);
								final int offsetX = getOffsetX(fighters[side], 1, fighterStates[side][4],
										(fighterStates[side][3] & 1) != 0);
								renderer.pushSprite(fighterStates[side][0] + offsetX, fighterStates[side][1],
										getFrameId(fighters[side], 1, fighterStates[side][4]), side,
										(fighterStates[side][3] & 1) != 0 ? 0 : 1);
							}
						} else if (subCursor >= 3) {
							renderer.clearQueues();
							final int entry = slideStep;
							if (subCursor == 3) {
								final int entering = 0;
								final int offsetX = getOffsetX(fighters[entering], 1, fighterStates[entering][4],
										(fighterStates[entering][3] & 1) != 0);
								// entrances rows are read as triples from slideStep: x offset
								// (mirrored when bit 0 is set), upward y offset, then frame id.
								renderer.pushSprite(fighterStates[entering][0] + offsetX +
										entrances[fighters[entering]][entry] *
												((fighterStates[entering][3] & 1) != 0 ? -1 : 1),
										fighterStates[entering][1] -
												entrances[fighters[entering]][entry + 1],
										entrances[fighters[entering]][entry + 2],
										entering, (fighterStates[entering][3] & 1) != 0 ? 0 : 1);
								// slideStep grows by 3 per frame, so the entrance ends when the next
								// triple would run past the row.
								if (slideStep + 3 > entrances[fighters[0]].length - 1) {
									subCursor = 4;
									// -3 plus the 3 added below gives 0, so side 1's entrance
									// begins at its first triple.
									slideStep = -3;
									step = 0;
								}
							} else if (subCursor == 4) {
								final int entering = 1;
								final int offsetX = getOffsetX(fighters[entering], 1, fighterStates[entering][4],
										(fighterStates[entering][3] & 1) != 0);
								renderer.pushSprite(fighterStates[entering][0] + offsetX +
										entrances[fighters[entering]][entry] *
												((fighterStates[entering][3] & 1) != 0 ? -1 : 1),
										fighterStates[entering][1] -
												entrances[fighters[entering]][entry + 1],
										entrances[fighters[entering]][entry + 2], entering,
										(fighterStates[entering][3] & 1) != 0 ? 0 : 1);
								final int idle = 0;
								fighterStates[idle][4] = (fighterStates[idle][4] + 1) %
										(animSequences[fighters[idle]][1].length);
								final int idleOffsetX = getOffsetX(fighters[idle], 1, fighterStates[idle][4],
										(fighterStates[idle][3] & 1) != 0);
								renderer.pushSprite(fighterStates[idle][0] + idleOffsetX,
										fighterStates[idle][1],
										getFrameId(fighters[idle], 1, fighterStates[idle][4]),
										idle, (fighterStates[idle][3] & 1) != 0 ? 0 : 1);
								if (slideStep + 3 > entrances[fighters[1]].length - 1) {
									subCursor = 2;
									slideStep = 0;
									step = 5;
								}
							}
							slideStep += 3;
						}
						if (subCursor == 2 &&
								slideStep > screenWidth >> 2) {
							subCursor = 5;
							slideStep = screenWidth - 56;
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
						// first when holdPending was set.
						if (slideStep >= screenWidth && subCursor == 5) {
							if (gameMode != 1) {
								soundPlayer.playTrack(Menu.CUE_FIGHT);
							}
							pauseStart = 0L;
							placeFighters(0);
							cameraX = fighterStates[0][0];
							cameraY = fighterStates[0][1];
							slideStep = 0;
							if (holdPending) {
								mode = 39;
							} else {
								mode = 30;
							}
							holdPending = false;
							break;
						}
					}
				}

				long frameStart = System.currentTimeMillis();
				renderer.clearQueues();
				if (gameMode == 0) {
					syncSavedGame(0);
				}
				if (gameMode == 4) {
					// Mode 4 restarts the clock every frame, so its limit never runs out.
					fightStart = System.currentTimeMillis();
				}
				soundPlayer.update(fighters[0]);
				// This is true for the whole second whose count is a multiple of 32, so the
				// offsets are re-rolled on every frame of that second.
				if ((elapsedSeconds() & 0x1fL) == 0L) {
					scheduleAiAction();
				}
				// input of the computer-controlled side
				int aiInput = 0;
				// The AI below reads the player's current keys from here; the player's own input
				// is assigned again further down.
				fighterStates[0][2] = getKeyStateMask();
				// pickMoveInRange maps the horizontal gap to an attack, or to -1.
				final int reachMove = pickMoveInRange(
						Math.abs(fighterStates[1][0] - fighterStates[0][0]));
				final boolean inZone = elapsedSeconds() > nextActionTime &&
						elapsedSeconds() < nextActionTime + actionDelay;
				if (reachMove != -1) {
					if (fighterStates[1][0] < fighterStates[0][0]) {
						fighterStates[1][3] |= 1;
					} else {
						fighterStates[1][3] &= ~1;
					}
					// The shift binds looser than the additions, so this is (5 - aggression + 1) << 2.
					// Aggression 2 gives 16 ticks between attempts, and difficulty 1 replaces the gap
					// with 2.
					int gap = 5 - aggression[fighters[1]] + 1 << 2;
					if (difficulty == 1) {
						gap = 2;
					}
					if ((fighterStates[1][13] % gap == 0 ||
							fighterStates[0][5] == 1 &&
									difficulty == 1 ||
							difficulty == 1 &&
									inZone) &&
							canEngage(fighterStates[0][3], fighterStates[1][3]) &&
							gameMode != 1) {
						aiInput = 16;
						fighterStates[1][5] = reachMove;
					}
				} else if (fighterStates[1][0] < fighterStates[0][0]) {
					// Input 0x2 walks toward larger x and 0x8 toward smaller x (see the walking
					// code), so these close the gap.
					aiInput = 2;
				} else if (fighterStates[1][0] > fighterStates[0][0]) {
					aiInput = 8;
				}
				if (aiInput == 8 || aiInput == 2 ||
						reachMove == -1) {
					int gap = 5;
					if (difficulty == 0) {
						gap <<= 1;
					}
					// Jumps (input 1) every gap ticks, 10 on difficulty 0, and only while the
					// whole jump word is 0.
					if (fighterStates[1][13] % gap == 0 &&
							fighterStates[1][6] >> 16 == 0) {
						aiInput = 1;
					}
				}
				// Attacks in mid-jump when jumpTick is 5.
				if (fighterStates[1][6] >> 24 > 0 &&
						(fighterStates[1][3] & 0x20) != 0 &&
						fighterStates[1][6] >> 24 == 5) {
					aiInput = 16;
				}
				if (fighterStates[0][9] < 100) {
					// Backs away during the retreat window, and drops the retreat as soon as the
					// computer leaves the visible area.
					if (elapsedSeconds() > retreatStart &&
							elapsedSeconds() <
									retreatStart + retreatLength) {
						aiInput = fighterStates[1][0] < fighterStates[0][0] ? 8 : 2;
						if (fighterStates[1][0] - renderer.scrollX < 0 ||
								fighterStates[1][0] - renderer.scrollX >
										screenWidth) {
							retreatStart = 0;
							aiInput = 0;
						}
					} else if (fighterStates[1][0] < fighterStates[0][0]) {
						// The computer halts when the player walks toward it within 70 px. It
						// always does so on difficulty 0, and otherwise only when no attack
						// reaches.
						if ((fighterStates[0][2] & 0x2) != 0 &&
								Math.abs(fighterStates[1][0] -
										fighterStates[0][0]) < 70) {
							if (difficulty == 0) {
								aiInput = 0;
							} else if (reachMove == -1) {
								aiInput = 0;
							}
						}
					} else if (fighterStates[1][0] > fighterStates[0][0] &&
							(fighterStates[0][2] & 0x8) != 0 &&
							Math.abs(fighterStates[1][0] -
									fighterStates[0][0]) < 70) {
						if (difficulty == 0) {
							aiInput = 0;
						} else if (reachMove == -1) {
							aiInput = 0;
						}
					}
					// While the player attacks within four bar widths, the computer blocks (64)
					// three frames before the frame findDuplicateIndex reports. Attack 8 adds
					// input 4; attack 9 makes it jump instead.
					if ((fighterStates[0][3] & 0x4) != 0 &&
							fighterStates[1][6] >> 16 == 0 &&
							Math.abs(fighterStates[1][0] - fighterStates[0][0]) <
									fighterWidths[0] << 2) {
						int gapB = 5 - aggression[fighters[1]] + 5;
						if (difficulty == 0) {
							gapB <<= 1;
						}
						if ((fighterStates[1][13] % gapB == 0
								||
								reachMove == -1) &&
								(fighterStates[1][3] & 0x8) == 0 &&
								(fighterStates[1][3] & 0x100) == 0 &&
								(fighterStates[1][3] & 0x4) == 0 &&
								(fighterStates[1][3] & 0x10) == 0 &&
								findDuplicateIndex(fighters[0],
										fighterStates[0][5]) - fighterStates[0][4] ==
										3) {
							aiInput = 64;
							if (fighterStates[0][5] == 8) {
								aiInput |= 4;
							}
							if (fighterStates[0][5] == 9) {
								aiInput = 1;
							}
							fighterStates[1][4] = 0;
						}
					}
					// After being hit or while attacking, on frame 1 there is a one in four chance
					// that a retreat window opens a second later.
					if (((fighterStates[1][3] & 0x8) != 0 ||
							(fighterStates[1][3] & 0x4) != 0) &&
							fighterStates[1][4] == 1 &&
							(nextRandom() & 3) == 0) {
						retreatStart = (int) (elapsedSeconds() + 1L);
					}
				}

				// && binds before ||. The computer gets no input while the player is being hit at
				// 5 health or less, or once time is up.
				if (fighterStates[0][7] <= 5 &&
						(fighterStates[0][3] & 0x8) != 0 ||
						System.currentTimeMillis() - fightStart >
								timeLimitMs) {
					fighterStates[1][2] = 0;
				} else {
					fighterStates[1][2] = aiInput;
				}
				// A block is dropped when the computer is far from the player during the player's
				// cooldown.
				if (Math.abs(fighterStates[1][0] - fighterStates[0][0]) >
						fighterWidths[0] &&
						cooldownTicks > 0 &&
						(fighterStates[1][3] & 0x4) == 0 && (aiInput & 0x40) != 0 &&
						aiInput != 1) {
					fighterStates[1][2] = 0;
				}
				// While a push-back is pending, both sides get input 0x8.
				if (pushBackTimer > 0) {
					fighterStates[1][2] = 8;
				}
				if (aiInput == 16) {
					attackStartRows[1] = commandIndex;
				}
				if (gameMode == 1) {
					fighterStates[1][2] = 0;
				}
				// Special move (1024) only during one second in every eight, with full power, the
				// player's gauge below 100 and within 50 px.
				if (fighterStates[1][17] >= 100 && (elapsedSeconds() & 7L) == 0L &&
						fighterStates[0][9] < 100 &&
						Math.abs(fighterStates[1][0] - fighterStates[0][0]) < 50) {
					fighterStates[1][2] = 1024;
				}
				inputMasks[0] = getKeyStateMask();
				// The same rule applies to the player, except that the time limit is ignored in
				// the tutorial.
				if (fighterStates[1][7] <= 5 &&
						(fighterStates[1][3] & 0x8) != 0 ||
						System.currentTimeMillis() - fightStart > timeLimitMs &&
								gameMode != 1) {
					fighterStates[0][2] = 0;
				} else {
					fighterStates[0][2] = inputMasks[0];
				}
				if (isFlashing) {
					fighterStates[1][2] = 0;
				}

				// Side 1 is processed first, so side 0's camera and hit checks see side 1's new
				// position in the same frame.
				for (int side = fighterStates.length - 1; side > -1; side--) {
					final int[] state = fighterStates[side];
					int x = state[0];
					int y = state[1];
					int anim = state[5];
					int frame = state[4];
					int tick = state[13];
					int power = state[17];
					int lyingTicks = state[11];
					int lastHitTime = state[14];
					int comboCount = state[15];
					int stunTicks = state[16];
					byte hp = (byte) state[7];
					byte hitFlag = (byte) state[8];
					byte jumpTick = (byte) (state[6] >> 24);
					byte jumpState = (byte) (state[6] >> 16);
					boolean facingRight = (state[3] & 0x1) != 0;
					int walking = (state[3] & 0x2) != 0 ? 1 : 0;
					int attacking = (state[3] & 0x4) != 0 ? 1 : 0;
					int beingHit = (state[3] & 0x8) != 0 ? 1 : 0;
					int blocking = (state[3] & 0x10) != 0 ? 1 : 0;
					int jumping = (state[3] & 0x20) != 0 ? 1 : 0;
					int crouching = (state[3] & 0x40) != 0 ? 1 : 0;
					int lyingDown = (state[3] & 0x100) != 0 ? 1 : 0;
					int special = (state[3] & 0x80) != 0 ? 1 : 0;
					int inputMask = state[2];
					// The addition happens before the mask, so the tick wraps from 65535 to 0.
					final int nextTick = tick + 1 & 0xFFFF;
					// A special move rewinds recording to row 0 and marks row 0 as this side's
					// attack start, so a replay shows it from its beginning.
					if (inputMask == 1024 &&
							(state[3] == 1 ||
									state[3] == 0 ||
									crouching != 0) &&
							power >= 100 &&
							fighterStates[1 - side][9] < 100 &&
							(fighterStates[1 - side][3] & 0x80) == 0 &&
							(fighterStates[1 - side][3] & 0x100) == 0) {
						crouching = 0;
						commandIndex = 0;
						attackStartRows[side] = commandIndex;
						special = 1;
						frame = 0;
					}
					// While either side performs its special move, both lose all input and move
					// flags.
					if (special != 0 ||
							(fighterStates[1 - side][3] & 0x80) != 0) {
						inputMask = 0;
						attacking = 0;
						blocking = 0;
						walking = 0;
						jumping = 0;
						crouching = 0;
					}
					// Post-decrement: a pending push-back moves the player 15 px for one frame
					// only, since the timer is then zeroed.
					if (side == 0 &&
							pushBackTimer-- > 0) {
						inputMask = 8;
						x -= 15;
						pushBackTimer = 0;
					}
					if (side == 1 &&
							opponentPushBack-- > 0) {
						inputMask = 2;
					}
					if (hp == fighterStates[1 - side][7] &&
							hp == 30) {
						stormTicks = 50;
					}
					// While the opponent's gauge is full, this side has no input. 50 idle frames
					// take 50 off that gauge.
					if (fighterStates[1 - side][9] >= 100) {
						if (anim == 1) {
							++stunTicks;
						}
						inputMask = 0;
						if (stunTicks >= 50) {
							fighterStates[1 - side][9] -= 50;
							stunTicks = 0;
						}
					}
					int drawDx = 0;
					int drawDy = 0;
					int leftPressed = (inputMask & 0x8) != 0 ? 1 : 0;
					int rightPressed = (inputMask & 0x2) != 0 ? 1 : 0;
					final int downPressed = (inputMask & 0x4) != 0 ? 1 : 0;
					final int upPressed = (inputMask & 0x1) != 0 ? 1 : 0;
					final int specialPunchPressed = (inputMask & 0x80) != 0 ? 1 : 0;
					final int specialKickPressed = (inputMask & 0x100) != 0 ? 1 : 0;
					int frameId = state[10];
					int stunGauge = state[9];
					int directionFlag = facingRight ? 0 : 1;
					final byte fighter = fighters[side];
					if (side == 0) {
						// The camera eases toward side 0 by half the remaining distance when more
						// than 5 px away, then snaps. With bit 0 clear the target is half a screen
						// further. A dx of 40 moves 20, then 10, then 5, and the last 5 px snap.
						int dx = x - cameraX;
						if (!facingRight) {
							dx -= screenWidth >> 1;
						}
						cameraY = 20;
						if (dx != 0) {
							final int move = Math.abs(dx) > 5 ? dx >> 1 :
									dx;
							cameraX += move;
						}
						if (shakeTimer > 0) {
							--shakeTimer;
							cameraY -= nextRandom() % 5 *
									((nextRandom() / 17 & 1) == 0 ? 1 :
											-1);
						}
						renderer.scrollTo(cameraX - (screenWidth >> 2), cameraY);
					}
					if (downPressed != 0 &&
							crouching == 0) {
						inputMask &= ~4;
						crouching = 1;
					}
					// A jump starts only from the ground (jumpState below 1) with no other action.
					// While crouching, the key ends the crouch instead.
					if (upPressed != 0 &&
							beingHit == 0 &&
							lyingDown == 0 &&
							jumping == 0 && jumpState < 1 &&
							attacking == 0) {
						inputMask &= ~1;
						if (crouching == 0) {
							++jumpState;
							if (gameMode != 1 || tutorialStep > 1) {
								frame = 0;
							}
							jumpTick = 0;
							jumping = 1;
						} else {
							clearKeyStates();
							crouching = 0;
						}
					}
					if (((inputMask & 0x10) != 0 &&
							jumping == 0 ||
							(inputMask & 0x10) != 0 && jumping != 0 &&
									jumpTick > 4 && jumpTick < 7 ||
							(inputMask & 0x200) != 0 ||
							specialKickPressed != 0 ||
							specialPunchPressed != 0) &&
							attacking == 0 && beingHit == 0 &&
							lyingDown == 0 && blocking == 0) {
						boolean canAttack = true;
						// The computer's attack was chosen earlier into slot 5; anything outside
						// 8-16 becomes 10.
						if (side == 1) {
							if (anim < 8 || anim > 16) {
								anim = 10;
							}
						} else {
							if ((inputMask & 0x10) == 0 &&
									specialPunchPressed == 0 || gameMode == 1) {
								if (gameMode != 1) {
									anim = 13;
									if (leftPressed != 0) {
										anim = 14;
									}
									if (rightPressed != 0) {
										anim = 15;
									}
									if (keyHistory[side][3] == keyHistory[side][2] &&
											keyHistory[side][2] == keyHistory[side][1] &&
											keyHistory[side][1] == keyHistory[side][0]) {
									}
									if (specialKickPressed != 0) {
										final int found = getSpecialMove(1);
										if (found != -1) {
											anim = found;
										} else {
											canAttack = false;
										}
									}
									if (crouching != 0) {
										anim = 9;
									}
								}
							} else {
								anim = 10;
								if (leftPressed != 0) {
									anim = 11;
								}
								if (rightPressed != 0) {
									anim = 12;
								}
								if (keyHistory[side][3] == keyHistory[side][2] &&
										keyHistory[side][2] == keyHistory[side][1] &&
										keyHistory[side][1] == keyHistory[side][0]) {
								}
								if (specialPunchPressed != 0) {
									final int found = getSpecialMove(0);
									if (found != -1) {
										anim = found;
									} else {
										canAttack = false;
									}
								}
								if (crouching != 0) {
									anim = 8;
								}
							}
							// Shifts the last four key codes so that index 0 is the newest.
							if (lastKeyCode != 0) {
								for (int shift = 3; shift > 0; shift--) {
									keyHistory[0][shift] = keyHistory[0][shift - 1];
								}
								keyHistory[0][0] = (byte) lastKeyCode;
							}
							if ((fighterStates[1][3] & 0x8) == 0 ||
									fighterStates[1][7] >= 5) {
								attackStartRows[0] = commandIndex;
							}
						}
						// One attack per jump: jumpState 1 becomes 2, and the attack is 16.
						if (jumpState == 1 &&
								gameMode != 1) {
							anim = 16;
							jumpState = 2;
						}
						if (gameMode == 1 &&
								jumpState != 2) {
							anim = 1;
						}
						if (canAttack) {
							hitFlag = 0;
							if (gameMode != 1) {
								frame = -1;
							}
							attacking = 1;
							boolean favouredAttack = false;
							// On difficulty 1, after more than 5 counted hits, one attack making
							// up over half of them triggers a counter. Slot 0 is not checked.
							if (difficulty == 1 &&
									side == 0 &&
									attackHitTotal > 5) {
								for (int attack = attackHits.length - 1;
										attack > 0; attack--) {
									if (attackHits[attack] >
											attackHitTotal >> 1) {
										favouredAttack = true;
									}
								}
							}
							// A counter also follows three equal attacks in a row by the player.
							if (side == 0 &&
									gameMode != 1 &&
									(repeatCount == 3 &&
											anim == attackHistory[2] ||
											favouredAttack)) {
								if (repeatCount == 3 && side == 0 &&
										difficulty == 1) {
									repeatCount = 0;
								}
								attackHits = new int[9];
								attackHitTotal = 0;
								if (fighterStates[0][9] < 100) {
									final int absDist = Math.abs(
											x - fighterStates[1][0]);
									if (canEngage(4,
											fighterStates[1][3]) &&
											absDist < 120) {
										int counterMove = findCounterMove(
												anim - 8, x, fighterStates[1][0]);
										// Moves the computer 8 px per try, the way the player's
										// bit 0 points, until findCounterMove returns something
										// other than -1.
										while (counterMove == -1) {
											fighterStates[1][0] += !facingRight ? 8 :
													-8;
											counterMove = findCounterMove(
													anim - 8, x, fighterStates[1][0]);
										}
										// 16 makes the computer jump; any other result starts that
										// attack from frame 0.
										if (counterMove == 16) {
											attackStartRows[1] = commandIndex;
											fighterStates[1 - side][3] |= 0x20;
										} else {
											attackStartRows[1] = commandIndex;
											hitFlag = 1;
											fighterStates[1 - side][3] |= 0x4;
											fighterStates[1 - side][5] = counterMove;
											fighterStates[1 - side][4] = 0;
											fighterStates[1 - side][8] = 0;
										}
									}
								}
							}
							if (side == 0) {
								// 30 frames on difficulty 0, 10 on difficulty 1.
								cooldownTicks = 30 - difficulty * 20;
								clearKeyStates();
							}
						}
						rightPressed = 0;
						leftPressed = 0;
					}
					if (side == 0 && cooldownTicks > 0) {
						--cooldownTicks;
					}
					if ((inputMask & 0x40) != 0 &&
							blocking == 0 && beingHit == 0 &&
							attacking == 0 &&
							jumpState == 0 && lyingDown == 0) {
						blocking = 1;
						if (gameMode != 1 || tutorialStep > 0) {
							frame = 0;
						}
						clearKeyStates();
					}
					if (gameMode == 1) {
						// tutorial: each step unlocks more moves
						repeatCount = 0;
						messageTimer = 0;
						// The tutorial pins health at 100 and gauges and power at 0 every frame,
						// and restarts the clock, so its fights never end.
						fighterStates[0][7] = 100;
						fighterStates[1][7] = 100;
						fighterStates[0][9] = 0;
						fighterStates[1][9] = 0;
						fighterStates[0][17] = 0;
						fighterStates[1][17] = 0;
						repeatCount = 0;
						fightStart = System.currentTimeMillis();
						if (keyStates[13] == 1 &&
								tutorialStep < 12) {
							tutorialStep = tutorialStep < 12 ?
									(tutorialStep + 1) :
									0;
							clearKeyStates();
							fighterStates[0][4] = 0;
							fighterStates[1][4] = 0;
							fighterStates[0][3] = 1;
							jumping = 0;
							beingHit = 0;
							special = 0;
							attacking = 0;
							crouching = 0;
							blocking = 0;
							leftPressed = 0;
							rightPressed = 0;
						}
						if (tutorialStep == 0) {
							jumping = 0;
							beingHit = 0;
							special = 0;
							attacking = 0;
							crouching = 0;
							blocking = 0;
						} else if (tutorialStep == 1) {
							beingHit = 0;
							special = 0;
							attacking = 0;
							crouching = 0;
							blocking = 0;
						} else if (tutorialStep == 2) {
							beingHit = 0;
							special = 0;
							attacking = 0;
							crouching = 0;
						} else if (tutorialStep == 3) {
							beingHit = 0;
							special = 0;
							attacking = 0;
						} else if (tutorialStep == 4) {
							if (side == 0) {
								beingHit = 0;
								special = 0;
							}
							if (jumping != 0) {
								attacking = 0;
							}
							if (crouching != 0 &&
									attacking != 0 &&
									anim == 1) {
								anim = 8;
								frame = -1;
							}
							if (crouching == 0 ||
									keyHistory[side][0] == KEY_NUM7) {
								attacking = 0;
							}
						} else if (tutorialStep == 5) {
							if (side == 0) {
								beingHit = 0;
								special = 0;
							}
							if (jumping != 0) {
								attacking = 0;
							}
							if (crouching != 0 &&
									attacking != 0 &&
									anim == 1) {
								if (keyHistory[side][0] == KEY_NUM5) {
									anim = 8;
									frame = -1;
								} else if (keyHistory[side][0] == KEY_NUM7) {
									anim = 9;
									frame = -1;
								} else {
									attacking = 0;
								}
							} else if (anim == 1) {
								attacking = 0;
							}
						} else if (tutorialStep == 6) {
							if (side == 0) {
								beingHit = 0;
								special = 0;
							}
							if (jumping != 0) {
								attacking = 0;
							}
							if (crouching != 0 &&
									attacking != 0 &&
									anim == 1) {
								if (keyHistory[side][0] == KEY_NUM5) {
									anim = 8;
									frame = -1;
								} else if (keyHistory[side][0] == KEY_NUM7) {
									anim = 9;
									frame = -1;
								} else {
									attacking = 0;
								}
							} else if (keyHistory[side][0] == KEY_NUM5 &&
									attacking != 0 &&
									anim == 1) {
								anim = 10;
								frame = -1;
							} else if (anim == 1) {
								attacking = 0;
							}
						} else if (tutorialStep == 7) {
							if (leftPressed != 0) {
								ticksSinceLeft = 0;
							}
							if (side == 0) {
								beingHit = 0;
								special = 0;
							}
							if (jumping != 0) {
								attacking = 0;
							}
							if (crouching != 0 &&
									attacking != 0 &&
									anim == 1) {
								if (keyHistory[side][0] == KEY_NUM5) {
									anim = 8;
									frame = -1;
								} else if (keyHistory[side][0] == KEY_NUM7) {
									anim = 9;
									frame = -1;
								} else {
									attacking = 0;
								}
							} else if (keyHistory[side][0] == KEY_NUM5 &&
									attacking != 0 &&
									anim == 1) {
								if (ticksSinceLeft < 15) {
									ticksSinceLeft = 12;
									anim = 11;
								} else {
									anim = 10;
								}
								frame = -1;
							} else if (keyHistory[side][0] == KEY_NUM7 &&
									anim == 1) {
								attacking = 0;
							}
							++ticksSinceLeft;
						} else if (tutorialStep == 8) {
							if (rightPressed != 0) {
								ticksSinceRight = 0;
								ticksSinceLeft = 15;
							}
							if (leftPressed != 0) {
								ticksSinceLeft = 0;
								ticksSinceRight = 15;
							}
							if (side == 0) {
								beingHit = 0;
								special = 0;
							}
							if (jumping != 0) {
								attacking = 0;
							}
							if (crouching != 0 &&
									attacking != 0 &&
									anim == 1) {
								if (keyHistory[side][0] == KEY_NUM5) {
									anim = 8;
									frame = -1;
								} else if (keyHistory[side][0] == KEY_NUM7) {
									anim = 9;
									frame = -1;
								} else {
									attacking = 0;
								}
							} else if (keyHistory[side][0] == KEY_NUM5 &&
									attacking != 0 &&
									anim == 1) {
								anim = 10;
								if (ticksSinceLeft < 15) {
									ticksSinceLeft = 12;
									anim = 11;
								}
								if (ticksSinceRight < 15) {
									ticksSinceRight = 12;
									anim = 12;
								}
								frame = -1;
							} else if (keyHistory[side][0] == KEY_NUM7 &&
									anim == 1) {
								attacking = 0;
							}
							++ticksSinceLeft;
							++ticksSinceRight;
						} else if (tutorialStep == 9) {
							if (side == 0) {
								beingHit = 0;
								special = 0;
							}
							if (jumping != 0) {
								attacking = 0;
							}
							if (rightPressed != 0) {
								ticksSinceRight = 0;
								ticksSinceLeft = 15;
							}
							if (leftPressed != 0) {
								ticksSinceLeft = 0;
								ticksSinceRight = 15;
							}
							if (crouching != 0 &&
									attacking != 0 &&
									anim == 1) {
								if (keyHistory[side][0] == KEY_NUM5) {
									anim = 8;
									frame = -1;
								} else if (keyHistory[side][0] == KEY_NUM7) {
									anim = 9;
									frame = -1;
								} else {
									attacking = 0;
								}
							} else if (keyHistory[side][0] == KEY_NUM5 &&
									attacking != 0 &&
									anim == 1) {
								anim = 10;
								if (ticksSinceLeft < 15) {
									ticksSinceLeft = 12;
									anim = 11;
								}
								if (ticksSinceRight < 15) {
									ticksSinceRight = 12;
									anim = 12;
								}
								frame = -1;
							} else if (keyHistory[side][0] == KEY_NUM7 &&
									attacking != 0 &&
									anim == 1) {
								anim = 13;
								frame = -1;
							} else if (anim == 1) {
								attacking = 0;
							}
							++ticksSinceLeft;
							++ticksSinceRight;
						} else if (tutorialStep == 10) {
							if (side == 0) {
								beingHit = 0;
								special = 0;
							}
							if (jumping != 0) {
								attacking = 0;
							}
							if (rightPressed != 0) {
								ticksSinceRight = 0;
								ticksSinceLeft = 15;
							}
							if (leftPressed != 0) {
								ticksSinceLeft = 0;
								ticksSinceRight = 15;
							}
							if (crouching != 0 &&
									attacking != 0 &&
									anim == 1) {
								if (keyHistory[side][0] == KEY_NUM5) {
									anim = 8;
									frame = -1;
								} else if (keyHistory[side][0] == KEY_NUM7) {
									anim = 9;
									frame = -1;
								} else {
									attacking = 0;
								}
							} else if (keyHistory[side][0] == KEY_NUM5 &&
									attacking != 0 &&
									anim == 1) {
								anim = 10;
								if (ticksSinceLeft < 15) {
									ticksSinceLeft = 12;
									anim = 11;
								}
								if (ticksSinceRight < 15) {
									ticksSinceRight = 12;
									anim = 12;
								}
								frame = -1;
							} else if (keyHistory[side][0] == KEY_NUM7 &&
									attacking != 0 &&
									anim == 1) {
								anim = 13;
								if (ticksSinceLeft < 15) {
									ticksSinceLeft = 12;
									anim = 14;
								}
								frame = -1;
							} else if (anim == 1) {
								attacking = 0;
							}
							++ticksSinceLeft;
							++ticksSinceRight;
						} else if (tutorialStep == 11) {
							if (side == 0) {
								beingHit = 0;
								special = 0;
							}
							if (jumping != 0) {
								attacking = 0;
							}
							if (rightPressed != 0) {
								ticksSinceRight = 0;
								ticksSinceLeft = 15;
							}
							if (leftPressed != 0) {
								ticksSinceLeft = 0;
								ticksSinceRight = 15;
							}
							if (crouching != 0 &&
									attacking != 0 &&
									anim == 1) {
								if (keyHistory[side][0] == KEY_NUM5) {
									anim = 8;
									frame = 0;
								} else if (keyHistory[side][0] == KEY_NUM7) {
									anim = 9;
									frame = -1;
								} else {
									attacking = 0;
								}
							} else if (keyHistory[side][0] == KEY_NUM5 &&
									attacking != 0 &&
									anim == 1) {
								anim = 10;
								if (ticksSinceLeft < 15) {
									ticksSinceLeft = 12;
									anim = 11;
								}
								if (ticksSinceRight < 15) {
									ticksSinceRight = 12;
									anim = 12;
								}
								frame = -1;
							} else if (keyHistory[side][0] == KEY_NUM7 &&
									attacking != 0 &&
									anim == 1) {
								anim = 13;
								if (ticksSinceLeft < 15) {
									ticksSinceLeft = 12;
									anim = 14;
								} else if (ticksSinceRight < 15) {
									ticksSinceRight = 12;
									anim = 15;
								}
								frame = -1;
							}
							if (anim == 1) {
								attacking = 0;
							}
							++ticksSinceLeft;
							++ticksSinceRight;
						} else if (tutorialStep == 12) {
							if (side == 0) {
								beingHit = 0;
								special = 0;
							}
							if (rightPressed != 0 &&
									jumping == 0) {
								ticksSinceRight = 0;
								ticksSinceLeft = 15;
							}
							if (leftPressed != 0 &&
									jumping == 0) {
								ticksSinceLeft = 0;
								ticksSinceRight = 15;
							}
							if (jumping != 0 &&
									attacking != 0 &&
									anim == 1) {
								if (keyHistory[side][0] == KEY_NUM7) {
									if (jumpState == 1) {
										jumpState = 2;
										anim = 16;
										frame = -1;
									}
								}
							} else if (crouching != 0 &&
									attacking != 0 &&
									anim == 1) {
								if (keyHistory[side][0] == KEY_NUM5) {
									anim = 8;
									frame = -1;
								} else if (keyHistory[side][0] == KEY_NUM7) {
									anim = 9;
									frame = -1;
								} else {
									attacking = 0;
								}
							} else if (keyHistory[side][0] == KEY_NUM5 &&
									attacking != 0 &&
									anim == 1) {
								anim = 10;
								if (ticksSinceLeft < 15) {
									ticksSinceLeft = 12;
									anim = 11;
								}
								if (ticksSinceRight < 15) {
									ticksSinceRight = 12;
									anim = 12;
								}
								frame = -1;
							} else if (keyHistory[side][0] == KEY_NUM7 &&
									attacking != 0 &&
									anim == 1) {
								anim = 13;
								if (ticksSinceLeft < 15) {
									ticksSinceLeft = 12;
									anim = 14;
								} else if (ticksSinceRight < 15) {
									ticksSinceRight = 12;
									anim = 15;
								}
								frame = -1;
							}
							if (anim == 1) {
								attacking = 0;
							}
							++ticksSinceLeft;
							++ticksSinceRight;
						}
					}
					if (leftPressed == 0 && rightPressed == 0 ||
							beingHit != 0 ||
							attacking != 0 ||
							blocking != 0 ||
							lyingDown != 0) {
						if (leftPressed == 0 && rightPressed == 0) {
							walking = 0;
						}
					} else {
						// walking
						crouching = 0;
						if (!facingRight &&
								rightPressed != 0 &&
								jumpState > 0) {
							rightPressed = 0;
						}
						if (facingRight &&
								leftPressed != 0 &&
								jumpState > 0) {
							leftPressed = 0;
						}
						// For fighter 0, walking away skips the start-up frames. Row 2 of
						// animSequences is the start-up, row 3 the walk toward the opponent and
						// row 4 the walk away.
						if (fighter == 0 &&
								(x < fighterStates[1 - side][0] &&
										leftPressed != 0 ||
										x > fighterStates[1 - side][0] &&
												rightPressed != 0) &&
								frame <
										animSequences[fighter][2].length) {
							frame = animSequences[fighter][2].length;
						}
						int walkAnim;
						if (frame <
								animSequences[fighter][2].length) {
							walkAnim = 2;
							frameId = getFrameId(fighter, walkAnim, frame);
							drawDx = getOffsetX(fighter, walkAnim, frame, facingRight);
						} else {
							walkAnim = 3;
							if (x < fighterStates[1 - side][0] &&
									leftPressed != 0 ||
									x > fighterStates[1 - side][0] &&
											rightPressed != 0) {
								walkAnim = 4;
							}
							frameId = getFrameId(fighter, walkAnim,
									frame -
											animSequences[fighter][2].length);
						}
						++frame;
						// walking is set when the start-up ends. Running past the loop wraps to the
						// loop start, not to the start-up.
						if (frame == animSequences[fighter][2].length) {
							walking = 1;
						} else if (frame >
								animSequences[fighter][walkAnim].length +
										animSequences[fighter][2].length) {
							frame = animSequences[fighter][2].length;
						}
						if (x > fighterStates[1 - side][0] &&
								leftPressed != 0 &&
								jumpState == 0) {
							facingRight = false;
						}
						if (x < fighterStates[1 - side][0] &&
								rightPressed != 0 &&
								jumpState == 0) {
							facingRight = true;
						}
						// Pixels per frame: 10 in a jump, 2 for the player during start-up, 4
						// otherwise.
						int steps =
								jumping != 0 ?
										10 :
										walking == 0 && side != 1 ? 2 : 4;
						if (leftPressed != 0) {
							// Steps one pixel at a time and stops at contact from isNear, unless
							// the step leads away from the opponent.
							while (steps-- > 0 &&
									(!isNear(x, y,
											fighterStates[1 - side][0],
											fighterStates[1 - side][1]) ||
											x <
													fighterStates[1 - side][0])) {
								--x;
							}
						}
						if (rightPressed != 0) {
							while (steps-- > 0 &&
									(!isNear(x, y,
											fighterStates[1 - side][0],
											fighterStates[1 - side][1]) ||
											x >
													fighterStates[1 - side][0])) {
								++x;
							}
						}
						// Leftover steps mean the walk was blocked, so the walk animation
						// restarts.
						if (steps > 0) {
							frame = 0;
							walking = 0;
						}
					}
					if (attacking != 0 &&
							blocking == 0) {
						// attack in progress
						++frame;
						frameId = getFrameId(fighter, anim, frame);
						directionFlag = extraOffset(anim, frame);
						if (fighters[side] == 0 && anim == 15 &&
								frameId == 39 ||
								anim == 9 && frameId == 59) {
							directionFlag = 4;
						}
						if (fighters[side] == 2 &&
								(frameId == 31 ||
										frameId == 32)) {
							drawDy = 15;
						}
						if (fighters[side] == 1 &&
								frameId == 37) {
							drawDy = 38;
						}
						if (!facingRight) {
							directionFlag = 1 - directionFlag;
						}
						drawDx = getOffsetX(fighter, anim, frame,
								facingRight);
						// The hit is tested on the first of two equal consecutive frames. hitFlag
						// then blocks further hits from the same attack.
						if (frameId !=
								getFrameId(
										fighter, anim,
										frame -
												1) &&
								frameId ==
										getFrameId(
												fighter,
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
											(renderer.getExtent(side, frameId) *
													(!facingRight ? -1 : 1)
													>> 1) -
											fighterStates[1 - side][0];
							if (facingRight) {
								dx *= -1;
							}
							if ((dx < 20 ||
									Math.abs(dx) < 20) &&
									(fighterStates[1 - side][3] & 0x8) == 0 &&
									(fighterStates[1 - side][3] & 0x100) == 0) {
								// Attack 9 against a jumping opponent deals nothing; it only
								// empties this side's full gauge.
								if (anim == 9 &&
										(fighterStates[1 - side][3] & 0x20) !=
												0) {
									if (stunGauge >= 100) {
										stunGauge = 0;
									}
								} else {
									if (side == 0 &&
											difficulty == 1) {
										++attackHits[anim - 8];
										++attackHitTotal;
									}
									if (side == 0) {
										attackHistory[repeatCount] =
												anim;
										if (repeatCount > 0) {
											if (attackHistory[repeatCount] !=
													attackHistory[repeatCount -
															1]) {
												repeatCount = 0;
											} else if (repeatCount < 3) {
												++repeatCount;
											}
										} else {
											++repeatCount;
										}
									}
									// A blocking opponent stops the hit. Attack 9 always gets
									// through, and attack 8 gets through unless the opponent also
									// crouches.
									boolean blocked =
											(fighterStates[1 - side][3] &
													0x10) != 0;
									if (blocked &&
											anim == 8 &&
											(fighterStates[1 - side][3] &
													0x40) == 0) {
										blocked = false;
									}
									if (blocked &&
											anim == 9) {
										blocked = false;
									}
									hitFlag = 1;
									fighterStates[1 - side][4] = 0;
									fighterStates[1 - side][3] |= 8;
									fighterStates[1 - side][3] &= ~4;
									fighterStates[1 - side][6] = 0;
									int damage = damage(anim,
											fighters[1 -
													side], fighters[1 -
											side]);
									if (blocked) {
										damage = 0;
										fighterStates[1 - side][5] = 6;
										comboCount = 0;
									} else {
										// A hit less than 2 s after this side's previous hit
										// extends the combo. From the fourth such hit (comboCount
										// above 2), power rises by 34, so three of them fill it
										// (102, held at 100).
										if (elapsedSeconds() -
												lastHitTime < 2L) {
											lastHitTime =
													(int) elapsedSeconds();
											++comboCount;
										} else {
											lastHitTime =
													(int) elapsedSeconds();
											comboCount = 0;
										}
										addEffect(anim - 8, x + drawDx, y,
												facingRight ? 0 : 1, fighter,
												side, frame);
										fighterStates[1 - side][5] = 17;
										if (anim == 9 ||
												anim == 12 ||
												anim == 15) {
											messageTimer = 10;
											if (side == 0) {
												messageId = 124 +
														nextRandom() / 13 % 3;
											} else {
												messageId = 127 +
														nextRandom() / 13 % 3;
											}
											if ((fighterStates[1 - side][3] &
													0x20) != 0) {
												fighterStates[1 - side][3] &= ~0x20;
												fighterStates[1 - side][5] = 19;
											}
											if (anim == 9) {
												fighterStates[1 - side][3] &= ~0x20;
												fighterStates[1 - side][5] = 19;
											}
										}
										if (comboCount > 2) {
											if (power < 100 &&
													!blocked) {
												power += 34;
											}
											if (power >= 100) {
												power = 100;
												// The first time the player's power fills during
												// phase 1, play holds in phase 2 with message 147
												// until confirmed. pauseStart marks the start of the
												// hold.
												if (side == 0 &&
														phase == 1) {
													phase = 2;
													messageTimer = 10;
													messageId = 147;
													pauseStart = System.currentTimeMillis();
												} else {
													messageTimer = 10;
													messageId = 146;
													comboHits = comboCount - 2;
												}
											} else {
												messageTimer = 10;
												messageId = 146;
												comboHits = comboCount - 2;
											}
										}
									}
									// A full gauge is spent on this hit for double damage.
									// Otherwise each hit adds 15 to the gauge and 4 to power. Seven
									// hits reach 105, which is held at 100.
									if (stunGauge >= 100) {
										comboCount = 0;
										flashScreen = true;
										stunGauge = 0;
										damage <<= 1;
										fighterStates[1 - side][5] = 19;
										soundPlayer.playEffect(Menu.CUE_HEAVY_HIT);
									} else if (!blocked) {
										soundPlayer.playEffect(anim - 8);
										stunGauge += 15;
										if (stunGauge >= 100) {
											fighterStates[1 - side][16] = 0;
											stunGauge = 100;
										}
										power += 4;
										if (power > 100) {
											power = 100;
										}
									} else {
										soundPlayer.playEffect(Menu.CUE_BLOCKED);
									}
									// Health may go below 0 here; the being-hit code turns 0 or
									// less into a knockdown.
									fighterStates[1 - side][7] -= damage;
								}
							}
						}
						if (frame ==
								animSequences[fighter][anim].length) {
							// && binds before ||. Attacks 11 and 12 always shift x by 6 px when
							// the sides are more than a bar width apart. Attack 10 does so only
							// for side 0 after it landed.
							if ((hitFlag == 1 && side == 0 &&
									anim == 10 ||
									anim == 11 ||
									anim == 12) &&
									Math.abs(x - fighterStates[1 - side][0]) >
											fighterWidths[side] && gameMode != 1) {
								x += !facingRight ? -6 : 6;
							}
							// After each player attack, a coin flip lets a near computer that is
							// not being hit answer with attack 10.
							if (side == 0 &&
									(nextRandom() / 17 & 1) ==
											0
									&& gameMode != 1 &&
									(fighterStates[1 - side][3] & 0x8) ==
											0 &&
									Math.abs(x - fighterStates[1 - side][0]) <
											fighterWidths[side] + 20 &&
									(fighterStates[1 - side][3] & 0x4) ==
											0 &&
									(fighterStates[1 - side][3] & 0x100) == 0) {
								fighterStates[1 - side][8] = 0;
								fighterStates[1 - side][3] |= 4;
								fighterStates[1 - side][5] = 10;
								fighterStates[1 - side][4] = 0;
							}
							frame = 0;
							attacking = 0;
							// Ending an attack within 80 px of scrollLimitX queues a random push-back
							// for the player. The computer gets one when it ends an attack left of
							// half the screen.
							if (side == 0 &&
									renderer.scrollLimitX -
											x < 80) {
								pushBackTimer = nextRandom() / 17 % 20;
							}
							if (side == 1 &&
									x < screenWidth >> 1) {
								opponentPushBack = nextRandom() / 17 % 20;
							}
							if (gameMode == 1) {
								ticksSinceLeft = 15;
								ticksSinceRight = 15;
								anim = 0;
							}
						}
					}
					if (beingHit == 0 &&
							lyingDown == 0 && blocking == 0 &&
							special == 0) {
						if (jumping != 0) {
							// jump arc
							++jumpTick;
							// Jump arc by jumpTick: 2-3 rise jumpStep, 4-5 rise a quarter, 6-7 fall
							// a quarter, 8-11 fall jumpStep, and 12 ends the jump. The fall is
							// longer than the rise, and the clamp to groundY - fighterHeights[0]
							// stops it at the floor. With jumpStep 8 the jump goes 20 px up and 36
							// px down.
							if (jumpTick >= 2) {
								if (jumpTick < 4) {
									y -= jumpStep;
								} else if (jumpTick < 6) {
									y -= jumpStep >> 2;
								} else if (jumpTick < 8) {
									y += jumpStep >> 2;
								} else if (jumpTick < 12) {
									y += jumpStep;
								} else {
									jumping = 0;
									jumpTick = 0;
								}
							}
							if (attacking == 0) {
								frameId = getFrameId(fighter, 5, jumpTick >> 1);
								drawDx =
										getOffsetX(
												fighter, 5, jumpTick >> 1,
												facingRight);
							}
							y = renderer.clamp(y, 0,
									groundY -
											fighterHeights[0]);
						} else {
							// Falls 10 px per frame; touching the floor clears jumpState, which
							// allows the next jump.
							if (y < groundY - fighterHeights[0]) {
								y += 10;
							} else {
								jumpState = 0;
							}
							y = renderer.clamp(y, 0,
									groundY -
											fighterHeights[0]);
							if (leftPressed == 0 &&
									rightPressed == 0 &&
									attacking == 0 &&
									beingHit == 0) {
								anim = 1;
								// Idle plays at half speed, or quarter speed while the opponent's
								// gauge is full. frame counts to length << shift and is shifted
								// back. For a length of 4 at half speed, frame runs 0-7 and shows
								// 0-3 twice each.
								final int speedShift = fighterStates[1 - side][9] ==
										100 ? 2 : 1;
								frame = (frame + 1) %
										(animSequences[fighter][1].length <<
												speedShift);
								frameId =
										getFrameId(
												fighter, 1, frame >>
														speedShift);
								drawDx =
										getOffsetX(
												fighter, 1, frame >>
														speedShift, facingRight);
								if (crouching != 0) {
									frameId = getFrameId(fighter, 7, frame);
									drawDx =
											getOffsetX(fighter, 7, frame,
													facingRight);
								}
							}
							if (jumpState > 0 &&
									attacking == 0) {
								frameId = getFrameId(fighter, 5, 0);
							}
						}
					}
					if (beingHit != 0) {
						// being hit
						jumpState = 2;
						comboCount = 0;
						jumping = 0;
						jumpTick = 0;
						if (frame == 0 &&
								side == 1 &&
								hp <= 5
								&& (elapsedSeconds() & 3L) == 0L) {
							messageTimer = 10;
							messageId = 130;
							if (fighter == 4) {
								messageId = 131;
							}
						}
						if (hp <= 0) {
							anim = 19;
						} else if (blocking == 0
								&&
								side == 1
								&& gameMode != 1
								&& (fighterStates[1 - side][3] & 0x80)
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
								fighterStates[0][9] < 100) {
							// On difficulty 0, a computer above 10 health has a one in four chance
							// on frame 2 of a hit to break out with attack 10.
							hitFlag = 0;
							attacking =
									1;
							anim = 10;
							if (gameMode != 1) {
								x -= 10;
							}
							frame = 0;
							beingHit = 0;
						}
						if ((fighterStates[1 - side][3] & 0x80)
								== 0
								&&
								blocking == 0) {
							// Knockback of (10 - frame) >> 1 px, in the direction given by the
							// attacker's bit 0. Frame 0 moves 5 px. Toward the positive side frame
							// 9 moves 0, toward the negative side it moves -1, because >> rounds
							// down. On difficulty 0 the computer is pushed only while
							// repeatCount is 1 or less.
							if (difficulty != 0) {
								if (hp > 0 &&
										gameMode != 1) {
									x += (fighterStates[1 - side][3] & 0x1) ==
											0 ?
											-(10 - frame) >>
													1 :
											10 - frame >> 1;
								}
							} else if ((side == 1 &&
									repeatCount <= 1 ||
									side == 0) &&
									hp > 0 &&
									gameMode != 1) {
								x +=
										(fighterStates[1 - side][3] & 0x1) ==
												0 ?
												-(10 - frame) >>
														1 :
												10 - frame >> 1;
							}
						}
						frameId = getFrameId(fighter, anim, frame);
						drawDx = getOffsetX(fighter, anim, frame, facingRight);
						// Post-increment: the check uses the frame just shown. On the last frame,
						// a side above 0 health gets up, or lies down after knockdown 19. At 0
						// health or below it becomes -100, which marks the knockout.
						if (frame++ >=
								animSequences[fighter][anim].length - 1) {
							if (hp > 0) {
								if (anim == 19) {
									lyingDown = 1;
									lyingTicks = 0;
								}
								crouching = 0;
								frame = 0;
								beingHit = 0;
							} else {
								hp = -100;
							}
						}
						if (y <
								groundY - fighterHeights[0]) {
							y += 5;
						} else {
							jumpState = 0;
						}
						y = renderer.clamp(y, 0,
								groundY -
										fighterHeights[0]);
					}
					if (lyingDown != 0) {
						// lying on the ground
						anim = 20;
						frameId = getFrameId(fighter, 20, frame);
						drawDx =
								getOffsetX(fighter, 20, frame,
										facingRight);
						// Lying time grows with damage taken. At 40 health the side waits until
						// more than 20 ticks have passed.
						if (lyingTicks++ > (100 - hp) / 3) {
							if (frame++ >
									animSequences[fighter][anim].length) {
								lyingTicks = 0;
								lyingDown = 0;
								frame = 0;
								// The computer may attack right after getting up, every (6 - aggression)
								// ticks, times 4 on difficulty 0.
								int gapC =
										5 - aggression[fighters[1]] + 1;
								if (difficulty == 0) {
									gapC <<= 2;
								}
								if (side == 1 &&
										nextTick % gapC == 0 &&
										hp > 10 &&
										fighterStates[0][9] < 100 &&
										gameMode != 1) {
									anim = 8 + (nextRandom() & 1);
									frame = 1;
									attacking = 1;
									hitFlag = 0;
								}
							}
						} else {
							frameId = getFrameId(fighter, 19, 50);
							drawDx = getOffsetX(fighter, 19, 50, facingRight);
						}
					}
					if (blocking != 0) {
						fighterStates[1 - side][15] = 0;
						if (beingHit == 0 &&
								frame++ > 4) {
							frame = 0;
							blocking = 0;
						}
						frameId = getFrameId(fighter, crouching != 0 ? 21 : 6,
								beingHit != 0 ? 1 : 0);
						drawDx =
								getOffsetX(fighter, crouching != 0 ? 21 : 6,
										beingHit != 0 ? 1 : 0,
										facingRight);
					}
					if (special != 0) {
						// special move
						stunGauge = 0;
						// The special move drains 4 power per frame, never below 0.
						power -= 4;
						if (power < 0) {
							power = 0;
						}
						frameId = getFrameId(fighter, 22, frame);
						if (fighters[side] == 0 &&
								frameId == 39) {
							directionFlag = 4;
						}
						drawDx = getOffsetX(fighter, 22, frame, facingRight);
						final int hitMove = findMoveForFrame(fighter, frameId);
						if (frameId !=
								getFrameId(
										fighter, 22,
										frame -
												1) &&
								frameId ==
										getFrameId(
												fighter,
												22,
												frame +
														1)) {
							int dx =
									x + drawDx +
											(renderer.getExtent(side, frameId) *
													(!facingRight ? -1 : 1)
													>> 1) -
											fighterStates[1 - side][0];
							if (facingRight) {
								dx *= -1;
							}
							if (dx < 20 ||
									Math.abs(dx) < 20) {
								fadeStep = 1;
								if (hitMove != -1) {
									addEffect(hitMove - 8, x + drawDx, y,
											facingRight ? 0 : 1,
											fighter, side, 0);
								}
								// The frame that findDuplicateIndex gives for row 22 is the
								// finisher: 15 damage, held at 0, and a knockdown. Earlier contact
								// frames only stagger, except the last frame.
								if (frame + 1 ==
										findDuplicateIndex(fighter,
												22)) {
									fighterStates[1 - side][6] = 0;
									fighterStates[1 - side][3] &= ~0x20;
									cooldownTicks = 10;
									fighterStates[1 - side][4] = 0;
									fighterStates[1 - side][3] |= 8;
									fighterStates[1 - side][3] &= ~4;
									fighterStates[1 - side][2] = 0;
									fighterStates[1 - side][5] = 19;
									soundPlayer.playEffect(Menu.CUE_HEAVY_HIT);
									fighterStates[1 - side][7] -= 15;
									if (fighterStates[1 - side][7] < 0) {
										fighterStates[1 - side][7] = 0;
									}
								} else if (frame !=
										animSequences[fighter][22].length -
												1) {
									fighterStates[1 - side][4] = 0;
									fighterStates[1 - side][3] |= 8;
									fighterStates[1 - side][5] = 17;
									soundPlayer.playImpact();
								}
							}
						}
						if (frame++ >=
								animSequences[fighter][22].length) {
							frame = 0;
							special = 0;
						}
					}
					// Keeps both sides 20 px inside the playable span.
					final int clampedX = renderer.clamp(x, renderer.mapLeft + 20,
							renderer.mapPixelWidth - 20);
					if (hp <= -100) {
						if (replayEnd == 0) {
							// The replay starts where the other side last began an attack:
							// attackStartRows[1] when side 0 is down, attackStartRows[0] when side
							// 1 is. Only the first knockout frame sets this, because replayEnd
							// is then nonzero.
							flashState = attackStartRows[0];
							if (side == 0) {
								flashState = attackStartRows[1];
							}
							replayEnd = commandIndex;
						}
						for (byte slot = 0; slot < 4; ++slot) {
							removeEffect(slot);
						}
					}
					state[16] = stunTicks;
					state[17] = power;
					state[10] = frameId;
					state[9] = stunGauge;
					state[0] = clampedX;
					state[1] = y;
					state[5] = anim;
					state[13] = nextTick;
					state[4] = frame;
					state[7] = hp;
					state[11] = lyingTicks;
					state[8] = hitFlag;
					state[14] = lastHitTime;
					state[15] = comboCount;
					// Packs jumpTick into bits 24-31 and jumpState into bits 16-23, with the low 16
					// bits always cleared. The reads at the top of the loop undo this with >> 24
					// and a byte cast of >> 16. For example, jumpTick 3 and jumpState 2 store
					// 0x03020000.
					state[6] =
							(jumpTick << 24 & ~0xFFFFFF) +
									(jumpState << 16 & 0xFF0000);
					// Rebuilds the flag word from the locals. Each bit must match the mask used
					// when it was read: 1 facing right, 2 walking, 4 attack in progress, 8 being hit, 16
					// blocking, 32 jumping, 64 crouching, 128 special move, 256 lying down. The AI
					// block and the other side's checks test the same masks.
					state[3] =
							(facingRight ? 1 : 0) |
									(walking != 0 ? 2 : 0) |
									(attacking != 0 ? 4 : 0) |
									(beingHit != 0 ? 8 : 0) |
									(blocking != 0 ? 16 : 0) |
									(jumping != 0 ? 32 : 0) |
									(crouching != 0 ? 64 : 0) |
									(special != 0 ? 128 : 0) |
									(lyingDown != 0 ? 256 : 0);
					// Row layout: 1, x, y, frame id, side, direction. Rows are recorded only while
					// replayState is 1.
					if (replayState == 1) {
						drawCommands[commandIndex][0] = 1;
						drawCommands[commandIndex][1] =
								clampedX + drawDx;
						drawCommands[commandIndex][2] = y + drawDy;
						drawCommands[commandIndex][3] = frameId;
						drawCommands[commandIndex][4] = side;
						drawCommands[commandIndex][5] = directionFlag;
						++commandIndex;
					}
					renderer.pushSprite(clampedX + drawDx, y + drawDy, frameId, side,
							directionFlag);
				}
				drawEffects();
				// Each fight frame appends two rows, one per side. Past 90 rows, and only while no
				// replay is pending, the oldest 10 rows are dropped. Every stored row index then
				// moves down by 10 so it still points at the same row, which keeps commandIndex, a
				// byte, inside the 100 rows.
				if (commandIndex > 90 &&
						replayEnd == 0) {
					for (int row = 0; row < 90; row++) {
						for (int col = 0; col < 6; col++) {
							drawCommands[row][col] = drawCommands[row + 10][col];
						}
					}
					commandIndex -= 10;
					attackStartRows[0] -= 10;
					attackStartRows[1] -= 10;
				}
				// Sets up the knockout replay once. Recording stops, the replay ends at the last
				// written row (at most 99), and it starts at flashState. It then skips to just
				// past the first following row whose first cell is -1.
				if (replayEnd != 0 &&
						replayState == 1) {
					replayState = 2;
					replayEnd = commandIndex > 99 ? (byte) 99 : commandIndex;
					commandIndex = flashState < 0 ? (byte) 0 : flashState;
					for (int row = commandIndex; row < 100; row++) {
						if (drawCommands[row][0] == -1) {
							commandIndex = (byte) (row + 1);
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
						fightStart += System.currentTimeMillis() - pauseStart;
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
					pauseStart = System.currentTimeMillis();
					soundPlayer.stopAll();
					while (true) {
						if (isSelectPressed()) {
							fightStart += System.currentTimeMillis() - pauseStart;
							mode = 30;
							break;
						}
						repaint();
						serviceRepaints();
					}
				}
				// Mode 32 is the pause menu and 36 the quit prompt, reached directly in the
				// tutorial. Menu entries: 0 resume, 1 cycle through the 3 sound settings, 2 quit
				// prompt, 3 volume with left and right.
				if (isBackPressed()) {
					// pause menu
					pauseStart = System.currentTimeMillis();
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
									fightStart +=
											System.currentTimeMillis() - pauseStart;
									mode = 30;
								}
								if (cursor == 1) {
									soundMode = (byte) ((soundMode + 1) %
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
									fightStart +=
											System.currentTimeMillis() - pauseStart;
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
						System.currentTimeMillis() - fightStart >
								timeLimitMs &&
						fighterStates[0][5] == 1 &&
						fighterStates[1][5] == 1 &&
						fighterStates[0][7] ==
								fighterStates[1][7] ||
						fighterStates[0][7] ==
								fighterStates[1][7] &&
								fighterStates[0][7] == 0) {
					// draw
					soundPlayer.stopAll();
					clearKeyStates();
					mode = 34;
					while (mode == 34) {
						frameStart = System.currentTimeMillis();
						if (isSelectPressed()) {
							// Replays the round until a side has 2 round points. If the player has
							// them, stage advances, at most to 3.
							fightStart = System.currentTimeMillis();
							replayEnd = 0;
							flashState = 0;
							commandIndex = 0;
							replayState = 1;
							slideStep = 0;
							mode = 33;
							if (roundsWon[0] < 2 &&
									roundsWon[1] < 2) {
								break;
							}
							if (roundsWon[0] >= 2) {
								if (stage < 3) {
									++stage;
								}
							}
							// 42 when the player has fewer round points, 43 otherwise.
							resultMessage = roundsWon[0] < roundsWon[1] ? 42 :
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
						(fighterStates[0][7] <= -100 ||
								fighterStates[1][7] <= -100 ||
								System.currentTimeMillis() - fightStart >
										timeLimitMs)) {
					// round over
					soundPlayer.stopAll();
					clearKeyStates();
					// Reopens the whole map as the playable span.
					renderer.mapLeft = 0;
					renderer.mapPixelWidth =
							renderer.scrollLimitX -
									0;
					// On equal health both sides score the round; otherwise only the side with
					// more health does.
					roundsWon[0] += fighterStates[0][7] < fighterStates[1][7] ? 0 : 1;
					roundsWon[1] += fighterStates[0][7] > fighterStates[1][7] ? 0 : 1;
					slideStep = 0;
					subCursor = 0;
					animFrame = 0;
					flashState = 0;
					mode = 31;
					timedOut = false;
					// 40 when the player ended the round with less health, 41 otherwise, ties
					// included.
					resultMessage =
							fighterStates[0][7] < fighterStates[1][7] ? 40 : 41;
					// In mode 0 a round the player takes adds its health to healthBonus and the
					// unused seconds to timeBonus. With 180000 ms and 45 s gone, timeBonus gains 135.
					// A full-health round counts in perfectRounds.
					if (gameMode == 0 &&
							resultMessage == 41) {
						healthBonus += fighterStates[0][7];
						timeBonus = (int) (timeBonus + (timeLimitMs / 1000 - elapsedSeconds()));
						if (fighterStates[0][7] == 100) {
							++perfectRounds;
						}
					}
					replayShiftX = 0;
					// After a time-out, the replay starts just past the last -1 row before the
					// end.
					if (System.currentTimeMillis() - fightStart >
							timeLimitMs) {
						timedOut = true;
						replayState = 2;
						replayEnd = commandIndex;
						for (int back = commandIndex - 2; back > 0; back--) {
							if (drawCommands[back][0] == -1) {
								commandIndex = (byte) (back + 1);
								break;
							}
						}
					} else if (resultMessage == 40) {
						if (renderer.scrollX == 0) {
							replayShiftX = 35;
						} else if (fighterStates[0][0] - renderer.scrollX <
								50) {
							replayShiftX = 15;
						} else if (fighterStates[0][0] - renderer.scrollX >
								50) {
							replayShiftX = -35;
						}
					} else if (fighterStates[1][0] - renderer.scrollX >
							125) {
						replayShiftX = -15;
					} else if (fighterStates[1][0] - renderer.scrollX <
							45) {
						replayShiftX = 15;
					}
					// Round points that end the match: 2 in modes 0 and 5, 1 in mode 2. Modes 4
					// and 6 end after every round, and mode 6 uses message 133 after a time-out.
					switch (gameMode) {
						case 0:
						case 5: {
							if (roundsWon[0] < 2 &&
									roundsWon[1] < 2) {
								break;
							}
							mode = 35;
							break;
						}
						case 2: {
							if (roundsWon[0] < 1 &&
									roundsWon[1] < 1) {
								break;
							}
							mode = 35;
							break;
						}
						case 4: {
							if (roundsWon[0] >= 1 ||
									roundsWon[1] >= 1) {
								messageId = roundsWon[0] >= 1 ? 41 : 40;
							}
							mode = 35;
							break;
						}
						case 6: {
							if (roundsWon[0] >= 1 ||
									roundsWon[1] >= 1) {
								messageId = roundsWon[0] >= 1 ? 41 : 40;
							}
							if (System.currentTimeMillis() - fightStart >
									timeLimitMs) {
								messageId = 133;
							}
							mode = 35;
							break;
						}
						default:
							break;
					}
					if (mode == 35) {
						resultMessage = roundsWon[0] < roundsWon[1] ? 42 :
								43;
					}
					if (gameMode == 0 &&
							resultMessage == 43) {
						if (perfectRounds == 2) {
							++perfectMatches;
						}
						++opponentsBeaten;
					}
					while (mode == 31) {
						if (!isShown()) {
							continue;
						}
						frameStart = System.currentTimeMillis();
						if (++animFrame > 21) {
							redrawFrame();
						}
						if (replayState == 3 &&
								animFrame >= 20) {
							slideStep = slideStep < screenWidth ?
									(slideStep + 8) :
									screenWidth;
							// slideStep steps by 8 from 0, so 16 and 96 are each hit once, provided
							// screenWidth exceeds 96.
							if (slideStep == 16) {
								soundPlayer.playTrack(Menu.CUE_KO);
							}
							if (slideStep == 96) {
								soundPlayer.playTrack(
										resultMessage != 41 &&
												resultMessage != 43 ?
												Menu.CUE_LOST :
												Menu.CUE_WON);
							}
							if (slideStep >= screenWidth) {
								++flashState;
							}
						}
						// Continues on confirm, or in replayState 3 ten frames after slideStep
						// reaches the screen width. Frames last 300 ms, except 75 ms during the
						// first 21 frames or in replayState 3.
						if (!isSelectPressed() &&
								flashState < 10) {
							repaint();
							serviceRepaints();
							long waitMs = 300L;
							if (animFrame < 21 ||
									replayState ==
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
						// Next round: round counts rounds from 1 and also picks the cue at
						// CUE_ROUND_NUMBER.
						++round;
						fightStart = System.currentTimeMillis();
						replayEnd = 0;
						flashState = 0;
						commandIndex = 0;
						replayState = 1;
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
					if (replayState == 3 &&
							animFrame >= 20) {
						if (cursor++ > 20) {
							slideStep = slideStep < screenWidth ?
									(slideStep + 8) :
									screenWidth;
							if (slideStep == 16) {
								soundPlayer.playTrack(Menu.CUE_KO);
							}
							if (slideStep == 96) {
								soundPlayer.playTrack(
										resultMessage != 41 &&
												resultMessage != 43 ?
												Menu.CUE_LOST :
												Menu.CUE_WON);
							}
							if (slideStep >= screenWidth) {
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
								replayState ==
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
					final int winner = fighterStates[0][7] > fighterStates[1][7] ? 1 : 0;
					switch (gameMode) {
						case 0: {
							// A lost match goes to 37. Otherwise the next opponent comes from
							// opponents, and after the fourth unlockedLevels becomes 4.
							if (resultMessage == 42) {
								mode = 37;
							} else {
								++stage;
								if (stage < 4) {
									fighters[1] = opponents[stage];
								} else {
									unlockedLevels = 4;
									initSavedGame();
									mode = 37;
								}
							}
							replayState = 3;
							break;
						}
						case 2: {
							++stage;
							final byte previousOpponent = fighters[1];
							// Picks a random opponent from 0 to unlockedLevels that differs from the
							// previous one and from the player. The loop ends only if such an
							// index exists.
							do {
								fighters[1] = (byte) (nextRandom() / 17 %
										(unlockedLevels + 1));
							}
							while (fighters[1] == previousOpponent ||
									fighters[1] == fighters[0]);
							if (gameMode == 4) {
								fighters[1] = previousOpponent;
							}
							// Mode 2 ends when the player took no round. Otherwise score counts
							// opponents and a new fight loads.
							if (roundsWon[0] == 0) {
								messageId = 40;
								mode = 37;
								break;
							}
							score = stage;
							round = 1;
							roundsWon = new byte[] { 0, 0 };
							fightStart = System.currentTimeMillis();
							mode = -8;
							loadMap();
							resetGame();
							replayEnd = 0;
							flashState = 0;
							commandIndex = 0;
							replayState = 1;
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
							replayState = 3;
							break;
						}
						default:
							break;
					}
					if (mode != 37 &&
							mode != 0 &&
							gameMode != 2) {
						returnState = 35;
						addBonusesToScore();
						mode = 26;
					}
					break;
				}
				while (mode == 37) {
					frameStart = System.currentTimeMillis();
					repaint();
					serviceRepaints();
					if (isUpPressed()) {
						--subCursor;
					}
					if (isDownPressed()) {
						++subCursor;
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
						addBonusesToScore();
						mode = 26;
						if (gameMode == 0 &&
								resultMessage == 42) {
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
					// Takes score from slot 9 and, unless slot 0 is -1, writes healthBonus,
					// timeBonus, perfectRounds, perfectMatches and opponentsBeaten to slots 10-14.
					if (cursor == 0) {
						resetBonuses();
						score = savedGame[9];
						if (savedGame[0] != -1) {
							savedGame[0] = 1;
							savedGame[7] = 0;
							savedGame[8] = 0;
							savedGame[10] = healthBonus;
							savedGame[11] = timeBonus;
							savedGame[12] = perfectRounds;
							savedGame[13] = perfectMatches;
							savedGame[14] = opponentsBeaten;
						}
						round = 1;
						roundsWon = new byte[] { 0, 0 };
						fightStart = System.currentTimeMillis();
						replayEnd = 0;
						flashState = 0;
						commandIndex = 0;
						replayState = 1;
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
						round = 1;
						roundsWon = new byte[] { 0, 0 };
						fightStart = System.currentTimeMillis();
						if (gameMode != 0) {
							mode = -8;
							loadMap();
							resetGame();
						}
						replayEnd = 0;
						flashState = 0;
						commandIndex = 0;
						replayState = 1;
						mode = 33;
						if (gameMode == 0) {
							resetBonuses();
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
        this.renderer.clearQueues();
        // 3 means the batch starts where the previous call started, 2 means it has moved on.
        replayState = ((commandIndex == this.lastCommandIndex) ? (byte) 3 : (byte) 2);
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
                    int frameCount = this.renderer.getFrameCount(frameId, animId);

                    for (int part = 0; part < frameCount; ++part) {
                        if (drawCommands[commandIndex][5] == 0) {
                            // Each frame part takes six ints in frameTable: image id at part*6,
                            // then x and y offsets. Command columns are type, x, y, frame id,
                            // offset-table index and mirror flag, and replayShiftX shifts every part
                            // horizontally.
                            this.renderer.enqueueDraw(drawCommands[commandIndex][1] - offsetX + this.renderer.frameTable[animId][frameId][part * 6 + 1] + this.replayShiftX, drawCommands[commandIndex][2] + this.renderer.frameTable[animId][frameId][part * 6 + 2] - offsetY, this.renderer.frameTable[animId][frameId][part * 6 + 0], 2, drawCommands[commandIndex][5]);
                        } else {
                            // mirrored: the part offset is applied the other way round
                            this.renderer.enqueueDraw(drawCommands[commandIndex][1] + offsetX - this.renderer.frameTable[animId][frameId][part * 6 + 1] + this.replayShiftX, drawCommands[commandIndex][2] + this.renderer.frameTable[animId][frameId][part * 6 + 2] - offsetY, this.renderer.frameTable[animId][frameId][part * 6 + 0], 2, drawCommands[commandIndex][5]);
                        }
                    }
                } else {
                    // The ending command still advances the index, so the next call starts at the
                    // following batch.
                    if (commandIndex < this.replayEnd - 1) {
                        ++commandIndex;
                    } else {
                        commandIndex = this.lastCommandIndex;
                    }
                    return;
                }
            } else {
                this.renderer.pushSprite(drawCommands[commandIndex][1] + this.replayShiftX, drawCommands[commandIndex][2], drawCommands[commandIndex][3], drawCommands[commandIndex][4], drawCommands[commandIndex][5]);
            }

            if (commandIndex < this.replayEnd - 1) {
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

    public int getSpecialMove(int order) {
        if (order == 0) {
            // fighters[0] must be a valid index into both tables.
            return specialPunches[fighters[0]];
        }
        return specialKicks[fighters[0]];
    }

    private void initHealth() {
        for (byte side = 0; side < 2; side++) {
            fighterStates[side][7] = 100;
        }
    }

    private void placeFighters(int doInit) {
        if (doInit != 0) {
            // A fresh array zeroes column 7, so initHealth has to run after this reallocation.
            fighterStates = new int[2][18];
        }
        fighterStates[0][1] = groundY - fighterHeights[0];
        fighterStates[1][1] = groundY - fighterHeights[0];

        // leftSide must be 0 or 1, because the other side is addressed as 1 - leftSide.
        int leftSide = focusIndex;

        if (dirty2 && !hasFocus) {
            leftSide = 1;
        }

        // The two fighters sit 100 px apart around the map centre. With scrollLimitX 512 they are at x
        // 206 and 306.
        fighterStates[leftSide][0] = (renderer.scrollLimitX >> 1) - 50;
        fighterStates[leftSide][3] = 1;
        fighterStates[1 - leftSide][0] = (renderer.scrollLimitX >> 1) + 50;

        if (doInit != 0) {
            initHealth();
        }

        for (byte side = 0; side < 2; ++side) {
            fighterStates[side][9] = 0;
            fighterStates[side][10] = 0;
            fighterStates[side][8] = 0;
            fighterStates[side][13] = 1;
            fighterStates[side][14] = (int) elapsedSeconds();
            fighterStates[side][15] = 0;
            fighterStates[side][17] = 0;
        }

        // With scrollLimitX 512 and screenWidth 176, cameraX is 256 - 88 = 168, which centres the
        // view on the map.
        this.cameraX = (renderer.scrollLimitX >> 1) - (screenWidth >> 1);
        this.renderer.centerCamera(this.cameraX, 20);
    }

    public void drawWrappedText(Graphics g, String str, int maxWidth, int maxLines, int firstLineY, int fontId) {
        // From here on maxLines is the offset of the last visible line from the first.
        maxLines--;
        int len = str.length();
        char chars[] = str.toCharArray();
        int lineSkip = fontId == 2 ? 2 : 1;

        // The breaks array is sized about len*7/maxWidth + 50, so the text must wrap into fewer
        // lines than that.
        int lineEnds[] = new int[len * 7 / maxWidth + 50];
        int lineWidths[] = new int[lineEnds.length - 1];

        int wordWidth = 0;
        // The -1 makes line 0's substring start at index 0. Line k spans lineEnds[k]+1 up to
        // lineEnds[k+1], which leaves out the break character.
        lineEnds[0] = -1;

        int nextLine = -1;
        for (int i = 0; i < len; i++) {
            int charWidth = glyphWidth(chars[i], false, fontId);
            if (chars[i] != ' ' && chars[i] != '^') {
                wordWidth += charWidth;
            }

            if ((i == len - 1) || (chars[i] == ' ') || (chars[i] == '^')) {
                // A word joins the current line, together with the preceding space width, only if
                // it fits. The first word always opens line 0.
                if ((nextLine != -1) && (lineWidths[nextLine] + wordWidth + charWidth <= maxWidth)) {
                    lineWidths[nextLine] = lineWidths[nextLine] + charWidth;
                } else {
                    ++nextLine;
                }
                lineWidths[nextLine] += wordWidth;

                // On the last character the end is i+1, so that character is kept.
                lineEnds[nextLine + 1] = (i == len - 1) ? i + 1 : i;
                wordWidth = 0;
                // '^' forces a line break
                if (chars[i] == '^') {
                    chars[i] = ' ';
                    ++nextLine;

                }
            }
        }
        StringBuffer line = new StringBuffer(0);
        // subCursor is the first visible line. It is clamped to 0..nextLine-maxLines and reset
        // when everything fits. With maxLines 4 and six lines, it stops at 2 and lines 2..5 are
        // drawn.
        if (subCursor < 0) {
            subCursor = 0;
        }

        if (nextLine > maxLines) {
            if (subCursor >= nextLine - maxLines) {
                subCursor = nextLine - maxLines;
            }
        } else {
            subCursor = 0;
        }

        for (int i = subCursor; i <= subCursor + maxLines; i++) {
            int color = 0x666666;
            if ((i < nextLine + 1) && (i > -1)) {
                line.setLength(0);
                line.insert(0, str.substring(lineEnds[i] + 1, lineEnds[i + 1]));
                if (line.length() > 0) {
                    if (mode == 22) {
                        fontId = 1;

                    }
                    // '~' marks a highlighted line
                    if (line.charAt(0) == '~') {
                        line = line.deleteCharAt(0);
                        color = 0xBBBBBB;
                        if (mode == 22) {
                            fontId = 1;

                        }
                    }

                    if (line.charAt(0) == '`') {
                        line = line.deleteCharAt(0);
                    }
                    // These modes draw top-left aligned at x 65 with a fixed 14 px pitch. The
                    // others are centred with 14 or 28 px pitch.
                    if (mode == 13 || mode == 8 || mode == 18 || (mode == 37 && resultMessage == 43 && gameMode == 0)) {

                        drawText(g, (line.toString()).trim(), 65, firstLineY + (i - subCursor) * (14), Graphics.TOP | Graphics.LEFT, color, fontId);
                    } else {
                        drawText(g, (line.toString()).trim(), (screenWidth >> 1), firstLineY + (i - subCursor) * (lineSkip * 14), Graphics.TOP | Graphics.HCENTER, color, fontId);
                    }
                }
            }
        }


        // A down arrow shows while lines remain below. The up arrow further on is the same sprite
        // flipped vertically.
        if (subCursor < nextLine - maxLines) {
            if (mode == 13 || mode == 8 || mode == 18) {
                g.drawImage(sprites[14], screenWidth - 70, screenHeight - 63, Graphics.TOP | Graphics.HCENTER);
            } else if ((mode == 37 && resultMessage == 43 && gameMode == 0)) {
                g.drawImage(sprites[14], screenWidth - 70, screenHeight - 56 + 5, Graphics.TOP | Graphics.HCENTER);
            } else {
                // Only an even nextRandom()/2 draws the arrow, so it flickers.
                if (((nextRandom()) / 2) % 2 == 0) {
                    g.drawImage(sprites[14], (screenWidth >> 1), ((screenHeight - 28) - 3), Graphics.TOP | Graphics.HCENTER);
                }
            }
        }

        if (subCursor > 0) {
            if (mode == 13 || mode == 8 || mode == 18) {
                DirectUtils.getDirectGraphics(g).drawImage(sprites[14], (screenWidth - 63), (screenHeight - 63), Graphics.TOP | Graphics.HCENTER, DirectGraphics.FLIP_VERTICAL);
            } else if ((mode == 37 && resultMessage == 43 && gameMode == 0)) {
                DirectUtils.getDirectGraphics(g).drawImage(sprites[14], (screenWidth - 63), (screenHeight - 56 + 5), Graphics.TOP | Graphics.HCENTER, DirectGraphics.FLIP_VERTICAL);
            } else {
                if (((nextRandom()) / 2) % 2 == 0) {
                    DirectUtils.getDirectGraphics(g).drawImage(sprites[14], (screenWidth >> 1), 22, Graphics.TOP | Graphics.HCENTER, DirectGraphics.FLIP_VERTICAL);
                }
            }
        }
    }

    private void loadMap(DataInputStream dis) throws IOException {
        // Each byte is a power-of-two exponent in 8 px tiles. Bytes 6 and 5 give 64×32 tiles
        // (512×256 px) and 2048 shorts. Exponents above 14 do not fit a short.
        renderer.mapStride = (short) (1 << dis.readUnsignedByte());
        renderer.mapRows = (short) (1 << dis.readUnsignedByte());
        renderer.scrollLimitX = renderer.mapStride << 3;
        renderer.mapPixelHeight = renderer.mapRows << 3;
        renderer.tileIndex = readShortArray(dis, renderer.mapStride * renderer.mapRows);
        groundY = renderer.mapPixelHeight - 30;
        renderer.mapLeft = 0;
        renderer.mapPixelWidth = renderer.scrollLimitX - renderer.mapLeft;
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
                    int anchor = Graphics.TOP | Graphics.HCENTER;
                    int color = this.cursor == (i - fromIdx) ? 12303291 : 6710886;
                    int fontIndex = 1;

                    drawText(g, label, (screenWidth >> 1), yPos, anchor, color, fontIndex);

                }
            } else {
                // with few items the selected one blinks
                for (int i = fromIdx; i <= toIdx; i++) {
                    if ((this.cursor != (i - fromIdx)) || (((this.blinkPhase / 2) % 2 == 0))) {

                        String label = getString(i);

                        int yPos = (startY - 14 - (((toIdx - fromIdx) * 14) >> 1)) + ((i - fromIdx) * 14) + ((this.cursor == (i - fromIdx)) ? 1 : 0);
                        int anchor = Graphics.TOP | Graphics.HCENTER;
                        int color = this.cursor == (i - fromIdx) ? 12303291 : 6710886;
                        int fontIndex = 1;

                        drawText(g, label, (screenWidth >> 1), yPos, anchor, color, fontIndex);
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
		// The per-screen counters are cleared once here, so every screen starts with cursor,
		// subCursor, pickCount and messageTimer at zero, except that cursor starts at 1 on
		// screens 6, 14, 25 and 36.
		if (mode != paintedMode) {
			paintedMode = mode;
			cursor = 0;

			if (mode == 14 || mode == 6 || mode == 36 || mode == 25) {
				cursor = 1;
			}

			subCursor = 0;
			pickCount = 0;
			messageTimer = 0;

			if (mode > -3 && mode < 30) {
				// This arms the overlay at the end of paint. With three fadeImages, the next three
				// paints draw fadeImages[2], fadeImages[1] and fadeImages[0] in that order on top of the
				// screen.
				fadeStep = fadeImages.length;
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
					// The loading picture is built up in stages driven by subCursor. Each part
					// is revealed upward by a clip whose bottom edge stays fixed while its height
					// grows.
					if (subCursor < 21) {
						// Example: subCursor 10 gives a clip from y 168 to 178, showing the
						// lowest 10 px of the sprite.
						g.setClip(46, 178 - subCursor, screenWidth,
								subCursor);
						// Each sprite is drawn twice: once unflipped to the right of x, and once
						// mirrored at x, forming a symmetric pair.
						g.drawImage(sprites[2], 46 + sprites[2].getWidth(),
								178 - subCursor, Graphics.TOP | Graphics.LEFT);
						dg.drawImage(sprites[2], 46, 178 - subCursor, Graphics.TOP | Graphics.LEFT,
								DirectGraphics.FLIP_HORIZONTAL);
					} else if (subCursor < 33) {
						g.drawImage(sprites[2], 46 + sprites[2].getWidth(), 157,
								Graphics.TOP | Graphics.LEFT);
						dg.drawImage(sprites[2], 46, 157, Graphics.TOP | Graphics.LEFT,
								DirectGraphics.FLIP_HORIZONTAL);
						g.setClip(53, 141 - (subCursor - 21), screenWidth,
								subCursor - 21);
						g.drawImage(sprites[3], 53 + sprites[3].getWidth(),
								141 - (subCursor - 21), Graphics.TOP | Graphics.LEFT);
						dg.drawImage(sprites[3], 53, 141 - (subCursor - 21),
								Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					}
					// Values from 22 to 118 take this branch. The final branch is therefore
					// reached only from 119 upward, and 21 itself draws neither.
					if (subCursor > 21 && subCursor < 119) {
						g.drawImage(sprites[2], 46 + sprites[2].getWidth(), 157,
								Graphics.TOP | Graphics.LEFT);
						dg.drawImage(sprites[2], 46, 157, Graphics.TOP | Graphics.LEFT,
								DirectGraphics.FLIP_HORIZONTAL);
						if (subCursor > 33) {
							g.drawImage(sprites[3], 112, 129, Graphics.TOP | Graphics.LEFT);
							dg.drawImage(sprites[3], 53, 129, Graphics.TOP | Graphics.LEFT,
									DirectGraphics.FLIP_HORIZONTAL);
						} else {
							g.setClip(53, 141 - (subCursor - 21),
									screenWidth, subCursor - 21);
							g.drawImage(sprites[3], 112,
									141 - (subCursor - 21), Graphics.TOP | Graphics.LEFT);
							dg.drawImage(sprites[3], 53,
									141 - (subCursor - 21), Graphics.TOP | Graphics.LEFT,
									DirectGraphics.FLIP_HORIZONTAL);
						}
						g.setClip(11, 130 - (subCursor - 21), screenWidth,
								subCursor - 21);
						g.drawImage(sprites[4], 94, 130 - (subCursor - 21),
								Graphics.TOP | Graphics.LEFT);

						dg.drawImage(sprites[4], 11, 130 - (subCursor - 21),
								Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					} else if (subCursor >= 100) {
						g.drawImage(sprites[2], 46 + sprites[2].getWidth(), 157,
								Graphics.TOP | Graphics.LEFT);
						dg.drawImage(sprites[2], 46, 157, Graphics.TOP | Graphics.LEFT,
								DirectGraphics.FLIP_HORIZONTAL);
						g.drawImage(sprites[3], 112, 129, Graphics.TOP | Graphics.LEFT);
						dg.drawImage(sprites[3], 53, 129, Graphics.TOP | Graphics.LEFT,
								DirectGraphics.FLIP_HORIZONTAL);
						g.drawImage(sprites[4], 94, 33, Graphics.TOP | Graphics.LEFT);
						dg.drawImage(sprites[4], 11, 33, Graphics.TOP | Graphics.LEFT,
								DirectGraphics.FLIP_HORIZONTAL);
					}
					// The stages above leave the clip narrowed, so it is widened again before the
					// frame and title are drawn.
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawImage(sprites[1], 8 + sprites[1].getWidth(), 23, Graphics.TOP | Graphics.LEFT);
					dg.drawImage(sprites[1], 8, 23, Graphics.TOP | Graphics.LEFT,
							DirectGraphics.FLIP_HORIZONTAL);
					g.drawImage(sprites[0], 25, 53, Graphics.TOP | Graphics.LEFT);
					g.setColor(0xff0000);
					// This shows 0 to 3 dots, for example subCursor 6 gives two.
					g.drawString("....".substring(0,
							subCursor % 4), screenWidth * 3 / 4, 140, Graphics.TOP | Graphics.LEFT);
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
				rightLabel = "";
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
				for (int j = 0; j < slideStep; j++) {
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
				// at step n first appears on the next paint. groundY, cursor and cameraX/cameraY
				// serve here only as x positions.
				if (slideStep >= 0) {
					g.setClip(groundY, 163, 55, 11);

					g.drawImage(barLeftImage, groundY, 163, Graphics.TOP | Graphics.LEFT);

					g.setClip(0, 0, this.getWidth(), this.getHeight());
				}
				if (slideStep > 3) {
					g.setClip(cursor, 177, 34, 15);
					g.drawImage(arrowsImage, cursor, 177, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, this.getWidth(), this.getHeight());
				}
				if (slideStep > 9) {
					g.setClip(cameraX, 163, 55, 11);
					g.drawImage(barLeftImage, cameraX - 55, 163, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, this.getWidth(), this.getHeight());
				}
				if (slideStep > 14) {
					g.setClip(cameraY, 177, 34, 15);
					g.drawImage(arrowsImage, cameraY - 33, 177, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, this.getWidth(), this.getHeight());
				}

				switch (slideStep) {
				case 0:
					groundY = 0;
					break;
				case 1:
					groundY = 16;
					break;
				case 2:
					groundY = 32;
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
				rightLabel = "";
				leftLabel = "";

				break;

			case 0:
				drawMenuItems(g, 0, 5, screenHeight >> 1);

				leftLabel = getString(14);
				rightLabel = "";

				break;

			case 1:
				drawMenuItems(g, 35, 36, screenHeight >> 1);

				leftLabel = getString(14);
				rightLabel = getString(15);

				break;

			case 2: {
				// controls help, scrolled by subCursor
				if (nextRandom() / 2 % 2 == 0) {
					// The lower arrow shows while more text is below (subCursor under 60), and
					// the upper one once the list has scrolled.
					if (subCursor < 60) {
						g.drawImage(sprites[14], screenWidth >> 1,
								screenHeight - 28 - 3, Graphics.TOP | Graphics.HCENTER);
					}
					if (subCursor > 0) {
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
					// subCursor. Rows outside 23 to 140 are skipped. Example: subCursor 14
					// hides row 0 (at 14) and shows row 1 (at 28).
					if (28 + (i - 64) * 14 - subCursor >= 23
							&& 28 + (i - 64) * 14 - subCursor <= 140) {
						// Every help string must contain '-'. The part before it is drawn on the
						// left, and the part from it onward at mid-screen.
						int indexOf = buffer.toString().indexOf('-');
						drawText(g, buffer.toString().substring(0, indexOf),
								screenWidth >> 3,
								28 + (i - 64) * 14 - subCursor + 5,
								Graphics.TOP | Graphics.LEFT, 0x666666, 0x0);
						drawText(g, buffer.toString().substring(indexOf),
								(screenWidth >> 1) - 10,
								28 + (i - 64) * 14 - subCursor + 5,
								Graphics.TOP | Graphics.LEFT, 0x666666, 0x0);
					}
				}
				for (int i = 72; i <= 76; i++) {
					buffer.setLength(0);
					if (28 + (i - 64) * 14 - subCursor >= 23
							&& 28 + (i - 64) * 14 - subCursor <= 140) {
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
									28 + (i - 64) * 14 - subCursor + 5,
									Graphics.TOP | Graphics.LEFT, 0x666666, 0x0);
							drawText(g, buffer.toString().substring(indexOf),
									(screenWidth >> 1) - 10,
									28 + (i - 64) * 14 - subCursor + 5,
									Graphics.TOP | Graphics.LEFT, 0x666666, 0x0);
						} else {
							drawText(g, getString(i), screenWidth >> 3,
									28 + (i - 64) * 14 - subCursor + 5,
									Graphics.TOP | Graphics.LEFT, 0x666666, 0x0);
						}
					}
				}
				drawText(g, getString(1), screenWidth >> 1, screenHeight >> 7,
						Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
				leftLabel = "";
				rightLabel = getString(15);
				break;
			}

			case 3:

				drawText(g, getString(51 + subCursor), screenWidth >> 1, 28,
						Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
				// subCursor picks which score table is shown. Only table 1 gets the unit text
				// appended.
				for (int k = 0; k < nameTable[0].length; k++) {
					int rowY = 42 + k * 26;
					drawText(g, nameTable[subCursor][k], 70,
							rowY + 3, Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);

					drawText(g, "" + scoreTable[subCursor][k]
							+ ((subCursor == 1) ? (" " + getString(169)) : ""),
							screenWidth - 20, rowY + 3,
							Graphics.TOP | Graphics.RIGHT, 0x666666, 1);

					// draw ranks
					int scale = sprites[5].getWidth() / 6;
					g.setClip(20, rowY + 2, scale, sprites[5].getHeight() - 6);
					g.drawImage(sprites[5],
							20 - fighterTable[subCursor][k] * scale,
							rowY - 3, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, screenWidth, screenHeight);
				}
				if (nextRandom() / 2 % 2 == 0) {
					if (subCursor == 1) {
						// The rotations turn the arrow to point left and right respectively.
						dg.drawImage(sprites[14], (screenWidth >> 1) - 40, 30,
								Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_270);
					} else if (subCursor == 0) {
						dg.drawImage(sprites[14], (screenWidth >> 1) + 40, 30,
								Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_90);
					}
				}

				drawText(g, getString(2), screenWidth >> 1, screenHeight >> 7,
						Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);

				leftLabel = "";
				rightLabel = getString(15);

				break;

			case 4:

				drawMenuItems(g, 30, 32, screenHeight >> 1);
				drawText(g, getString(3), screenWidth >> 1, screenHeight >> 7,
						Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);

				leftLabel = getString(14);
				rightLabel = getString(15);

				break;
			case 5:

				drawMenuItems(g, 6, 7, screenHeight >> 1);

				leftLabel = getString(14);
				rightLabel = getString(15);

				break;
			case 6:
			case 14:

				drawText(g, getString(25), screenWidth >> 1,
						(screenHeight >> 2) + 14, Graphics.TOP | Graphics.HCENTER,
						0x666666, 1);
				drawMenuItems(g, 17, 18, screenHeight >> 1);

				leftLabel = getString(14);
				rightLabel = "";

				break;
			case 7:
				drawText(g, getString(8), screenWidth >> 1, 0,
						Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
				drawWrappedText(g, getString(12), screenWidth - 24,
						(screenWidth - 42) / 14 - 1, 36, 0);
				rightLabel = getString(16);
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
							+ (i * -1), screenHeight - 49, Graphics.TOP | Graphics.LEFT);
					// Slots above unlockedLevels are drawn again from another offset in sprites[5],
					// so they look different from the reachable ones.
					if (i > unlockedLevels) {
						g.setClip(xpos + i * spriteSize
								+ (i == 0 ? 0 : i * offset),
								screenHeight - 49, spriteSize + 1,
								spriteSize + 4);
						g.drawImage(sprites[5], xpos + (i * offset) - 5
								- ((5 - i) * spriteSize),
								screenHeight - 49, Graphics.TOP | Graphics.LEFT);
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

				rightLabel = getString(16);
				leftLabel = getString(22);

				break;
			}

			case 9:

				drawMenuItems(g, 37, 38, screenHeight >> 1);

				leftLabel = getString(14);
				rightLabel = getString(15);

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
				rightLabel = getString(15);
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
				subCursor = (subCursor + 1) % 6;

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
							+ (i * -1), screenHeight - 49, Graphics.TOP | Graphics.LEFT);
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
								screenHeight - 49, Graphics.TOP | Graphics.LEFT);
					}

				}

				drawText(g, getString(58 + cursor), screenWidth >> 1, 28,
						Graphics.TOP | Graphics.HCENTER, 0x666666, 1);

				// four stat bars, each out of 5
				g.setColor(0xffff00);
				// A stat of 5 fills a quarter of the screen width. Example: width 176 gives a 44
				// px maximum, and stat 3 gives 3*44/5 = 26 px. Rows are 26 px apart and each bar
				// is 16 px below its label.
				g.fillRect(screenWidth >> 1, (screenHeight >> 2) + CHAR_HEIGHTS[1]
						+ 0 * CHAR_HEIGHTS[0],
						GameConstants.topBarStats[cursor] * (screenWidth >> 2) / 5, 5);
				g.fillRect(screenWidth >> 1, (screenHeight >> 2) + CHAR_HEIGHTS[1]
						+ 2 * CHAR_HEIGHTS[0],
						GameConstants.upperBarStats[cursor] * (screenWidth >> 2) / 5, 5);
				g.fillRect(screenWidth >> 1, (screenHeight >> 2) + CHAR_HEIGHTS[1]
						+ 4 * CHAR_HEIGHTS[0],
						GameConstants.lowerBarStats[cursor] * (screenWidth >> 2) / 5, 5);
				g.fillRect(screenWidth >> 1, (screenHeight >> 2) + CHAR_HEIGHTS[1]
						+ 6 * CHAR_HEIGHTS[0],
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
							(screenHeight >> 2) + i * 2 * CHAR_HEIGHTS[0],
							Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);
					if (value != 5) {
						g.setColor(0x660000);
					} else {
						// a full bar pulses its frame colour
						switch (subCursor) {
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
							+ CHAR_HEIGHTS[1] + i * 2 * CHAR_HEIGHTS[0] - 1,
							(screenWidth >> 2) + 1, 6);
				}
				int portraitW = sprites[5].getWidth() / 6;
				// A fighters value of -1 means no portrait is drawn on that side.
				if (fighters[0] != -1 && gameMode >= 3) {
					g.setClip(0, 30, portraitW, 40);
					g.drawImage(sprites[5], 0 - fighters[0] * portraitW, 30, Graphics.TOP | Graphics.LEFT);
				}
				if (fighters[1] != -1 && gameMode >= 3) {
					g.setClip(screenWidth - portraitW - 1, 30, portraitW, 40);
					g.clipRect(screenWidth - portraitW - 1, 30, portraitW, 40);
					dg.drawImage(sprites[5], screenWidth + fighters[1] * portraitW - 1,
							30, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
				}
				if (gameMode >= 3) {
					// From pickCount 2 onward no header is drawn in these game modes.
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
						dg.drawImage(sprites[14], 9, 3 + screenHeight - 42, Graphics.TOP | Graphics.RIGHT, DirectGraphics.ROTATE_270);
					}
					if (cursor < unlockedLevels) {
						dg.drawImage(sprites[14], screenWidth - 4,
								3 + screenHeight - 42, Graphics.TOP | Graphics.RIGHT, DirectGraphics.ROTATE_90);
					}
				}

				leftLabel = getString(14);
				rightLabel = getString(16);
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
					rightLabel = getString(23);
				} else {
					rightLabel = "";
				}

				break;
			}

			case 16:
				drawMenuItems(g, 55, 57, screenHeight >> 1);

				leftLabel = getString(14);
				rightLabel = getString(16);

				break;

			case 17:
				drawMenuItems(g, 111, 112, screenHeight >> 1);

				leftLabel = getString(14);
				rightLabel = getString(16);

				break;

			case 18: {

				int left = 11;
				int portraitSize = sprites[15].getWidth() / 6 - 2;
				int gap = 6;
				// fighters[1] must be 0 to 4 here because it selects both the sprite and a slot.
				g.setClip(screenWidth >> 4, 3 + screenHeight
						- 56 - sprites[21 + fighters[1]].getHeight(),
						sprites[21 + fighters[1]].getWidth() / 4, 100);
				drawSpriteFrame(g, (screenWidth >> 4)
						- sprites[21 + fighters[1]].getWidth() / 4
						- flashState * (sprites[21 + fighters[1]].getWidth() / 4),
						3 + screenHeight - 56
								- sprites[21 + fighters[1]].getHeight(),
						21 + fighters[1]);
				if (animFrame++ % 10 == 0) {
					flashState = (flashState < 2) ? ++flashState : 0;
				}

				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(sprites[15], screenWidth >> 1,
						3 + screenHeight - 56, Graphics.TOP | Graphics.HCENTER);

				for (int i = 0; i < 5; i++) {
					g.setClip(left + i * portraitSize + (i == 0 ? 0 : i * gap),
							screenHeight - 49, portraitSize, portraitSize + 4);

					g.drawImage(sprites[5], left + (i * gap)
							+ (i * -1), screenHeight - 49, Graphics.TOP | Graphics.LEFT);

					if (i != fighters[1]) {
						g.setColor(0);
						g.setClip(left + i * portraitSize
								+ (i == 0 ? 0 : i * gap),
								screenHeight - 49, portraitSize + 1, portraitSize + 4);

						g.drawImage(fadeImages[1], left + i * portraitSize
								+ (i == 0 ? 0 : i * gap),
								screenHeight - 49, Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, screenWidth, screenHeight);
					}
				}

				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffff00);
				blinkPhase = (blinkPhase + 1) % 6;
				if (blinkPhase < 3) {
					g.drawRect(left + portraitSize * fighters[1] + fighters[1] * gap,
							screenHeight - 49, portraitSize - 1, portraitSize + 2);
				}

				drawText(g, getString(118), screenWidth >> 1, screenHeight >> 7,
						Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
				drawText(g, getString(58 + fighters[1]), screenWidth >> 1, 28,
						Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
				drawWrappedText(g, getString(101 + fighters[1]),
						(screenWidth >> 1) + 10, 7, 42, 0);

				// The right-hand text appears only when savedGame[0] is negative, stage is 0,
				// round is 1 and gameMode is 0.
				rightLabel = (savedGame[0] < 0) ? ((stage == 0
						&& round == 1 && gameMode == 0) ? getString(16)
						: "")
						: "";
				leftLabel = getString(22);

				break;
			}
			case 19: {

				int left = 11;
				int portraitSize = sprites[15].getWidth() / 6 - 2;
				int gap = 6;

				// cursor selects a sub-screen in bands: under 3 a menu, under 10 key
				// assignment, under 20 the subCursor selection, under 30 the selectedSlot
				// detail, and under 40 the animation preview. Each break leaves the whole case.
				if (cursor < 3) {
					drawMenuItems(g, 77, 78, screenHeight >> 1);

					leftLabel = getString(14);
					rightLabel = getString(16);

					break;
				}
				if (cursor < 10) {
					// key assignment list
					for (int k = 64; k <= 71; k++) {
						if (nextRandom() / 2 % 2 == 0 && subCursor == (k - 64)
								|| subCursor != (k - 64)) {
							// Entries after the current one show "?". The current entry blinks and
							// the earlier ones are steady.
							drawText(g, (k - 64 > subCursor) ? "?"
									: getKeyName(k - 64),
									screenWidth >> 3, 42 + (k - 64) * 14,
									Graphics.LEFT | Graphics.TOP,
									(subCursor == (k - 64)) ? 0xBBBBBB : 0x666666, 1);
						}
						drawText(g, getString(k), (screenWidth >> 2) + 5,
								42 + (k - 64) * 14,
								Graphics.LEFT | Graphics.TOP, 0x666666, 0x0);
					}

					rightLabel = getString(166);
					leftLabel = "";
					if (subCursor == 7) {
						leftLabel = getString(24);
					}

					if (messageTimer > 0) {
						messageTimer--;
						g.setColor(0);
						g.fillRect(0, screenHeight >> 1, screenWidth,
								CHAR_HEIGHTS[1]);
						drawText(g, getString(messageId), screenWidth >> 1,
								screenHeight >> 1,
								Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
					}

					break;
				}

				if (cursor < 20) {
					g.setClip((screenWidth >> 1) - 40, 3 + screenHeight - 56
							- sprites[21 + subCursor].getHeight(), sprites[21
							+ subCursor].getWidth() / 4, 100);
					drawSpriteFrame(g, (screenWidth >> 1)
							- sprites[21 + subCursor].getWidth() / 4 - 40
							- flashState
							* (sprites[21 + subCursor].getWidth() / 4),
							3 + screenHeight - 56
									- sprites[21 + subCursor].getHeight(),
							21 + subCursor);

					if (animFrame++ % 10 == 0) {
						flashState = (flashState < 2) ? ++flashState : 0;
					}

					g.setClip(0, 0, screenWidth, screenHeight);

					g.drawImage(sprites[15], screenWidth >> 1,
							3 + screenHeight - 56, Graphics.TOP | Graphics.HCENTER);

					for (int i = 0; i < 5; i++) {
						g.setClip(left + i * portraitSize + (i == 0 ? 0 : i * gap),
								screenHeight - 49, portraitSize, portraitSize + 4);
						g.drawImage(sprites[5], left + (i * gap)
								+ (i * -1), screenHeight - 49, Graphics.TOP | Graphics.LEFT);
						if (i == subCursor) {
							g.setClip(0, 0, screenWidth, screenHeight);
							g.setColor(0xffff00);

							blinkPhase = (blinkPhase + 1) % 6;
							if (blinkPhase < 3) {
								g.drawRect(left + portraitSize * subCursor + subCursor
										* gap, screenHeight - 49,
										portraitSize - 1, portraitSize + 2);
							}
						}
						if (i > unlockedLevels) {
							g.setClip(left + i * portraitSize
									+ (i == 0 ? 0 : i * gap),
									screenHeight - 49, portraitSize + 1, portraitSize + 4);
							g.drawImage(sprites[5], (left + i * gap)
									+ (-5 - (5 - i) * portraitSize),
									screenHeight - 49, Graphics.TOP | Graphics.LEFT);
						}
					}

					if (nextRandom() / 2 % 2 == 0) {
						g.setClip(0, 0, screenWidth, screenHeight);
						if (subCursor > 0) {
							dg.drawImage(sprites[14], 9, 3 + screenHeight - 42, Graphics.TOP | Graphics.RIGHT, DirectGraphics.ROTATE_270);
						}
						if (subCursor < unlockedLevels) {
							dg.drawImage(sprites[14], screenWidth - 4, 3 + screenHeight - 42, Graphics.TOP | Graphics.RIGHT, DirectGraphics.ROTATE_90);
						}
					}

					drawText(g, getString(58 + subCursor), screenWidth >> 1,
							28, Graphics.TOP | Graphics.HCENTER, 0x666666, 1);

					leftLabel = getString(14);
					rightLabel = getString(16);
					break;
				}

				if (cursor < 30) {
					g.setClip((screenWidth >> 1) - 80, 3 + screenHeight - 56
							- sprites[21 + selectedSlot].getHeight(), sprites[21
							+ selectedSlot].getWidth() / 4, 100);

					drawSpriteFrame(g, (screenWidth >> 1)
							- sprites[21 + selectedSlot].getWidth() / 4
							- flashState
							* (sprites[21 + selectedSlot].getWidth() / 4) - 80,
							3 + screenHeight - 56
									- sprites[21 + selectedSlot].getHeight(),
							21 + selectedSlot);

					if (animFrame++ % 10 == 0) {
						flashState = (flashState < 2) ? ++flashState : 0;
					}

					g.setClip(0, 0, screenWidth, screenHeight);

					g.drawImage(sprites[15], screenWidth >> 1,
							3 + screenHeight - 56, Graphics.TOP | Graphics.HCENTER);

					for (int i = 0; i < 5; i++) {
						g.setClip(left + i * portraitSize + (i == 0 ? 0 : i * gap),
								screenHeight - 49, portraitSize, portraitSize + 4);
						g.drawImage(sprites[5], left + (i * gap)
								+ (i * -1), screenHeight - 49, Graphics.TOP | Graphics.LEFT);
						if (i == selectedSlot) {
							g.setClip(0, 0, screenWidth, screenHeight);
							g.setColor(0xffff00);

							blinkPhase = (blinkPhase + 1) % 6;
							if (blinkPhase < 3) {
								g.drawRect(left + portraitSize * selectedSlot + selectedSlot
										* gap, screenHeight - 49,
										portraitSize - 1, portraitSize + 2);
							}
						}
						if (i > unlockedLevels) {
							g.setClip(left + i * portraitSize
									+ (i == 0 ? 0 : i * gap),
									screenHeight - 49, portraitSize + 1, portraitSize + 4);
							g.drawImage(sprites[5], (left + i * gap)
									+ (-5 - (5 - i) * portraitSize),
									screenHeight - 49, Graphics.TOP | Graphics.LEFT);
						}
					}

					drawText(g, getString(58 + selectedSlot), screenWidth >> 1,
							28, Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
					if (specialPunches[selectedSlot] > 0) {
						// Strings are offset so that a specialPunches value of 10 maps to 135 and a
						// specialKicks value of 13 maps to 138. A value of zero or less draws
						// nothing.
						drawText(g, getString(135 + specialPunches[selectedSlot] - 10),
								screenWidth >> 1, screenHeight / 2 - 14,
								Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);
					}

					if (specialKicks[selectedSlot] > 0) {
						drawText(g, getString(138 + specialKicks[selectedSlot] - 13),
								screenWidth >> 1, screenHeight / 2 + 14,
								Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);
					}

					// Line 167 is steady when subCursor is 1 and blinks every 17 ticks when it
					// is 0. Line 168 is the reverse.
					if (subCursor == 1 || (subCursor == 0
							&& nextRandom() / 17 % 2 == 0)) {
						drawText(g, getString(167), (screenWidth >> 1) - 20,
								screenHeight / 2 - 28,
								Graphics.TOP | Graphics.LEFT, 0x666666, 1);
					}
					if (subCursor == 0 || (subCursor == 1
							&& nextRandom() / 17 % 2 == 0)) {
						drawText(g, getString(168), (screenWidth >> 1) - 20,
								screenHeight / 2,
								Graphics.TOP | Graphics.LEFT, 0x666666, 1);
					}

					leftLabel = getString(14);
					rightLabel = getString(16);
					break;
				}

				// animation preview
				if (cursor < 40) {

					renderer.clearQueues();

					previewTick++;

					// specialKind selects a base of 10 or 13, and subCursor (0 to 2) picks within
					// it, matching the three option lines drawn below.
					int anim = ((specialKind == 0) ? 10 : 13) + subCursor;
					// Each animation frame is held for 4 paints. The tick resets once it reaches
					// four times the frame count.
					int frameId = getFrameId(selectedSlot, anim, previewTick / 4);

					int directionFlag = 0, dx = 0;

					dx = getOffsetX(selectedSlot, anim, previewTick / 4, true);

					if (selectedSlot == 0 && anim == 15 && (frameId == 39) || anim == 9 && (frameId == 59)) {
						directionFlag = 4;
					}
					int dy = 0;

					if (selectedSlot == 2 && (frameId == 31 || frameId == 32)) {
						dy = 15;

					}

					if (selectedSlot == 1 && frameId == 37) {
						dy = 38;
					}

					renderer.pushSprite((screenWidth >> 1) + dx
							+ renderer.scrollX - 20, (screenHeight >> 2)
							+ dy + renderer.scrollY + 10, frameId, 0, directionFlag);

					renderer.render(g, dg, 0, 0);

					if (previewTick >= animSequences[selectedSlot][anim].length * 4) {
						previewTick = 0;
					}

					int baseIdx = (specialKind == 0) ? 135 : 138;
					for (int k = 0; k <= 2; k++) {
						drawText(g, getString(baseIdx + k), screenWidth >> 1,
								screenHeight - 84 + k * 14,
								Graphics.TOP | Graphics.HCENTER,
								(k == subCursor) ? 0xBBBBBB : 0x666666, 1);
					}

					leftLabel = getString(14);
					rightLabel = getString(16);
				}
				break;
			}

			case 20:

				drawWrappedText(g, getString(162), screenWidth - 40,
						(screenWidth - 20) / 14, (screenHeight >> 1) - 30, 1);
				drawMenuItems(g, 17, 18, screenHeight - 70);

				leftLabel = getString(14);
				rightLabel = "";
				break;

			case 21:
				drawWrappedText(g, getString(13), screenWidth - 24,
						(screenWidth - 42) / 14 - 1, 36, 0);
				drawText(g, getString(6), screenWidth >> 1, screenHeight >> 7,
						Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
				leftLabel = "";
				rightLabel = getString(16);
				break;

			case 22:
				drawWrappedText(g, getString(9), screenWidth - 24,
						(screenWidth - 42) / 14 - 1, 36, 1);
				drawText(g, getString(7), screenWidth >> 1, screenHeight >> 7,
						Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);
				leftLabel = "";
				rightLabel = getString(16);

				break;
			case 23:
				drawMenuItems(g, 33, 34, screenHeight >> 1);

				leftLabel = getString(14);
				rightLabel = getString(16);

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
					drawText(g, "" + timeLimit, screenWidth >> 1,
							(screenHeight >> 1) + 25,
							Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
					if (nextRandom() / 2 % 2 == 0) {
						// The down arrow hides at 60 or below and the up arrow at 180 or above.
						if (timeLimit > 60) {
							g.drawImage(sprites[14], (screenWidth >> 1) - 2,
									(screenHeight >> 1) + 48, Graphics.TOP | Graphics.LEFT);
						}
						if (timeLimit < 180) {
							dg.drawImage(sprites[14], (screenWidth >> 1) - 2,
									(screenHeight >> 1) + 13, Graphics.TOP | Graphics.LEFT,
									DirectGraphics.FLIP_VERTICAL);
						}
					}
					drawText(g, getString(171), (screenWidth >> 1) + 20,
							(screenHeight >> 1) + 27,
							Graphics.TOP | Graphics.LEFT, 0x666666, 1);
				}

				leftLabel = getString(22);
				rightLabel = getString(16);

				break;

			case 25:

				drawWrappedText(g, getString(153), screenWidth - 24,
						(screenWidth - 42) / 14, (screenHeight >> 1) - 42, 1);
				drawMenuItems(g, 17, 18, (screenHeight >> 1) + 28);

				leftLabel = getString(14);
				rightLabel = "";
				break;

			case 26:

				if (gameMode == 0) {

					for (int k = 0; k <= 3; k++) {
						String line = getString(156 + k) + " ";

						switch (k) {
						case 0:
							// The loop runs k 0 to 3. Example: cursor 3 shows 3000. Strings 156 to
							// 159 must contain ':' because each line is split there into a label
							// and a value.
							line += (opponentsBeaten * 1000);
							break;
						case 1:
							line += (healthBonus * 10);
							break;
						case 2:
							line += ((timeBonus) * 10);
							break;
						case 3:
							line += ((perfectRounds) * 500);
							break;
						case 4:
							line += ((perfectMatches) * 1000);
							break;
						}
						int beginIndex = line.indexOf(':');
						drawText(g, line.substring(0, beginIndex), 20, 70 + k * 14,
								Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 0x0);
						drawText(g, line.substring(beginIndex),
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

				rightLabel = "";
				leftLabel = getString(22);
				break;

			}
		} else {

			if (mode == 31 || mode == 35) {
				// translate is cumulative on a Graphics, so this shift must be undone right after
				// the render for the overlays below to land in screen coordinates.
				g.translate(0, -1 * animFrame);
			}

			renderer.render(g, dg, 0, 0);

			if (mode == 31 || mode == 35) {
				g.translate(0, animFrame);
			}

			if (mode == 30) {

				leftLabel = "";
				rightLabel = getString(21);

				if (gameMode == 1) {
					drawWrappedText(g,
							getString(87 + tutorialStep), screenWidth,
							(screenWidth - 20) / 14, 28, 0);

					leftLabel = "";
					if (tutorialStep < 12) {
						leftLabel = getString(100);
					}
					rightLabel = getString(5);

				}
			}

			if (mode != 31 && mode != 35 && gameMode != 1) {

				if (gameMode == 0 || gameMode == 5) {
					for (int k = 0; k < roundsWon[0]; k++) {
						g.drawImage(sprites[26], 35 + k * 10, 24, Graphics.TOP | Graphics.HCENTER);
					}

					for (int k = 0; k < roundsWon[1]; k++) {
						g.drawImage(sprites[26], screenWidth - 35 - k * 10,
								24, Graphics.TOP | Graphics.HCENTER);
					}

				}

				// top panel
				g.drawImage(sprites[20], screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);

				// upper bars blink unless at rest and at least 30
				g.setColor(0xFF0099);

				boolean visible = true;

				// The upper bar is drawn steadily only when its shown value [12] has caught up
				// with [7] and is at least 30. Otherwise it is drawn only on even tick pairs, so
				// it blinks.
				if (fighterStates[1][12] != fighterStates[1][7] || fighterStates[1][7] < 30) {
					visible = false;
				}

				if (nextRandom() / 2 % 2 == 0) {
					visible = true;
				}

				if (visible) {
					// This is 68 px at 100. Example: a value of 50 gives a 34 px bar.
					g.fillRect(100, 6, fighterStates[1][12] * 68 / 100, 3);
				}

				visible = true;
				if (fighterStates[0][12] != fighterStates[0][7] || fighterStates[0][7] < 30) {
					visible = false;
				}

				if (nextRandom() / 2 % 2 == 0) {
					visible = true;
				}

				if (visible) {
					// The left bar is right-aligned so it grows toward the centre. Example: value
					// 50 gives width 34 at x = 8 + 34 = 42.
					g.fillRect(8 + (68 - ((fighterStates[0][12] * 68) / 100)), 6, fighterStates[0][12] * 68 / 100, 3);
				}

				// lower bars blink unless full
				g.setColor(0x0066CC);
				visible = true;
				// The lower bars blink unless they are exactly 100. Width is 32 px at 100, for
				// example 25 gives 8 px.
				if (fighterStates[1][17] == 100) {
					visible = false;
				}

				if (nextRandom() / 2 % 2 == 0) {
					visible = true;
				}

				if (visible) {
					g.fillRect(109, 14, fighterStates[1][17] * 32 / 100, 3);
				}

				visible = true;
				if (fighterStates[0][17] == 100) {
					visible = false;
				}

				if (nextRandom() / 2 % 2 == 0) {
					visible = true;
				}

				if (visible) {
					g.fillRect(37 + (32 - ((fighterStates[0][17] * 32) / 100)), 14, fighterStates[0][17] * 32 / 100, 3);
				}

				// shown value catches up with the actual one
				if (fighterStates[1][12] > fighterStates[1][7]) {

					if (fighterStates[1][12] - fighterStates[1][7] > 3) {
						fighterStates[1][12] = fighterStates[1][7];
					} else {
						fighterStates[1][12]--;
					}

					if (fighterStates[1][12] < 2) {
						fighterStates[1][12] = 2;
					}
				}

				if (fighterStates[0][12] > fighterStates[0][7]) {
					if (fighterStates[0][12] - fighterStates[0][7] > 3) {
						fighterStates[0][12] = fighterStates[0][7];
					} else {
						fighterStates[0][12]--;
					}

					if (fighterStates[0][12] < 2) {
						fighterStates[0][12] = 2;
					}
				}

				int effectX, effectY;
				// effect above a fighter once the opponent's value [9] is full
				for (int k = 0; k < 2; k++) {
					// The effect over fighter k depends on the other fighter's [9] reaching 100 while
					// this fighter's [5] is 1. fighters[k] must be 0 to 4 because it indexes fighterHeights.
					if (fighterStates[1 - k][9] >= 100 && fighterStates[k][5] == 1) {
						effectX = fighterStates[k][0];
						effectY = 200;

						g.setClip(effectX - renderer.scrollX - 18,
								effectY - 20 - renderer.scrollY - fighterHeights[fighters[k]],
								36, 18);

						// The sheet holds 36 px frames, and one of 6 is picked every 17 ticks by
						// shifting the image left under a 36 px clip.
						g.drawImage(sprites[19],
								effectX - renderer.scrollX - 18 - nextRandom() / 17 % 6
										* 36,
								effectY - 20 - renderer.scrollY - fighterHeights[fighters[k]],
								Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, screenWidth, screenHeight);
					}
				}

				final int portraitW = sprites[5].getWidth() / 6;

				// player portraits
				int x = 0;

				g.setClip(x, 12, portraitW, 40);
				g.drawImage(sprites[5], x - fighters[0] * portraitW, 12, Graphics.TOP | Graphics.LEFT);

				// The red cover is drawn only when bit value 8 of [3] is set and [4] is 1.
				if ((fighterStates[0][3] & 8) != 0
						&& fighterStates[0][4] == 1) {
					g.setColor(0xff0000);
					g.fillRect(x, 12, portraitW, 30);

				}

				x = screenWidth - portraitW;
				g.setClip(x, 12, portraitW, 40);

				g.clipRect(x, 12, portraitW, 40);
				// With FLIP_HORIZONTAL and a TOP|RIGHT anchor, the mirrored sheet's right edge
				// sits fighters[1] frames past the screen edge. Example: frame width 20 and fighters[1] 2
				// put the right edge at screenWidth + 40, and the clip then shows source frame 2,
				// mirrored.
				dg.drawImage(sprites[5], screenWidth + fighters[1] * (portraitW), 12, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);

				if ((fighterStates[1][3] & 8) != 0 && fighterStates[1][4] == 1) {
					g.setColor(0xff0000);
					g.fillRect(x, 12, portraitW, 30);
				}

				g.setClip(0, 0, screenWidth, screenHeight);

				// level indicator
				if (gameMode == 0 || gameMode == 5) {
					drawText(g, "" + round, screenWidth >> 1, 2,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);

				}

				// stage indicator
				if (gameMode == 2) {
					drawText(g, "" + (stage + 1), screenWidth >> 1, 2,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);

				}

				// Timing code

				if (gameMode != 1 && replayState != 2) {
					long start = fightStart;

					// While paused (modes 32, 36, 39 or phase 2), the start time is pushed forward
					// by the pause length so far. This freezes the displayed time instead of
					// letting it run.
					if (mode == 32 || mode == 36
							|| phase == 2 || mode == 39) {
						start += (System.currentTimeMillis() - pauseStart);
					}

					// The cast applies to the millisecond difference before the division, so that
					// difference must fit in an int. Example: timeLimitMs 90000 and 30 s elapsed
					// gives 90 - 30 = 60 s left.
					int elapsedSecs = (int) (System.currentTimeMillis() - start) / 1000;

					int timeLeft = (timeLimitMs / 1000) - elapsedSecs;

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
						g.drawImage(fadeImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
						rightLabel = "";
						leftLabel = getString(22);
					}
					messageTimer--;
					// The message is drawn only on even counts while the timer runs down, so it
					// flickers until it expires. Id 146 is prefixed with comboHits.
					if (messageTimer % 2 == 0) {

						if (messageId == 146) {
							drawWrappedText(g, comboHits + getString(messageId),
									screenWidth, 7, 56, 2);

						} else {
							drawWrappedText(g, getString(messageId),
									screenWidth, 7, 56, (phase == 2) ? 1 : 2);
						}

					}
				}

			}
			if (mode == 31 || mode == 35) {

				if (replayState == 2) {
					g.setClip(0, 0, screenWidth, screenHeight + 100);
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, animFrame * 2);
					g.fillRect(0, screenHeight - animFrame * 2,
							screenWidth, animFrame * 2 + 100);
					if (timedOut) {
						drawText(g, getString(133), screenWidth >> 1,
								screenHeight >> 1,
								Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
					} else {
						drawText(g, getString(110), screenWidth >> 1,
								screenHeight >> 1,
								Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
					}

				} else {
					if (resultMessage == 43
							&& replayState != 2
							&& gameMode == 0) {

						drawWrappedText(g,
								getString(119 + fighters[0]),
								screenWidth - 24,
								(screenWidth - 20) / 14,
								(screenHeight >> 1) - 50, 1);

					}
					g.setClip(0, 0, screenWidth, screenHeight + 100);
					g.setColor(0);
					g.fillRect(0, 0, screenWidth, 45);
					g.fillRect(0, screenHeight - 44, screenWidth, 72);

					g.drawImage(sprites[16], -1 * screenWidth + slideStep,
							47, Graphics.TOP | Graphics.LEFT);
					g.drawImage(sprites[17], screenWidth - slideStep,
							45, Graphics.TOP | Graphics.LEFT);

					if (resultMessage != 41 && resultMessage != 43) {
						drawText(g, getString(resultMessage),
								-1 * screenWidth + slideStep + 36,
								(screenHeight >> 1) - 14,
								Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 2);
					} else {
						drawText(g, getString(resultMessage),
								-1 * screenWidth + slideStep + 41,
								(screenHeight >> 1) - 14,
								Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 2);
					}
				}
				rightLabel = "";
				leftLabel = getString(134);
			}

			if (mode == 32) {
				g.drawImage(fadeImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
				drawMenuItems(g, 44, 46, screenHeight >> 1);
				rightLabel = "";
				leftLabel = getString(14);
			}

			if (mode == 39) {
				g.drawImage(fadeImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
				drawText(g, getString(44), screenWidth >> 1, screenHeight >> 1,
						Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
				rightLabel = "";
				leftLabel = getString(14);
			}

			if (mode == 36) {
				g.drawImage(fadeImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
				drawText(g, getString(25), screenWidth >> 1,
						(screenHeight >> 2) + 14,
						Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
				drawMenuItems(g, 17, 18, screenHeight >> 1);

				leftLabel = getString(14);
				rightLabel = "";
			}

			if (mode == 33) {
				if (subCursor == 0 || subCursor == 1) {
					if (subCursor == 1) {

						// After step 11 the index alternates between 10 and 11 with slideStep
						// parity. The transform and origin tables therefore need at least 12
						// entries.
						int startPos = (slideStep > 11) ? ((slideStep % 2 == 0) ? 10
								: 11)
								: slideStep;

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
								GameConstants.originY[startPos], Graphics.TOP | Graphics.LEFT);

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
					drawText(g, getString(113 + round),
							screenWidth - animFrame, screenHeight >> 1,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
				} else if (subCursor == 2) {
					// The names move 35 px at most, one toward each edge.
					int startPos = (slideStep > 35) ? 35 : slideStep;
					drawText(g, getString(58 + fighters[0]), screenWidth >> 1,
							28 + startPos,
							Graphics.TOP | Graphics.HCENTER, 0x666666, 2);

					drawText(g, getString(172), screenWidth >> 1,
							(screenHeight >> 1) + 8,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 1);

					drawText(g, getString(58 + fighters[1]), screenWidth >> 1,
							screenHeight - (28 + startPos),
							Graphics.TOP | Graphics.HCENTER, 0x666666, 2);

				} else if (subCursor == 5 && slideStep > (screenWidth - 56)
						&& gameMode != 1) {
					// After slideStep passes screenWidth - 56, the text moves 4 px per step from
					// the left.
					drawText(g, getString(48),
							(slideStep - (screenWidth - 56)) << 2,
							(screenHeight >> 1) - 28,
							Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
				}

				rightLabel = "";
				leftLabel = "";

				g.setClip(0, 0, screenWidth, screenHeight);
			}

			if (mode == 34) {
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, 45);
				g.fillRect(0, screenHeight - 45, screenWidth, 45);
				g.drawImage(sprites[16], 0, 47, Graphics.TOP | Graphics.LEFT);
				g.drawImage(sprites[17], 0, 45, Graphics.TOP | Graphics.LEFT);
				drawText(g, getString(49), screenWidth >> 1, screenHeight >> 1,
						Graphics.TOP | Graphics.HCENTER, 0xBBBBBB, 2);
				rightLabel = "";
				leftLabel = getString(22);

			}

			if (mode == 37) {

				if (resultMessage == 43 && gameMode == 0) {
					renderer.clearQueues();

					previewTick++;
					int anim = 1;
					int frameId = getFrameId(fighters[0], anim, previewTick / 4);
					int directionFlag = 0, dx = 0;

					dx = getOffsetX(fighters[0], anim, previewTick / 4, true);

					if ((fighters[0] == 0 && anim == 15 && (frameId == 39)) || anim == 9
							&& (frameId == 59)) {
						directionFlag = 4;
					}
					int dy = 0;
					if (fighters[0] == 2 && (frameId == 31 || frameId == 32)) {
						dy = 15;
					}

					if (fighters[0] == 1 && frameId == 37) {
						dy = 38;
					}

					renderer.pushSprite(((screenWidth >> 3) + dx
							+ renderer.scrollX + 5),
							((screenHeight >> 1) + dy
									+ renderer.scrollY + 5), frameId, 0, directionFlag);
					renderer.render(g, dg, 0, 0);

					if (previewTick >= animSequences[fighters[0]][anim].length * 4) {
						previewTick = 0;
					}
				} else {
					g.drawImage(sprites[16], 0, 47, Graphics.TOP | Graphics.LEFT);
					g.drawImage(sprites[17], 0, 45, Graphics.TOP | Graphics.LEFT);
				}
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, 45);
				g.fillRect(0, screenHeight - 45, screenWidth, 45);

				if (resultMessage == 43 && gameMode == 0) {
					drawWrappedText(g, getString(141 + fighters[0]), screenWidth >> 1,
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

				rightLabel = "";
				leftLabel = getString(22);
			} else if (mode == 38) {

				g.setColor(0);
				g.fillRect(0, 0, screenWidth, 45);
				g.fillRect(0, screenHeight - 45, screenWidth, 45);
				g.drawImage(sprites[16], 0, 47, Graphics.TOP | Graphics.LEFT);
				g.drawImage(sprites[17], 0, 45, Graphics.TOP | Graphics.LEFT);

				drawText(g, getString(173), screenWidth >> 1,
						(screenHeight >> 2) + 14,
						Graphics.TOP | Graphics.HCENTER, 0x666666, 1);
				drawMenuItems(g, 17, 18, screenHeight >> 1);
				leftLabel = getString(14);

			}
		}
		// Every screen assigns leftLabel and rightLabel before this point. A screen that assigns
		// neither, such as 10, 11 or screen 19 with cursor at 40 or more, shows whatever the
		// previous paint left.
		drawText(g, leftLabel, 0, screenHeight - 14,
				Graphics.TOP | Graphics.LEFT, 0xBBBBBB, 1);
		drawText(g, rightLabel, screenWidth, screenHeight - 14,
				Graphics.TOP | Graphics.RIGHT, 0xBBBBBB, 1);

		// flicker screen
		if (flashScreen) {
			// This whites out one frame and then sleeps 200 ms inside paint, stalling the paint
			// thread for that time.
			shakeTimer = 10;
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
		if (fadeStep > 0) {
			fadeStep--;
			g.drawImage(fadeImages[fadeStep], 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		painting = true;

	}

  private final void drawSpriteFrame(Graphics g, int x, int y, int index)
  {
    g.drawImage(sprites[index], x, y, Graphics.TOP | Graphics.LEFT);
  }

  private int getKeyStateMask()
  {
    // Each key has its own bit; up plus fire gives 1 + 16 = 17.
    return (isUpPressed() ? 1 : 0) | (isRightPressed() ? 2 : 0) | (isDownPressed() ? 4 : 0) | (isLeftPressed() ? 8 : 0) | (isFirePressed() ? 16 : 0) | (isBackPressed() ? 32 : 0)
        | (isBlockPressed() ? 64 : 0) | (isSpecialPunchPressed() ? 128 : 0) | (isSpecialKickPressed() ? 256 : 0) | (isKickPressed() ? 512 : 0) | (isSpecialPressed() ? 1024 : 0);
  }

  private boolean isBackPressed()
  {
    return this.keyStates[14] == 1;
  }

  private boolean isSelectPressed()
  {
    return this.keyStates[13] == 1 || this.keyStates[FIRE] == 1;
  }

  private boolean isUpPressed()
  {
    return this.keyStates[UP] == 1;
  }

  private boolean isSpecialPunchPressed()
  {
    return this.keyStates[16] == 1;
  }

  private boolean isSpecialKickPressed()
  {
    return this.keyStates[17] == 1;
  }

  private boolean isRightPressed()
  {
    return this.keyStates[RIGHT] == 1;
  }

  private boolean isDownPressed()
  {
    return this.keyStates[DOWN] == 1;
  }

  private boolean isLeftPressed()
  {
    return this.keyStates[LEFT] == 1;
  }

  private boolean isFirePressed()
  {
    return this.keyStates[FIRE] == 1;
  }

  private boolean isBlockPressed()
  {
    return this.keyStates[15] == 1;
  }

  private boolean isKickPressed()
  {
    return this.keyStates[18] == 1;
  }

  private boolean isSpecialPressed()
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

  private final void addEffect(int attack, int x, int y, int flip, int fighter, int side, int extra)
  {
    // A new effect is silently dropped when all four slots are busy (head minus tail is the number
    // in use) or when attack is negative.
    if (effectHead < effectTail + 4 && attack >= 0) {
      // Masking with 3 wraps the head around the four-entry ring of free slot indices.
      int[] effect = effects[freeSlots[effectHead++ & 3]];
      effect[0] = attack;
      effect[1] = x;
      effect[2] = y;
      effect[3] = flip;
      effect[4] = fighter;
      effect[5] = 0;
      effect[6] = side;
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
        int frame = getEffectPart(effect[4], effect[0], effect[5]);
        if (frame > -1) {
          short offsetX = GameConstants.offsetX[effect[4]];
          short offsetY = GameConstants.offsetY[effect[4]];
          int layer = 2 + effect[6];
          int partCount = this.renderer.getFrameCount(frame, layer);
          for (int part = 0; part < partCount; part++) {
            if (effect[3] == 0) {
              this.renderer.enqueueDraw(effect[1] - offsetX + this.renderer.frameTable[layer][frame][part * 6 + 1], effect[2] + this.renderer.frameTable[layer][frame][part * 6 + 2] - offsetY,
                  this.renderer.frameTable[layer][frame][part * 6 + 0], 2, effect[3]);
            } else {
              // mirrored: x offset is subtracted
              this.renderer.enqueueDraw(effect[1] + offsetX - this.renderer.frameTable[layer][frame][part * 6 + 1], effect[2] + this.renderer.frameTable[layer][frame][part * 6 + 2] - offsetY,
                  this.renderer.frameTable[layer][frame][part * 6 + 0], 2, effect[3]);
            }
          }
          if (replayState == 1) {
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
        if (effect[5]++ == GameConstants.EFFECT_PARTS[effect[4]][effect[0]].length - 1) {
          removeEffect(slot);
        }
      }
    }
    // Each call ends its rows in drawCommands with a -1 marker, even when no effect was drawn.
    if (replayState == 1) {
      drawCommands[commandIndex][0] = -1;
      commandIndex++;
    }
  }

  // default keypad layout: digit key code -> key state index
  private int mapDefaultKey(int keyCode)
  {
    if (keyCode == KEY_NUM2) return UP;
    if (keyCode == KEY_NUM4) return LEFT;
    if (keyCode == KEY_NUM6) return RIGHT;
    if (keyCode == KEY_NUM8) return DOWN;
    if (keyCode == KEY_NUM5) return FIRE;
    if (keyCode == KEY_NUM7) return 18;
    if (keyCode == KEY_NUM9) return 15;
    if (keyCode == KEY_NUM0) {
      return 19;
    }
    return 20;
  }

  private int mapKey(int keyCode)
  {
    // gameMode 1 uses the fixed keypad layout. Otherwise the layout comes from keyCodes.
    if (gameMode == 1) {
      return mapDefaultKey(keyCode);
    }
    if (keyCode == keyCodes[0]) return UP;
    if (keyCode == keyCodes[1]) return LEFT;
    if (keyCode == keyCodes[2]) return RIGHT;
    if (keyCode == keyCodes[3]) return DOWN;
    if (keyCode == keyCodes[4]) return FIRE;
    if (keyCode == keyCodes[5]) return 18;
    if (keyCode == keyCodes[6]) return 15;
    if (keyCode == keyCodes[7]) return 19;
    // Keys 1 and 3 play the special punch and kick chosen in the options (getSpecialMove).
    if (keyCode == KEY_NUM1) return 16;
    if (keyCode == KEY_NUM3) return 17;
    // Index 20 is a catch-all that no key test reads.
    return 20;
  }

  private void setKeyState(int keyCode, byte state)
  {
    int action = getGameAction(keyCode);

    // The soft keys are stored whatever the mode is, before and alongside any game action.
    if (keyCode == -6)
      this.keyStates[13] = state;
    else if (keyCode == -7) {
      this.keyStates[14] = state;
    }
    // In mode 30, digit, star and hash keys go through mapKey. In other modes they are ignored
    // and only game actions are stored.
    if (mode == 30) {
      if (((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9)) || (keyCode == KEY_STAR) || (keyCode == KEY_POUND)) {
        this.keyStates[mapKey(keyCode)] = state;
      }
      else if (action < 21) this.keyStates[action] = state;
    }
    else if ((action < 21) && (((keyCode < KEY_NUM0) || (keyCode > KEY_NUM9)) && (keyCode != KEY_STAR) && (keyCode != KEY_POUND))) {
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
    // Key code -10 is ignored entirely, so lastKeyCode keeps its previous value.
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
		// TOP|RIGHT is placed left by the width plus a 2-pixel gap.
		if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
			x = x - width - 2;
		} else if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
			x -= width >> 1;
		}
		char[] chars = text.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			char ch = chars[index];
			// Spaces and control characters draw nothing but still advance x.
			if (ch > ' ') {
				ch = glyphIndex(ch, fontSize);
				// Clip to a single cell so neighbouring glyphs on the sheet stay hidden.
				graphics.setClip(x, y, CHAR_WIDTHS[fontSize], CHAR_HEIGHTS[fontSize]);
				// The whole sheet is drawn shifted so that only one glyph falls inside the clip,
				// and sheets hold 13 glyphs per row. For glyph 15 at size 0 (8x13 cells) that is
				// column 2, row 1, so the sheet is drawn at x-16, y-13.
				graphics.drawImage(sprites[imageIndex], x - ch % 13 * CHAR_WIDTHS[fontSize], y - ch / 13 * CHAR_HEIGHTS[fontSize], Graphics.TOP | Graphics.LEFT);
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
					return keyName + "/up";
				case 1:
					return keyName + "/left";
				case 2:
					return keyName + "/right";
				case 3:
					return keyName + "/down";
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
					fighters[0] = playerIndex = (byte) cursor;
					// cursor is 0 here, so loadOpponents receives -1.
					loadOpponents((byte) (cursor - 1));
					fighters[1] = opponents[0];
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
				subCursor = 0;
			}
			if (isRightPressed()) {
				subCursor = 1;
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
				enteredName = enteredName + (char) (cursor + 65);
			} else if (isBackPressed() && !isFirePressed() && enteredName.length() > 0) {
				enteredName = enteredName.substring(0, enteredName.length() - 1);
			}
			cursor = renderer.clamp(cursor, 0, 25);
			// newScoreRank must already be a valid row index when this state is entered. It is
			// reset to -1 once the score is stored.
			if (isSelectPressed() && !isFirePressed()) {
				if (enteredName.length() == 0) {
					enteredName = "ANON";
				}
				// Mode 0 scores go in table 0, every other mode in table 1.
				subCursor = gameMode == 0 ? 0 : 1;
				nameTable[subCursor][newScoreRank] = enteredName;
				scoreTable[subCursor][newScoreRank] = score;
				newScoreRank = -1;
				mode = 3;
				fadeStep = fadeImages.length;
				paintedMode = mode;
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
				subCursor--;
				scrollSnap = false;
			}
			if (isDownPressed()) {
				subCursor++;
				scrollSnap = false;
			}
			if (isLeftPressed() && cursor > 0 && returnState == 0) {
				subCursor = 0;
				cursor--;
			}
			if (isRightPressed() && cursor < 4 && returnState == 0) {
				subCursor = 0;
				cursor++;
			}
		} else if (mode == 18) {
			if (isSelectPressed()) {
				mode = 30;
			}
			// Back is honoured only when no save exists, at stage 0, on side 1, in mode 0.
			if (isBackPressed() && savedGame[0] < 0 && stage == 0 && round == 1 && gameMode == 0) {
				if (unlockedLevels == 0) {
					mode = 8;
				} else {
					fighters[0] = -1;
					mode = 13;
				}
			}
			if (isUpPressed()) {
				subCursor--;
				scrollSnap = false;
			}
			if (isDownPressed()) {
				subCursor++;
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
					subCursor--;
					scrollSnap = false;
				}
				if (isDownPressed()) {
					subCursor++;
					scrollSnap = false;
				}
			} else if (mode == 2) {
				if (isUpPressed() && subCursor > 0) {
					subCursor -= 5;
					scrollSnap = false;
				}
				if (isDownPressed() && subCursor < 60) {
					subCursor += 5;
					scrollSnap = false;
				}
				if (isBackPressed()) {
					mode = 0;
				}
			} else if (mode == 19) {
				if (isLeftPressed()) {
					if (cursor != 3 && cursor < 20 && subCursor > 0) {
						subCursor--;
					}
				} else if (isRightPressed()) {
					if (cursor != 3 && cursor < 20 && subCursor < unlockedLevels) {
						subCursor++;
					}
				} else if (isBackPressed()) {
					// Back steps up one level: 30 and 20 return to 20 and 10, 10 returns to the
					// top of this screen, and cursor 0 or 1 leaves to state 4.
					if (cursor < 2) {
						mode = 4;
					} else if (cursor == 3) {
						initKeys();
						subCursor = 0;
					} else if (cursor == 10) {
						mode = 19;
						cursor = 0;
						subCursor = 0;
					} else if (cursor > 10) {
						mode = 19;
						cursor -= 10;
						subCursor = 0;
					}
				} else if (!isSelectPressed()) {
					if (isDownPressed()) {
						if (cursor < 10) {
							if (cursor < 1) {
								cursor++;
							} else if (subCursor < 7) {
								int duplicate = 0;
								for (int index = 0; index < subCursor; index++) {
									// A binding can be left only when its key differs from every
									// earlier one. Otherwise message 154 shows for 10 ticks and
									// the cursor stays.
									if (keyCodes[subCursor] == keyCodes[index]) {
										duplicate = 1;
									}
								}
								if (duplicate == 0) {
									subCursor++;
									return true;
								}
								messageTimer = 10;
								messageId = 154;
								return true;
							}
						} else if (cursor >= 20) {
							if (cursor < 30) {
								if (subCursor < 1) {
									subCursor++;
								}
							} else if (cursor < 40 && subCursor < 2) {
								subCursor++;
							}
						}
					} else if (isUpPressed()) {
						if (cursor < 10) {
							if (cursor <= 1 && cursor > 0) {
								cursor--;
							}
						} else if (cursor >= 20) {
							if (cursor < 30) {
								if (subCursor > 0) {
									subCursor--;
								}
							} else if (cursor < 40 && subCursor > 0) {
								subCursor--;
							}
						}
					} else if (cursor == 3 && subCursor < 8 && (lastKeyCode >= KEY_NUM0 && lastKeyCode <= KEY_NUM9 || lastKeyCode == KEY_STAR || lastKeyCode == KEY_POUND)) {
						// Assign a digit, '*' or '#' key unless it is already bound
						int duplicate = 0;
						for (int index = 0; index < subCursor; index++) {
							if (lastKeyCode == keyCodes[index]) {
								duplicate = 1;
							}
						}
						if (duplicate == 0) {
							// Only earlier bindings are checked before this overwrite, so the
							// final select re-checks every pair.
							keyCodes[subCursor] = lastKeyCode;
							return true;
						}
						messageTimer = 10;
						messageId = 154;
						return true;
					}
				} else if (cursor == 0) {
					cursor = 3;
					subCursor = 0;
				} else if (cursor == 1) {
					cursor = 10;
					subCursor = 0;
				} else {
					// Leaving the binding list needs all key codes distinct. Otherwise the select
					// is consumed and nothing changes.
					if (cursor == 3 && subCursor == 7) {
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
							subCursor = 0;
						}
						return true;
					}
					if (cursor == 10) {
						fighters[0] = (byte) subCursor;
						// The set is reloaded only when it is missing or differs in size from what
						// the chosen slot needs.
						if (renderer.frameData[0] == null || renderer.frameData[0].length != GameConstants.spriteCounts[subCursor]) {
							loadAssets(0, false, subCursor);
							renderer.loadPages(0, renderer.frameData[0].length, false);
						}
						selectedSlot = subCursor;
						cursor = 20;
						subCursor = 0;
					} else if (cursor == 20) {
						previewTick = 0;
						specialKind = subCursor;
						cursor = 30;
						subCursor = 0;
					} else if (cursor == 30) {
						if (specialKind == 0) {
							// Stored values are offset: primary choices start at 10, secondary
							// ones at 13.
							specialPunches[selectedSlot] = 10 + subCursor;
						} else {
							specialKicks[selectedSlot] = 13 + subCursor;
						}
						cursor -= 10;
						subCursor = 0;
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
					selectedSlot = cursor;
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
						// The sound setting cycles 0, 1, 2, 0.
						soundMode = (byte) ((soundMode + 1) % 3);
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
						if (selectedSlot == 0) {
							subCursor = 0;
							resetScores();
						} else {
							subCursor = 1;
							resetWins();
						}
						fadeStep = fadeImages.length;
						mode = 3;
						paintedMode = mode;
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
					fighters[0] = -1;
					fighters[1] = -1;
				}
				if (isBackPressed()) {
					mode = 12;
				}
			} else if (mode == 24) {
				// Only mode 6 has an adjustable time limit, from 60 to 180 in steps of 5.
				if (isUpPressed() && timeLimit < 180 && gameMode == 6) {
					timeLimit += 5;
				}
				if (isDownPressed() && timeLimit > 60 && gameMode == 6) {
					timeLimit -= 5;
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
					fighterStates[0][7] = 100;
					mode = 13;
					// With fewer than 4 levels unlocked, mode 0 skips selection and starts with
					// player 0 against the opponent for the current stage.
					if (unlockedLevels < 4 && gameMode == 0) {
						fighters[0] = 0;
						loadOpponents((byte) -1);
						fighters[1] = opponents[stage];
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
						resetBonuses();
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
					fighters[0] = -1;
					fighters[1] = -1;
					flashState = 0;
					mode = 13;
					returnState = -1;
					if (savedGame[0] < 0) {
						switch (cursor) {
							case 0:
								stage = 0;
								resetBonuses();
								gameMode = 0;
								mode = 17;
								returnState = 12;
								break;
							case 1:
								stage = 0;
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
								fighters[0] = playerIndex = 0;
								loadOpponents((byte) -1);
								fighters[1] = opponents[0];
								mode = 30;
								break;
							default:
								break;
						}
						tutorialStep = 0;
						ticksSinceLeft = 0;
						ticksSinceRight = 0;
					} else {
						switch (cursor) {
							case 0:
								syncSavedGame(1);
								loadOpponents((byte) (fighters[0] - 1));
								gameMode = 0;
								mode = 30;
								keepProgress = true;
								break;
							case 1:
								stage = 0;
								mode = 25;
								gameMode = 0;
								returnState = 12;
								break;
							case 2:
								stage = 0;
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
								stage = 0;
								gameMode = 1;
								fighters[0] = playerIndex = 0;
								loadOpponents((byte) -1);
								fighters[1] = opponents[0];
								mode = 30;
								break;
							default:
								break;
						}
						tutorialStep = 0;
						ticksSinceLeft = 0;
						ticksSinceRight = 0;
					}
				}
				if (isBackPressed() && messageTimer == 0) {
					mode = 0;
				}
			} else if (mode == 13) {
				if (gameMode >= 3 && pickCount > 1) {
					clearKeyStates();
					// After the second pick, slideStep is reset to 0. The post-increment test
					// passes on the 22nd call, which then moves to state 30. Keys are cleared
					// meanwhile so no input can change the picks.
					if (slideStep++ > 20) {
						mode = 30;
					}
				}
				if (isLeftPressed() && cursor > 0) {
					if (gameMode >= 3) {
						// Skip over the entry already picked
						if (cursor - 1 != fighters[0] || cursor - 1 != 0) {
							if (cursor - 1 == fighters[0]) {
								cursor -= 2;
							} else {
								cursor--;
							}
						}
					} else {
						cursor--;
					}
					subCursor = 0;
				}
				if (isRightPressed() && cursor < unlockedLevels) {
					if (gameMode >= 3) {
						// The same rule applies on the right: the move is blocked when the next
						// entry is the first pick and also the last unlocked one.
						if (cursor + 1 != fighters[0] || cursor + 1 != unlockedLevels) {
							if (cursor + 1 == fighters[0]) {
								cursor += 2;
							} else {
								cursor++;
							}
						}
					} else {
						cursor++;
					}
					subCursor = 0;
				}
				if (isUpPressed()) {
					subCursor--;
				}
				if (isDownPressed()) {
					subCursor++;
				}
				if (isSelectPressed()) {
					switch (gameMode) {
						case 0:
						case 1:
						case 2:
							fighters[0] = playerIndex = (byte) cursor;
							loadOpponents((byte) (cursor - 1));
							fighters[1] = opponents[0];
							mode = 30;
							if (gameMode == 0) {
								mode = 18;
							}
							break;
						default:
							if (pickCount < 2) {
								fighters[pickCount] = (byte) cursor;
							}
							// Choosing the first pick again as the second undoes it, so pickCount
							// stays at 1.
							if (pickCount == 1 && fighters[0] == cursor) {
								fighters[pickCount] = -1;
								pickCount--;
							}
							pickCount++;
							if (pickCount > 1) {
								slideStep = 0;
							}
							break;
					}
				}
				if (isBackPressed()) {
					if (pickCount == 1 && gameMode >= 3) {
						cursor = 0;
						pickCount = 0;
						// pickCount is 0 here, so this clears the first pick.
						fighters[pickCount] = -1;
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
				subCursor--;
				scrollSnap = false;
			}
			if (isDownPressed()) {
				subCursor++;
				scrollSnap = false;
			}
		}
		return true;
	}
}
