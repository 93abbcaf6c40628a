/*
 * Shows a splash layout for three seconds and then opens WebViewActivity, or opens it at once when
 * the show_splash flag is false. A static Handler subclass holds the delayed callback. It survives
 * rotation as the retained non-configuration instance, and the new activity rebinds itself as its
 * target. Pressing back cancels the pending callback, so the web view never opens.
 */
package com.obvara.webapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class SplashActivity extends Activity implements Runnable{

    private static final long DELAY = 3000;

    private SplashLoader splash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean showSplash = getResources().getBoolean(R.bool.show_splash);
        if (!showSplash) {
            startMainActivity();
        } else {
            setContentView(R.layout.splash_screen);
            // After a configuration change the old loader is reused and only its target is
            // swapped, so the delay keeps running instead of restarting.
            if (getLastNonConfigurationInstance() != null){
                splash = (SplashLoader)getLastNonConfigurationInstance();
                splash.runnable = this;
            } else {
                splash = new SplashLoader(getMainLooper(), this);
                splash.postDelayed(DELAY);
            }
        }

    }

    @Override
    public void run() {
        // Skips the launch if the callback fires while the activity is already finishing.
        if (!isFinishing()) {
            startMainActivity();
        }
    }

    private void startMainActivity() {
            Intent intent = new Intent(this, WebViewActivity.class);
            // Zero animations on both sides of startActivity suppress the transition between the
            // splash and the web view.
            overridePendingTransition(0, 0);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
    }

    @Override
    public void onBackPressed() {
        if (splash != null) {
            splash.removeCallBacks();
            splash = null;
        }
        super.onBackPressed();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return splash;
    }

    private static class SplashLoader extends Handler implements Runnable {
        Runnable runnable;

        public SplashLoader(Looper looper, Runnable runnable) {
            super(looper);
            this.runnable = runnable;
        }

        private void postDelayed(long delay){
            postDelayed(this, delay);
        }

        private void removeCallBacks(){
            removeCallbacks(this);
            runnable = null;
        }

        @Override
        public void run() {
            // Runs the activity that holds the loader now, the new one after a configuration change.
            runnable.run();
        }
    }
}
