import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Saving: the save slots, opened levels and world scores live on in the record store. */
public class SaveTest {

    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.freshPhone();
    }

    @Test
    public void aSaveSlotIsWrittenAndReadBack() {
        SaveData save = SaveData.getInstance();
        Contract slot = save.getGameRecord(2);
        assertFalse(slot.isOpen());
        slot.worldId = 2;
        slot.levelId = 3;
        slot.maxHp = 5;
        slot.hp = 4;
        slot.sp = 1;
        slot.score = 1234;
        slot.spawnX = 20;
        slot.spawnY = 11;
        slot.spawnDirection = 1;
        slot.checkpoint = 1;
        save.saveGameRecords();
        slot.copyFrom(new Contract());
        save.loadGameRecords();
        assertTrue(slot.isOpen());
        assertEquals(3, slot.levelId);
        assertEquals(4, slot.hp);
        assertEquals(1234, slot.score);
        assertEquals(11, slot.spawnY);
        assertEquals(1, slot.checkpoint);
        assertFalse(save.getGameRecord(1).isOpen());
    }

    @Test
    public void aLevelRecordKeepsItsResults() {
        SaveData save = SaveData.getInstance();
        Contract record = save.getLevelRecord(4);
        record.kills = 7;
        record.maxKills = 9;
        record.maxScore = 300;
        save.saveLevelOver();
        record.kills = 0;
        record.maxScore = 0;
        save.loadLevelOver();
        assertEquals(7, record.kills);
        assertEquals(9, record.maxKills);
        assertEquals(300, record.maxScore);
    }

    @Test
    public void anOpenedGroupStaysOpen() throws Exception {
        SaveData save = SaveData.getInstance();
        save.openSecondGroup();
        assertTrue(save.isSecondGroupOpen());
        assertTrue(save.isAnyGroupOpen());
        byte[] stored = GameUtil.loadRecord("levelOpen");
        assertEquals(GameCanvas2.getLastLevelIndex(), stored.length);
        assertEquals(1, stored[3]);
        assertEquals(0, stored[6]);
    }

    @Test
    public void aWorldScoreIsKeptPerWorld() {
        SaveData save = SaveData.getInstance();
        save.setStageOver(3, (short) 85);
        save.saveStageOver();
        save.setStageOver(3, (short) 0);
        save.loadStageOver();
        assertEquals(85, save.getStageOver(3));
    }
}
