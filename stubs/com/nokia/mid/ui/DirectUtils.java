// Stand-in for Nokia's com.nokia.mid.ui.DirectUtils (not available): DirectGraphics on plain MIDP Graphics.
// Polygons are drawn as their bounding box, which is exact for the axis-aligned rectangles the game passes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), toTransform(manipulation), x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }

            // Outlines only the bounding box of the points, unlike Nokia's DirectGraphics, which
            // draws the polygon's own edges.
            public void drawPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
                int[] b = bounds(xs, xOff, ys, yOff, n);
                fill(g, b[0], b[1], b[2], b[1], argb);
                if (b[3] > b[1]) {
                    fill(g, b[0], b[3], b[2], b[3], argb);
                }
                if (b[3] - b[1] > 1) {
                    fill(g, b[0], b[1] + 1, b[0], b[3] - 1, argb);
                    if (b[2] > b[0]) {
                        fill(g, b[2], b[1] + 1, b[2], b[3] - 1, argb);
                    }
                }
            }

            public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
                int[] b = bounds(xs, xOff, ys, yOff, n);
                fill(g, b[0], b[1], b[2], b[3], argb);
            }
        };
    }

    /** Nokia manipulation to MIDP transform. */
    static int toTransform(int manipulation) {
        switch (manipulation) {
            case 8372: return Sprite.TRANS_MIRROR_ROT180;
            case 8192: return Sprite.TRANS_MIRROR;
            case 180: return Sprite.TRANS_ROT180;
            case 8462: return Sprite.TRANS_MIRROR_ROT270;
            case 270: return Sprite.TRANS_ROT90;
            case 90: return Sprite.TRANS_ROT270;
            case 8282: return Sprite.TRANS_MIRROR_ROT90;
            // Any manipulation not listed above is drawn untransformed in this stub, whereas
            // Nokia's class applies every flip and rotation it defines.
            default: return Sprite.TRANS_NONE;
        }
    }

    private static int[] bounds(int[] xs, int xOff, int[] ys, int yOff, int n) {
        int[] b = {xs[xOff], ys[yOff], xs[xOff], ys[yOff]};
        for (int i = 1; i < n; i++) {
            b[0] = Math.min(b[0], xs[xOff + i]);
            b[1] = Math.min(b[1], ys[yOff + i]);
            b[2] = Math.max(b[2], xs[xOff + i]);
            b[3] = Math.max(b[3], ys[yOff + i]);
        }
        return b;
    }

    /** Covers x0..x1, y0..y1 inclusive; translucent colours are blended through an alpha image. */
    private static void fill(Graphics g, int x0, int y0, int x1, int y1, int argb) {
        int w = x1 - x0 + 1;
        int h = y1 - y0 + 1;
        int alpha = argb >>> 24;
        if (alpha == 255) {
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(x0, y0, w, h);
        } else if (alpha != 0) {
            int[] pixels = new int[w * h];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = argb;
            }
            g.drawImage(Image.createRGBImage(pixels, w, h, true), x0, y0, Graphics.TOP | Graphics.LEFT);
        }
    }
}
