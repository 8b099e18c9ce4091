import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable, GameConstants {
    public static int globalState = 0;
    public int blinkPhase = 0;
    public int tickCount = 0;
    public byte subMode = 0;
    public static Image[] sprites;
    public static int lastKey = -1;
    public static byte[] bet = new byte[2];
    private MapRenderer actor;
    private int focusIndex = 0;
    private boolean hasFocus = false;
    private boolean dirty2 = false;
    private int animFrame = 0;
    public static byte mode = -6;
    public static byte gameMode;
    public static int screenWidth;
    public static int screenHeight;
    private int attackFlag = 0;
    private static int[] altKeyCodes;
    private static int[] bestRounds;
    public static int[][] carStates = new int[2][18];
    public static final int[] carWidths = {76, 79, 76, 90, 80};
    public int lineWin;
    public int cameraX = 0;
    public static int coinsPerLine = 0;
    public static final int[] fontSizes = {8, 10, 18};
    public static int[][] drawCommands = new int[100][6];
    public static byte commandIndex = 0;
    public static byte displayMode = 1;
    public byte commandCount = 0;
    public byte animFrame2 = 0;
    public byte lastCommandIndex = -1;

    private void renderCommands() {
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

    public int getOffset(int order) {
        if (order == 0) {
            // bet[0] must be a valid index into both tables.
            return altKeyCodes[bet[0]];
        }
        return bestRounds[bet[0]];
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
        carStates[0][1] = lineWin - carWidths[0];
        carStates[1][1] = lineWin - carWidths[0];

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
        int textHeight = fontId == 2 ? fontSizes[fontId] : 8;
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
            int charWidth = getCharWidth(chars[i], false, fontId);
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
        lineWin = actor.mapPixelHeight - 30;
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
                    int yPos = (startY - 14 - (((toIdx - fromIdx) * 14) >> 1)) + ((i - fromIdx) * 14) + ((this.attackFlag == (i - fromIdx)) ? 1 : 0);
                    int anchor = 17;
                    int columnIndex = this.attackFlag == (i - fromIdx) ? 12303291 : 6710886;
                    int fontIndex = 1;

                    drawText(g, label, (screenWidth >> 1), yPos, anchor, columnIndex, fontIndex);

                }
            } else {
                // with few items the selected one blinks
                for (int i = fromIdx; i <= toIdx; i++) {
                    if ((this.attackFlag != (i - fromIdx)) || (((this.blinkPhase / 2) % 2 == 0))) {

                        String label = getString(i);

                        int yPos = (startY - 14 - (((toIdx - fromIdx) * 14) >> 1)) + ((i - fromIdx) * 14) + ((this.attackFlag == (i - fromIdx)) ? 1 : 0);
                        int anchor = 17;
                        int columnIndex = this.attackFlag == (i - fromIdx) ? 12303291 : 6710886;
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
}
