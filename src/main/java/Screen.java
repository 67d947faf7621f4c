import javax.microedition.lcdui.Graphics;

/**
 * The 240x320 play area on the game's canvas.
 */
public final class Screen {
   public static int centerX() {
      return Game.canvas.getWidth() - 240 >> 1;
   }

   public static int centerY() {
      return Game.canvas.getHeight() - 320 >> 1;
   }

   public static void drawBackground(Graphics g, int x, int y) {
      g.setColor(0x102030);
      g.fillRect(x, y, 240, 320);
   }
}
