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
        bubble.setAlpha(128);
        bubble.draw(g, -8, -8, Graphics.TOP | Graphics.LEFT);
        bubble.draw(g, 10, 10, Graphics.TOP | Graphics.LEFT);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 1, 1, 1, 1);
        assertEquals(0x80, pixel[0] & 0xFF);
        screen.getRGB(pixel, 0, 1, 6, 6, 1, 1);
        assertEquals(0, pixel[0] & 0xFFFFFF);
        screen.getRGB(pixel, 0, 1, 15, 15, 1, 1);
        assertEquals(0x80, pixel[0] & 0xFF);
    }
}
