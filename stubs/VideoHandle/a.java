// Stand-in for the EpMedia video library's image overlay (EpDraw; the library is not served).
package VideoHandle;

public class a {
    final String path;
    final int x, y, width, height;
    final boolean flag;

    /** An image drawn over the video at (x, y), scaled to width x height; the flag is kept as given. */
    public a(String imagePath, int x, int y, int width, int height, boolean flag) {
        this.path = imagePath;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.flag = flag;
    }
}
