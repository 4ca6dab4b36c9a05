import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One play record: the player's stats at a level's start or save point, and the level's best
 * results. The same class holds SaveData's per-level records and its six save slots; a slot
 * holds a save once it names a world.
 */
public class Contract {

    public byte maxHp;
    public byte hp;
    public byte sp;
    public int kills;
    public int hits;
    public int score;
    public int maxKills;
    public int maxHits;
    public int maxScore;
    /** Spawn point and facing; -1 means the level's own spawn. */
    public short spawnX = -1;
    public short spawnY = -1;
    public byte spawnDirection = -1;
    public byte checkpoint;
    public byte worldId;
    public byte levelId;

    public Contract() {
    }

    public Contract(Contract other) {
        this.copyFrom(other);
    }

    public void copyFrom(Contract o) {
        this.maxHp = o.maxHp;
        this.hp = o.hp;
        this.sp = o.sp;
        this.kills = o.kills;
        this.hits = o.hits;
        this.score = o.score;
        this.maxKills = o.maxKills;
        this.maxHits = o.maxHits;
        this.maxScore = o.maxScore;
        this.spawnX = o.spawnX;
        this.spawnY = o.spawnY;
        this.spawnDirection = o.spawnDirection;
        this.checkpoint = o.checkpoint;
        this.worldId = o.worldId;
        this.levelId = o.levelId;
    }

    /** Whether the save slot holds a save. */
    public boolean isOpen() {
        return this.worldId > 0;
    }

    public void readLevelRecord(DataInputStream dis) throws IOException {
        this.maxHp = dis.readByte();
        this.hp = dis.readByte();
        this.sp = dis.readByte();
        this.kills = dis.readInt();
        this.hits = dis.readInt();
        this.score = dis.readInt();
        this.maxKills = dis.readInt();
        this.maxHits = dis.readInt();
        this.maxScore = dis.readInt();
    }

    public void writeLevelRecord(DataOutputStream dos) throws IOException {
        dos.writeByte(this.maxHp);
        dos.writeByte(this.hp);
        dos.writeByte(this.sp);
        dos.writeInt(this.kills);
        dos.writeInt(this.hits);
        dos.writeInt(this.score);
        dos.writeInt(this.maxKills);
        dos.writeInt(this.maxHits);
        dos.writeInt(this.maxScore);
    }

    public void readGameRecord(DataInputStream dis) throws IOException {
        this.readLevelRecord(dis);
        this.spawnX = dis.readShort();
        this.spawnY = dis.readShort();
        this.spawnDirection = dis.readByte();
        this.checkpoint = dis.readByte();
        this.worldId = dis.readByte();
        this.levelId = dis.readByte();
    }

    public void writeGameRecord(DataOutputStream dos) throws IOException {
        this.writeLevelRecord(dos);
        dos.writeShort(this.spawnX);
        dos.writeShort(this.spawnY);
        dos.writeByte(this.spawnDirection);
        dos.writeByte(this.checkpoint);
        dos.writeByte(this.worldId);
        dos.writeByte(this.levelId);
    }
}
