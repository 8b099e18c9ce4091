import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable, GameData
{
  public static int direct = 0;
  public static int counter_ai = 0;
  public int gx = 0;
  public static int counter2;
  public static Image[] spritesheet;
  private byte[] game;
  private byte subState = 0;
  private Image image;
  private Midlet mainc;
  private SpriteRenderer renderer;
  private byte[] features;
  public static byte type = -6;
  public static byte status;
  public static int tileW;
  public static int tileH;
  private int tick = 0;
  private int lastaction = 0;
  private byte[] keyStates = new byte[21];
  private int ID = 0;
  private static int[] keyCodes;
  private static int[] altKeyCodes;
  public static int[][] slotValues = new int[2][18];
  private byte[] extraData;
  private int step = 0;
  public byte[] flags = {0, 0};
  // frames drawn by drawEffects, recorded while recordFrames == 1
  public static int[][] frameLog = new int[100][6];
  public static byte frameLogCount = 0;
  public static byte recordFrames = 1;
  // four effect slots, reused through a ring of free slot indices
  private static int[][] effects;
  private static byte[] freeSlots;
  private static int effectHead;
  private static int effectTail;

  private final void drawSprite(Graphics g, int x, int y, int index)
  {
    // Anchor 20 is TOP | LEFT.
    g.drawImage(spritesheet[index], x, y, 20);
  }

  private int getKeyMask()
  {
    // Each key has its own bit; up plus fire gives 1 + 16 = 17.
    return (isUp() ? 1 : 0) | (isRight() ? 2 : 0) | (isDown() ? 4 : 0) | (isLeft() ? 8 : 0) | (isFire() ? 16 : 0) | (isRightSoft() ? 32 : 0)
        | (isAction15() ? 64 : 0) | (isAction16() ? 128 : 0) | (isAction17() ? 256 : 0) | (isAction18() ? 512 : 0) | (isAction19() ? 1024 : 0);
  }

  private boolean isRightSoft()
  {
    return this.keyStates[14] == 1;
  }

  private boolean isSelect()
  {
    return this.keyStates[13] == 1 || this.keyStates[8] == 1;
  }

  private boolean isUp()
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

  private boolean isRight()
  {
    return this.keyStates[5] == 1;
  }

  private boolean isDown()
  {
    return this.keyStates[6] == 1;
  }

  private boolean isLeft()
  {
    return this.keyStates[2] == 1;
  }

  private boolean isFire()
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

  private void clearKeys()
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

  private final void addEffect(int action, int x, int y, int flip, int anim, int layer, int extra)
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
        int frame = getAnimFrame(effect[4], effect[0], effect[5]);
        if (frame > -1) {
          short offsetX = GameData.animOffsetX[effect[4]];
          short offsetY = GameData.animOffsetY[effect[4]];
          int layer = 2 + effect[6];
          int partCount = this.renderer.getPartCount(frame, layer);
          for (int part = 0; part < partCount; part++) {
            if (effect[3] == 0) {
              this.renderer.drawPart(effect[1] - offsetX + this.renderer.frameParts[layer][frame][part * 6 + 1], effect[2] + this.renderer.frameParts[layer][frame][part * 6 + 2] - offsetY,
                  this.renderer.frameParts[layer][frame][part * 6 + 0], 2, effect[3]);
            } else {
              // mirrored: x offset is subtracted
              this.renderer.drawPart(effect[1] + offsetX - this.renderer.frameParts[layer][frame][part * 6 + 1], effect[2] + this.renderer.frameParts[layer][frame][part * 6 + 2] - offsetY,
                  this.renderer.frameParts[layer][frame][part * 6 + 0], 2, effect[3]);
            }
          }
          if (recordFrames == 1) {
            frameLog[frameLogCount][0] = 2 + effect[6];
            frameLog[frameLogCount][1] = effect[1];
            frameLog[frameLogCount][2] = effect[2];
            frameLog[frameLogCount][3] = frame;
            frameLog[frameLogCount][4] = effect[4];
            frameLog[frameLogCount][5] = effect[3];
            frameLogCount++;
          }
        }
        // free the slot once the last frame has been shown
        if (effect[5]++ == GameData.animFrames[effect[4]][effect[0]].length * 1 - 1) {
          removeEffect(slot);
        }
      }
    }
    // Each call ends its rows in frameLog with a -1 marker, even when no effect was drawn.
    if (recordFrames == 1) {
      frameLog[frameLogCount][0] = -1;
      frameLogCount++;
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
    if (status == 1) {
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
    if (type == 30) {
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
    tileW = width;
    tileH = height;
  }

  public void keyPressed(int keyCode)
  {
    // Key code -10 is ignored entirely, so ID keeps its previous value.
    if (keyCode == -10) {
      return;
    }
    this.ID = keyCode;
    setKeyState(keyCode, (byte)1);
  }

  public void keyReleased(int keyCode)
  {
    this.ID = 0;

    setKeyState(keyCode, (byte)2);
  }
}
