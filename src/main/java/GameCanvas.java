import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable, GameConstants {
    public static int tick = 0;
    public static int timer = 0;
    public static int step = 0;
    public int cursor = 0;
    public int hitCount = 0;
    public int blockCount = 0;
    public int comboCount = 0;
    public int missCount = 0;
    public int perfectCount = 0;
    public byte playMode = 0;
    public int timeLimit = 60;
    public int score;
    /** Reach of each attack move (moves 8 to 15). */
    public static int[] attackRanges;
    public static int[] counters;
    public static int lastKey;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int scrollSpeed = 0;
    public boolean redraw = false;
    public static int menuIndex = 0;
    public static Image[] images;
    public static int selected = -1;
    private byte soundOption = 0;
    private byte currentOpponent = -1;
    private byte[] buffer;
    /** The fighter chosen by each of the two players. */
    public static byte[] fighters = new byte[2];
    public static int counter = 0;
    private int[] savedGame;
    private byte menuPage = 0;
    private Image backImage;
    private Image frontImage;
    private Image titleImage;
    private Midlet midlet;
    private MapRenderer renderer;
    private int frame = 0;
    private boolean loaded = false;
    private boolean started = false;
    private int loadStep = 0;
    public static Thread thread;
    public static boolean running = false;
    private static long startTime = 0L;
    private long lastFrameTime = 0L;
    private long frameTime = 0L;
    private byte[] textData;
    public static byte gameState = -6;
    public static byte gameMode;
    private byte previousState = ((GameCanvas) null).gameState;
    public static int screenWidth;
    public static int screenHeight;
    private int textOffset = 0;
    public static byte language = 2;
    private int scroll = 0;
    private int[] positions;
    private byte[][] tileMap;
    private byte[] keyBuffer = new byte[21];
    private int keyCount = 0;
    private static int[] keyCodes;
    private static int[] bestLevels;
    private static int[] bestTimes;
    private static int keyIndex = 0;
    private static int keyHeld = 0;
    public static int[][] fighterStats = new int[2][18];
    private byte[] moveQueue;
    private int moveIndex = 0;
    public static boolean vibration = false;
    private int shakeX = 0;
    private int shakeY = 0;
    public byte level = 1;
    public byte[] roundsWon = {0, 0};
    private int introTimer = 0;
    private int waitTimer = 0;
    private int textTimer = 0;
    public static final int[] width = {40, 40, 40, 40, 40};
    public static final int[] height = {76, 79, 76, 90, 80};
    public int winner;
    public static int round = 0;
    public int hitX = 0;
    public int hitY = 0;
    public String message = "";
    public String subMessage = "";
    public static int[][] scoreTable;
    public static String[][] nameTable;
    public static int[][] levelTable;
    public static int scoreIndex = 0;
    public String newScoreName = "";
    public int nextActionTime = 0;
    public int actionDelay = 0;
    public int actionDeadline = 0;
    public int aiState = 0;
    public int aiMove = 0;
    public SoundPlayer soundPlayer;
    public int[] inputs = new int[4];
    public int inputCount = 0;
    public int[] candidates = new int[8];
    public boolean showSplash = false;
    public Image splashImage;
    public int newScoreRank = -1;
    public static boolean resumePending = false;
    public static final int[] FONT_HEIGHTS = {8, 10, 18};
    public static final int[] LINE_HEIGHTS = {13, 16, 21};
    public static final byte[] charWidth = {8, 8, 8, 8, 7, 7, 8, 8, 4, 6, 8, 7, 10, 8, 8, 7, 8, 9, 7, 8, 8, 8, 10, 7, 8, 9, 8,
            8, 8, 8, 8, 6, 8, 8, 5, 6, 9, 5, 10, 8, 8, 8, 8, 8, 7, 7, 8, 7, 10, 8, 8, 8, 7, 4, 8, 7, 8, 7, 7, 8, 7, 7,
            4, 8, 4, 4, 4, 4, 4, 4};
    public static final byte[] charOverlap = {0, 1, 3, 0, 0, 0, 5, 1, 2, 2, 5, 5, 2, 3, 1, 5, 4, 3, 4, 4, 5, 4, 4, 4, 4, 4, 1,
            2, 4, 4, 4, 4, 6, 5, 5, 5, 5, 5, 5, 5, 5, 3, 3, 5, 5, 7, 5, 5, 4, 5, 5, 4, 5, 5, 5, 7, 5, 5, 5, 2, 5, 2, 5,
            4, 2, 5, 4, 4, 4, 4, 4, 4, 4, 3, 4, 5, 3, 7, 4, 4, 5, 5, 4, 3, 4, 6, 4, 7, 5, 4, 4};
    public static final byte[] charSpacing = {14, 13, 12, 17, 16, 17, 14, 18, 12, 18, 17, 14, 18, 16, 14, 15, 13, 14, 12, 18,
            17, 16, 18, 18, 15, 17, 12, 16, 16, 16, 16, 16, 16, 16, 16, 16};
    private byte selection = 0;
    public byte pendingState = -1;
    public static int effectCount = 0;
    public static int[][] particles = new int[100][6];
    public static byte difficulty = 0;
    public static byte soundLevel = 1;
    public byte[] playerInput = new byte[2];
    public static byte menuState = 0;
    public byte hitFlash = 0;
    public byte blockFlash = 0;
    public int fadeTimer = 0;
    public boolean fading;
    public byte cheatStep = 0;
    public Image[] logo = new Image[3];
    public boolean isPaint = true;
    public byte pendingChoice = -1;
    public static int bonus = 0;
    public static boolean firstRun = true;
    private static int[][] hitBoxes;
    private static byte[] stageOrder;
    private static int stageIndex;
    private static int stageCount;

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
        return candidates[random() % found] + 8;
    }

    /** Mode 0 copies the game state into the save slots, mode 1 restores it from them. */
    public void syncSavedGame(int mode) {
        if (mode == 0) {
            savedGame[0] = level;
            savedGame[1] = currentOpponent;
            savedGame[2] = fighters[0];
            savedGame[3] = fighters[1];
            savedGame[4] = fighterStats[0][7];
            savedGame[5] = fighterStats[1][7];
            savedGame[6] = round;
            savedGame[7] = roundsWon[0];
            savedGame[8] = roundsWon[1];
            savedGame[9] = score;
            savedGame[10] = hitCount;
            savedGame[11] = blockCount;
            savedGame[12] = comboCount;
            savedGame[13] = missCount;
            savedGame[14] = this.perfectCount;
        }
        if (mode == 1) {
            level = (byte) savedGame[0];
            currentOpponent = (byte) savedGame[1];
            fighters[0] = (byte) savedGame[2];
            fighters[1] = (byte) savedGame[3];
            fighterStats[0][7] = savedGame[4];
            fighterStats[1][7] = savedGame[5];
            round = savedGame[6];
            roundsWon = new byte[]{0, 0};
            roundsWon[0] = (byte) savedGame[7];
            roundsWon[1] = (byte) savedGame[8];
            score = savedGame[9];
            hitCount = savedGame[10];
            blockCount = savedGame[11];
            comboCount = savedGame[12];
            missCount = savedGame[13];
            this.perfectCount = savedGame[14];
        }
    }

    public void resetStats() {
        hitCount = 0;
        blockCount = 0;
        comboCount = 0;
        missCount = 0;
        perfectCount = 0;
    }

    public void addStatBonus() {
        if (gameMode == 0) {
            score += hitCount * 10;
            score += blockCount * 10;
            score += comboCount * 500;
            score += perfectCount * 1000;
        }
    }

    public void computeAttackRanges(int player) {
        for (int move = 8; move < 16; move++) {
            for (int frameIndex = 0; frameIndex < GameConstants.ANIM_FRAMES[fighters[player]][move].length - 1; frameIndex++) {
                if (GameConstants.ANIM_FRAMES[fighters[player]][move][frameIndex] == GameConstants.ANIM_FRAMES[fighters[player]][move][frameIndex + 1]) {
                    attackRanges[move - 8] = GameConstants.ANIM_OFFSET_X[fighters[player]][move][frameIndex]
                            + renderer.frameWidth(player, GameConstants.ANIM_FRAMES[fighters[player]][move][frameIndex]) / 2;
                }
            }
        }
    }

    public void scheduleAiAction() {
        nextActionTime = (int) (elapsedSeconds() + random() % 15);
        actionDelay = random() / 17 % 9;
        actionDeadline = (int) elapsedSeconds() + nextActionTime + actionDelay;
        aiState = 2;
    }

    public static final int damage(int move, int attacker, int defender) {
        int result = 0;
        switch (move) {
            case 9:
            case 10:
                {
                    int multiplier = 1;
                }
            case 8:
            case 11:
            case 13:
                {
                    int multiplier = 2;
                }
            case 14:
                {
                    int multiplier = 3;
                }
            case 12:
            case 15:
                {
                    int multiplier = 4;
                    break;
                }
            default:
                break;
        }
        int multiplier = 1;
        return multiplier * GameConstants.ATTACK_POWER[attacker] - GameConstants.DEFENSE[defender] * (multiplier >> 1);
    }

    public static final int random() {
        return Math.abs((int) System.currentTimeMillis());
    }

    public static final long elapsedSeconds() {
        return (System.currentTimeMillis() - startTime) / 1000L;
    }

    private int offsetX(int fighter, int anim, int frameIndex, boolean facingRight) {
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

    private int chooseAiMove(int fighter, int x1, int x2) {
        int pick = random() / 17 % GameConstants.AI_MOVES[fighter].length;
        int move = GameConstants.AI_MOVES[fighter][pick];
        int distance = Math.abs(x1 - x2);
        if (distance > attackRanges[move - 8]) {
            move = pickMoveInRange(distance);
        }
        return move;
    }

    private int lastHoldFrame(int fighter, int anim) {
        for (int frameIndex = GameConstants.ANIM_FRAMES[fighter][anim].length - 1; frameIndex > 0; frameIndex--) {
            if (GameConstants.ANIM_FRAMES[fighter][anim][frameIndex] == GameConstants.ANIM_FRAMES[fighter][anim][frameIndex - 1]) {
                return frameIndex;
            }
        }
        return 0;
    }

    private int findMoveForFrame(int fighter, int frameId) {
        for (int move = 8; move < 16; move++) {
            for (int frameIndex = 0; frameIndex < GameConstants.ANIM_FRAMES[fighter][move].length - 2; frameIndex++) {
                if (GameConstants.ANIM_FRAMES[fighter][move][frameIndex] == GameConstants.ANIM_FRAMES[fighter][move][frameIndex + 1]
                        && GameConstants.ANIM_FRAMES[fighter][move][frameIndex] == frameId) {
                    return move;
                }
            }
        }
        return -1;
    }

    private int frameAt(int fighter, int anim, int frameIndex) {
        if (frameIndex < 0) {
            return 0;
        }
        if (frameIndex > GameConstants.ANIM_FRAMES[fighter][anim].length * 1 - 1) {
            frameIndex = GameConstants.ANIM_FRAMES[fighter][anim].length * 1 - 1;
        }
        return GameConstants.ANIM_FRAMES[fighter][anim][frameIndex / 1];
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
        images = new Image[27];
        attackRanges = new int[8];
        counters = new int[9];
        soundPlayer = new SoundPlayer();
        soundPlayer.init();
        initSavedGame();
        this.midlet = midlet;
        screenWidth = getWidth();
        screenHeight = getHeight();
        thread = new Thread(this);
        renderer = new MapRenderer(this);
        renderer.setScale(screenWidth >> 3, screenHeight >> 3);
        renderer.load();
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
                levels[rank] = fighters[0];
                return;
            }
        }
    }

    /** Mode 1 loads the settings and tables from the record store, mode 0 saves them. */
    public void saveOrLoad(int mode) {
        try {
            RecordStore store = RecordStore.openRecordStore("01", true);
            if (mode == 1) {
                if (store.getNumRecords() > 0) {
                    byte[] record = store.getRecord(1);
                    if (record != null) {
                        ByteArrayInputStream input = new ByteArrayInputStream(record);
                        DataInputStream data = new DataInputStream(input);
                        language = data.readByte();
                        soundOption = data.readByte();
                        for (byte index = 0; index < savedGame.length; index++) {
                            savedGame[index] = data.readInt();
                        }
                        playMode = data.readByte();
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
                data.writeByte(soundOption);
                for (byte index = 0; index < savedGame.length; index++) {
                    data.writeInt(savedGame[index]);
                }
                data.writeByte(playMode);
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
        } catch (Exception e1) {}
    }

    public void hideNotify() {
        if (gameState == 30 && playMode != 2) {
            gameState = 32;
        } else if (gameState == 33) {
            resumePending = true;
        }
        soundPlayer.stop();
        onPause();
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

    private String getText(int index) {
        int offset = ((textData[2 * index] & 0xff) << 8) + (textData[2 * index + 1] & 0xff) - 3;
        int length = ((textData[offset] & 0xff) << 8) + (textData[offset + 1] & 0xff);
        String text = new String(textData, offset + 2, length);
        if (index != 30 && index != 45) {
            if (index == 46) {
                if (gameMode == 0) {
                    return text;
                }
                return getText(47);
            }
            return text;
        }
        return text + ": " + getText(27 + language);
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
}
