import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

// Nokia FullCanvas: carregamento de recursos, reinicio de partida e tela de abertura.
public class GameCanvas extends FullCanvas implements Runnable, GameConstants {

    // Progresso de carregamento: total de etapas e etapas concluidas
    public static int s_count = 0;
    public static int k_count = 0;
    public static int roundState = 0;
    public int tick = 0;
    public int countdown = 60;
    public static int[] board;
    public static int filledCells;
    public static int playerScore = 0;
    public static int cpuScore = 0;
    // Se verdadeiro, o proximo reinicio preserva stageNumber e wins
    public boolean keepProgress = false;
    public static int sizeStep = 0;
    public static Image[] sprites;
    public static int lastIndex = -1;

    // Estado do jogo
    private byte mapSeed = -1;
    private byte[] slots;
    public static byte[] bet = new byte[2];
    private byte level = (byte)0;
    private Image backgroundImage;
    private Image arrowsImage;
    private Image barLeftImage;

    private MapRenderer actor;
    private boolean paused = false;
    private boolean running = false;
    public static byte mode = -6;
    public static byte mapMode;
    public static int screenWidth;
    public static int screenHeight;
    private int menuIndex = 0;
    public static byte startOption = 2;
    private int[] totals;
    private byte[][] history;
    private byte[] digits;
    private int frameCount = 0;
    public byte stageNumber = 1;
    public byte[] wins = {0, 0};
    public static final int[] sizeTable = {
        76, 79, 76, 90, 80
    };

    // Contador de progresso exibido durante o carregamento
    public static int loadProgress = 0;
    public Menu menu;
    public int[] counters = new int[4];
    public static byte stepIndex = 0;
    public static byte activeSide = 1;
    public static byte roundIndex = 0;
    public byte bonusCount = 0;
    public byte animFrame = 0;
    public Image[] fadeImages = new Image[3];

    private final void removeSlot (byte excludedIndex) {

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
            if (mapMode == 0)
                actor.mapIndex = (byte)(mapSeed % 3);
            else
                actor.mapIndex = (byte)(nextRandom() / 13 % 3);

            DataInputStream waterDis = new DataInputStream (getClass ().getResourceAsStream ("/map" + actor.mapIndex));
            readMapData (waterDis);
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
                actor.palettes[idx][i] = (byte)di.readByte();
            }
            di.close();

            di = new DataInputStream(getClass().getResourceAsStream("/spr" + assetIndex));
            short sprClen = (short)GameConstants.spriteCounts[assetIndex];
            actor.spriteData[idx] = new byte[sprClen][];
            for (int i = 0; i < sprClen; i++) 
            {
                int spriteWidth = (int)di.readUnsignedByte();
                int tileAtual = (int)di.readUnsignedByte();
                // The buffer is width*height+60 bytes, and the first two bytes hold width and
                // height. For 10x4 that is 100 bytes, with 98 read into indices 2 to 99.
                actor.spriteData[idx][i] = new byte[spriteWidth * tileAtual + 60];
                actor.spriteData[idx][i][0] = (byte)spriteWidth;
                actor.spriteData[idx][i][1] = (byte)tileAtual;
				di.readFully (actor.spriteData[idx][i], 2, spriteWidth * tileAtual + 58);
                // Bytes 2 and 3 are cleared after the read, so the first two bytes read from the
                // stream are not kept.
                actor.spriteData[idx][i][2] = 0;
                actor.spriteData[idx][i][3] = 0;
            }

            di.close();

            //Frames
            di = new DataInputStream(getClass().getResourceAsStream("/data" + assetIndex));
            short mbClen = (short)GameConstants.frameCounts[assetIndex];
            actor.frameData[idx] = new short[mbClen][];
            for (int i = 0; i < mbClen; i++) {
                // Each frame starts with a signed count byte followed by six shorts per entry, so
                // a count of 3 reads 18 shorts.
                actor.frameData[idx][i] = new short[(int)di.readByte() * 6];
                for (int j = 0; j < actor.frameData[idx][i].length; j++) {
                    actor.frameData[idx][i][j] = (short)di.readShort();
                }
            }
            di.close();

