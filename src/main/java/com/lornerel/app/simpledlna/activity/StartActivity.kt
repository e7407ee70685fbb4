/*
 * Entry screen that keeps the system splash visible until the privacy dialog has been requested,
 * then moves on to MainActivity. installSplash must run before init, because init uses the
 * lateinit mSplashScreen. The splash condition reads keepOnScreen, which the coroutine clears
 * after showPrivacyDialog returns. Accepting the policy, or having no dialog shown, leads to
 * launchLauncher; declining finishes the activity.
 */
package com.lornerel.app.simpledlna.activity

import androidx.core.splashscreen.SplashScreen
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.splashscreen.SplashScreenViewProvider

import com.umeng.commonsdk.UMConfigure
import com.lornerel.app.simpledlna.App
import com.lornerel.app.simpledlna.R
import com.lornerel.app.simpledlna.base.BaseActivity
import com.lornerel.app.simpledlna.view.PrivacyDialog

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.startActivity

class StartActivity : BaseActivity() {
    /**
     * True holds the splash; it is cleared once and never set again.
     */
    private val keepOnScreen = AtomicBoolean(true)
    private lateinit var mCoroutineScope: CoroutineScope
    private lateinit var mSplashScreen: SplashScreen
    override fun getLayoutId(): Int = R.layout.activity_start

    override fun installSplash() {
        super.installSplash()
        mSplashScreen = installSplashScreen()
    }

    override fun init() {
        // Keep the splash screen on-screen until the ui is ready.
        mSplashScreen.setKeepOnScreenCondition(object : SplashScreen.KeepOnScreenCondition {
            override fun shouldKeepOnScreen(): Boolean {
                return keepOnScreen.get()
            }
        })
        // The scope is owned by this activity and cancelled in onDestroy.
        mCoroutineScope = CoroutineScope(Job() + Dispatchers.Main)
        // The flag is cleared once showPrivacyDialog returns on Main, which is before the user
        // answers the dialog.
        mCoroutineScope.launch(Dispatchers.IO,block = {
            withContext(Dispatchers.Main) { showPrivacyDialog() }
            keepOnScreen.compareAndSet(true,false)
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        mCoroutineScope.cancel()
    }

    private fun showPrivacyDialog(viewProvider: SplashScreenViewProvider? = null) {
        // A false result means no dialog is waiting for an answer, so the launch happens right
        // away.
        if (!PrivacyDialog.showPrivacy(this, object : PrivacyDialog.OnClickBottomListener {
            override fun onPositiveClick() {
                // viewProvider defaults to null, so these remove calls do nothing for the call in
                // init.
                viewProvider?.remove()
                launchLauncher()
            }

            override fun onNegtiveClick() {
                viewProvider?.remove()
                finish()
            }

        })) {
            viewProvider?.remove()
            launchLauncher()
        }
    }

    private fun launchLauncher() {
        // Reports that the privacy policy was granted before MainActivity opens.
        UMConfigure.submitPolicyGrantResult(App.getContext(), true)
        startActivity<MainActivity>()
        finish()
        // Passing 0 and 0 removes the transition animation between the two screens.
        overridePendingTransition(0, 0)
    }
}
