/*
 * Checks the installer end to end against GameServer. It covers what happens with all files
 * present, which files are downloaded and where their bytes come from, storage and server failures
 * with their retry and cancel buttons, and the promo line with or without a link. Each test shapes
 * the device through Device before starting the installer, then steps it with taps and waits on
 * its state.
 */
package com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import com.solsatra.android.ANMP.GloftAsphalt5free.asphalt5.stubs.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** Already installed, storage, download, download error, promo. */
public class DownloadTest extends OnDevice {
    /**
     * Used only for its file names and sizes.
     */
    GameInstaller list = new GameInstaller();

    File file(int index) {
        return new File(GameInstaller.storageDir + this.list.pvrtFiles[index]);
    }

    /** The file holds the server's bytes at its offset in the stream. */
    void assertDownloaded(int index) throws Exception {
        byte[] data = Files.readAllBytes(file(index).toPath());
        // The server sends the files back to back, so file index starts after the sizes of all
        // files before it.
        long offset = Arrays.stream(this.list.pvrtSizes, 0, index).asLongStream().sum();
        assertEquals(this.list.pvrtSizes[index], data.length);
        for (int i = 0; i < data.length; i++) {
            // byteAt gives the stream's byte at an absolute offset, so each file must hold exactly
            // its own slice.
            assertEquals(GameServer.byteAt(offset + i), data[i]);
        }
    }

    void assertQuitWithoutGame(GameInstaller installer) throws Exception {
        this.device.waitFor(installer::isFinishing, 5000);
        // No activity was started, so the game never launched.
        assertNull(Device.started());
    }

    @Test
    public void everyFilePresentLaunchesTheGameWithNoMenu() throws Exception {
        this.device.install(278);
        GameInstaller installer = this.device.start();
        this.device.waitFor(installer::isFinishing, 10000);
        assertEquals(Asphalt5.class.getName(), Device.started().getComponent().getClassName());
        // splashFrame is still 0: the installer showed no menu before launching.
        assertEquals(0, installer.splashFrame);
    }

    @Test
    public void downloadsExactlyTheMissingFilesThenATapLaunchesTheGame() throws Exception {
        this.device.install(278);
        // Files 1, 100 and 277 go missing, the last being the end of the list.
        file(1).delete();
        file(100).delete();
        file(277).delete();
        GameInstaller installer = this.device.question();
        this.device.tapButton(true);
        this.device.waitForState(GameInstaller.STATE_DOWNLOADING);
        // The expected size is the missing bytes in thousands, rounded down by integer division.
        String size = (576 + this.list.pvrtSizes[100] + 3200) / 1000 + "KB";
        // % takes the size and @ the network name.
        assertEquals(Device.text(R.string.DOWNLOADING).replace("%", size).replace("@", "Wi-Fi"), installer.statusMessage);
        this.device.waitForState(GameInstaller.STATE_DOWNLOAD_SUCCESS);
        assertEquals(Device.text(R.string.DOWNLOADING_DOWNLOAD_SUCCES), installer.statusMessage);
        assertDownloaded(1);
        assertDownloaded(100);
        assertDownloaded(277);
        // File 0 was present, so it must be left as it was rather than refilled with server bytes.
        assertEquals(0, Files.readAllBytes(file(0).toPath())[1]);
        this.device.tap(10, 10);
        this.device.waitFor(installer::isFinishing, 5000);
        assertEquals(Asphalt5.class.getName(), Device.started().getComponent().getClassName());
    }

    @Test
    public void noStorageShowsTheMegabytesNeededAndRetryGoesOnOnceMounted() throws Exception {
        this.device.storage(Environment.MEDIA_REMOVED, 1 << 20);
        GameInstaller installer = this.device.start();
        this.device.waitForState(GameInstaller.STATE_NO_STORAGE);
        // $ is replaced by the megabytes needed, 98 here.
        assertEquals(Device.text(R.string.DOWNLOAD_NO_EXTERNAL_STORAGE).replace("$", "98"), installer.statusMessage);
        this.device.tapButton(true);
        // A retry while storage is still removed must leave the installer on the same screen.
        Thread.sleep(200);
        assertEquals(GameInstaller.STATE_NO_STORAGE, installer.state);
        this.device.storage(Environment.MEDIA_MOUNTED, 1 << 20);
        this.device.tapButton(true);
        this.device.waitForState(GameInstaller.STATE_ASK_DOWNLOAD);
    }

