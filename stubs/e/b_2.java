// Stand-in for UpdateAppUtils (not served): the update dialog's options.
package e;

public class b_2 {
    boolean force, downloadToast;

    /** Forced update: the dialog cannot be cancelled and has no cancel button. */
    public b_2 p(boolean force) { this.force = force; return this; }

    /** Shows a toast when the download starts. */
    public b_2 o(boolean show) { downloadToast = show; return this; }

    public boolean isForce() { return force; }

    public boolean isDownloadToast() { return downloadToast; }
}
