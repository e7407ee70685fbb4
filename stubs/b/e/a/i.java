// Stand-in for the permission request library (not served): the result callback.
package b.e.a;

import java.util.List;

public interface i {
    /** Denied: never is true when a denied permission may no longer be asked for (permanent denial). */
    void a(List<String> denied, boolean never);

    /** Granted: all is true when every asked permission is granted. */
    void b(List<String> granted, boolean all);
}
