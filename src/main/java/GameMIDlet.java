import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game's canvas, starts a new game, opens the cultivation screen from the
 * main scene 10 in the mode given by the JAD attribute Mode (0 when absent) and runs the frames.
 */
public final class GameMIDlet extends MIDlet {
   protected void startApp() {
      if (Game.canvas == null) {
         Game.canvas = new Game();
         Display.getDisplay(this).setCurrent(Game.canvas);
         Data.newGame();
         Game.open(10);
         String mode = getAppProperty("Mode");
         CultivateScreen.enter(mode == null ? 0 : Integer.parseInt(mode.trim()));
         new Thread(Game.canvas).start();
      }
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }
}
