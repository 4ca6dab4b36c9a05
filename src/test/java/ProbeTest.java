import javax.microedition.lcdui.Canvas;
import org.junit.Test;
public class ProbeTest {
    static String r(Rect b) { return "[" + b.x + "," + b.y + "," + b.width + "," + b.height + "]"; }
    static void p(String s) { GameCanvas2 g = GameCanvas2.getInstance(); 
      System.out.println(s + " st " + Game.canvas.getState() + "/" + g.getState() + (g.player == null ? "" : " pl " + g.player.getX() + "," + g.player.getY() + " hp " + g.player.getValue() + " act " + g.player.getAction())); }
    @Test
    public void probe() throws Exception {
        Game.start();
        Game.untilState(2);
        Game.press(Game.LEFT_SOFT);
        for (int i = 0; i < 400 && Game.canvas.getState() != 4; i++) { Game.frame(); if (i % 10 == 0) p("demo " + i); }
        Game.frames(25);
        Game.press(Game.RIGHT_SOFT);
        Game.untilState(5);
        Game.fire();
        p("info");
        Game.fire();
        for (int i = 0; i < 400 && Game.canvas.getState() != 4; i++) { Game.frame(); if (GameCanvas2.getInstance().getState() == 1) Game.fire(); if (i % 10 == 0) p("video " + i); }
    }
}
