/*
 * Draws the game on a full-screen canvas from state held in GameWorld's static arrays. The
 * constructor loads packed images, fits the view size to a set of known screen sizes and builds 8-
 * and 16-pixel sprites. loadMap fills the map or background tiled layer, updateScrollLimits sets
 * the bounds, and the scroll methods clamp positions against those bounds. render paints the
 * background, the map or overlay pieces, the sprites and the labels inside the view clip, then
 * flushes. Key presses and releases go to GameWorld.recordKey, and getKeyBytes turns a key code
 * into glyph bytes.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public class GameView extends GameCanvas {
    /**
     * Raw key codes that getKeyBytes compares against.
     */
    public static int keyRight = -59;
    public static int keyUp = -60;
    public static int keyDown = -61;
    public static int keyLeft = -62;
    public static int keyFire = -11;
    public static int keySoftLeft = -1;
    public static int keySoftRight = -4;
    public static int keyClear = -26;

    public static Graphics screenGraphics;
    public static Image tilesImage;
    public static Image smallSpritesImage;
    public static Image spritesImage;
    public static Image fontImage;
    public static Image overlayImage;
    public static TiledLayer mapLayer;
    public static TiledLayer backgroundLayer;
    public static Sprite smallSprite;
    public static Sprite largeSprite;
    public static Sprite iconSprite;

    // Sprite transforms indexed by mirror flags and rotation quadrant
    public static final short[][] transformTable = {
        {0, 6, 3, 5},
        {1, 4, 2, 7},
        {2, 7, 1, 4},
        {3, 5, 0, 6}
    };

    /**
     * Set by the constructor from the canvas size; some known sizes replace them with adjusted
     * values.
     */
    public static short screenWidth = 0;
    public static short screenHeight = 0;
    /**
     * The number of 8-pixel tiles that fit across and down the view, worked out from viewWidth and
     * viewHeight.
     */
    public static byte viewColumns = 0;
    public static byte viewRows = 0;
    /**
     * The view's top-left corner and size set the clip in render; viewY + viewHeight is where the
     * band below the view begins.
     */
    protected static short viewX = 0;
    protected static short viewY = 0;
    protected static short viewWidth = 128;
    protected static short viewHeight = 128;

    /**
     * Clamp bounds written by updateScrollLimits; scrollX and scrollY are the map layer's pixel
     * offset, while layerX and layerY are the background offset.
     */
    protected static int maxScrollX;
    protected static int maxScrollY;
    protected static int scrollX;
    protected static int scrollY;
    protected static int layerX;
    protected static int layerY;

    public static boolean drawBackground = true;
    public static boolean spritesEnabled = true;
    public static boolean extraFlag = true;
    public static boolean overlayMode = false;
    /**
     * Written only by setDrawMode.
     */
    protected static byte mode = -1;

    public void clearScreen() {
        // The Graphics from the canvas is fetched once and kept in a static field, which render
        // also uses.
        if (screenGraphics == null) screenGraphics = getGraphics();
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Maps -128..-1 to 128..255, so -1 becomes 255; values from 0 up are unchanged.
     */
    protected char toUnsigned(byte b) {
        if (b < 0) return (char)(b + 256);
        return (char)b;
    }

    public void update() {}

    public GameView() {
        // false leaves key events unsuppressed, so keyPressed and keyReleased are called.
        super(false);
        setFullScreenMode(true);
        tilesImage = loadImage("/res/tiles.bin");
        spritesImage = loadImage("/res/sprites.bin");
        smallSpritesImage = loadImage("/res/sprites8.bin");
        fontImage = loadImage("/res/font.bin");
        screenWidth = (short)getWidth();
        screenHeight = (short)getHeight();
        // Each listed screen size sets the view and sometimes rewrites the screen size; 132x176
        // widens both widths to 134. Sizes not listed keep the view at 128x128.
        if(screenWidth == 176 && screenHeight == 208) { viewWidth = 176; screenHeight = 208; viewHeight = 208; }
        else if(screenWidth == 132 && screenHeight == 176) { viewWidth = 134; screenWidth = 134; viewHeight = 176; }
        else if(screenWidth == 130 && screenHeight == 130) { viewWidth = 134; screenWidth = 134; viewHeight = 128; screenHeight = 128; }
        else if(screenWidth == 120 && screenHeight == 160) { viewWidth = 120; viewHeight = 160; }
        else if(screenWidth == 128 && screenHeight == 160) { viewWidth = 128; viewHeight = 160; }
        else if(screenWidth == 128 && screenHeight == 159) { viewHeight = 160; screenHeight = 160; }
        else if(screenWidth == 176 && screenHeight == 219) { viewWidth = 176; viewHeight = 216; }
        else if(screenWidth == 176 && screenHeight == 177) { viewWidth = 176; screenHeight = 176; viewHeight = 176; }
        else if(screenWidth == 176 && screenHeight == 220) { viewWidth = 176; viewHeight = 216; }
        // For a 176x208 screen this gives 22 columns and 26 rows.
        viewColumns = (byte)(viewWidth / 8);
        viewRows = (byte)(viewHeight / 8);
        iconSprite = new Sprite(fontImage, 8, 8);
        smallSprite = new Sprite(smallSpritesImage, 8, 8);
        largeSprite = new Sprite(spritesImage, 16, 16);
    }

    public Image loadImage(String path) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream(path));
            // The stream starts with width and height as two 16-bit values, then width*height
            // 16-bit pixels; 0x1234 becomes 0x11223344.
            char w = dis.readChar(), h = dis.readChar();
            int[] pix = new int[w * h];
            for(int i = 0; i < pix.length; i++) {
                int val = dis.readUnsignedShort();
                // expand 16-bit ARGB4444 to 32-bit ARGB by duplicating each nibble
                pix[i] = (val << 16 & 0xf0000000) | (val << 12 & 0x0ff00000) | (val << 8 & 0x0000ff000) | (val << 4 & 0x000000ff0) | (val & 0x00000000f);
            }
            // The last argument keeps the alpha channel.
            return Image.createRGBImage(pix, w, h, true);
        } catch (Exception e) { return null; }
        finally { try { dis.close(); } catch (Exception e) {} }
    }

    /**
     * Bit 0x2000 adds 2 and bit 0x4000 adds 1 to the table row. Both bits are cleared before the
     * angle is wrapped to 0..359; 90, 180 and 270 pick columns 1 to 3, and any other angle column 0.
     */
    public short getTransform(int angle) {
        // For example, 0x2000 | 180 gives row 2 and column 2.
        int t = 0;
        if((angle & 0x2000) != 0) { t = 2; angle ^= 0x2000; }
        if((angle & 0x4000) != 0) { t++; angle ^= 0x4000; }
        int flag = 0;
        angle = GameWorld.mod(angle, 360);
        if(angle == 90) flag = 1;
        else if(angle == 180) flag = 2;
        else if(angle == 270) flag = 3;
        return transformTable[t][flag];
    }

    public void loadMap(int pkg, byte layer) {
        // Each map file holds six maps, one per 4-byte entry at the start of the file; pkg 8 reads
        // map1.bin at index 8.
        String file = "/res/map" + pkg / 6 + ".bin";
        int index = 4 * (pkg % 6);
        TiledLayer tl = null;
        // The target layer is cleared first, so it stays null if the file cannot be opened or read
        // before the layer is built.
        if(layer == 0) mapLayer = null; else backgroundLayer = null;
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(file));
            dis.skipBytes(index);
            // The int is an offset counted from just after itself, so the map data starts at index
            // + 4 + offset.
            dis.skipBytes(dis.readInt());
            short cols = dis.readShort(), rows = dis.readShort();
            tl = new TiledLayer(cols, rows, tilesImage, 8, 8);
            for(int r = 0; r < rows; r++) {
                for(int c = 0; c < cols; c++) {
                    // A stored 0 becomes cell 0 (empty); a stored n becomes tile n + 1, so tile 1
                    // is never placed.
                    int t = toUnsigned(dis.readByte()) + 1;
                    if(t == 1) t = 0;
                    tl.setCell(c, r, t);
                }
            }
            dis.close();
        } catch (Exception e) {}
        // If a read fails partway through the cells, the layer is still installed, with the
        // remaining cells left at 0.
        if(layer == 0) mapLayer = tl; else backgroundLayer = tl;
    }

    public static void setDrawMode(byte b) {
        // Mode 1 hides sprites; any other value shows them.
        if(b == 1) spritesEnabled = false; else spritesEnabled = true;
        mode = b;
    }

    /**
     * With a 40-column map and a 16-column view, maxScrollX is (40 - 16) * 8 - 1 = 191. A map
     * smaller than the view gives 0. Nothing changes while mapLayer is null.
     */
    public static void updateScrollLimits() {
        if(mapLayer != null) {
            maxScrollX = (mapLayer.getColumns() - viewColumns) * 8 - 1;
            maxScrollY = (mapLayer.getRows() - viewRows) * 8 - 1;
            if(maxScrollX < 0) maxScrollX = 0;
            if(maxScrollY < 0) maxScrollY = 0;
        }
    }

    protected static void scrollTo(int x, int y) {
        if(x < 0) x = 0; else if(x > maxScrollX) x = maxScrollX;
        if(y < 0) y = 0; else if(y > maxScrollY) y = maxScrollY;
        scrollX = x; scrollY = y;
        // The background offset is half the map scroll, rounded up, so x = 191 gives 96 and the
        // background moves at half speed.
        setOffset((x + 1) >> 1, (y + 1) >> 1);
    }

    /**
     * Same clamping as scrollTo, but layerX and layerY are left as they are.
     */
    protected static void setScrollClamped(int x, int y) {
        if(x < 0) x = 0; else if(x > maxScrollX) x = maxScrollX;
        if(y < 0) y = 0; else if(y > maxScrollY) y = maxScrollY;
        scrollX = x; scrollY = y;
    }

    protected static void setOffset(int x, int y) {
        layerX = x; layerY = y;
    }

    /**
     * The background is painted when drawBackground is set and the map when overlayMode is off,
     * both without a null check, so the matching layer must be loaded first.
     */
    public void render() {
        if(screenGraphics == null) screenGraphics = getGraphics();
        screenGraphics.setClip(viewX, viewY, viewWidth, viewHeight);
        if(drawBackground) {
            backgroundLayer.setPosition(-layerX, -layerY);
            backgroundLayer.paint(screenGraphics);
        } else {
            screenGraphics.setColor(0, 0, 0);
            screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        if(overlayMode) {
            if(overlayImage == null) loadOverlayImage();
            drawOverlayBlocks(screenGraphics);
        } else {
            // Releasing the overlay image here means it is loaded again the next time overlay mode
            // is turned on.
            overlayImage = null;
            mapLayer.setPosition(-scrollX, -scrollY);
            mapLayer.paint(screenGraphics);
        }
        if(spritesEnabled) drawSprites(screenGraphics);
        drawLabels(screenGraphics);
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(0);
        // Drawn after the clip is reset to the full screen, so it can reach the area below the
        // view.
        screenGraphics.drawRect(0, viewY + viewHeight, screenWidth, screenHeight);
        flushGraphics();
    }

    protected void loadOverlayImage() {
        try { overlayImage = Image.createImage("/res/lg.png"); } catch (Exception e) {}
    }

    /**
     * Each piece is a rectangle on screen showing the area of lg.png that starts at its home
     * point. With home (32,16), position (100,50) and no scroll, the image is drawn at (68,34), so
     * image pixel (32,16) lands on (100,50). Pieces lying wholly off screen are skipped.
     * Afterwards the 4-pixel band below the view is filled black, and the view clip is restored
     * for the sprites and labels.
     */
    protected void drawOverlayBlocks(Graphics g) {
        short[] aX = GameWorld.pieceX, aY = GameWorld.pieceY, w = GameWorld.pieceWidth, h = GameWorld.pieceHeight, sx = GameWorld.homeX, sy = GameWorld.homeY;
        if(aX == null) return;
        int n = aX.length;
        for(int tc = 0; tc < n; tc++) {
            int sx2 = aX[tc] - scrollX;
            int sy2 = aY[tc] - scrollY;
            if(sx2 + w[tc] > 0 && sx2 < screenWidth && sy2 + h[tc] > 0 && sy2 < screenHeight) {
                g.setClip(sx2, sy2, w[tc], h[tc]);
                g.drawImage(overlayImage, sx2 - sx[tc], sy2 - sy[tc], Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 0);
        g.fillRect(0, viewY + viewHeight, screenWidth, 4);
        g.setClip(viewX, viewY, viewWidth, viewHeight);
    }

    protected void setOverlay(boolean b) {
        overlayMode = b;
    }

    protected void drawSprites(Graphics g) {
        short[] aX = GameWorld.posX, aY = GameWorld.posY;
        byte[] frame = GameWorld.spriteFrame;
        short[] flags = GameWorld.spriteFlags;
        byte[] type = GameWorld.spriteSize;
        if(aX == null) return;
        int n = aX.length;
        for(int tc = 0; tc < n; tc++) {
            // A flags value of -1 marks an unused slot.
            if(flags[tc] == -1) continue;
            int sx = aX[tc] - scrollX, sy = aY[tc] - scrollY;
            // A size of 16 selects the 16-pixel sprite; any other size uses the 8-pixel one.
            // Sprites wholly off screen are culled.
            if(type[tc] == 16) {
                if(sx + 16 <= 0 || sx >= screenWidth || sy + 16 <= 0 || sy >= screenHeight) continue;
                // Clears bit 0x1000 in GameWorld's own array, not in a copy, before the remaining
                // bits choose the transform.
                if((flags[tc] & 0x1000) != 0) flags[tc] ^= 0x1000;
                largeSprite.setTransform(getTransform(flags[tc]));
                largeSprite.setPosition(sx, sy);
                largeSprite.setFrame(frame[tc]);
                largeSprite.paint(g);
            } else {
                if(sx + 8 <= 0 || sx >= screenWidth || sy + 8 <= 0 || sy >= screenHeight) continue;
                if((flags[tc] & 0x1000) != 0) flags[tc] ^= 0x1000;
                smallSprite.setTransform(getTransform(flags[tc]));
                smallSprite.setPosition(sx, sy);
                smallSprite.setFrame(frame[tc]);
                smallSprite.paint(g);
            }
        }
    }

    /**
     * Positions are used as they are, without subtracting the scroll, and there is no culling.
     */
    public void drawLabels(Graphics g) {
        short[] aX = GameWorld.charScreenX, aY = GameWorld.charScreenY;
        byte[] frame = GameWorld.charGlyphs;
        if(aX == null) return;
        int n = aX.length;
        for(int i = 0; i < n; i++) {
            iconSprite.setFrame(frame[i]);
            iconSprite.setPosition(aX[i], aY[i]);
            iconSprite.paint(g);
        }
    }

    /**
     * Named keys map to entries 27..36 of GameWorld.stringTable. Any other code becomes a single glyph
     * from encodeChar.
     */
    public byte[] getKeyBytes(int keyCode) {
        if(keyCode == keyUp) return GameWorld.stringTable[27];
        if(keyCode == keyRight) return GameWorld.stringTable[28];
        if(keyCode == keyDown) return GameWorld.stringTable[29];
        if(keyCode == keyLeft) return GameWorld.stringTable[30];
        if(keyCode == keyFire) return GameWorld.stringTable[31];
        if(keyCode == '#') return GameWorld.stringTable[32];
        if(keyCode == '*') return GameWorld.stringTable[33];
        if(keyCode == keySoftLeft) return GameWorld.stringTable[34];
        if(keyCode == keySoftRight) return GameWorld.stringTable[35];
        if(keyCode == keyClear) return GameWorld.stringTable[36];
        // Any other code is cast to a char, so the '5' key becomes encodeChar('5').
        return new byte[] { GameWorld.encodeChar((char)keyCode) };
    }

    /**
     * Each event passes its raw key code and a pressed or released flag.
     */
    protected void keyPressed(int keyCode) { GameWorld.recordKey(keyCode, true); }
    protected void keyReleased(int keyCode) { GameWorld.recordKey(keyCode, false); }
}
