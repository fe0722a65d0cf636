/*
 * Host stand-in: Robolectric's PackageManager reads no signers out of an APK (it gives no archive
 * info at all when asked for them) and reports none for the installed app. This gives both the one
 * signer that a device reports for the installed app and for an update signed with the same key.
 */
package de.altavan.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostSigners extends ShadowApplicationPackageManager {
    static final Signature RELEASE_KEY = new Signature("308201a2a003020102");

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return signed(super.getPackageInfo(packageName, flags), flags);
    }

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        return signed(super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES), flags);
    }

    private static PackageInfo signed(PackageInfo info, int flags) {
        if (info != null && (flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
            info.signingInfo = new SigningInfo();
            shadowOf(info.signingInfo).setSignatures(new Signature[] {RELEASE_KEY});
        }
        return info;
    }
}
