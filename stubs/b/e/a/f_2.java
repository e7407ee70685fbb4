// Stand-in for the permission request library (not served): the interceptor of a denial.
package b.e.a;

import android.app.Activity;
import java.util.List;

public interface f_2 {
    /** A request ended with denials; without an interceptor the request answers callback.a(denied, never). */
    void d(Activity activity, List<String> all, List<String> denied, boolean never, i callback);
}
