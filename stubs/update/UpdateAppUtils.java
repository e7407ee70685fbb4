// Stand-in for UpdateAppUtils (not served): shows the update dialog in UpdateAppActivity (declare
// it in the manifest), whose update button downloads the apk.
package update;

import android.app.Application;
import android.content.Intent;
import e.b_2;

/**
 * Collects url, title and content, then starts UpdateAppActivity as a new task from the current
 * Application, found by reflection, passing them as extras.
 */
public class UpdateAppUtils {
    private String apkUrl, title, content;
    private b_2 config = new b_2();

    public static UpdateAppUtils c() { return new UpdateAppUtils(); }

    public UpdateAppUtils a(String apkUrl) { this.apkUrl = apkUrl; return this; }

    public UpdateAppUtils m(String title) { this.title = title; return this; }

    public UpdateAppUtils k(b_2 config) { this.config = config; return this; }

    public UpdateAppUtils l(String content) { this.content = content; return this; }

    /** Shows the dialog. */
    public void j() {
        Application app;
        try {
            app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        app.startActivity(new Intent(app, UpdateAppActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(UpdateAppActivity.EXTRA_URL, apkUrl).putExtra(UpdateAppActivity.EXTRA_TITLE, title)
                .putExtra(UpdateAppActivity.EXTRA_CONTENT, content).putExtra(UpdateAppActivity.EXTRA_FORCE, config.isForce())
                .putExtra(UpdateAppActivity.EXTRA_TOAST, config.isDownloadToast()));
    }
}
