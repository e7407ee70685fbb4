// Stand-in for IdealRecorder (not served): records 16-bit PCM from AudioRecord on a thread into a
// WAV file (the 44-byte RIFF header is fixed up on stop); callbacks are posted to the main thread.
package tech.oom.idealrecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Needs no init with a Context before use, unlike IdealRecorder, whose instance is initialised
 * with one first.
 */
public class IdealRecorder {
    private static final IdealRecorder INSTANCE = new IdealRecorder();
    private final Handler main = new Handler(Looper.getMainLooper());
    private String path;
    private RecordConfig config = new RecordConfig(1, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    private long maxMs = Integer.MAX_VALUE;
    private int intervalMs = 200;
    private b_2 callback;
    private volatile Object session; // the running recording

    public static class RecordConfig {
        final int source, sampleRate, channel, encoding;

        public RecordConfig(int source, int sampleRate, int channel, int encoding) {
            this.source = source;
            this.sampleRate = sampleRate;
            this.channel = channel;
            this.encoding = encoding;
        }

        int channels() { return channel == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1; }
    }

    public static IdealRecorder getInstance() { return INSTANCE; }

    /** The output WAV path. */
    public IdealRecorder s(String path) { this.path = path; return this; }

    public IdealRecorder r(RecordConfig config) { this.config = config; return this; }

    /** Longest recording in ms; it stops by itself after that. */
    public IdealRecorder q(int maxMs) { this.maxMs = maxMs; return this; }

    /** Interval of the data callback in ms. */
    public IdealRecorder u(int intervalMs) { this.intervalMs = Math.max(intervalMs, 10); return this; }

    public IdealRecorder t(b_2 callback) { this.callback = callback; return this; }

    /** Starts recording; false when one is running already. */
    public boolean v() {
        if (session != null) return false;
        final Object token = session = new Object();
        final String file = path;
        final RecordConfig cfg = config;
        final b_2 cb = callback;
        final long max = maxMs;
        final int interval = intervalMs;
        new Thread(() -> record(token, file, cfg, cb, max, interval), "IdealRecorder").start();
        return true;
    }

    /** Stops recording; the file is completed on the recording thread. */
    public void w() { session = null; }

    private void record(Object token, String file, RecordConfig cfg, b_2 cb, long max, int interval) {
        int channels = cfg.channels();
        int chunk = Math.max(cfg.sampleRate * channels * interval / 1000, 1);
        AudioRecord rec = null;
        boolean started = false;
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            int min = AudioRecord.getMinBufferSize(cfg.sampleRate, cfg.channel, cfg.encoding);
            rec = new AudioRecord(cfg.source, cfg.sampleRate, cfg.channel, cfg.encoding, Math.max(min, chunk * 2));
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) throw new IOException("AudioRecord not initialized");
            out.setLength(0);
            out.write(new byte[44]);
            rec.startRecording();
            started = true;
            post(cb::f);
            long t0 = System.nanoTime();
            short[] buf = new short[chunk];
            ByteBuffer bytes = ByteBuffer.allocate(chunk * 2).order(ByteOrder.LITTLE_ENDIAN);
            long samples = 0, limit = max * cfg.sampleRate * channels / 1000;
            while (session == token && samples < limit) {
                int n = rec.read(buf, 0, chunk);
                if (n < 0) throw new IOException("AudioRecord read error " + n);
                if (n == 0) continue;
                bytes.clear();
                bytes.asShortBuffer().put(buf, 0, n);
                out.write(bytes.array(), 0, n * 2);
                samples += n;
                final short[] data = Arrays.copyOf(buf, n);
                post(() -> cb.c(data, data.length));
                // a source that does not block (no device) is paced to real time
                long ahead = samples * 1000 / ((long) cfg.sampleRate * channels) - (System.nanoTime() - t0) / 1000000;
                if (ahead > 0) Thread.sleep(ahead);
            }
            rec.stop();
            out.seek(0);
            out.write(header(samples * 2, cfg.sampleRate, channels));
        } catch (Exception e) {
            final String msg = String.valueOf(e.getMessage());
            final boolean stopped = started;
            post(() -> {
                if (stopped) cb.g();
                cb.a(msg);
            });
            return;
        } finally {
            if (rec != null) rec.release();
            if (session == token) session = null;
        }
        post(() -> {
            cb.g();
            cb.b(file);
        });
    }

    private static byte[] header(long dataLen, int rate, int channels) {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt((int) (36 + dataLen)).put("WAVE".getBytes()).put("fmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
                .putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes()).putInt((int) dataLen);
        return h.array();
    }

    private void post(Runnable r) { main.post(r); }
}
