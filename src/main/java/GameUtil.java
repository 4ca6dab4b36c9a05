import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Helper class for utility functions.
 */
public abstract class GameUtil {
    /**
     * Shared random number generator for game logic.
     */
    private static Random random = new Random();

    /**
     * Stack of saved clip rectangles.
     */
    private static Vector graphicsClips = new Vector();

    /**
     * Not instantiable.
     */
    private GameUtil() {
    }

    /**
     * Integer Flooring - sort of.
     *
     * @param a  Dividend
     * @param b  Divisor
     * @return   Floored quotient.
     */
    public static int floorDiv(int a, int b) {
        // Integer flooring for divison.
        return a < 0 ? (a + 1) / b - 1 : a / b;
    }

    /**
     * Performs integer modulo
     *
     * @param a     Dividend
     * @param b     Divisor
     * @return      Modulus. 
     */
    public static int floorMod(int a, int b) {
        // Assumes b > 0; the result is always 0..b-1. Shifting by one before % and back keeps
        // multiples of b at 0: a=-3, b=3 gives 2 + (-2 % 3) = 0, and a=-5, b=3 gives 2 + (-1) = 1.
        return a < 0 ? b - 1 + (a + 1) % b : a % b;
    }

    /**
     * Calculates the integer square root.
     *
     * @param x   Radicand
     * @return    Square root.
     */
    public static long isqrt(long x) {
        // Bit-by-bit square root.
        long res = 0;
        // Starts at the highest power of four that fits in a positive long and moves down two bits
        // per round, 32 rounds in all. Returns floor(sqrt(x)), e.g. 10 gives 3; a negative x gives
        // 0.
        long one = ((long) 1) << 62; // Second-to-top bit
        while (one > 0) {
            if (x >= res + one) {
                x -= res + one;
                res = (res >> 1) + one;
            } else {
                res >>= 1;
            }
            one >>= 2;
        }
        return res;
    }

    /**
     * Calculates the integer logarithm.
     *
     * @param value  Number of which the logarithm to base 2 is taken.
     * @return       Power to raise base to.
     */
    public static int log2(int value) {
        // Zero and negatives have no base-2 logarithm and are rejected.
        if (value <= 0) {
            throw new IllegalArgumentException();
        }

        int b = 0;

        // Counts shifts until the value reaches zero, giving floor(log2): 1 gives 0, 8 gives 3, 9
        // gives 3.
        while (true) {
            value >>= 1;
            if (value == 0) {
                break;
            }
            ++b;
        }
        return b;
    }

    /**
     * Calculates the maximum in a set of integers.
     *
     * @param in  Integer array
     * @return    Largest value.
     */
    public static int max(int[] in) {
        // The array must hold at least one element; an empty array throws
        // ArrayIndexOutOfBoundsException.
        int maxValue = in[0];
        for (int i = 1; i < in.length; ++i) {
            if (in[i] > maxValue) {
                maxValue = in[i];
            }
        }
        return maxValue;
    }

    /**
     * Calculates the minimum value in a set of integers.
     *
     * @param in  Integer array
     * @return    Smallest value.
     */
    public static int min(int[] in) {
        // Same non-empty requirement as max().
        int minValue = in[0];
        for (int i = 1; i < in.length; ++i) {
            if (in[i] < minValue) {
                minValue = in[i];
            }
        }
        return minValue;
    }

    /**
     * Converts an integer into an integer array. The lowest-order digits
     * are expressed first.
     *
     * @param a  The number.
     * @return   Integer array of digits.
     */
    public static int[] digits(int a) {
        // Use digitCount to set correct size of array.
        if (a < 0) {
            // The sign is dropped before the digits are counted and extracted.
            a = -a;
        }

        // Example: 305 gives three slots filled as {5, 0, 3}; 0 gives {0}.
        int[] values = new int[digitCount(a)];

        int i;
        for (i = 0; i < values.length; ++i) {
            values[i] = a % 10; // Assign the ones first. 

            a /= 10;
            // Stops once the digits run out; the array size already matches digitCount.
            if (a <= 0) {
                break;
            }
        }
        return values;
    }

