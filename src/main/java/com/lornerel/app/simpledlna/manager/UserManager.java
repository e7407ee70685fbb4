package com.lornerel.app.simpledlna.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lornerel.app.simpledlna.App;
import com.lornerel.app.simpledlna.util.AppConfigManager;

/** Signed-in state: SharedPreferences "user", key "user_id" (String; empty or absent = signed out). */
public final class UserManager {
    private static final UserManager INSTANCE = new UserManager();

    public static UserManager getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return App.getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public boolean isLogin() {
        return !TextUtils.isEmpty(getUserId());
    }

    public String getUserId() {
        return prefs().getString("user_id", "");
    }

    /** A signed-in user's VIP state is checked with the backend. */
    public void refreshUser() {
        if (isLogin()) {
            AppConfigManager.checkUserVip();
        }
    }

    public void logout() {
        prefs().edit().remove("user_id").apply();
    }
}
