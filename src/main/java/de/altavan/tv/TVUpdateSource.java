/*
 * Fetches update metadata and APK files over HTTP and checks a downloaded APK before installation.
 * open follows redirects by hand and returns only a connection that answered 200. latest and
 * download both read through transfer, which caps size and time and reports percent. download then
 * runs verifyHash, which compares file length and SHA-256 with the release. verifyArchive and
 * verifyPackages compare the APK's package name, versions, minimum SDK and signers with the
 * installed app, and every failure surfaces as an exception carrying a German message.
 */
package de.altavan.tv;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class TVUpdateSource {
    /**
     * Lets a caller decide how a URL becomes a connection; the no-argument constructor uses
     * URL.openConnection.
     */
    interface Connection { HttpURLConnection open(URL url) throws Exception; }
    interface Progress { void changed(int percent); }

    /**
     * Overall budget for one transfer, 120 seconds, measured with System.nanoTime so wall-clock
     * changes do not affect it.
     */
    private static final long MAX_TIME_NANOS = 120_000_000_000L;
    private static final int MAX_REDIRECTS = 3;
    private final Connection connection;

    TVUpdateSource() {
        this(url -> (HttpURLConnection) url.openConnection());
    }

    TVUpdateSource(Connection connection) { this.connection = connection; }

    private HttpURLConnection open(String value) throws Exception {
        // count runs from 0 to 3, so at most four requests are made: the first one plus three
        // followed redirects. A fourth 3xx leaves the loop and throws.
        for (int count = 0; count <= MAX_REDIRECTS; count++) {
            // Runs on every hop, so each redirect target goes through the same
            // TVUpdateRelease.https call as the starting URL.
            TVUpdateRelease.https(value);
            HttpURLConnection connection = this.connection.open(new URL(value));
            // Redirects are handled by this loop rather than by the connection, so each hop is
            // counted and checked.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setUseCaches(false);
            // Asks for no content encoding, so the declared length and the bytes read are the raw
            // file size compared with release.bytes.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "AltavanTV-Updater/" + BuildConfig.VERSION_NAME);
            try {
                int status = connection.getResponseCode();
                if (status >= 300 && status <= 399) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IllegalArgumentException("Update-Weiterleitung fehlt.");
                    // Relative Location values are resolved against the current URL; a path-only
                    // value keeps the current scheme and host.
                    value = new URL(new URL(value), location).toString();
                    connection.disconnect();
                    continue;
                }
                if (status != 200) {
                    throw new IllegalArgumentException(status == 404
                            ? "Noch keine Versionsdatei veröffentlicht." : "Updatequelle nicht erreichbar.");
                }
                return connection;
            } catch (Exception error) {
                connection.disconnect();
                throw error;
            }
        }
        throw new IllegalArgumentException("Zu viele Update-Weiterleitungen.");
    }

    TVUpdateRelease latest() throws Exception {
        HttpURLConnection connection = open(BuildConfig.UPDATE_FEED);
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // Metadata is capped at 16 KiB, so a longer response throws before parsing.
            transfer(input, output, 16 * 1024, null);
            return TVUpdateRelease.parse(output.toString(StandardCharsets.UTF_8.name()));
        } finally {
            connection.disconnect();
        }
    }

    void download(TVUpdateRelease release, File target, Progress progress) throws Exception {
        HttpURLConnection connection = open(release.url);
        try {
            long declared = connection.getContentLengthLong();
            // -1 means the server sent no length; any other value must equal the expected size
            // before any byte is read.
            if (declared != -1 && declared != release.bytes) {
                throw new IllegalArgumentException("APK-Größe stimmt nicht überein.");
            }
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(target)) {
                // transfer already throws above release.bytes, so a different count here means the
                // stream ended early.
                if (transfer(input, output, release.bytes, progress) != release.bytes) {
                    throw new IllegalArgumentException("APK-Download ist unvollständig.");
                }
            }
            verifyHash(release, target);
        } catch (Exception error) {
            // Any failure removes the partial or rejected file before rethrowing.
            target.delete();
            throw error;
        } finally {
            connection.disconnect();
        }
    }

    private static long transfer(InputStream input, OutputStream output, long max, Progress progress) throws Exception {
        byte[] buffer = new byte[16 * 1024];
        long total = 0;
        long deadline = System.nanoTime() + MAX_TIME_NANOS;
        int reported = -1;
        for (int count; (count = input.read(buffer)) != -1; ) {
            // Checked after each chunk, so an interrupt from cancel or a passed deadline stops the
            // loop; a single blocking read is bounded separately by the 10-second read timeout.
            if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline) {
                throw new InterruptedIOException();
            }
            total += count;
            if (total > max) throw new IllegalArgumentException("Update-Datei ist zu groß.");
            output.write(buffer, 0, count);
            // Integer percent of max: for max 2,000,000 and total 500,000 this is 25. The callback
            // fires only when that integer changes.
            int percent = (int) (total * 100 / max);
            if (progress != null && percent != reported) {
                progress.changed(percent);
                reported = percent;
            }
        }
        return total;
    }

    static void verifyHash(TVUpdateRelease release, File file) throws Exception {
        // The length is compared first, so a file of the wrong size is rejected without hashing.
        if (file.length() != release.bytes) throw new IllegalArgumentException("APK-Größe stimmt nicht überein.");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            for (int count; (count = input.read(buffer)) != -1; ) digest.update(buffer, 0, count);
        }
        // The expected hex text is turned into bytes by hex and compared byte for byte with the
        // computed SHA-256.
        if (!Arrays.equals(digest.digest(), hex(release.sha256))) {
            throw new IllegalArgumentException("APK-Prüfsumme stimmt nicht überein.");
        }
    }

    static void verifyArchive(PackageManager manager, String packageName, TVUpdateRelease release, File file)
            throws Exception {
        int flags = PackageManager.GET_SIGNING_CERTIFICATES;
        verifyPackages(
                manager.getPackageInfo(packageName, flags),
                manager.getPackageArchiveInfo(file.getAbsolutePath(), flags),
                release
        );
    }

    static void verifyPackages(PackageInfo installed, PackageInfo archive, TVUpdateRelease release) {
        // The archive passes only with the installed package name, exactly the release's
        // versionCode and versionName, a versionCode above the installed one, a minSdkVersion the
        // device meets, and the same non-empty signer set as the installed app. A null archive
        // means the file could not be parsed.
        if (archive == null || !installed.packageName.equals(archive.packageName)
                || archive.getLongVersionCode() != release.versionCode
                || archive.getLongVersionCode() <= installed.getLongVersionCode()
                || !release.versionName.equals(archive.versionName)
                || archive.applicationInfo == null
                || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT
                || !signers(installed).equals(signers(archive))
                || signers(installed).isEmpty()) {
            throw new IllegalArgumentException("APK-Paket, Version oder Signatur passt nicht zu dieser Installation.");
        }
    }

    private static Set<Signature> signers(PackageInfo info) {
        // A missing signingInfo yields an empty set, which verifyPackages rejects.
        if (info.signingInfo == null) return new HashSet<>();
        return new HashSet<>(Arrays.asList(info.signingInfo.getApkContentsSigners()));
    }

    private static byte[] hex(String value) {
        // Two hex characters form one byte: "0aff" gives 0x0a and 0xff, the second stored as -1 in
        // a signed byte.
        byte[] bytes = new byte[value.length() / 2];
        for (int index = 0; index < bytes.length; index++) {
            bytes[index] = (byte) Integer.parseInt(value.substring(index * 2, index * 2 + 2), 16);
        }
        return bytes;
    }
}
