import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing for the game's menus, and its message box. Box styles: 0 light (selected), 2 dark,
 * 6 portrait frame, 7 inactive tab. Numbers and texts are drawn with the phone's font.
 */
public final class Ui {
   /**
    * Set while a message is shown; nothing else takes keys until it is dismissed.
    */
   public static boolean busy;
   /**
    * Set by the rest of the game where it refuses saving.
    */
   public static boolean saveLocked;
   static String message;
   private static String[] messageLines;
   private static int messageColour;
   private static final int[] fills = {0xe8d8a8, 0xe8d8a8, 0x3a2a20, 0x3a2a20, 0x3a2a20, 0x3a2a20, 0x201810, 0xb0a080};
   private static final int[] edges = {0x8a6a3a, 0x8a6a3a, 0xa08050, 0xa08050, 0xa08050, 0xa08050, 0xc8a050, 0x5a4a3a};
   private static final Font digitFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

   /**
    * MIDP's drawString refuses VCENTER, so a VCENTER anchor is turned into TOP here with the text
    * moved up by half its height.
    */
   public static void drawText(Graphics g, String text, int x, int y, int colour, int anchor) {
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= Text.font.getHeight() >> 1;
         anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
      }

      g.setColor(colour);
      g.setFont(Text.font);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Draws value in 6-pixel digit cells and returns the number of cells used. sheet and gap pick
    * the digit art, which is missing; the phone's font draws the digits.
    */
   public static int drawDigits(Graphics g, int value, int x, int y, int sheet, int gap, int anchor) {
      String digits = String.valueOf(value);
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= digits.length() * 3;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= digits.length() * 6;
      }

      if ((anchor & Graphics.BOTTOM) != 0) {
         y -= digitFont.getHeight();
      }

      g.setColor(0x2f132e);
      g.setFont(digitFont);

      for(int cell = 0; cell < digits.length(); ++cell) {
         g.drawChar(digits.charAt(cell), x + cell * 6 + 3, y, Graphics.TOP | Graphics.HCENTER);
      }

