import javax.microedition.lcdui.Font;

/**
 * Text laid out in the phone's font: line metrics, wrapping and the help text.
 */
public final class Text {
   public static final Font font = Font.getDefaultFont();
   public static int lineHeight = font.getHeight();
   /**
    * Half a line: text drawn from the top at y - baseline has its middle at y.
    */
   public static int baseline = lineHeight >> 1;
   public static String source = "$操作说明$方向键或2、4、6、8键移动光标，5键、确定键或左软键确认，右软键返回。$状态：查看人物的等级、生命、魔力与各项属性。$装备：为人物更换武器、防具、鞋子与饰品，等级不足的装备无法穿戴。$物品：使用药品、为人物装备或丢弃物品。$修炼：消耗精魄提升修仙境界，境界须逐级修炼。$日志：查看记下的事件。$商店：用金币购买物品，每种物品最多持有99个。";

   /**
    * Splits text into lines no wider than width; a '$' starts a new line, so a leading '$' leaves
    * the first line empty.
    */
   public static String[] wrap(String text, int width) {
      String[] lines = new String[text.length() + 1];
      int count = 0;
      StringBuffer line = new StringBuffer();

      for(int index = 0; index < text.length(); ++index) {
         char c = text.charAt(index);
         if (c == '$' || line.length() > 0 && font.stringWidth(line.toString() + c) > width) {
            lines[count++] = line.toString();
            line.setLength(0);
         }

         if (c != '$') {
            line.append(c);
         }
      }

      if (line.length() > 0) {
         lines[count++] = line.toString();
      }

      String[] wrapped = new String[count];
      System.arraycopy(lines, 0, wrapped, 0, count);
      return wrapped;
   }
}
