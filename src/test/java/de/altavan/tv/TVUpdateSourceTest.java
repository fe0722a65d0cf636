/*
 * Robolectric tests of how update releases are parsed, fetched, downloaded and checked against the
 * installed package. TVUpdateSource is given a function from URL to HttpURLConnection, and
 * answer() fakes each connection with a fixed status, Location header, declared length and body.
 * feed() builds a valid feed for a three-byte APK, and each test changes one field or answer to
 * reach a single refusal. Failures are compared by the message of the IllegalArgumentException
 * thrown.
 */
package de.altavan.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that checking, downloading and installing an update rest on. */
@RunWith(RobolectricTestRunner.class)
public class TVUpdateSourceTest {
    /**
     * Three bytes, so the feed declares bytes 3; every size check below is measured against this.
     */
    private static final byte[] APK = "apk".getBytes();

    private static JSONObject feed() throws Exception {
        // %064x on a positive BigInteger gives exactly 64 lowercase hex digits with leading zeros
        // kept, which parse's pattern accepts.
        var sha = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(APK)));
        return new JSONObject().put("url", "https://updates.example/a.apk").put("bytes", APK.length)
                .put("sha256", sha).put("versionCode", 7).put("versionName", "0.7.0");
    }

    /**
     * Only the Location header is answered and every other header is null. A length of -1 stands
     * for no declared Content-Length.
     */
    private static HttpURLConnection answer(URL url, int status, String location, long length, byte[] body) {
        return new HttpURLConnection(url) {
            @Override public int getResponseCode() { return status; }
            @Override public String getHeaderField(String name) { return "Location".equals(name) ? location : null; }
            @Override public long getContentLengthLong() { return length; }
            @Override public InputStream getInputStream() { return new ByteArrayInputStream(body); }
            @Override public void connect() { }
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
        };
    }

    /**
     * Fails the test unless the action throws IllegalArgumentException; any other exception type
     * also fails it.
     */
    private static String failure(ThrowingRunnable action) {
        return assertThrows(IllegalArgumentException.class, action::run).getMessage();
    }

    private interface ThrowingRunnable { void run() throws Exception; }

    /**
     * A missing field (putting null removes the key) or a non-object document gives
     * "unvollständig". A bad URL gives the https message. A size of 0 or a hash that is not 64 hex
     * digits gives "ungültig".
     */
    @Test
    public void parseRejectsWhatTheCallersCannotUse() throws Exception {
        var release = TVUpdateRelease.parse(feed().toString());
        assertEquals("https://updates.example/a.apk", release.url);
        assertEquals(7, release.versionCode);
        assertEquals("Versionsdatei ist unvollständig.", failure(() -> TVUpdateRelease.parse(feed().put("versionName", null).toString())));
        assertEquals("Versionsdatei ist unvollständig.", failure(() -> TVUpdateRelease.parse("[]")));
        // These cover a plain http URL, https with no host, no scheme, and a space that makes the
        // URI unparsable; all four get the same message.
        for (var url : new String[] {"http://updates.example/a.apk", "https:///a.apk", "updates.example/a.apk", "https://a b"}) {
            assertEquals("Updates werden nur über HTTPS mit Serveradresse geladen.",
                    failure(() -> TVUpdateRelease.parse(feed().put("url", url).toString())));
        }
        assertEquals("Versionsdatei ist ungültig.", failure(() -> TVUpdateRelease.parse(feed().put("bytes", 0).toString())));
        assertEquals("Versionsdatei ist ungültig.", failure(() -> TVUpdateRelease.parse(feed().put("sha256", "ab").toString())));
        assertEquals("Versionsdatei ist ungültig.", failure(() -> TVUpdateRelease.parse(feed().put("sha256", "g".repeat(64)).toString())));
    }

    /**
     * A relative Location is resolved against the current URL. Three redirects are followed, but a
     * fourth fails after four requests in total. A redirect to http is refused like a feed URL, a
     * 404 means no feed is published, and a body over 16 KiB is refused.
     */
    @Test
    public void feedIsReadOverHttpsWithAtMostThreeRedirectsAndCapped() throws Exception {
        var opened = new ArrayList<String>();
        var body = feed().toString().getBytes();
        var release = new TVUpdateSource(url -> {
            opened.add(url.toString());
            // The first three requests answer 302 and the fourth answers 200, so opened ends with
            // the feed URL followed by three redirect targets.
            return opened.size() < 4 ? answer(url, 302, "/next", -1, null) : answer(url, 200, null, -1, body);
        }).latest();
        assertEquals("0.7.0", release.versionName);
        assertEquals(BuildConfig.UPDATE_FEED, opened.get(0));
        assertEquals("https://updates.example/next", opened.get(3));

        opened.clear();
        assertEquals("Zu viele Update-Weiterleitungen.", failure(new TVUpdateSource(url -> {
            opened.add(url.toString());
            return answer(url, 301, "/next", -1, null);
        })::latest));
        assertEquals(4, opened.size());
        assertEquals("Updates werden nur über HTTPS mit Serveradresse geladen.", failure(new TVUpdateSource(
                url -> answer(url, 302, "http://updates.example/latest.json", -1, null))::latest));
        assertEquals("Noch keine Versionsdatei veröffentlicht.", failure(new TVUpdateSource(
                url -> answer(url, 404, null, -1, null))::latest));
        // 16 * 1024 + 1 = 16385 bytes, one byte over the feed cap.
        assertEquals("Update-Datei ist zu groß.", failure(new TVUpdateSource(
                url -> answer(url, 200, null, -1, new byte[16 * 1024 + 1]))::latest));
    }

    /**
     * A declared length of 4 against 3 is refused as a size mismatch. With no declared length, 4
     * bytes are too big and 2 are incomplete, and 3 wrong bytes fail the hash. The file is gone
     * after these failures, and a good download reports progress ending at 100.
     */
    @Test
    public void downloadChecksDeclaredLengthSizeAndHash() throws Exception {
        var release = TVUpdateRelease.parse(feed().toString());
        // createTempFile creates the file, so the later exists() checks show that a failed
        // download deletes an existing target.
        var target = File.createTempFile("update", ".apk");
        assertEquals("APK-Größe stimmt nicht überein.", failure(() -> new TVUpdateSource(
                url -> answer(url, 200, null, 4, APK)).download(release, target, null)));
        assertFalse(target.exists());
        assertEquals("Update-Datei ist zu groß.", failure(() -> new TVUpdateSource(
                url -> answer(url, 200, null, -1, "apk!".getBytes())).download(release, target, null)));
        assertEquals("APK-Download ist unvollständig.", failure(() -> new TVUpdateSource(
                url -> answer(url, 200, null, -1, "ap".getBytes())).download(release, target, null)));
        assertEquals("APK-Prüfsumme stimmt nicht überein.", failure(() -> new TVUpdateSource(
                url -> answer(url, 200, null, 3, "apx".getBytes())).download(release, target, null)));
        assertFalse(target.exists());

        var percents = new ArrayList<Integer>();
        // Earlier calls pass null for the progress callback; here each reported percentage is
        // collected.
        new TVUpdateSource(url -> answer(url, 200, null, 3, APK)).download(release, target, percents::add);
        assertArrayEquals(APK, Files.readAllBytes(target.toPath()));
        assertEquals(100, (int) percents.get(percents.size() - 1));
        TVUpdateSource.verifyHash(release, target);
        // Six bytes are refused on size, which is checked before the hash.
        Files.write(target.toPath(), "apkapk".getBytes());
        assertEquals("APK-Größe stimmt nicht überein.", failure(() -> TVUpdateSource.verifyHash(release, target)));
        target.delete();
    }

    /**
     * No signers given leaves an empty signer set, as the last case of the next test uses.
     */
    private static PackageInfo info(String name, long versionCode, String versionName, int minSdk, Signature... signers) {
        var info = new PackageInfo();
        info.packageName = name;
        info.setLongVersionCode(versionCode);
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.minSdkVersion = minSdk;
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(signers);
        return info;
    }

    /**
     * An archive passes only with the same package name, the release's versionCode and
     * versionName, a minSdk the device meets (28 passes and 99 fails), and exactly the installed
     * signer set. A missing archive, an extra signer or a version no newer than the installed one
     * is refused, and so is a match where neither package has signers.
     */
    @Test
    public void archiveMustBeTheNextVersionOfThisAppWithItsSigners() throws Exception {
        var key = new Signature("0a0b");
        var installed = info("de.altavan.tv", 6, "0.6.0", 28, key);
        var release = TVUpdateRelease.parse(feed().toString());
        TVUpdateSource.verifyPackages(installed, info("de.altavan.tv", 7, "0.7.0", 28, key), release);
        var refused = "APK-Paket, Version oder Signatur passt nicht zu dieser Installation.";
        for (var archive : new PackageInfo[] {null, info("de.other.tv", 7, "0.7.0", 28, key),
                info("de.altavan.tv", 8, "0.7.0", 28, key), info("de.altavan.tv", 7, "0.7.1", 28, key),
                info("de.altavan.tv", 7, "0.7.0", 99, key), info("de.altavan.tv", 7, "0.7.0", 28, new Signature("0c0d")),
                info("de.altavan.tv", 7, "0.7.0", 28, key, new Signature("0c0d"))}) {
            assertEquals(refused, failure(() -> TVUpdateSource.verifyPackages(installed, archive, release)));
        }
        // The archive matches this release exactly, yet version 6 is not above the installed 6, so
        // it is refused.
        var same = TVUpdateRelease.parse(feed().put("versionCode", 6).put("versionName", "0.6.0").toString());
        assertEquals(refused, failure(() -> TVUpdateSource.verifyPackages(installed, info("de.altavan.tv", 6, "0.6.0", 28, key), same)));
        assertEquals(refused, failure(() -> TVUpdateSource.verifyPackages(info("de.altavan.tv", 6, "0.6.0", 28),
                info("de.altavan.tv", 7, "0.7.0", 28), release)));
    }
}
