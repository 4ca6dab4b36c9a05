import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The level map: tiles block movement, and the camera stays on the map and quakes. */
public class MapTest {

    private static TileMap2 map;
    private static Positionable view;

    @BeforeClass
    public static void loadMap() throws Exception {
        Emulator.start();
        MapData.load(new java.io.DataInputStream(new java.io.ByteArrayInputStream(new byte[] {3, 0, 7, 7})));
        MediaResource rc = new XdfResourceReader("/r5", true).get("m1_1.map");
        map = new TileMap2(16, 16);
        view = new Positionable(0, 0, 176, 208);
        map.setViewport(view);
        map.setTiles(null, MapDataReader.read(rc)[0]);
    }

    @Test
    public void wallsAndFloorsStopABox() {
        assertEquals(6, map.tileFlags(0, 5, 6));
        assertEquals(0, map.tileFlags(5, 5, 6));
        assertEquals(0, map.tileFlags(-1, 5, 6));
        // A box at x 20 moving 20 left meets the wall column ending at x 16.
        assertEquals(-4, Mover.slideX(new Rect(20, 150, 10, 20), -20, map, 6, false));
        // A box whose bottom is at 190 falling 20 lands on the floor at 192.
        assertEquals(2, Mover.slideY(new Rect(40, 170, 10, 20), 20, map, 6, true));
        assertEquals(5, Mover.slideX(new Rect(40, 150, 10, 20), 5, map, 6, true));
    }

    @Test
    public void theCameraStaysOnTheMap() {
        view.jumpTo(1000, -50);
        map.updateScroll();
        assertEquals(640 - 176, view.getWorldX());
        assertEquals(0, view.getWorldY());
        view.follow(0, 0);
        assertEquals(464 - 116, view.getWorldX());
        assertEquals(40, view.toScreenX(40 + view.getWorldX()));
    }

    @Test
    public void aQuakeShakesTheViewAndEnds() {
        view.jumpTo(100, 10);
        Oscillator quake = Oscillator.create(view);
        quake.start();
        boolean moved = false;
        for (int i = 0; i < Oscillator.getDuration(); i++) {
            quake.update();
            moved |= view.getWorldY() != 10;
        }
        assertEquals(true, moved);
        assertEquals(10, view.getWorldY());
        assertEquals(100, view.getWorldX());
    }
}
