package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (README): the app under Robolectric as a user meets it, on an 854x480 landscape
 * screen unless the screen setting gives Robolectric's qualifiers for another. Settings: screen,
 * locale, promo, network (wifi, mobile, none), storage (mounted, removed, full),
 * installed (how many of the game's files are already there, or all). Standard input takes taps
 * as "x y", and "server off|on", "network wifi|mobile|none", "storage mounted|removed|full",
 * "focus off|on", "key CODE", "launcher" (starts GameInstaller again), "quit". Each screen is printed as it changes, with a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    Device device;

    Runnable release;

    long releaseAt;

    @Test
    public void run() throws Exception {
        String qualifiers = System.getProperty("screen", "");
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        Locale locale = Locale.forLanguageTag(System.getProperty("locale"));
        RuntimeEnvironment.setQualifiers("+" + locale.getLanguage() + (locale.getCountry().isEmpty() ? "" : "-r" + locale.getCountry()));
        Locale.setDefault(locale);
        String promo = System.getProperty("promo");
        this.device = new Device();
        System.setProperty("promo", promo);
        String installed = System.getProperty("installed");
        this.device.install(installed.equals("all") ? new GameInstaller().pvrtFiles.length : Integer.parseInt(installed));
        network(System.getProperty("network"));
        storage(System.getProperty("storage"));
        File screens = new File("target/screens");
        screens.mkdirs();
        LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(input::add));
        reader.setDaemon(true);
        reader.start();

        this.device.start();
        System.out.println("GameInstaller started, " + InstallerView.screenWidth + "x" + InstallerView.screenHeight + ", locale " + locale);
        String shown = "";
        GameInstaller ended = null;
        int count = 0;
        int logs = 0;
        boolean music = false;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            String line = input.poll();
            try {
                if (line != null && !command(line.trim())) {
                    break;
                }
            } catch (Exception e) {
                System.out.println("not done: " + line + ": " + e);
            }
            if (this.release != null && System.currentTimeMillis() > this.releaseAt) {
                this.release.run();
                this.release = null;
            }
            GameInstaller installer = this.device.installer;
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
                System.out.println("opened " + intent.getData());
            } else if (intent != null && intent.getComponent().getClassName().equals(Asphalt5.class.getName())) {
                if (Asphalt5.instance == null) {
                    Robolectric.buildActivity(Asphalt5.class, intent).setup();
                }
                System.out.println("the game runs: Asphalt5 shows its " + ((android.view.ViewGroup) Asphalt5.instance.findViewById(android.R.id.content)).getChildAt(0).getClass().getSimpleName());
            } else if (intent != null) {
                System.out.println("GameInstaller comes back to the front");
            }
            for (int id = 1; GLMediaPlayer.soundPool != null && id < 3; id++) {
                int resource = RuntimeEnvironment.getApplication().getResources().getIdentifier("sound_" + id, "raw", installer.getPackageName());
                if (shadowOf(GLMediaPlayer.soundPool).wasResourcePlayed(resource)) {
                    System.out.println("sound " + id + " plays");
                }
            }
            if (GLMediaPlayer.soundPool != null) {
                shadowOf(GLMediaPlayer.soundPool).clearPlayed();
            }
            if (GLMediaPlayer.bigSounds != null && GLMediaPlayer.bigSounds[0].isPlaying() != music) {
                music = !music;
                System.out.println(music ? "music plays" + (GLMediaPlayer.bigSounds[0].isLooping() ? ", looping" : "") : "music stops");
            }
            List<ShadowLog.LogItem> engine = ShadowLog.getLogsForTag("GameEngine");
            for (; logs < engine.size(); logs++) {
                System.out.println("game engine: " + engine.get(logs).msg);
            }
            if (installer.isFinishing()) {
                if (ended != installer) {
                    ended = installer;
                    System.out.println("GameInstaller ended" + (Asphalt5.instance == null ? "; no game started" : "; the game takes the taps, and \"launcher\" starts GameInstaller again"));
                }
                if (Asphalt5.instance == null || line == null && !reader.isAlive() && this.release == null) {
                    break;
                }
                Thread.sleep(20);
                continue;
            }
            InstallerView view = installer.installerView;
            if (view == null) {
                continue;
            }
            boolean buttons = Arrays.asList(GameInstaller.STATE_NO_WIFI, GameInstaller.STATE_ASK_DOWNLOAD, GameInstaller.STATE_RETRY, GameInstaller.STATE_CONFIRM_EXIT, GameInstaller.STATE_NO_STORAGE,
                    GameInstaller.STATE_NO_DATA_NET, GameInstaller.STATE_CONFIRM_3G, GameInstaller.STATE_NO_WIFI_DETECTED, GameInstaller.STATE_SEARCH_WIFI, GameInstaller.STATE_NOT_SUPPORTED).contains(installer.state);
            String screen = "state " + installer.state + ": " + installer.statusMessage + (buttons && (view.leftPressed || view.centerPressed || view.rightPressed) ? " (button pressed)" : "")
                    + (installer.state == GameInstaller.STATE_DOWNLOADING && installer.len > 0 ? " (file " + installer.downloadIndex * 4 / installer.len * 25 + "%)" : "") + (installer.inBackground ? " (in the background)" : "");
            if (!screen.equals(shown) && installer.state != GameInstaller.STATE_NONE) {
                shown = screen;
                File file = new File(screens, String.format("%03d.png", ++count));
                try (FileOutputStream out = new FileOutputStream(file)) {
                    this.device.screen().compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println(screen + " -> " + file);
            }
            Thread.sleep(5);
        }
        this.device.close();
    }

    void network(String name) {
        this.device.network(name.equals("wifi") ? ConnectivityManager.TYPE_WIFI : name.equals("mobile") ? ConnectivityManager.TYPE_MOBILE : -1);
    }

    void storage(String name) {
        this.device.storage(name.equals("removed") ? Environment.MEDIA_REMOVED : Environment.MEDIA_MOUNTED, name.equals("full") ? 10 : 1 << 20);
    }

    boolean command(String line) throws Exception {
        String[] words = line.split("\\s+");
        Activity top = Asphalt5.instance != null ? Asphalt5.instance : this.device.installer;
        switch (line) {
            case "quit":
                return false;
            case "server off":
                this.device.serverDown();
                break;
            case "server on":
                this.device.serverUp();
                break;
            case "launcher":
                this.device.start();
                break;
            case "network wifi":
            case "network mobile":
            case "network none":
                network(words[1]);
                RuntimeEnvironment.getApplication().sendBroadcast(Device.wifiChange(words[1].equals("wifi")));
                break;
            case "storage mounted":
            case "storage removed":
            case "storage full":
                storage(words[1]);
                break;
            case "focus off":
            case "focus on":
                this.device.installer.getWindow().getDecorView().dispatchWindowFocusChanged(words[1].equals("on"));
                break;
            default:
                if (words[0].equals("key")) {
                    int code = Integer.parseInt(words[1]);
                    System.out.println("key " + code + (top.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)) ? " is swallowed" : " goes on to the system"));
                } else if (words.length == 2) {
                    // the finger lifts a little later, so that a pressed button shows
                    int x = Integer.parseInt(words[0]);
                    int y = Integer.parseInt(words[1]);
                    Device.touch(top, MotionEvent.ACTION_DOWN, x, y);
                    this.release = () -> Device.touch(top, MotionEvent.ACTION_UP, x, y);
                    this.releaseAt = System.currentTimeMillis() + 150;
                } else {
                    System.out.println("not understood: " + line);
                }
        }
        return true;
    }
}
