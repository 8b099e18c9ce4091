/**
 * Data tables of the game. Fighters are 0..4; frame ids index frameTable[side] (the frames read
 * from /dataN), effect part ids index frameTable[2 + side] (read from /effects_partsN).
 */
public interface GameConstants {
    /** Frames of one fighter's animations, shared by the five fighters of this placeholder set. */
    int[][] SEQUENCES = {
            {0, 1, 2, 3}, // 0 rest, as idle
            {0, 1, 2, 3}, // 1 idle
            {4, 5}, // 2 walk start-up
            {6, 7, 8, 9}, // 3 walk toward the opponent
            {9, 8, 7, 6}, // 4 walk away
            {10, 11, 11, 11, 11, 10, 10}, // 5 jump
            {12, 13}, // 6 block
            {14}, // 7 crouch
            {15, 16, 17, 18, 18, 17}, // 8..15 attacks: two equal ids mark the hit frame
            {15, 16, 17, 19, 19, 17},
            {15, 16, 17, 20, 20, 17},
            {15, 16, 17, 21, 21, 17},
            {15, 16, 17, 22, 22, 17},
            {15, 16, 17, 23, 23, 17},
            {15, 16, 17, 24, 24, 17},
            {15, 16, 17, 25, 25, 17},
            {15, 26, 26, 17}, // 16 jump attack
            {27, 28, 28, 27}, // 17 hit
            {27}, // 18
            {29, 30, 30, 31}, // 19 knock-down
            {31, 31}, // 20 lying
            {12, 13}, // 21 block while crouching
            {32, 18, 18, 32, 20, 20, 32, 33, 33, 32}, // 22 special: the last pair is the finisher
    };

    /** x offset per frame: the attacks reach forward on their hit frame. */
    int[][] OFFSETS = {
            {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0}, {0},
            {0, 0, 4, 22, 22, 4}, {0, 0, 4, 26, 26, 4}, {0, 0, 4, 30, 30, 4}, {0, 0, 4, 34, 34, 4},
            {0, 0, 4, 38, 38, 4}, {0, 0, 4, 42, 42, 4}, {0, 0, 4, 46, 46, 4}, {0, 0, 4, 50, 50, 4},
            {0, 24, 24, 0}, {0, 0, 0, 0}, {0}, {0, 0, 0, 0}, {0, 0}, {0, 0},
            {0, 22, 22, 0, 30, 30, 0, 50, 50, 0},
    };

    /** Effect part ids shown on each tick after a hit, per attack - 8; -1 shows nothing. */
    int[][] EFFECTS = {{0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {1, 2, -1}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2},
            {1, 2, -1}};

    int[][][] animSequences = {SEQUENCES, SEQUENCES, SEQUENCES, SEQUENCES, SEQUENCES};
    int[][][] ANIM_OFFSET_X = {OFFSETS, OFFSETS, OFFSETS, OFFSETS, OFFSETS};
    int[][][] EFFECT_PARTS = {EFFECTS, EFFECTS, EFFECTS, EFFECTS, EFFECTS};

    /** The computer's answer to each player attack (attack - 8, the jump attack last). */
    int[][] AI_MOVES = {{9, 10}, {10, 8}, {11, 12}, {12, 9}, {13, 8}, {14, 10}, {15, 11}, {8, 13}, {10, 12}};
    int[] ATTACK_POWER = {6, 7, 5, 8, 6};
    int[] DEFENSE = {2, 3, 2, 1, 2};

    /** Images in /sprN, frames in /dataN (no more than the images), effect parts in /effects_partsN. */
    int[] spriteCounts = {34, 35, 36, 37, 38};
    int[] frameCounts = {34, 34, 34, 34, 34};
    int[] partCounts = {3, 3, 3, 3, 3};

    short[] anchorX = {0, 0, 0, 0, 0};
    short[] anchorY = {0, 0, 0, 0, 0};
    short[] offsetX = {0, 0, 0, 0, 0};
    short[] offsetY = {-30, -30, -30, -30, -30};

    /** Bars 0..5 of the select screen. */
    int[] topBarStats = {3, 4, 2, 5, 3};
    int[] upperBarStats = {4, 2, 5, 3, 3};
    int[] lowerBarStats = {2, 5, 3, 3, 4};
    int[] bottomBarStats = {5, 3, 4, 2, 4};

    /** 0..5, how eager the computer is. */
    int[] aggression = {2, 3, 1, 4, 5};

    /** Entrance of each fighter in triples: x, rise, frame id. */
    int[][] entrances = {
            {0, 0, 0, 0, 10, 10, 0, 20, 11, 0, 10, 10, 0, 0, 0},
            {0, 0, 0, 0, 10, 10, 0, 20, 11, 0, 10, 10, 0, 0, 0},
            {0, 0, 0, 0, 10, 10, 0, 20, 11, 0, 10, 10, 0, 0, 0},
            {0, 0, 0, 0, 10, 10, 0, 20, 11, 0, 10, 10, 0, 0, 0},
            {0, 0, 0, 0, 10, 10, 0, 20, 11, 0, 10, 10, 0, 0, 0},
    };
    int[] throttleMax = {3, 3, 3, 3, 3};

    /** Round intro: DirectGraphics manipulation, clip origin and frame of /interface18 per step. */
    int[] frameTransforms = {0, 0, 8192, 8192, 0, 0, 8192, 8192, 0, 0, 0, 8192};
    int[] originX = {49, 49, 49, 49, 49, 49, 49, 49, 49, 49, 49, 49};
    int[] originY = {20, 30, 40, 50, 60, 60, 60, 60, 60, 60, 60, 60};
    int[] stepTable = {0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3};
}
