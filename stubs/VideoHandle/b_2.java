// Stand-in for the EpMedia video library's input video (EpVideo; the library is not served):
// the edits EpEditor hands to ffmpeg.
package VideoHandle;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
    final String input;
    float cropW, cropH, cropX, cropY;
    boolean crop;
    float clipStart, clipDuration = -1;
    final List<a> draws = new ArrayList<>();

    public b_2(String inputPath) {
        this.input = inputPath;
    }

    /** Crop to width x height at (x, y), in pixels of the stored frame. */
    public b_2 c(float width, float height, float x, float y) {
        cropW = width;
        cropH = height;
        cropX = x;
        cropY = y;
        crop = true;
        return this;
    }

    /** Keep durationSec seconds from startSec. */
    public b_2 b(float startSec, float durationSec) {
        clipStart = startSec;
        clipDuration = durationSec;
        return this;
    }

    /** Draw an image over the video. */
    public b_2 a(a draw) {
        draws.add(draw);
        return this;
    }
}
