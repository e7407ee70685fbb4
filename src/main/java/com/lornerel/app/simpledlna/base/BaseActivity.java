/*
 * Base screen that runs the subclass setup hooks in a fixed order around inflating the layout,
 * sets the status-bar text colour, and offers a reusable blocking loading dialog. Back presses go
 * through doOnBackPressed() to showExitConfirmDialog(), which by default just finishes, so a
 * subclass can step in at either point.
 */
package com.lornerel.app.simpledlna.base;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.view.WindowInsetsControllerCompat;

import com.lornerel.app.simpledlna.R;

/**
 * Order of setup: installSplash, super.onCreate, beforeInit, setContentView(getLayoutId()), init,
 * onSetupReady.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected Context mContext;
    protected AppCompatActivity mActivity;
    private AppCompatDialog loadingDialog;

    protected abstract int getLayoutId();

    protected abstract void init();

    protected void installSplash() {
    }

    protected void beforeInit() {
    }

    protected void onSetupReady() {
    }

    /** true: dark status bar text (light background). */
    protected boolean isDarkStatusText() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        installSplash();
        super.onCreate(savedInstanceState);
        mContext = this;
        mActivity = this;
        // Runs after super.onCreate() so the window exists; a subclass returning false from
        // isDarkStatusText() gets light status-bar text.
        new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(isDarkStatusText());
        beforeInit();
        // init() runs after setContentView, so findViewById calls in init() see the inflated
        // layout.
        setContentView(getLayoutId());
        init();
        onSetupReady();
    }

    public void showLoading(String msg) {
        // The dialog is built once and reused; it is not cancelable, so only hideLoading() closes
        // it.
        if (loadingDialog == null) {
            loadingDialog = new AppCompatDialog(this);
            loadingDialog.setContentView(R.layout.dialog_loading);
            loadingDialog.setCancelable(false);
        }
        // A null or empty message keeps whatever text the dialog showed last.
        if (msg != null && !msg.isEmpty()) {
            ((TextView) loadingDialog.findViewById(R.id.tv_loading_msg)).setText(msg);
        }
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        doOnBackPressed();
    }

    public void doOnBackPressed() {
        showExitConfirmDialog();
    }

    public void showExitConfirmDialog() {
        finish();
    }
}
