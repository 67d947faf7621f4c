import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in MicroEmulator's Headless and drives its frames with the keys that
 * MicroEmulator sends.
 */
final class Play {
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   static final int FIRE = -5;
   static final int OK = -6;
   static final int BACK = -7;

   /**
    * A new game, with the screen opened in mode from the main scene 10 as the rest of the game
    * opens it.
    */
   static void open(int mode) {
      if (Game.canvas == null) {
         Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
      }

      synchronized(Game.class) {
         Data.newGame();
         CultivateScreen.levelByChar = new int[]{-1, -1, -1};
         Ui.saveLocked = false;
         Game.stage = 0;
         Game.open(10);
         CultivateScreen.enter(mode);
      }
   }

   /**
    * Each key is pressed and released, then a frame runs, so every press is taken by one frame.
    */
   static void press(int... keys) {
      for(int key : keys) {
         Game.canvas.keyPressed(key);
         Game.canvas.keyReleased(key);
         Game.frame();
      }
   }

   /**
    * Holds key down for frames frames; the game's own loop runs none in between.
    */
   static void hold(int key, int frames) {
      synchronized(Game.class) {
         Game.canvas.keyPressed(key);

         for(int frame = 0; frame < frames; ++frame) {
            Game.frame();
         }

         Game.canvas.keyReleased(key);
      }
   }
}
