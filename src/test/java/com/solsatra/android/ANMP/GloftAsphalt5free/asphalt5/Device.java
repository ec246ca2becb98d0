/*
 * Sets up the simulated phone the installer tests run on. It controls storage state and free
 * space, the active network, and a local GameServer serving the whole download. It launches
 * GameInstaller through the package's launcher intent. The constructor resets the static state a
 * fresh app process starts with, since tests share one JVM; close ends the installer, stops the
 * server and deletes the temporary tree. waitFor and waitForState run the main looper while
 * polling, so handler messages from the installer thread get delivered.
 */
package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5.stubs.GameServer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part, for the tests and the start: the device's storage and networks, the stand-in
 * game server on loopback, GameInstaller started from the launcher entry, and taps.
 */
class Device {
    /**
     * Path under which the server serves the download stream.
     */
    static final String PATH = "/game.zip";

    final File root;

    final File sdcard;

    GameServer server;

    /** The server's port, kept when it stops so that it comes back at the same address. */
    int port;

    ActivityController<? extends Activity> controller;

    /**
     * The launcher activity from the latest start, cast to GameInstaller.
     */
    GameInstaller installer;

    Device() throws IOException {
        this.root = Files.createTempDirectory("device").toFile();
        // named as emulated storage is (/storage/emulated/0): mounted storage need not be called sdcard
        this.sdcard = new File(this.root, "0");
        this.sdcard.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(this.sdcard.toPath());
        // Mounted with 1 << 20 free 4 KB blocks, 4 GB.
        storage(Environment.MEDIA_MOUNTED, 1 << 20);
        network(ConnectivityManager.TYPE_WIFI);
        // Files go under the emulated storage, so install and the tests use the installer's own
        // directory.
        GameInstaller.storageDir = this.sdcard + "/solsatra/games/asphalt5/";
        // Every media source reports a 1000 ms duration with no preparation delay, so MediaPlayer
        // can prepare any sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // what a new process of the app starts with
        Asphalt5.instance = null;
        GLMediaPlayer.soundPool = null;
        GLMediaPlayer.bigSounds = null;
        GameInstaller.cleanTouch();
        System.clearProperty("promo");
        serverUp();
    }

    /** Mounts or removes the storage, with that many free 4 KB blocks. */
    void storage(String state, int freeBlocks) {
        ShadowEnvironment.setExternalStorageState(state);
        // Total, free and available blocks are all set to freeBlocks.
        ShadowStatFs.registerStats(this.sdcard, freeBlocks, freeBlocks, freeBlocks);
    }

    void serverUp() throws IOException {
        // The server's stream is every listed file back to back, so its length is the sum of the
        // sizes.
        long length = IntStream.of(new GameInstaller().pvrtSizes).asLongStream().sum();
        // On the first call port is still 0; the port the server actually uses is read back below.
        this.server = new GameServer(this.port, PATH, length);
        // Both of the installer's download URLs point at this server.
        GameInstaller.motorolaUrl = GameInstaller.htcUrl = this.server.url();
        this.port = URI.create(this.server.url()).getPort();
    }

    void serverDown() {
        this.server.stop();
    }

    /** Writes the first count files of the PVRT list at their sizes. */
    void install(int count) throws IOException {
        // A GameInstaller built only for its file lists; it is never started.
        GameInstaller list = new GameInstaller();
        new File(GameInstaller.storageDir).mkdirs();
        for (int i = 0; i < count; i++) {
            try (RandomAccessFile file = new RandomAccessFile(GameInstaller.storageDir + list.pvrtFiles[i], "rw")) {
                // Each file gets its listed length; no server bytes are written.
                file.setLength(list.pvrtSizes[i]);
            }
        }
    }

    /** The active network: ConnectivityManager.TYPE_WIFI, TYPE_MOBILE, or -1 for none. */
    void network(int type) {
        // A negative type leaves no active network at all.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /** The broadcast that tells of Wi-Fi connecting or going. */
    static Intent wifiChange(boolean connected) {
        Intent change = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // No detailed state is given; only the connected or disconnected state and the Wi-Fi type
        // are set.
        return change.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /** Starts the app as the launcher does. */
    @SuppressWarnings("unchecked")
    GameInstaller start() throws ClassNotFoundException {
        // The launcher intent decides which activity runs, so the manifest's launcher entry is
        // what the tests exercise.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup takes the activity through create, start and resume.
        this.controller = Robolectric.buildActivity(activity, launch).setup();
        // The launcher activity must be GameInstaller, or this cast fails.
        this.installer = (GameInstaller) this.controller.get();
        return this.installer;
    }

    /** Starts the app and waits for the download question. */
    GameInstaller question() throws Exception {
        start();
        waitForState(GameInstaller.STATE_ASK_DOWNLOAD);
        return this.installer;
    }

    static Intent started() {
        // Takes the next started activity off Robolectric's queue, or null when none is left, so
        // each intent is seen once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Polls every 5 ms and fails with the installer's state and message once millis have
        // passed.
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; state " + this.installer.state + ": " + this.installer.statusMessage);
            }
            // Running the main looper delivers the installer thread's handler messages, such as
            // repaints.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more pass, so work posted just before the condition held also runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the state, then a frame more: the step that set it may still be writing its text. */
    void waitForState(int state) throws InterruptedException {
        waitFor(() -> this.installer.state == state, 20000);
        Thread.sleep(GameInstaller.FRAME_MS);
    }

    static void touch(Activity activity, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, with no meta state.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    void tap(int x, int y) {
        touch(this.installer, MotionEvent.ACTION_DOWN, x, y);
        touch(this.installer, MotionEvent.ACTION_UP, x, y);
    }

    /** Taps the left (first) or right (second) of two buttons. */
    void tapButton(boolean left) {
        int half = InstallerView.screenWidth / 2;
        // The buttons sit 105 px either side of the centre, 65 px below the middle. On an 800 by
        // 480 screen the left tap lands at 295, 305 and the right at 505, 305.
        tap(left ? half - 30 - 75 : half + 30 + 75, InstallerView.screenHeight / 2 + 65);
    }

    Bitmap screen() {
        return screen(this.installer.installerView);
    }

    static Bitmap screen(View view) {
        // Draws the view into an ARGB bitmap of its own size, so its pixels can be read back.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Ends the installer thread, stops the server and removes the device's files. */
    void close() throws Exception {
        if (this.installer != null && !this.installer.isFinishing()) {
            // shouldLaunch is cleared so the installer finishes without starting the game, then
            // STATE_FINISH ends its thread.
            this.installer.shouldLaunch = false;
            this.installer.state = GameInstaller.STATE_FINISH;
            waitFor(this.installer::isFinishing, 5000);
        }
        this.server.stop();
        // Reverse path order lists children before their folders, so each folder is empty when it
        // is deleted.
        try (var files = Files.walk(this.root.toPath())) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }
}
