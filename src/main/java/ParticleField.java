/*
 * Draws a field of pulsing particles that drift and turn back at the edges. The constructor seeds
 * each Counters with a random fixed-point position, speed, sprite choice and alpha. update moves
 * each particle, pulses its alpha and reverses its speed once it leaves the screen plus a 40-pixel
 * margin. draw picks one of three GameCanvas sprites and draws it at the particle's alpha. In each
 * Counters, first/second are speed, third/fourth position, fifth the sprite choice, sixth alpha
 * and seventh the alpha step.
 */
import javax.microedition.lcdui.Graphics;

public class ParticleField {

    private Counters[] particles;
    private Rect bounds;

    public ParticleField(int count){
        particles = new Counters[count];
        // The 40-pixel margin lets particles drift fully off screen before they turn.
        bounds = Rect.fromCorners(-40, -40, GameScreen.screenWidth + 40, GameScreen.screenHeight + 40);
        for(int i = 0; i < particles.length; i ++){
            particles[i] = new Counters();
            initParticle(particles[i]);

        }
    }

    public void update() {
        for(int i = 0; i < particles.length; i ++){
            moveParticle(particles[i]);
        }
    }


    public void draw(Graphics g) {
        for(int i = 0; i < particles.length; i ++){
            drawParticle(g, particles[i]);
        }

    }

    private void initParticle (Counters particle) {
        // init particle
        particle.third = (int)FixedMath.toFixed(GameUtil.randomRange(0, GameScreen.screenWidth));
        particle.fourth = (int)FixedMath.toFixed(GameUtil.randomRange(0, GameScreen.screenHeight));
        int ran = GameUtil.randomBelow(100);
        // About half the particles use sprite 1, 30% use sprite 2 and 20% use sprite 3.
        if(ran < 50){
            particle.fifth = 1;
        } else if (ran < 80) {
            particle.fifth = 2;
        } else {
            particle.fifth = 3;
        }
        long speedX = FixedMath.toFixed(GameUtil.randomRange(100, 200 + 1)) / 100;// 1 ~ 2
        long speedY = FixedMath.toFixed(GameUtil.randomRange(50, 150 + 1)) / 100;// 0.5 ~ 1.5
        speedX = (GameUtil.nextNonNegativeInt() % 2 == 0) ? speedX : -speedX;
        speedY = (GameUtil.nextNonNegativeInt() % 2 == 0) ? speedY : -speedY;
        particle.first = (int)speedX;
        particle.second = (int)speedY; // adjust speed.
        particle.sixth = GameUtil.randomRange(0, 255 + 1);// alpha init random
        particle.seventh = (GameUtil.nextNonNegativeInt() % 2 == 0) ? 5 : -5;// alpha step
    }

    private void moveParticle(Counters particle) {
        particle.third += particle.first;
        particle.fourth += particle.second; // update position.
        particle.sixth += particle.seventh; // update alpha.
        // Alpha moves between 75 and 255, and the step changes sign at either end.
        if(particle.sixth < 75) {
            particle.sixth = 75;
            particle.seventh= -particle.seventh;
        } else if (particle.sixth > 255) {
            particle.sixth = 255;
            particle.seventh = -particle.seventh;
        }
        int px = (int)FixedMath.toInt(particle.third);
        int py = (int)FixedMath.toInt(particle.fourth);
        if(!bounds.contains(px, py)) {
            // reverse speeds.
            particle.first = -particle.first;
            particle.second = -particle.second;
        }
    }

    private void drawParticle(Graphics g, Counters particle) {
        renderParticle(g, particle);
    }

    private void renderParticle(Graphics g, Counters particle) {
        AlphaSprite ai = null;
        switch(particle.fifth) {
            case 1:
                ai = GameCanvas.getInstance().menuSprites;
                break;
            case 2:
                ai = GameCanvas.getInstance().bubbleSprites;
                break;
            case 3:
                ai = GameCanvas.getInstance().bubbleSpritesB;
                break;
        }
        int px = (int)FixedMath.toInt(particle.third);
        int py = (int)FixedMath.toInt(particle.fourth);
        if(ai != null) {
            ai.setAlpha(particle.sixth);
            ai.draw(g, px, py, 3);
        }
    }


}
