/**
 * What the screen hands back to the rest of the game when it was opened to pick one entry.
 */
public final class Picker {
   public static int selected;
}
