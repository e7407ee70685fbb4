// Stand-in for the permission request library (not served): real checks (ContextCompat) and real
// requests (Fragment.requestPermissions from a headless PermissionFragment added to the activity).
package b.e.a;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class f0 {
    private final Context context;
    private final List<String> permissions = new ArrayList<>();
    private f_2 interceptor;

    private f0(Context context) { this.context = context; }

    public static boolean e(Context context, String... permissions) { return f(context, permissions); }

    public static boolean f(Context context, String[] permissions) {
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /** Opens the app's settings page. */
    public static void j(Activity activity, List<String> permissions) { activity.startActivity(settingsIntent(activity)); }

    public static void l(Fragment fragment, List<String> permissions) { fragment.startActivity(settingsIntent(fragment.requireContext())); }

    private static Intent settingsIntent(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
    }

    public static f0 n(Context context) { return new f0(context); }

    public f0 h(String[] permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public f0 b(f_2 interceptor) {
        this.interceptor = interceptor;
        return this;
    }

    /** Starts the request: already granted answers callback.b(all, true) at once. */
    public void i(i callback) {
        if (f(context, permissions.toArray(new String[0]))) {
            callback.b(new ArrayList<>(permissions), true);
            return;
        }
        Context c = context;
        while (!(c instanceof FragmentActivity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
        PermissionFragment fragment = new PermissionFragment();
        fragment.request = this;
        fragment.callback = callback;
        ((FragmentActivity) c).getSupportFragmentManager().beginTransaction()
                .add(fragment, PermissionFragment.TAG).commitAllowingStateLoss();
    }

    String[] asked() { return permissions.toArray(new String[0]); }

    f_2 interceptor() { return interceptor; }
}