    /**
     * Gets the digit count (in base 10).
     *
     * @param a  Number to query
     * @return   Number of digits.
     */
    public static int digitCount(int a) {
        if (a < 0) {
            a = -a;
        }

        // Starts at 1 so that 0 has one digit; 9 gives 1, 10 gives 2.
        int count = 1;

        while (true) {
            a /= 10;
            if (a <= 0) {
                break;
            }
            ++count;
        }
        return count;
    }

    /**
     * Gets the next positive integer from the Random number generator.
     *
     * @return A value in the range of zero to +Integer.MAX_VALUE.
     */
    public static int nextNonNegativeInt() {
        // Shifting left then unsigned right clears the sign bit, giving 0..Integer.MAX_VALUE; e.g.
        // -1 becomes Integer.MAX_VALUE.
        return (random.nextInt() << 1) >>> 1; // ditch the sign bit.
    }

    /**
     * Returns a random integer in the range of floor (0 to bound).
     *
     * @param bound The Random number generator's floor.
     * @return A semi-random value.
     */
    public static int randomBelow(int bound) {
        // bound must be positive; 0 throws ArithmeticException. The result is 0..bound-1.
        return nextNonNegativeInt() % bound;
    }

    /**
     * Builds a random number in the range of floor and N.
     */
    public static int randomRange(int floor, int n) {
        // The result is in floor..n-1, so n must exceed floor: floor 2 and n 5 give 2, 3 or 4. n
        // equal to floor divides by zero.
        return (nextNonNegativeInt() % (n - floor)) + floor;
    }

    /**
     * Constructs a boolean value that represents whether two rectangles
     * intersect.
     *
     * @param x1  x-destination position of Rectangle #1
     * @param y1  y-destination position of Rectangle #1
     * @param w1  width of Rectangle #1
     * @param h1  height of Rectangle #1
     * @param x2  x-destination position of Rectangle #2
     * @param y2  y-destination position of Rectangle #2
     * @param w2  width of Rectangle #2
     * @param h2  height of Rectangle #2
     *
     * @return If the two rectangles overlap. Else: false.
     */
    public static boolean rectsIntersect(int x1, int y1, int w1, int h1,
                                         int x2, int y2, int w2, int h2) {
        // Comparisons are inclusive, so rectangles whose edges only touch count as intersecting:
        // x1 0 with w1 10 and x2 10 overlap.
        return y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 &&
               x2 <= x1 + w1;
    }

    /**
     * Fills boolean array with a spefic value.
     *
     * @param b boolean array
     * @param v value
     */
    public static void fillBools(boolean[] b, boolean v) {
        for (int i = b.length - 1; i >= 0; --i) {
            b[i] = v;
        }
    }

    /**
     * Fills object array with a specific value.
     *
     * @param array object array
     * @param v value
     */
    public static void fillObjects(Object[] array, Object v) {
        for (int i = array.length - 1; i >= 0; --i) {
            array[i] = v;
        }
    }

    /**
     * Loads resource into an image.
     *
     * @param resourceName The source file of the image.
     * @return The image object or null if unsuccessful.
     */
    public static Image loadImage(String resourceName) {
        // Returns null when loading fails with IOException; callers must check before drawing.
        Image returnImage = null;
        try {
            returnImage = Image.createImage(resourceName);
        } catch (IOException ioe) {
            printError(ioe);
        }
        return returnImage;
    }

