/*
 * One release from the update feed: the APK's https address, its size in bytes, its SHA-256 as
 * hex, and the versionCode and versionName it holds. parse rejects a feed that TVUpdateSource and
 * TVUpdates could not use, and https is the check that every update address passes.
 */
package de.altavan.tv;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;

final class TVUpdateRelease {
    final String url;
    final long bytes;
    final String sha256;
    final long versionCode;
    final String versionName;

    private TVUpdateRelease(String url, long bytes, String sha256, long versionCode, String versionName) {
        this.url = url;
        this.bytes = bytes;
        this.sha256 = sha256;
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    static TVUpdateRelease parse(String json) {
        TVUpdateRelease release;
        try {
            var data = new JSONObject(json);
            release = new TVUpdateRelease(https(data.getString("url")), data.getLong("bytes"),
                    data.getString("sha256"), data.getLong("versionCode"), data.getString("versionName"));
        } catch (JSONException exception) {
            throw new IllegalArgumentException("Versionsdatei ist unvollständig.");
        }
        if (release.bytes <= 0 || !release.sha256.matches("[0-9a-fA-F]{64}")) {
            throw new IllegalArgumentException("Versionsdatei ist ungültig.");
        }
        return release;
    }

    static String https(String url) {
        try {
            var uri = new URI(url);
            if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null) return url;
        } catch (URISyntaxException ignored) {
            // Reported below like any other address that is not https.
        }
        throw new IllegalArgumentException("Updates werden nur über HTTPS mit Serveradresse geladen.");
    }
}