    @Test
    public void tooLittleSpaceThenCancelQuits() throws Exception {
        // 10 free blocks, 40 KB, is too little for the download.
        this.device.storage(Environment.MEDIA_MOUNTED, 10);
        GameInstaller installer = this.device.start();
        this.device.waitForState(GameInstaller.STATE_NO_STORAGE);
        // The right button cancels.
        this.device.tapButton(false);
        assertQuitWithoutGame(installer);
    }

    @Test
    public void lostServerShowsNoNetworkAndRetryDownloadsFromTheStreamStartOnceBack() throws Exception {
        this.device.install(278);
        // Files 2 to 89 go missing, a run long enough to stop the server partway through.
        for (int i = 2; i < 90; i++) {
            file(i).delete();
        }
        GameInstaller installer = this.device.question();
        this.device.tapButton(true);
        // Waits for downloadIndex to move off 0, so the server goes down during the download.
        this.device.waitFor(() -> installer.downloadIndex > 0, 10000);
        this.device.serverDown();
        this.device.waitForState(GameInstaller.STATE_RETRY);
        assertEquals(Device.text(R.string.DOWNLOAD_NO_NETWORK), installer.statusMessage);
        // Back on the same port, as the installer still holds the old URL.
        this.device.serverUp();
        this.device.tapButton(true);
        this.device.waitForState(GameInstaller.STATE_DOWNLOAD_SUCCESS);
        // The last missing file must still hold the right slice after the restart.
        assertDownloaded(89);
    }

    @Test
    public void wrongPathShowsTheRetryQuestionAndTheSecondButtonQuits() throws Exception {
        // The server has nothing at this path, so the download fails with a missing-file error.
        GameInstaller.motorolaUrl += ".missing";
        // Only the last file is missing.
        this.device.install(277);
        GameInstaller installer = this.device.question();
        this.device.tapButton(true);
        this.device.waitForState(GameInstaller.STATE_RETRY);
        assertEquals(Device.text(R.string.DOWNLOADING_ERROR_RETRY), installer.statusMessage);
        this.device.tapButton(false);
        assertQuitWithoutGame(installer);
    }

    boolean promoTaskRuns() {
        // Looks for any live thread whose stack holds a class whose name ends in PromoTask.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().endsWith("PromoTask")));
    }

    @Test
    public void promoLinkShowsBlueAboveTheDownloadAndATapOpensIt() throws Exception {
        // Promo text with a link tag, which the installer splits into the text before, the link
        // text and the text after; a URL outside the tag is not a link.
        System.setProperty("promo", "New at http://promo.example: <link=http://promo.example/race>the next race</link> out now");
        this.device.install(200);
        GameInstaller installer = this.device.question();
        this.device.tapButton(true);
        this.device.waitForState(GameInstaller.STATE_DOWNLOADING);
        this.device.waitFor(this::promoTaskRuns, 2000);
        Bitmap screen = this.device.screen();
        assertArrayEquals(new String[] {"New at http://promo.example: ", "the next race", " out now"}, GameInstaller.promoParts);
        InstallerView view = installer.installerView;
        int blue = 0;
        for (int x = 0; x < screen.getWidth(); x++) {
            // Counts pixels of the link colour along the middle row of the promo area.
            blue += screen.getPixel(x, view.promoTop + view.promoHeight / 2) == 0xff1a4fd0 ? 1 : 0;
        }
        // More than ten such pixels shows the link text is drawn in that colour.
        assertTrue(blue > 10);
        // A tap on the promo row must open the link's target through an ACTION_VIEW intent.
        this.device.tap(427, view.promoTop + view.promoHeight / 2);
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] opened = new Intent[1];
        this.device.waitFor(() -> (opened[0] = Device.started()) != null, 2000);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals("http://promo.example/race", opened[0].getDataString());
    }

    @Test
    public void promoWithoutLinkIsPlainTextAndStartsNoPromoTask() throws Exception {
        System.setProperty("promo", "Plain news at http://news.example");
        this.device.install(200);
        this.device.question();
        this.device.tapButton(true);
        this.device.waitForState(GameInstaller.STATE_DOWNLOADING);
        // Waits for the promo to be parsed into a single part.
        this.device.waitFor(() -> GameInstaller.promoParts != null && GameInstaller.promoParts[0].equals("Plain news at http://news.example"), 2000);
        // Gives a promo task time to start, if one would.
        Thread.sleep(100);
        // Without a link tag the link stays empty, even though the text holds a URL.
        assertEquals("", GameInstaller.promoLink);
        assertFalse(promoTaskRuns());
    }
}