      return digits.length();
   }

   public static void drawBox(Graphics g, int x, int y, int width, int height, int style) {
      g.setColor(fills[style]);
      g.fillRect(x, y, width, height);
      g.setColor(edges[style]);
      g.drawRect(x, y, width - 1, height - 1);
   }

   public static void drawPanel(Graphics g, int x, int y, int width, int height, int style) {
      drawBox(g, x, y, width, height, style);
      g.drawRect(x + 2, y + 2, width - 5, height - 5);
   }

   /**
    * phase 0 or -1: the frame grows by a pixel on the second phase, so it pulses.
    */
   public static void drawCursor(Graphics g, int x, int y, int width, int height, int phase) {
      g.setColor(0xff6000);
      g.drawRect(x + phase, y + phase, width - 1 - 2 * phase, height - 1 - 2 * phase);
      g.drawRect(x + phase + 1, y + phase + 1, width - 3 - 2 * phase, height - 3 - 2 * phase);
   }

   /**
    * Arrows 10 pixels high from y on both sides of x .. x + width, moved out by phase. Every
    * pointer of the screen passes flag false.
    */
   public static void drawPointer(Graphics g, int x, int y, int width, int phase, boolean flag) {
      g.setColor(0xff6000);
      g.fillTriangle(x - 2 - phase, y, x - 2 - phase, y + 10, x - 7 - phase, y + 5);
      g.fillTriangle(x + width + 2 + phase, y, x + width + 2 + phase, y + 10, x + width + 7 + phase, y + 5);
   }

   public static void drawScrollBar(Graphics g, int x, int y, int height, int count, int index) {
      g.setColor(0x806040);
      g.fillRect(x + 2, y, 1, height);
      if (count > 1) {
         int thumb = height / count < 8 ? 8 : height / count;
         g.setColor(0xff6000);
         g.fillRect(x, y + index * (height - thumb) / (count - 1), 5, thumb);
      }
   }

   public static void drawBar(Graphics g, int x, int y, int width, int height, int colour) {
      g.setColor(colour);
      g.fillRect(x, y, width, height);
      g.setColor(0x8a6a3a);
      g.drawRect(x, y, width - 1, height - 1);
   }

   public static void drawFrame(Graphics g, Image image, int sx, int sy, int width, int height, int transform, int x, int y) {
      g.drawRegion(image, sx, sy, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public static void drawImage(Graphics g, Image image, int transform, int x, int y, int anchor) {
      g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
   }

   /**
    * The member's current and maximum HP (and below it MP), each value right-aligned in a field
    * of width after its label.
    */
   public static void drawNumber(Graphics g, int x, int y, int member, int width, int colour, boolean hp, boolean mp) {
      for(int stat = 2; stat < 4; ++stat) {
         if (stat == 2 ? hp : mp) {
            drawText(g, Res.texts[Data.statIds[stat]], x, y, colour, 20);
            drawText(g, Data.current[member][stat] + "/" + Data.maxStats[member][stat], x + 24 + width, y, colour, 24);
            y += 20;
         }
      }
   }

   /**
    * A bar of width showing value out of the member's maximum HP (kind 0) or MP (kind 1), with
    * the value after it.
    */
   public static void drawNumberBar(Graphics g, int x, int y, int member, int value, int width, int kind) {
      int max = Data.maxStats[member][2 + kind];
      int filled = max > 0 ? value * width / max : 0;
      g.setColor(kind == 0 ? 0xd03030 : 0x3050d0);
      g.fillRect(x, y + 3, filled > width ? width : filled, 6);
      g.setColor(0x8a6a3a);
      g.drawRect(x, y + 3, width, 6);
      drawDigits(g, value, x + width + 4, y + 1, 2, 2, 0);
   }

   public static void drawLevel(Graphics g, int x, int y, int member) {
      drawDigits(g, Data.levelOf(member), x, y + 2, 2, 2, 0);
   }

   /**
    * The content area under the tab bar: fill paints it over, frame draws its edge.
    */
   public static void clear(Graphics g, boolean fill, boolean frame) {
      if (fill) {
         g.setColor(0x2a1e18);
         g.fillRect(34, 80, 172, 182);
      }

      if (frame) {
         g.setColor(0xa08050);
         g.drawRect(34, 80, 171, 181);
      }
   }

   /**
    * Rules between the six lines of the help text.
    */
   public static void drawDivider(Graphics g) {
      g.setColor(0x5a4a3a);

      for(int line = 1; line < 6; ++line) {
         g.fillRect(40, 84 + line * 24, 146, 1);
      }
   }

   /**
    * The menu window behind the tab bar and the content area.
    */
   public static void drawLayer(Graphics g) {
      drawPanel(g, 26, 50, 188, 218, 2);
   }

   public static void drawBanner(Graphics g, int x, int y) {
      g.setColor(0xa08050);
      g.fillRect(x, y, 240, 2);
      g.fillRect(x, y + 46, 240, 2);
   }

   public static void drawHud(Graphics g) {
      g.setColor(0x201810);
      g.fillRect(0, 0, 240, 44);
      g.setColor(0xc8a050);
      g.fillRect(0, 44, 240, 2);
   }

   /**
    * The soft key labels.
    */
   public static void drawFooter(Graphics g) {
      drawText(g, "确定", 4, 318, 0xece9b1, Graphics.BOTTOM | Graphics.LEFT);
      drawText(g, "返回", 236, 318, 0xece9b1, Graphics.BOTTOM | Graphics.RIGHT);
   }

   public static void showMessage(String text, int colour) {
      message = text;
      messageLines = Text.wrap(text, 140);
      messageColour = colour;
      busy = true;
   }

   /**
    * Draws the message shown; the game's frame calls it while busy is set.
    */
   public static void paintMessage(Graphics g) {
      int height = messageLines.length * Text.lineHeight + 16;
      drawBox(g, 42, 160 - height / 2, 156, height, 0);

      for(int line = 0; line < messageLines.length; ++line) {
         drawText(g, messageLines[line], 120, 168 - height / 2 + line * Text.lineHeight, messageColour, Graphics.TOP | Graphics.HCENTER);
      }
   }
}