            // Parts
            di = new DataInputStream(getClass().getResourceAsStream("/effects_parts" + assetIndex));
            short partsClen = (short)GameConstants.partCounts[assetIndex];
            // Slots 2 and 3 of frameData hold the parts for sides 0 and 1, and slots 0 and 1 hold
            // their frames.
            actor.frameData[2 + idx] = new short[partsClen][];
            for (int i = 0; i < partsClen; i++) {
                actor.frameData[2 + idx][i] = new short[(int)di.readByte() * 6];
                for (int j = 0; j < actor.frameData[2 + idx][i].length; j++) {
                    actor.frameData[2 + idx][i][j] = (short)di.readShort();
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
                actor.palettes[2][i] = (byte)di.readByte();
            }
            di.close();

            di = new DataInputStream(getClass().getResourceAsStream("/effects_spr"));
            // The 72 effect sprites must match the 72 steps added to s_count in loadPendingAssets.
            actor.spriteData[2] = new byte[72][];
            for (int i = 0; i < 72; i++) 
            {
                int mapX = (int)di.readUnsignedByte();
                int mapY = (int)di.readUnsignedByte();

                actor.spriteData[2][i] = new byte[mapX * mapY + 60];
                actor.spriteData[2][i][0] = (byte)mapX;
                actor.spriteData[2][i][1] = (byte)mapY;

                di.readFully (actor.spriteData[2][i], 2, mapX * mapY + 58);
                actor.spriteData[2][i][2] = 0;
                actor.spriteData[2][i][3] = 0;
            }

            di.close();
              
        } catch (Exception ex)
        {}
    }

    private final synchronized void loadPendingAssets() {
        // CALCULAR O QUE PRECISA CARREGAR
        boolean needA = (actor.spriteData[0] == null) || (actor.spriteData[0].length != GameConstants.spriteCounts[bet[0]]);
        boolean needB = (actor.spriteData[1] == null) || (actor.spriteData[1].length != GameConstants.spriteCounts[bet[1]]);
        boolean needC = (actor.spriteData[2] == null);

        // Resetar progresso
        s_count = 0;
        k_count = 0;

        // Calcular total de etapas (para a barra/monitor de progresso)
        if (needA) s_count += GameConstants.spriteCounts[bet[0]];
        if (needB) s_count += GameConstants.spriteCounts[bet[1]];
        if (needC) s_count += 72;

        // 1. Carregar Ativo A
        if (needA) {
            loadAssets (0, true, 0);
            actor.cacheAnimFrames (0, actor.spriteData[0].length);
        }

        // 2. Carregar Ativo B
        if (needB) {
            loadAssets (1, true, 0);
            actor.cacheAnimFrames (1, actor.spriteData[1].length);
            // The integer division rounds down, so 76 gives 9. bet[1] must be 0 to 4 to index
            // sizeTable.
            sizeStep = sizeTable[bet[1]] / 8;
        }

        // 3. Carregar Efeitos
        if (needC) {
            loadEffects();
            actor.cacheEffectFrames (actor.spriteData[2].length);
        }

        // This is reached even when nothing needed loading.
        updateState (1);
    }

    // Reinicia o estado da partida
    private void resetGame()
    {
        roundState = 0;
        board = new int[9];
        filledCells = 0;
        playerScore = 0;
        cpuScore = 0;
        animFrame = 0;
        totals = new int[2];
        history = new byte[2][4];
        digits = new byte[4];
        Random random = new Random();
        clearStaticState();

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

        bonusCount = 0;
        roundIndex = 0;
        stepIndex = 0;
        activeSide = 1;
        if (!keepProgress) {
            stageNumber = 1;
            wins = new byte[] { 0, 0 };
        }
        // keepProgress is used once, and the next reset starts over from stage 1 unless it is set
        // again.
        keepProgress = false;
        resetRound();
        counters = new int[] { 0, 0, 0, 0 };
    }

    // ===================== MÉTODOS AUXILIARES DE DETECÇÃO DE TECLA =====================

    private boolean isIdleInput(int pressed, int held) 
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
      
        frameCount = 0;
        // The counter also advances when the canvas is hidden, so this loop ends after five passes
        // whether or not anything was drawn.
        while (frameCount++ < 5)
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

        frameCount = 0;
        while (frameCount++ < 50) 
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
        loadProgress = 8;
        repaint();
        serviceRepaints();
        actor.loadTileSheet ("60til.png");
        loadProgress += 11;
        repaint();    
        serviceRepaints();

        try 
        {
            // sprites must already exist with more than 5 entries, because slots 0 to 4 are filled
            // earlier.
            for (imageIndex = 5; imageIndex < sprites.length; imageIndex++) 
            {
                sprites[imageIndex] = Image.createImage("/interface" + imageIndex + ".png");

                loadProgress += 5;
                repaint();
                serviceRepaints();
            }

            loadProgress = 128;
            backgroundImage = Image.createImage("/title.png");
        }
        catch (Exception ex) 
        {
        }

        mode = -9;
        frameCount = 0;
        while (frameCount++ < 50) 
        {
            if (!isShown())
                continue;

            repaint();
            serviceRepaints();
        }
        
        frameCount = 0;
        mode = -7;

        while (true) 
        {
            // A hidden canvas keeps this loop spinning without drawing.
            if (!isShown())
                continue;

            if (isLeftSoftOrAltPressed())
            {
                // From entry 0, startOption changes to 0 only when it was 2. Any other entry sets
                // it to 2.
                if (menuIndex == 0)
                {
                    if (startOption == 2) 
                    {
                        startOption = 0;
                    }
                }
                else
                {
                    startOption = 2;
                }

                frameCount = 0;
                mode = -3;
                clearKeyStates();

                frameCount = 0;
                menu.start();

                while (true)
                {
                    if (!isShown())
                        continue;

                    if (isLeftSoftOrAltPressed()) 
                    {
                        menu.stop();
                        clearKeyStates();
                        frameCount = 0;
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
                menuIndex = prevIndex (1);

            if (isSlot6Pressed())
                menuIndex = nextIndex (1);
            
            clearKeyStates();
            repaint();
            serviceRepaints();
        }
    }
}
