// Stand-in for the EpMedia video library's EpEditor (the library is not served): crop, clip and
// image overlays done by Debian's ffmpeg on a worker thread.
package VideoHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EpEditor {

    /** The output file. */
    public static class b_2 {
        final String path;

        public b_2(String outputPath) {
            this.path = outputPath;
        }
    }

    /** Runs the edits of the video into the output; the listener hears on the worker thread. */
    public static void a(VideoHandle.b_2 video, b_2 output, c_2 listener) {
        List<String> args = new ArrayList<>();
        // crop values are pixels of the stored (unrotated) frame
        args.add("-noautorotate");
        if (video.clipDuration >= 0) {
            args.addAll(List.of("-ss", num(video.clipStart), "-t", num(video.clipDuration)));
        }
        args.addAll(List.of("-i", video.input));
        StringBuilder graph = new StringBuilder();
        String last = "0:v";
        if (video.crop) {
            graph.append(String.format(Locale.ROOT, "[0:v]crop=%d:%d:%d:%d[c]",
                    even(video.cropW), even(video.cropH), Math.round(video.cropX), Math.round(video.cropY)));
            last = "c";
        }
        for (int i = 0; i < video.draws.size(); i++) {
            a d = video.draws.get(i);
            args.addAll(List.of("-i", d.path));
            if (graph.length() > 0) graph.append(';');
            graph.append(String.format(Locale.ROOT, "[%d:v]scale=%d:%d[i%d];[%s][i%d]overlay=%d:%d[o%d]",
                    i + 1, d.width, d.height, i, last, i, d.x, d.y, i));
            last = "o" + i;
        }
        if (graph.length() > 0) {
            args.addAll(List.of("-filter_complex", graph.toString(), "-map", "[" + last + "]"));
        } else {
            args.addAll(List.of("-map", "0:v"));
        }
        args.addAll(List.of("-map", "0:a?", "-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p", "-c:a", "aac", output.path));
        Ffmpeg ffmpeg = new Ffmpeg(args);
        new Thread(() -> {
            boolean ok;
            try {
                ok = ffmpeg.run(video.clipDuration, p -> listener.onProgress((float) p)) == 0;
            } catch (Exception e) {
                ok = false;
            }
            if (ok) {
                listener.onProgress(1f);
                listener.onSuccess();
            } else {
                listener.a();
            }
        }, "EpEditor").start();
    }

    private static String num(float f) {
        return String.format(Locale.ROOT, "%.3f", f);
    }

    // libx264 with yuv420p takes even sizes only
    private static int even(float f) {
        return Math.round(f) & ~1;
    }
}
