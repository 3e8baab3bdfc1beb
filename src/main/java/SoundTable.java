public class SoundTable {

    public static final int[] spriteIds = {
        150, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162 };

    public static final int[] spriteFlags = {
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
}
