import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A member's portrait: a sheet of six poses, one of which is drawn with its bottom centre at the
 * point it was placed on. The portrait art is missing, so the sheet is a blank placeholder.
 */
public final class Panel {
   private static final int WIDTH = 36;
   private static final int HEIGHT = 44;
   private final Image sheet = Res.blank(WIDTH * 6, HEIGHT);
   private int x;
   private int y;
   private int pose;

   /**
    * Every portrait id gets the same blank sheet until its art is there.
    */
   public static Panel of(int id) {
      return new Panel();
   }

   public void place(int x, int y, int pose) {
      this.x = x;
      this.y = y;
      this.pose = pose;
   }

   public void paint(Graphics g) {
      Ui.drawFrame(g, sheet, pose * WIDTH, 0, WIDTH, HEIGHT, 0, x - WIDTH / 2, y - HEIGHT);
   }
}
