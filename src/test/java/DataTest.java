import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped data: every archive entry, the configuration and the levels load as the game reads them. */
public class DataTest {

    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.start();
        XdfResourceReader.setForceArchive(true);
    }

    private static DataInputStream entry(String archive, String name) {
        MediaResource rc = new XdfResourceReader(archive, true).get(name);
        assertNotNull(archive + "/" + name, rc);
        return new DataInputStream(new ByteArrayInputStream(rc.getData()));
    }

    @Test
    public void everyImageAndSpriteLoads() throws Exception {
        for (int r = 1; r <= 12; r++) {
            InputStream in = getClass().getResourceAsStream("/r" + r);
            assertNotNull("/r" + r, in);
            DataInputStream archive = new DataInputStream(in);
            while (archive.available() > 0) {
                String name = archive.readUTF();
                archive.skipBytes(archive.readInt());
                MediaResource rc = new XdfResourceReader("/r" + r, false).load(name);
                if (name.endsWith(".png")) {
                    assertNotNull(name, rc.createImage());
                } else if (name.endsWith(".sprite")) {
                    SpriteDataReader sprite = new SpriteDataReader(rc);
                    assertEquals(name, 32, sprite.getFrameCount());
                    assertTrue(name, sprite.getHeight(15) >= -1);
                }
            }
        }
        for (int i = 1; i <= 2; i++) {
            assertNotNull(Image.createImage(getClass().getResourceAsStream("/logo_" + i + ".png")));
        }
    }

    @Test
    public void theConfigurationIsReadToItsEnd() throws Exception {
        DataInputStream in = config();
        assertEquals(0, in.available());
        assertEquals(3, Fighter.guardCapacity);
        assertEquals(6, MapData.getFlags(1));
    }

    /** Reads configure.cfg in GameCanvas.loadConfig's order; the game-state section is skipped. */
    private static DataInputStream config() throws Exception {
        DataInputStream in = entry("/r5", "configure.cfg");
        in.readShort();
        in.skipBytes(7);
        for (int dialogs = in.readByte(); dialogs > 0; dialogs--) {
            in.readByte();
            for (int texts = in.readByte(); texts > 0; texts--) {
                in.readUTF();
            }
        }
        Fighter.loadConfig(in);
        Monster.readTable(in);
        StageScene.loadStageData(in);
        MapData.load(in);
        Creature.loadTypeTable(in);
        return in;
    }

    @Test
    public void everyLevelReadsToItsEndAndItsExitLeadsOn() throws Exception {
        config();
        for (int i = 0; i < GameText.levelTable.length; i++) {
            byte world = GameCanvas2.getWorldIdOf(i);
            byte level = GameCanvas2.getLevelIdOf(i);
            String key = GameCanvas2.levelKey(world, level);
            assertNotNull(GameCanvas2.getLevelNameAt(world, level));
            assertNotNull(entry("/r5", "m" + key + ".map"));
            DataInputStream in = entry("/r5", "m" + key + ".gdf");
            in.readByte();
            in.readShort();
            in.readShort();
            new Fighter().readState(in);
            if (in.readBoolean()) {
                // The boss record is read behind the integrity check; the boss levels end here.
                assertEquals(4, world);
                continue;
            }
            in.skipBytes(in.readByte());
            for (int n = in.readByte(); n > 0; n--) {
                new Monster().readState(in);
            }
            in.skipBytes(in.readByte());
            SpriteActor exit = null;
            for (int group = 0; group < 19; group++) {
                for (int n = in.readByte(); n > 0; n--) {
                    SpriteActor prop = new SpriteActor();
                    prop.readFrom(in);
                    if (prop.getKind() == 14) {
                        exit = prop;
                    }
                }
            }
            for (int n = in.readByte(); n > 0; n--) {
                new Creature().readFromStream(in);
            }
            assertEquals(key, 0, in.available());
            assertNotNull(key, exit);
            assertTrue(key, GameCanvas2.findLevelIndex(exit.getTargetWorld(), exit.getTargetLevel()) >= 0);
        }
    }
}
