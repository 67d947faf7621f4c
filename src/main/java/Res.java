import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's texts and images. The art is missing: each image is a blank placeholder of the size
 * that the screen cuts from.
 */
public final class Res {
   public static final String[] texts = {
      /* 0 */ "状态", null, "物品", "日志", "系统", "存档", "音量", "帮助", "退出", null,
      /* 10 */ null, null, null, "使用", "装备", null, "丢弃", "专用", "需要等级", "LV",
      /* 20 */ null, null, "等级", "攻击", "防御", "闪避", "暴击", "速度", "生命", "魔力",
      /* 30 */ "命中", "吸血", "未鉴定", "确定退出游戏吗？", "反伤", "是否保存进度？", "是否保存续章进度？", "存档成功", "存档失败", "购买",
      /* 40 */ "出售", "复活", "数量", "售价", "云天", "青萝", "石磊", null, null, null,
      /* 50 */ null, null, "鉴定费用", "确定鉴定吗？", "无", "属性变化", "当前", "使用后", "阵亡", null,
      /* 60 */ null, null, null, null, null, null, null, null, null, null,
      /* 70 */ null, null, null, null, null, null, null, null, null, null,
      /* 80 */ "药品", "武器", "防具", "鞋子", "饰品", "全部", null, "修炼", "精魄", null,
      /* 90 */ null, null, null, null, null, null, null, null, "选择", "药店",
      /* 100 */ "主菜单", "商店", "散人", "灵虚", "和合", "元婴", "空冥", "履霜", "渡劫", "寂灭",
      /* 110 */ "大乘", "上仙", "境界", "无"};
   /**
    * The coin.
    */
   public static final Image coin = blank(12, 12);
   /**
    * Gain, loss and no-change marks, 11x11 at x 14, 25 and 36.
    */
   public static final Image marks = blank(47, 11);
   /**
    * Glyph strips; [2] holds the 7x9 glyphs '+' at x 77, '%' at 84 and 'x' at 91.
    */
   public static final Image[] symbols = {null, null, blank(98, 9)};
   /**
    * Portrait id per member.
    */
   public static final int[] panelIds = {0, 1, 2};
   /**
    * The music volume, 0..8.
    */
   public static int volume = 4;
   /**
    * The music's volume control.
    */
   public static final VolumeControl volumeControl = new Speaker();

   static {
      applyVolume(volumeControl);
   }

   public static Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (IOException e) {
         throw new RuntimeException(path);
      }
   }

   /**
    * Applies volume to a volume control: 0..8 becomes 0..100.
    */
   public static void applyVolume(VolumeControl control) {
      control.setLevel(volume * 100 / 8);
   }

   /**
    * A transparent image: the placeholder for missing art.
    */
   static Image blank(int width, int height) {
      return Image.createRGBImage(new int[width * height], width, height, true);
   }
}
