// Stand-in for the EpMedia video library's edit listener (the library is not served).
// Called on the editor's worker thread.
package VideoHandle;

public interface c_2 {
    void onSuccess();

    /** 0..1 */
    void onProgress(float progress);

    /** Failure. */
    void a();
}
