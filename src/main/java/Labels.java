/**
 * The list's entries: entry n has its title at texts[2n] and its text at texts[2n + 1].
 */
public final class Labels {
   public static final String[] texts = {
      "初入江湖", "你拜别师门，踏上了修仙之路。",
      "青萝相伴", "在山下的小镇，青萝加入了队伍。",
      "古洞探秘", "村民说后山的古洞中有妖物出没。",
      "灵石之谜", "洞中的灵石散发出奇异的光芒。",
      "石磊下落", "听说石磊被困在北方的雪山。",
      "雪山之行", "备好药品，向雪山出发。"};
}
