// Stand-in for the videoeffect library's video composer (the library is not served): re-encodes
// a video through a filter with Debian's ffmpeg on a worker thread.
package com.marvhong.videoeffect.composer;

import com.marvhong.videoeffect.FillMode;
import com.marvhong.videoeffect.helper.a;

import java.io.IOException;
import java.util.List;

import VideoHandle.Ffmpeg;

public class g {

    /** Heard on the worker thread. */
    public interface b_2 {
        /** 0..1 */
        void a(double progress);

        /** Failure. */
        void b(Exception exception);

        /** Done. */
        void c();
    }

    private final String src;
    private final String dest;
    private FillMode fillMode = FillMode.PRESERVE_ASPECT_FIT;
    private a filter = a.a();
    private b_2 listener;
    private Ffmpeg ffmpeg;

    public g(String src, String dest) {
        this.src = src;
        this.dest = dest;
    }

    /** The output keeps the input's size, so the whole picture always fits. */
    public g z(FillMode mode) {
        fillMode = mode;
        return this;
    }

    public g A(a filter) {
        this.filter = filter;
        return this;
    }

    /** Option flags the caller turns off; this stand-in has none of them on. */
    public g H(boolean on) {
        return this;
    }

    public g B(boolean on) {
        return this;
    }

    public g C(boolean on) {
        return this;
    }

    public g G(b_2 listener) {
        this.listener = listener;
        return this;
    }

    /** Starts the work. */
    public g I() {
        Ffmpeg run = new Ffmpeg(List.of("-i", src, "-vf", filter.expression(), "-map", "0:v", "-map", "0:a?",
                "-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p", "-c:a", "copy", dest));
        ffmpeg = run;
        new Thread(() -> {
            Exception failure;
            try {
                int code = run.run(0, p -> {
                    if (listener != null) listener.a(p);
                });
                failure = code == 0 ? null : new IOException("ffmpeg exit " + code + ": " + run.lastLine());
            } catch (Exception e) {
                failure = e;
            }
            if (run.isCanceled() || listener == null) return;
            if (failure == null) listener.c();
            else listener.b(failure);
        }, "VideoComposer").start();
        return this;
    }

    /** Cancels the work; the listener hears nothing more. */
    public void y() {
        if (ffmpeg != null) ffmpeg.cancel();
    }
}
