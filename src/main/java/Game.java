import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The game's canvas: the frame loop, the keys, the scenes and the saves. Scene 11 is the
 * cultivation screen; the other scenes belong to the rest of the game and draw nothing here.
 * Key bits: n for KEY_NUMn, 12 left, 13 right, 14 up, 15 down, 16 fire, 17 left soft key
 * (confirm), 18 right soft key (back).
 */
public final class Game extends Canvas implements Runnable {
   public static Game canvas;
   public static int currentScene;
   public static boolean flag;
   private static int flags;
   /**
    * The list's last entry; entries run from 0 to listSize.
    */
   public static int listSize = 5;
   /**
    * The help text as wrapped for the help page, and the page's number of scroll positions.
    */
   public static String[] lines;
   public static int lineCount;
   public static int stage;
   /**
    * One row per stage; column 9 is the stage that this one follows, -1 for the first.
    */
   public static final int[][] stageTable = new int[2][10];
   public static final Settings settings = new Settings();
   /**
    * Game actions -1 .. -7 (up, down, left, right, fire, left soft, right soft) as key bits.
    */
   private static final int[] actionBits = {14, 15, 12, 13, 16, 17, 18};
   private static int pending;
   private static int pressed;
   private static int held;
   private static Image buffer;

   static {
      stageTable[0][9] = -1;
   }

   public Game() {
      setFullScreenMode(true);
   }

   public void run() {
      while(true) {
         frame();

         try {
            Thread.sleep(50);
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   /**
    * One frame: the presses since the last frame are taken (a confirm or back press that
    * dismisses the message box does only that), scene 11 updates and paints, and the presses are
    * cleared.
    */
   public static synchronized void frame() {
      pressed = pending;
      pending = 0;
      if (buffer == null) {
         buffer = Image.createImage(canvas.getWidth(), canvas.getHeight());
      }

      Graphics g = buffer.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
      if (Ui.busy && isPressed(458784)) {
         Ui.busy = false;
         refresh();
      }

      if (currentScene == 11) {
         CultivateScreen.update();
         if (currentScene == 11) {
            CultivateScreen.paint(g);
         }
      }

      if (Ui.busy) {
         Ui.paintMessage(g);
      }

      pressed = 0;
      canvas.repaint();
   }

   protected void paint(Graphics g) {
      if (buffer != null) {
         g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
   }

   protected void keyPressed(int code) {
      key(code, true);
   }

   protected void keyReleased(int code) {
      key(code, false);
   }

   private static synchronized void key(int code, boolean down) {
      int bit = code >= 48 && code <= 57 ? code - 48 : code <= -1 && code >= -7 ? actionBits[-code - 1] : -1;
      if (bit > -1) {
         if (down) {
            pending |= 1 << bit;
            held |= 1 << bit;
         } else {
            held &= ~(1 << bit);
         }
      }
   }

   /**
    * True when a key of the mask was pressed since the last frame.
    */
   public static boolean isPressed(int mask) {
      return (pressed & mask) != 0;
   }

   public static boolean isHeld(int mask) {
      return (held & mask) != 0;
   }

   /**
    * Drops this frame's presses, so that the press that opened a box does not also answer it.
    */
   public static void refresh() {
      pressed = 0;
   }

   public static void open(int scene) {
      currentScene = scene;
   }

   public static void goTo(byte scene) {
      open(scene);
   }

   /**
    * What the launched scene does with the flag is outside this code.
    */
   public static void launch(int scene, boolean flag) {
      open(scene);
   }

   /**
    * Whether progress flag bit is set.
    */
   public static boolean check(int bit) {
      return (flags >> bit & 1) != 0;
   }

   /**
    * Ends a purchase that the rest of the game asked for: the screen closes back to its caller.
    */
   public static void finish() {
      CultivateScreen.closeAll();
   }

   /**
    * Opens list entry n: its text is shown in the message box.
    */
   public static void selectItem(short entry) {
      Ui.showMessage(Labels.texts[2 * entry + 1], 3085102);
   }

   /**
    * Writes the game's state (Data's and CultivateScreen.levelByChar) to the record store of the
    * stage: "xmj_l1" for stage 0, "xmj_l2" for stage 1. A failed write leaves no save, which
    * hasSave reports.
    */
   public static void saveGame() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         for(int member = 0; member < 3; ++member) {
            out.writeInt(Data.levelOf(member));
            out.writeInt(CultivateScreen.levelByChar[member]);
            write(out, Data.baseStats[member]);
            write(out, Data.current[member]);

            for(int part = 0; part < 4; ++part) {
               write(out, Data.equipTable[member][part]);
            }
         }

         for(int slot = 0; slot < Data.inventory.length; ++slot) {
            write(out, Data.inventory[slot]);
         }

         for(int slot = 0; slot <= Data.partyCount; ++slot) {
            out.writeInt(Data.partyRows[slot]);
         }

         out.writeInt(Data.coins());
         out.writeInt(Data.essence());
         store("xmj_l" + (stage + 1), bytes.toByteArray());
      } catch (IOException e) {
      } catch (RecordStoreException e) {
      }
   }

   private static void write(DataOutputStream out, short[] row) throws IOException {
      for(int column = 0; column < row.length; ++column) {
         out.writeShort(row[column]);
      }
   }

   /**
    * Replaces record store name with one holding data as its only record.
    */
   static void store(String name, byte[] data) throws RecordStoreException {
      try {
         RecordStore.deleteRecordStore(name);
      } catch (RecordStoreNotFoundException e) {
      }

      RecordStore records = RecordStore.openRecordStore(name, true);

      try {
         records.addRecord(data, 0, data.length);
      } finally {
         records.closeRecordStore();
      }
   }

   /**
    * True when record store name holds a save.
    */
   public static boolean hasSave(String name) {
      try {
         RecordStore records = RecordStore.openRecordStore(name, false);
         int count = records.getNumRecords();
         records.closeRecordStore();
         return count > 0;
      } catch (RecordStoreException e) {
         return false;
      }
   }
}
