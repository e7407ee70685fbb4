// Stand-in for IdealRecorder (not served): the recording callbacks, all answered on the main thread.
package tech.oom.idealrecorder;

public interface b_2 {
    /** Recording started. */
    void f();

    /** PCM data read (a copy), once per callback interval. */
    void c(short[] data, int readSize);

    /** Recording stopped. */
    void g();

    /** Recording or saving failed. */
    void a(String errorMessage);

    /** The WAV file is complete. */
    void b(String recordFilePath);
}
