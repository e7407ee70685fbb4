// Stand-in for the Umeng analytics SDK (a service, not served): records the user's answer to the
// privacy policy in SharedPreferences "umeng_commonsdk", key "policy_grant_result".
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final String PREFS = "umeng_commonsdk", KEY_GRANT = "policy_grant_result";

    public static void submitPolicyGrantResult(Context context, boolean granted) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_GRANT, granted).apply();
    }
}
