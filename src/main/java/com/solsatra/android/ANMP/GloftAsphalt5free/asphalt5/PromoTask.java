package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Loops until installer.state leaves 6, polling every 30 ms. A REPLY_OK opens promoLink
 * through a VIEW intent.
 */
class PromoTask implements Runnable {
    final GameInstaller installer;
    final Activity activity;

    PromoTask(GameInstaller gameInstaller, Activity activity) {
        this.installer = gameInstaller;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Polls the menu while the download screen is shown and opens the promo link when it is tapped
        while (this.installer.state == GameInstaller.STATE_DOWNLOADING) {
            if (this.installer.installerView.updateMenu() == GameInstaller.REPLY_OK) {
                this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GameInstaller.promoLink)));
            }
            // cleanTouch runs on every pass, tapped or not.
            GameInstaller.cleanTouch();
            // An interrupt is ignored; only a state change ends the loop.
            try {
                Thread.sleep(30);
            } catch (Exception e) {
            }
        }
    }
}
