// Stand-in for the permission request library (not served): the headless fragment that asks for
// the permissions and takes the answer in onRequestPermissionsResult.
package b.e.a;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionFragment extends Fragment {
    public static final String TAG = "b.e.a.PermissionFragment";
    public static final int REQUEST_CODE = 1025;
    f0 request;
    i callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (request == null) { // recreated without its request
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            return;
        }
        requestPermissions(request.asked(), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || request == null) return;
        Activity activity = requireActivity();
        List<String> all = new ArrayList<>(Arrays.asList(request.asked()));
        List<String> granted = new ArrayList<>(), denied = new ArrayList<>();
        boolean never = false;
        for (String p : all) {
            int k = Arrays.asList(permissions).indexOf(p);
            if (k >= 0 && k < grantResults.length && grantResults[k] == PackageManager.PERMISSION_GRANTED) granted.add(p);
            else {
                denied.add(p);
                never |= !ActivityCompat.shouldShowRequestPermissionRationale(activity, p);
            }
        }
        f_2 interceptor = request.interceptor();
        i cb = callback;
        request = null;
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        if (denied.isEmpty()) {
            cb.b(granted, true);
            return;
        }
        if (interceptor != null) interceptor.d(activity, all, denied, never, cb);
        else cb.a(denied, never);
        if (!granted.isEmpty()) cb.b(granted, false);
    }
}
