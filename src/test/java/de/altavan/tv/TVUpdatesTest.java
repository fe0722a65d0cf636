/*
 * Drives the app's update flow end to end under Robolectric, against a real HTTPS server running
 * in a separate JVM. Each test writes latest.json into the served folder, opens the menu on
 * MainActivity and clicks dialog buttons by their German labels. It then checks the dialog text
 * and the files left in the cache's tv-updates folder. Helpers poll the main looper with short
 * sleeps, so results that arrive later still reach the dialog before it is inspected.
 */
package de.altavan.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 8 to 10 through the app menu, against the update server stub on updates.example. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSigners.class)
public class TVUpdatesTest {
    /**
     * The folder the server serves; the server reads files at each request, so a test can rewrite
     * latest.json here between checks.
     */
    private static final Path SITE = Path.of("target/stub/test-site");
    /**
     * The built APK; its size and SHA-256 fill the feed, and its bytes are compared with the
     * downloaded copy.
     */
    private static final Path APK = Path.of("target/stub/site/altavan-0.7.0.apk");
    private static Process server;
    /**
     * JUnit makes a new instance per test, so this starts as null in each test; it is then reused
     * so every dialog and cache folder belongs to one activity.
     */
    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        Files.createDirectories(SITE);
        Files.copy(APK, SITE.resolve("altavan-0.7.0.apk"), StandardCopyOption.REPLACE_EXISTING);
        // Starts UpdateServer as a source-file program with the same Java and no port argument, so
        // it uses 443; stderr is merged so a startup exception becomes the first line read below.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
                SITE.toString(), "target/stub/updates.p12", "changeit").redirectErrorStream(true).start();
        // Blocks until the server prints; readLine gives null if the process ends silently, and
        // the assertion message shows whatever line came instead.
        var line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line != null && line.startsWith("Update server on port 443"));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * The byte count always comes from the APK, and versionName is derived from the code, e.g. 7
     * gives "0.7.0"; url and sha256 are inserted without JSON escaping.
     */
    private static void feed(String url, String sha256, int versionCode) throws Exception {
        Files.writeString(SITE.resolve("latest.json"), "{\"url\":\"" + url + "\",\"bytes\":" + Files.size(APK)
                + ",\"sha256\":\"" + sha256 + "\",\"versionCode\":" + versionCode + ",\"versionName\":\"0." + versionCode + ".0\"}");
    }

    private static String sha256() throws Exception {
        var digest = java.security.MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(APK));
        // Signum 1 keeps the 32-byte digest non-negative, and %064x pads leading zeros so the hex
        // is always 64 characters.
        return String.format("%064x", new java.math.BigInteger(1, digest));
    }

    private static void feed(int versionCode) throws Exception {
        feed("https://updates.example/altavan-0.7.0.apk", sha256(), versionCode);
    }

    /** Waits for the update screen to show a button with this label and returns the dialog's text. */
    private String await(String label) throws Exception {
        // Up to 200 tries 50 ms apart, about ten seconds, before failing.
        for (int wait = 0; wait < 200; wait += 1) {
            shadowOf(Looper.getMainLooper()).idle();
            var dialog = ShadowDialog.getLatestDialog();
            if (dialog.isShowing() && Start.find(dialog.getWindow().getDecorView(), Button.class, label) != null) {
                return Start.screen(dialog.getWindow().getDecorView());
            }
            Thread.sleep(50);
        }
        // On timeout, the failure message carries the current dialog text for diagnosis.
        throw new AssertionError("no " + label + " in " + Start.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    private void click(String label) throws Exception {
        // Waiting first makes the click wait until the button exists; the idle afterwards runs
        // whatever the click posted.
        await(label);
        Start.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void checkForUpdates() throws Exception {
        if (activity == null) activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A full down/up pair of the menu key opens the app menu that offers the update check.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        click("Nach APK-Updates suchen");
    }

    private File[] downloads() {
        // listFiles gives null while the folder does not exist, e.g. before any download, so
        // callers always get an array.
        var files = new File(activity.getCacheDir(), "tv-updates").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void checkShowsUpToDateOrOffersDownload() throws Exception {
        // Version 6 matches the installed 0.6.0 and counts as current; version 7 is newer and
        // offers a download.
        feed(6);
        checkForUpdates();
        assertTrue(await("Schließen").contains("Installiert: 0.6.0\nVerfügbar: 0.6.0\nDeine installierte Version ist aktuell oder neuer."));
        click("Schließen");
        feed(7);
        checkForUpdates();
        assertTrue(await("Update herunterladen").contains("Update verfügbar\nInstalliert: 0.6.0\nVerfügbar: 0.7.0"));
    }

    @Test
    public void checkFailuresOfferRetry() throws Exception {
        // Without latest.json the server answers 404, so the check fails.
        Files.deleteIfExists(SITE.resolve("latest.json"));
        checkForUpdates();
        assertTrue(await("Erneut prüfen").contains("Die Updateprüfung ist fehlgeschlagen."));
        // The feed exists again but names an http URL; the retry is still expected to fail.
        feed("http://updates.example/altavan-0.7.0.apk", sha256(), 7);
        click("Erneut prüfen");
        assertTrue(await("Erneut prüfen").contains("Die Updateprüfung ist fehlgeschlagen."));
    }

    @Test
    public void downloadChecksTheFileAndDeletesABadOne() throws Exception {
        // A hash that does not match the APK, so the download must be rejected and removed.
        feed("https://updates.example/altavan-0.7.0.apk", "0".repeat(64), 7);
        checkForUpdates();
        click("Update herunterladen");
        assertTrue(await("Erneut prüfen").contains("Das Update konnte nicht vollständig heruntergeladen oder sicher geprüft werden."));
        assertEquals(0, downloads().length);

        feed(7);
        click("Erneut prüfen");
        click("Update herunterladen");
        assertTrue(await("Installieren").contains("Update bereit\nInstalliert: 0.6.0\nGeprüft: 0.7.0"));
        assertArrayEquals(Files.readAllBytes(APK), Files.readAllBytes(downloads()[0].toPath()));
    }

    @Test
    public void installAsksForPermissionThenHandsTheCheckedFileToTheInstaller() throws Exception {
        feed(7);
        checkForUpdates();
        click("Update herunterladen");
        click("Installieren");
        click("Freigabe öffnen");
        // Without install permission, the app opens the unknown-sources settings for its own
        // package.
        var settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:de.altavan.tv"), settings.getData());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The new check goes straight to Installieren, because the checked file is still in the
        // cache.
        checkForUpdates();
        click("Installieren");
        for (int wait = 0; wait < 200 && shadowOf(activity).peekNextStartedActivity() == null; wait += 1) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        var installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://de.altavan.tv.updates/updates/" + downloads()[0].getName(), installer.getData().toString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Appending one byte changes the stored APK, so the next install must reject it and delete
        // it.
        Files.write(downloads()[0].toPath(), new byte[] {1}, java.nio.file.StandardOpenOption.APPEND);
        checkForUpdates();
        click("Installieren");
        assertTrue(await("Erneut prüfen").contains("Die heruntergeladene APK ist nicht mehr gültig."));
        assertEquals(0, downloads().length);
    }
}
