/**
 * Runs the owner's loading steps in updateLoading's order, raising the load progress from 0 to
 * 100 by tens between stages.
 */
class ScriptTask
implements Runnable {
    /**
     * Canvas whose loading steps run; every step goes through a static GameCanvas2 helper with
     * this canvas as its argument.
     */
    private final GameCanvas2 owner;

    ScriptTask(GameCanvas2 owner) {
        this.owner = owner;
    }

    /**
     * Runs the stages on whatever thread runs this task. Each setLoadProgress call comes after the
     * stage it reports, so a progress of 10 means the first step has returned.
     */
    public void run() {
        GameCanvas2.setLoadProgress(this.owner, (byte)0);
        GameCanvas2.runLoadHud(this.owner);
        GameCanvas2.setLoadProgress(this.owner, (byte)10);
        GameCanvas2.runLoadLevelData(this.owner);
        GameCanvas2.setLoadProgress(this.owner, (byte)20);
        // The map stage loads and then applies, with both boolean flags passed as true.
        GameCanvas2.runLoadMap(this.owner, true, true);
        GameCanvas2.runApplyMap(this.owner);
        GameCanvas2.setLoadProgress(this.owner, (byte)30);
        GameCanvas2.runLoadPlayerSprites(this.owner);
        GameCanvas2.runApplyPlayerSprites(this.owner);
        GameCanvas2.setLoadProgress(this.owner, (byte)40);
        // Boss sprites load only on boss stages.
        if (this.owner.isBossStage()) {
            GameCanvas2.runLoadBossSprites(this.owner);
            GameCanvas2.runApplyBossSprites(this.owner);
        }
        // Progress still reaches 50 on stages without a boss, so the sequence of values is the
        // same either way.
        GameCanvas2.setLoadProgress(this.owner, (byte)50);
        GameCanvas2.runLoadEnemySprites(this.owner);
        GameCanvas2.runApplyEnemySprites(this.owner);
        GameCanvas2.setLoadProgress(this.owner, (byte)60);
        GameCanvas2.runLoadPropSprites(this.owner);
        GameCanvas2.runApplyAllPropSprites(this.owner);
        GameCanvas2.setLoadProgress(this.owner, (byte)70);
        // Shot sprites have a load step but no apply step in this sequence.
        GameCanvas2.runLoadShotSprites(this.owner);
        GameCanvas2.setLoadProgress(this.owner, (byte)80);
        GameCanvas2.runLoadMarkerSprites(this.owner);
        GameCanvas2.runApplyMarkerSprites(this.owner);
        GameCanvas2.setLoadProgress(this.owner, (byte)90);
        GameCanvas2.runLoadSpriteEffects(this.owner);
        // 100 is set only after the last step returns; an exception from any step leaves progress
        // at the last value set.
        GameCanvas2.setLoadProgress(this.owner, (byte)100);
    }
}
