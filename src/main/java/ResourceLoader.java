import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader implements ResourceTables {

    public InputStream openStream(int id) {
        // The path comes from resourcePaths by id.
        return getClass().getResourceAsStream(resourcePaths[id]);
    }

    public static int getSize(int id) {
        return resourceSizes[id];
    }

    /**
     * Returns null when the stream cannot be opened or the image cannot be decoded.
     */
    public Image loadImage(int id) {
        InputStream in = openStream(id);
        try {
            return Image.createImage(in);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }
}
