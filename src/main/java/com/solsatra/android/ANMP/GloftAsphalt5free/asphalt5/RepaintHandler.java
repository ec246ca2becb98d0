/*
 * Moves repaint requests to the main thread, where each message invalidates the installer view so
 * Android redraws it.
 */
package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Redraws the installer view on the main thread for each message that InstallerView.repaint()
 * sends from the installer thread.
 */
class RepaintHandler extends Handler {
    final InstallerView view;

    RepaintHandler(InstallerView view) {
        // Bound to the main looper whatever thread builds it, since invalidate must run on the UI
        // thread.
        super(Looper.getMainLooper());
        this.view = view;
    }

    @Override
    public void handleMessage(Message message) {
        this.view.invalidate();
    }
}
