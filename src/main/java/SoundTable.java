public class SoundTable {

    /**
     * Parallel arrays: entry i gives a sound's resource id and its MIME type index.
     */
    public static final int[] resourceIds = {
        150, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162 };

    public static final int[] mimeTypeIndexes = {
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3 };
}
