package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** The splash and the device check, and the screens' rules: buttons, their hit boxes and the progress bar. */
public class InstallerViewTest extends OnDevice {
    static final int WHITE = 0xffffffff, LOGO = 0xffe8542a, BUTTON = 0xff8ec5ff, PRESSED = 0xffffb347, FILL = 0xff3cb043, FILL_END = 0xff1e7a24;

    @Before
    public void setUp() throws Exception {
        this.device.install(270);
    }

    @Test
    public void splashShowsTheLogoOnWhiteWhileOneStageLoadsAFrame() throws Exception {
        GameInstaller installer = this.device.start();
        this.device.waitFor(() -> installer.state == GameInstaller.STATE_SPLASH && installer.splashFrame > 0, 5000);
        Bitmap splash = this.device.screen();
        assertEquals(WHITE, splash.getPixel(5, 5));
        assertEquals(LOGO, splash.getPixel(427, 240));
        this.device.waitForState(GameInstaller.STATE_ASK_DOWNLOAD);
        assertEquals(101, installer.splashFrame);
        assertTrue(GLMediaPlayer.bigSounds[0] != null && GLMediaPlayer.sounds[1] != 0 && GLMediaPlayer.sounds[2] != 0);
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-port-mdpi")
    public void aNarrowScreenEndsTheSplashOnNotSupportedAndOkQuits() throws Exception {
        GameInstaller installer = this.device.start();
        this.device.waitFor(() -> installer.state == GameInstaller.STATE_NOT_SUPPORTED && installer.statusMessage != null, 10000);
        assertEquals(Device.text(R.string.DEVICE_NOT_SUPPORTED), installer.statusMessage);
        this.device.tap(320 / 3 * 2 - 75 - 40, 470 / 2 + 65);
        this.device.waitFor(installer::isFinishing, 5000);
        assertNull(Device.started());
    }

    @Test
    public void aTapInsideADrawnButtonAnswersAndBesideItNot() throws Exception {
        GameInstaller installer = this.device.question();
        int y = 240 + 65;
        Bitmap screen = this.device.screen();
        int right = 427 + 30;
        while (screen.getPixel(right + 1, y - 15) == BUTTON) {
            right++;
        }
        assertEquals(BUTTON, screen.getPixel(427 + 30, y - 15));
        this.device.tap(right + 2, y);
        Thread.sleep(200);
        assertEquals(GameInstaller.STATE_ASK_DOWNLOAD, installer.state);
        this.device.tap(right, y);
        this.device.waitForState(GameInstaller.STATE_CONFIRM_EXIT);
        Device.touch(installer, MotionEvent.ACTION_DOWN, right, y);
        this.device.waitFor(() -> installer.installerView.centerPressed, 2000);
        screen = this.device.screen();
        assertEquals(PRESSED, screen.getPixel(right - 5, y - 15));
        assertEquals(BUTTON, screen.getPixel(427 - 30 - 5, y - 15));
    }

    @Test
    public void theBarFillsItsShareOfTheFilesAndNeverShrinks() {
        GameInstaller installer = GameInstallerTest.created();
        InstallerView view = installer.installerView;
        view.loadStage(0);
        view.loadStage(1);
        GameInstaller.promoParts = null;
        installer.statusMessage = "";
        installer.state = GameInstaller.STATE_DOWNLOADING;
        installer.subState = 2;
        installer.len = 4;
        int[] widths = new int[4];
        for (int done : new int[] {1, 3, 2}) {
            installer.downloadIndex = done;
            Bitmap screen = Device.screen(view);
            for (int x = 0; x < 854; x++) {
                int pixel = screen.getPixel(x, 480 - 35 + 8);
                widths[done] += pixel == FILL || pixel == FILL_END ? 1 : 0;
            }
        }
        assertEquals(427 / 4, widths[1]);
        assertEquals(427 * 3 / 4, widths[3]);
        assertEquals(widths[3], widths[2]);
    }
}
