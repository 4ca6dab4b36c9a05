/**
 * Runs the owner's setup steps in a fixed order, raising the state from 0 to 100 by tens between
 * stages.
 */
class ScriptTask
implements Runnable {
    private final GameCanvas2 owner;

    ScriptTask(GameCanvas2 owner) {
        this.owner = owner;
    }

    public void run() {
        this.owner.setState((byte)0);
        GameCanvas2.loadResources(this.owner);
        this.owner.setState((byte)10);
        this.owner.getMaxWorldIndex();
        this.owner.setState((byte)20);
        GameCanvas2.resetState(this.owner, true, true);
        this.owner.getWorldCount();
        this.owner.setState((byte)30);
        this.owner.updateSprites();
        this.owner.setFaceLeft();
        this.owner.setState((byte)40);
        // Boss stages then also face right, after setFaceLeft, and enter attack mode.
        if (this.owner.isBossStage()) {
            this.owner.setFaceRight();
            this.owner.setAttackMode();
        }
        this.owner.setState((byte)50);
        this.owner.setJumpMode();
        this.owner.setDashMode();
        this.owner.setState((byte)60);
        this.owner.flashOn();
        this.owner.startFlash();
        this.owner.setState((byte)70);
        this.owner.flashOff();
        this.owner.setState((byte)80);
        this.owner.setHudMode();
        this.owner.onSoundDone();
        this.owner.setState((byte)90);
        this.owner.onBossDone();
        this.owner.setState((byte)100);
    }
}
