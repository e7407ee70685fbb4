// Stand-in for UpdateAppUtils (not served): a see-through screen with the update dialog; its
// update button downloads the apk (HTTP GET) into the app's external files dir (Download).
package update;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows the update dialog over a translucent theme and finishes when it closes; the update button
 * downloads the apk on a background thread into update.apk, overwritten each time, and reports the
 * outcome in the message and a toast. A forced update cannot be cancelled and stays open.
 */
public class UpdateAppActivity extends Activity {
    static final String EXTRA_URL = "url", EXTRA_TITLE = "title", EXTRA_CONTENT = "content", EXTRA_FORCE = "force", EXTRA_TOAST = "toast";
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);
        boolean force = getIntent().getBooleanExtra(EXTRA_FORCE, false);
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(getIntent().getStringExtra(EXTRA_TITLE))
                .setMessage(getIntent().getStringExtra(EXTRA_CONTENT)).setCancelable(!force)
                .setPositiveButton("立即更新", null).setOnDismissListener(d -> finish());
        if (!force) b.setNegativeButton("暂不更新", null);
        dialog = b.show();
        Button update = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        update.setOnClickListener(v -> {
            update.setEnabled(false);
            dialog.setMessage("正在下载…");
            if (getIntent().getBooleanExtra(EXTRA_TOAST, false)) Toast.makeText(this, "开始下载", Toast.LENGTH_SHORT).show();
            new Thread(() -> {
                File apk = download(getIntent().getStringExtra(EXTRA_URL));
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    update.setEnabled(true);
                    dialog.setMessage(apk != null ? "下载完成：" + apk : "下载失败，请重试");
                    Toast.makeText(this, apk != null ? "下载完成" : "下载失败", Toast.LENGTH_SHORT).show();
                    if (apk != null && !force) dialog.dismiss();
                });
            }).start();
        });
    }

    private File download(String url) {
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) dir = getCacheDir();
        dir.mkdirs();
        File apk = new File(dir, "update.apk");
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            } finally {
                c.disconnect();
            }
            return apk;
        } catch (Exception e) {
            return null;
        }
    }
}
