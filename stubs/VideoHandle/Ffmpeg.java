// Part of the VideoHandle stand-in (the EpMedia video library is not served): runs Debian's
// ffmpeg in a child process and reads its progress.
package VideoHandle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Ffmpeg {
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private final List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-hide_banner", "-nostats", "-y", "-progress", "pipe:1"));
    private volatile Process process;
    private volatile boolean canceled;
    private String lastLine = "";

    public Ffmpeg(List<String> args) {
        cmd.addAll(args);
    }

    /** Runs to the end; progress 0..1 of durationSec (of the first input's length when <= 0). */
    public int run(double durationSec, DoubleConsumer progress) throws IOException, InterruptedException {
        synchronized (this) {
            if (canceled) return -1;
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        }
        double total = durationSec;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                Matcher m = DURATION.matcher(line);
                if (total <= 0 && m.find()) {
                    total = Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
                } else if (line.matches("out_time_us=\\d+") && total > 0) {
                    progress.accept(Math.min(1, Long.parseLong(line.substring(12)) / 1e6 / total));
                } else if (!line.contains("=")) {
                    lastLine = line;
                }
            }
        }
        return process.waitFor();
    }

    /** ffmpeg's last message line (its error on failure). */
    public String lastLine() {
        return lastLine;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public synchronized void cancel() {
        canceled = true;
        if (process != null) process.destroy();
    }
}