    /**
     * Loads the first record from a record store.
     *
     * @param databaseName Database name.
     * @return The first record, or null if the store is empty or
     *         cannot be read.
     */
    public static byte[] loadRecord(String databaseName) {
        RecordStore database = null;
        byte[] record = null;
        try {
            // The inner finally closes the store even when reading fails; the outer catch turns
            // any failure into a null return.
            try {
                // Open the record from storage.
                database = RecordStore.openRecordStore(databaseName, true);
                // RMS record IDs start at 1; only that first record is read. The store is created
                // empty if missing, so a first run returns null.
                if (database.getNumRecords() > 0) {            // Load the record
                    record = database.getRecord(1);
                }
            } finally {
                if (database != null) {
                    database.closeRecordStore();
                    database = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return record;
    }

    /**
     * Saves data into the first record of a record store.
     *
     * @param databaseName Database name.
     * @param data The bytes to store.
     */
    public static void saveRecord(String databaseName, byte[] data) {
        try {
            RecordStore database = null;
            try {
                // Opening with create set to true makes the first save create the store.
                database = RecordStore.openRecordStore(databaseName, true);

                // Overwriting record 1 once it exists keeps repeated saves from adding records.
                // data must not be null.
                if (database.getNumRecords() > 0) {
                    database.setRecord(1, data, 0, data.length);
                } else {
                    database.addRecord(data, 0, data.length);
                }
            } finally {
                if (database != null) {
                    database.closeRecordStore();
                    database = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints the stack trace of an exception.
     *
     * @param e Exception object
     */
    public static void printError(Exception e) {
        e.printStackTrace();
    }

    /**
     * Saves the current clip rectangle on the clip stack.
     *
     * @param graphics Graphics whose clip is saved.
     */
    public static void pushClip(Graphics graphics) {
        // The clip stack is static and shared by all Graphics objects, so each pushClip must be
        // matched by one popClip in the same paint.
        Rect clip = new Rect(graphics.getClipX(), graphics.getClipY(),
                             graphics.getClipWidth(),
                             graphics.getClipHeight());
        graphicsClips.addElement(clip);
    }

    /**
     * Pops the last saved clip rectangle off the stack and applies it.
     */
    public static void popClip(Graphics graphics) {
        Rect clip;

        int c = graphicsClips.size();
        // Popping an empty stack leaves the current clip unchanged.
        if (c > 0) {
            clip = (Rect) graphicsClips.elementAt(c - 1);
            graphics.setClip(clip.x, clip.y, clip.width, clip.height);
            graphicsClips.removeElementAt(c - 1);
        }
    }
    /**
     * Draws a character with a drop shadow.
     *
     * @param g The Graphics to draw the letter on.
     * @param ch The character to draw.
     * @param x The character's horizontal position in pixels.
     * @param y The character's vertical position in pixels.
     * @param shadeColor The font face color.
     * @param dropShadowColor The drop shadow color.
     * @param anchor The justification.
     */
    public static void drawShadowChar(Graphics g, char ch, int x, int y,
                                      int shadeColor,
                                      int dropShadowColor, int anchor) {
        // Draw the drop shadow.
        int prevColor = g.getColor();
        g.setColor(dropShadowColor);
        // The shadow sits one pixel down and right and is drawn first, so the character covers it.
        g.drawChar(ch, x + 1, y + 1, anchor);

        // Draw the text itself.
        g.setColor(shadeColor);
        g.drawChar(ch, x, y, anchor);

        // Restore the old color
        g.setColor(prevColor);
    }

    /**
     * Draws a character with an outline surrounding it.
     *
     * @param g The Graphics to draw the letter on.
     * @param ch The character to draw.
     * @param x The character's horizontal position in pixels.
     * @param y The character's vertical position in pixels.
     * @param shadeColor The font face color.
     * @param outlineColor The outline shadow color.
     * @param anchor The justification.
     */
    public static void drawOutlinedChar(Graphics g, char ch, int x, int y,
                                        int shadeColor, int outlineColor,
                                        int anchor) {
        // Draw the outline.
        int prevColor = g.getColor();
        g.setColor(outlineColor);
        // The outline is the character stamped at all eight one-pixel neighbours, then the face
        // drawn once on top: nine draws per character.
        g.drawChar(ch, x - 1, y - 1, anchor);
        g.drawChar(ch, x, y - 1, anchor);
        g.drawChar(ch, x + 1, y - 1, anchor);
        g.drawChar(ch, x - 1, y, anchor);
        g.drawChar(ch, x + 1, y, anchor);
        g.drawChar(ch, x - 1, y + 1, anchor);
        g.drawChar(ch, x, y + 1, anchor);
        g.drawChar(ch, x + 1, y + 1, anchor);

        // Draw the text itself.
        g.setColor(shadeColor);
        g.drawChar(ch, x, y, anchor);

        // Restore the old color
        g.setColor(prevColor);
    }

    /**
     * Draws a character string with a drop shadow.
     *
     * @param g The Graphics to draw the letter on.
     * @param str The String to draw.
     * @param x The String horizontal position in pixels.
     * @param y The String vertical position in pixels.
     * @param shadeColor The font face color.
     * @param dropShadowColor The drop shadow color.
     * @param anchor The justification.
     */
    public static void drawShadowString(Graphics g, String str, int x, int y,
                                        int shadeColor, int dropShadowColor,
                                        int anchor) {
        // Draw the drop shadow.
        int prevColor = g.getColor();

        g.setColor(dropShadowColor);
        // Same one-pixel down-right shadow as drawShadowChar, drawn before the face.
        g.drawString(str, x + 1, y + 1, anchor);

        // Draw the text itself.
        g.setColor(shadeColor);
        g.drawString(str, x, y, anchor);

        // Restore the old color
        g.setColor(prevColor);
    }

    /**
     * Draws a character string with an outline surrounding it.
     *
     * @param g The Graphics to draw the letter on.
     * @param str The String to draw.
     * @param x The String horizontal position in pixels.
     * @param y The String vertical position in pixels.
     * @param shadeColor The font face color.
     * @param outlineColor The outline shadow color.
     * @param anchor The justification.
     */
    public static void drawOutlinedString(Graphics g, String str, int x, int y,
                                          int shadeColor,
                                          int outlineColor, int anchor) {
        // Draw the outline.
        int prevColor = g.getColor();
        g.setColor(outlineColor);
        // Nine drawString calls per string, so an outlined string costs nine plain draws.
        g.drawString(str, x - 1, y - 1, anchor);
        g.drawString(str, x, y - 1, anchor);
        g.drawString(str, x + 1, y - 1, anchor);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x - 1, y + 1, anchor);
        g.drawString(str, x, y + 1, anchor);
        g.drawString(str, x + 1, y + 1, anchor);

        // Draw the text itself.
        g.setColor(shadeColor);
        g.drawString(str, x, y, anchor);

        // Restore the old color
        g.setColor(prevColor);
    }

    /**
     * Clears the game display
     *
     * @param g the Graphics on which to operate
     */
    public static void clearScreen(Graphics g) {
        // Fills black and, like fillScreen, leaves the clip at the full screen.
        fillScreen(g, 0x00000000);
    }

    /**
     * Resets the clip to the whole screen and leaves it there along with the fill color; callers
     * that need their clip back should pushClip first.
     */
    public static void fillScreen(Graphics g, int color) {
        // Bump up clip area as far as possible to facilitate whole-screen
        // graphics calls.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(color);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Draws a crosshair at point (x,y), centered in the supplied width
     * and height.
     *
     * @param g the Graphics
     * @param x The x coordinate of the crosshair's origin
     * @param y The y coordinate of the crosshair's origin
     * @param width The crosshair's width
     * @param height The crosshair's height
     * @param color The crosshair's RGB color value
     */
    public static void drawCrosshair(Graphics g, int x, int y, int width,
                                     int height, int color) {
        // Halves round down, so widths 4 and 5 both draw a 5-pixel line from x-2 to x+2.
        int halfWidth = width >> 1;
        int halfHeight = height >> 1;

        g.setColor(color);
        g.drawLine(x - halfWidth, y, x + halfWidth, y);
        g.drawLine(x, y - halfHeight, x, y + halfHeight);
    }

    /**
     * Converts an anchored x-coordinate to the left edge of the graphic.
     *
     * @param x = anchor x-coordinate
     * @param width = target graphic width
     * @param anchorPoint = where x is in relation to the graphic
     */
    public static int alignX(int x, int width, int anchorPoint) {
        // LEFT is tested first, so it wins if several horizontal bits are set; no horizontal bit
        // counts as left.
        if ((anchorPoint & Graphics.LEFT) != 0) {
            return x;
        } else {
            if ((anchorPoint & Graphics.HCENTER) != 0) {
                return x - (width >> 1);
            } else if ((anchorPoint & Graphics.RIGHT) != 0) {
                return x - width;
            } else {
                return x;
            }
        }
    }

    /**
     * Converts an anchored y-coordinate to the top edge of the text.
     *
     * @param y = anchor y-coordinate
     * @param height = target text height
     * @param anchorPoint = where y is in relation to the text
     * @param font = font used for the baseline offset
     */
    public static int alignXFont(int y, int height, int anchorPoint, Font font) {
        // Vertical anchors resolve the same way: TOP wins, and no vertical bit counts as top.
        if ((anchorPoint & Graphics.TOP) != 0) {
            return y;
        } else {
            if ((anchorPoint & Graphics.VCENTER) != 0) {
                return y - (height >> 1);
            } else if ((anchorPoint & Graphics.BOTTOM) != 0) {
                return y - height;
            } else if ((anchorPoint & Graphics.BASELINE) != 0) {
                // BASELINE subtracts height minus the descent: with height and font height 12 and
                // baseline position 10, the descent is 2 and the top is y - 10.
                return y - (height -
                            (font.getHeight() - font.getBaselinePosition()));
            } else {
                return y;
            }
        }
    }

    /**
     * Sorts the rows of a table by one column (selection sort).
     *
     * @param values table rows
     * @param column column to sort by
     * @param ascending true for ascending order, false for descending
     * @return false if the table is null or the column is out of range
     */
    public static boolean sortRows(int[][] values, int column,
                                   boolean ascending) {
        int i, j, counter;
        int[] temp;

        if (values == null) {
            return false;
        }

        // values must have at least one row. The column is checked against row 0 only, so all rows
        // are assumed to be as long.
        int rowSize = values[0].length;

        if ((column < 0) || (column > rowSize - 1)) {
            return false;
        }

        temp = new int[rowSize];

        // Selection sort: O(n^2) comparisons and not stable, so rows with equal keys may change
        // relative order.
        for (i = 0; i < values.length - 1; i++) {
            counter = i;

            for (j = i + 1; j < values.length; j++) {
                if (ascending) {
                    if (values[counter][column] > values[j][column]) {
                        counter = j;
                    }
                } else {
                    if (values[counter][column] < values[j][column]) {
                        counter = j;
                    }
                }
            }

            // Row contents are copied element by element, so the row arrays themselves stay in
            // place. When counter equals i the swap changes nothing.
            for (j = 0; j < rowSize; j++) {
                // swap
                temp[j] = values[i][j];
                values[i][j] = values[counter][j];
                values[counter][j] = temp[j];
            }
        }
        return true;
    }

    /**
     * Binary search algorithm. Returns position where key is found
     *
     * @param array the array of integers sorted in ascending order
     * @param key the value to search for
     * @return index of key if present in array; -1 if key not present
     */
    public static int binarySearch(int[] array, int key) {
        // array must be sorted ascending; with duplicate keys any matching index may be returned.
        int lo = 0, hi = array.length - 1;
        int mid;
        int pos = -1;

        while (lo <= hi) {
            mid = (lo + hi) >> 1;
            if (array[mid] == key) {
                pos = mid;
                return pos;
            } else if (array[mid] < key) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return pos;
    }
    
}
