/**
 * Channel helpers for 0xAARRGGBB colours.
 */
public final class ColorUtil {

    private ColorUtil() {
    }

    public static int red(int c) {
        return (c >> 16) & 255;
    }

    public static int green(int c) {
        return (c >> 8) & 255;
    }

    public static int blue(int c) {
        return c & 255;
    }

    /** The alpha byte. */
    public static int shade(int c) {
        return (c >>> 24) & 255;
    }

    public static int compose(int r, int g, int b, int a) {
        return a << 24 | r << 16 | g << 8 | b;
    }

    /** Percent 0..100 to an alpha 0..255. */
    public static int alphaOf(int percent) {
        return percent * 255 / 100;
    }

    /** Alpha a over the colour rgb. */
    public static int blend(int a, int rgb) {
        return a << 24 | (rgb & 0xFFFFFF);
    }
}
