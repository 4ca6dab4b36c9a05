/*
 * Draw resources loaded from the archives onto an off-screen image, then read single pixels back
 * with getRGB to check where the drawing landed, where it was clipped and how it was blended.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A translucent particle sprite drawn as MicroEmulator draws images: clipped, moved, blended. */
public class SpriteTest {

    @Test
    public void aParticleAcrossTheEdgeIsClippedTranslatedAndBlended() throws Exception {
        Emulator.start();
        AlphaSprite bubble = new XdfResourceReader("/r1", true).load("bubbleSmall.png").loadData();
        Image screen = Image.createImage(16, 16);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 16, 16);
        g.translate(4, 4);
        // Alpha is set twice; the later value, 128, is the one the pixel checks expect.
        bubble.setAlpha(0);
        bubble.setAlpha(128);
        // After translate(4, 4), a draw at -8 puts the 8 x 8 bubble at -4..3, so only screen
        // pixels 0..3 are covered and pixel (1, 1) must carry a blend of 0x80 in its low byte.
        bubble.draw(g, -8, -8, Graphics.TOP | Graphics.LEFT);
        // At 10 + 4 the bubble covers 14..21 and is cut off at the image edge, which ends at 15,
        // while pixel (6, 6) between the two draws stays black.
        bubble.draw(g, 10, 10, Graphics.TOP | Graphics.LEFT);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 1, 1, 1, 1);
        assertEquals(0x80, pixel[0] & 0xFF);
        screen.getRGB(pixel, 0, 1, 6, 6, 1, 1);
        assertEquals(0, pixel[0] & 0xFFFFFF);
        screen.getRGB(pixel, 0, 1, 15, 15, 1, 1);
        assertEquals(0x80, pixel[0] & 0xFF);
    }

    @Test
    public void aTurnedPartIsDrawnWhereItLiesAtTheClipsEdge() throws Exception {
        Game.start();
        MediaResource[] player = new XdfResourceReader("/r6", true).loadAll(new String[] {"player.png", "player.sprite"});
        TileMapRenderer sprite = new TileMapRenderer(player[0].createImage(), new SpriteDataReader(player[1]));
        Image screen = Image.createImage(176, 208);
        Graphics g = screen.getGraphics();
        // Turned a quarter, the 20 x 40 part lies 40 wide from x 40 and 20 high from y 90.
        sprite.setTileFlip(4);
        // The clip covers x 65..74 and y 92..99, inside the turned part's 40..79 by 90..109, so
        // pixel (70, 95) must show the part's 0xC0C0C0 grey.
        g.setClip(65, 92, 10, 8);
        sprite.drawCell(g, 80, 100);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 70, 95, 1, 1);
        assertEquals(0xC0C0C0, pixel[0] & 0xFFFFFF);
    }
}
