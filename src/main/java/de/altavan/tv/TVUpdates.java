/*
 * Drives the update flow on screen: each step shows a TVDialog, runs its network or file work on
 * the executor, and posts the result back to the main thread. show fetches the latest release, and
 * offer either reports the app as current or offers a download. download saves and checks the APK,
 * ready offers installation, and install checks the file again before starting the system
 * installer. A generation counter, bumped by cancelTask, ties each posted result to the step that
 * started it, so results from cancelled or replaced tasks are dropped.
 */
package de.altavan.tv;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class TVUpdates implements AutoCloseable {
    /**
     * Turns the downloaded file into a Uri the installer can read; the default uses a FileProvider
     * whose authority is the package name plus ".updates".
     */
    interface InstallerUri { Uri forFile(File file); }

    private final Activity activity;
    private final TVUpdateSource source;
    private final ExecutorService executor;
    private final InstallerUri installerUri;
    private final Handler main = new Handler(Looper.getMainLooper());
    private TVDialog dialog;
    private Future<?> task;
    /**
     * Incremented by cancelTask; background work captures it when it starts, and current compares
     * against it.
     */
    private int generation;
    private boolean closed;
    private TVUpdateRelease release;
    /**
     * The APK that passed the download checks; show goes straight to ready while this file still
     * exists.
     */
    private File verified;

    TVUpdates(Activity activity) {
        this(activity, new TVUpdateSource(), Executors.newSingleThreadExecutor());
    }

    TVUpdates(Activity activity, TVUpdateSource source, ExecutorService executor) {
        this(activity, source, executor, file -> FileProvider.getUriForFile(
                activity,
                activity.getPackageName() + ".updates",
                file
        ));
    }

    TVUpdates(Activity activity, TVUpdateSource source, ExecutorService executor, InstallerUri installerUri) {
        this.activity = activity;
        this.source = source;
        this.executor = executor;
        this.installerUri = installerUri;
        // Remove APKs left over from earlier downloads
        File[] stale = directory().listFiles((folder, name) -> name.matches("[a-f0-9-]{36}\\.apk"));
        if (stale != null) for (File file : stale) file.delete();
    }

    private File directory() { return new File(activity.getCacheDir(), "tv-updates"); }
    private String installed() { return "Installiert: " + BuildConfig.VERSION_NAME; }

    // Results of a background task only count while no newer task has been started
    private boolean current(int requestedGeneration) {
        // Also false after close, or once the activity is finishing or destroyed, so no dialog is
        // shown on a dead activity.
        return !closed && requestedGeneration == generation
                && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void post(int requestedGeneration, Runnable task) {
        main.post(() -> {
            if (current(requestedGeneration)) task.run();
        });
    }

    private void display(TVDialog value) {
        if (dialog != null) dialog.dismiss();
        dialog = value;
        // Cancelling the dialog, for example with back, also cancels the running task.
        dialog.setOnCancelListener(ignored -> cancel());
        dialog.show();
    }

    void show() {
        // Returns early while a dialog is open, which is why the retry action in failure dismisses
        // first.
        if (closed || (dialog != null && dialog.isShowing())) return;
        if (verified != null && verified.isFile()) {
            ready();
            return;
        }
        // Cancels any earlier task and bumps generation before capturing it, so only this check's
        // result is applied.
        cancelTask();
        int requestedGeneration = generation;
        display(new TVDialog(activity, "APK-Updates", installed() + "\nVerfügbare Version wird geprüft …")
                .action("Abbrechen", this::cancel));
        task = executor.submit(() -> {
            try {
                TVUpdateRelease value = source.latest();
                post(requestedGeneration, () -> {
                    release = value;
                    offer();
                });
            } catch (Exception ignored) {
                post(requestedGeneration, () -> failure(
                        "Die Updateprüfung ist fehlgeschlagen. Prüfe die Verbindung und versuche es erneut."
                ));
            }
        });
    }

    boolean isShowing() { return dialog != null && dialog.isShowing(); }

    private void offer() {
        String text = installed() + "\nVerfügbar: " + release.versionName;
        // A versionCode up to the installed BuildConfig.VERSION_CODE gets the up-to-date dialog;
        // anything higher offers the download.
        if (release.versionCode <= BuildConfig.VERSION_CODE) {
            display(new TVDialog(activity, "APK-Updates", text + "\nDeine installierte Version ist aktuell oder neuer.")
                    .action("Schließen", () -> {}));
        } else {
            display(new TVDialog(activity, "Update verfügbar", text
                    + "\nDie APK wird geprüft. Die Installation bestätigst du anschließend im Systemdialog.")
                    .action("Update herunterladen", this::download)
                    .action("Später", () -> {}));
        }
    }

    private void download() {
        cancelTask();
        int requestedGeneration = generation;
        // The release is captured so that a later write to the field does not change this
        // download.
        TVUpdateRelease current = release;
        display(new TVDialog(activity, "Update herunterladen", "Version " + current.versionName
                + " · Download wird gestartet …").action("Abbrechen", this::cancel));
        task = executor.submit(() -> {
            File file = new File(directory(), UUID.randomUUID() + ".apk");
            try {
                if (!directory().isDirectory() && !directory().mkdirs()) throw new IllegalStateException();
                // Each percent change is posted to the main thread and applied only while this
                // download is still current.
                source.download(current, file, percent -> post(requestedGeneration, () ->
                        dialog.setDescription("Version " + current.versionName + " · " + percent
                                + " %\nAnschließend werden Paket und Signatur geprüft.")));
                TVUpdateSource.verifyArchive(
                        activity.getPackageManager(),
                        activity.getPackageName(),
                        current,
                        file
                );
                // cancelTask interrupts the worker; in that case the checked file is discarded
                // without touching the UI.
                if (Thread.currentThread().isInterrupted()) {
                    file.delete();
                    return;
                }
                // Uses main.post directly instead of post, so the file can still be deleted when
                // the result arrives too late.
                main.post(() -> {
                    if (!current(requestedGeneration)) {
                        file.delete();
                        return;
                    }
                    verified = file;
                    ready();
                });
            } catch (Exception ignored) {
                file.delete();
                post(requestedGeneration, () -> failure(
                        "Das Update konnte nicht vollständig heruntergeladen oder sicher geprüft werden. Es wurde keine Installation gestartet."
                ));
            }
        });
    }

    private void ready() {
        display(new TVDialog(activity, "Update bereit", installed() + "\nGeprüft: " + release.versionName
                + "\nAnmeldung und Einstellungen bleiben beim regulären Update erhalten. Bestätige die Installation im folgenden Systemdialog.")
                .action("Installieren", this::install)
                .action("Später", () -> {}));
    }

    private void install() {
        // Without install permission, the user is sent to the per-app settings screen; if that
        // screen cannot be opened, the steps are shown as text instead.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            display(new TVDialog(activity, "Installation erlauben", "Erlaube Altavan in den Systemeinstellungen, "
                    + "Apps zu installieren. Kehre danach zurück und wähle erneut „Nach APK-Updates suchen“ und "
                    + "„Installieren“.").action("Freigabe öffnen", () -> {
                        try {
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())
                            ));
                        } catch (RuntimeException ignored) {
                            failure("Öffne am Fire TV Einstellungen → Mein Fire TV → Entwickleroptionen → "
                                    + "Unbekannte Apps installieren und erlaube Altavan. Kehre danach zur App zurück.");
                        }
                    }).action("Zurück", this::ready));
            return;
        }
        cancelTask();
        int requestedGeneration = generation;
        display(new TVDialog(activity, "Update prüfen", "Die heruntergeladene APK wird vor der Übergabe "
                + "noch einmal geprüft …").action("Abbrechen", this::cancel));
        task = executor.submit(() -> {
            try {
                // The cached file is hashed and checked again before handover, so a file changed
                // since download is refused.
                TVUpdateSource.verifyHash(release, verified);
                TVUpdateSource.verifyArchive(
                        activity.getPackageManager(),
                        activity.getPackageName(),
                        release,
                        verified
                );
                post(requestedGeneration, () -> {
                    dialog.dismiss();
                    try {
                        Uri uri = installerUri.forFile(verified);
                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setClipData(ClipData.newRawUri("Altavan APK", uri));
                        activity.startActivity(intent);
                    } catch (RuntimeException ignored) {
                        failure("Der Systeminstaller konnte nicht geöffnet werden. Du kannst die APK weiterhin mit Downloader installieren.");
                    }
                });
            } catch (Exception ignored) {
                post(requestedGeneration, () -> {
                    // A file that fails the second check is deleted and forgotten, so the next
                    // show fetches again instead of going to ready.
                    if (verified != null) verified.delete();
                    verified = null;
                    failure("Die heruntergeladene APK ist nicht mehr gültig. Lade das Update erneut herunter.");
                });
            }
        });
    }

    private void failure(String message) {
        display(new TVDialog(activity, "APK-Update", installed() + "\n" + message)
                .action("Erneut prüfen", () -> {
                    if (dialog != null) dialog.dismiss();
                    show();
                })
                .action("Schließen", () -> {}));
    }

    private void cancelTask() {
        generation++;
        // cancel(true) interrupts the worker, and transfer and download check for that interrupt.
        if (task != null) task.cancel(true);
        task = null;
    }

    private void cancel() {
        cancelTask();
        if (dialog != null) dialog.dismiss();
    }

    @Override public void close() {
        // Set first, so current rejects anything posted before or during shutdown; shutdownNow
        // then interrupts the running task.
        closed = true;
        cancel();
        executor.shutdownNow();
    }
}
