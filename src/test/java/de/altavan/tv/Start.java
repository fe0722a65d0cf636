/*
 * The start: Robolectric stands in for the device and launches the manifest's launcher activity
 * as a TV would, then this prints what the screen shows. With -Dserver=ADDRESS it types the
 * address into the server form, saves it and prints the screen again and the WebView's URL. With
 * -Dclick=MENU,LABEL,... it presses the MENU key or the dialog button of each label in turn, waits
 * for the dialog to settle, past the running steps whose one button is "Abbrechen", and prints it
 * and any screen that the app starts; when that is the unknown-sources settings screen, the user
 * allows installs there. HostSigners gives the signers.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dserver=ADDRESS] [-Dclick=...]
 */
package de.altavan.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSigners.class)
public class Start {
    @Test
    public void start() throws Exception {
        var app = RuntimeEnvironment.getApplication();
        var launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        var target = app.getPackageManager().resolveActivity(launcher, 0).activityInfo;
        launcher.setClassName(target.packageName, target.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(target.name).asSubclass(Activity.class), launcher).setup().get();
        System.out.print(screen(activity.getWindow().getDecorView()));
        var server = System.getProperty("server");
        if (server != null) {
            System.out.println("--- " + server + " eingeben und speichern");
            var root = activity.getWindow().getDecorView();
            ((EditText) find(root, EditText.class, null)).setText(server);
            find(root, TextView.class, app.getString(R.string.save_server)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.print(screen(activity.getWindow().getDecorView()));
        }
        for (var label : System.getProperty("click", "").split(",")) {
            if (label.isEmpty()) continue;
            System.out.println("--- " + label);
            if (label.equals("MENU")) {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
            } else {
                View button = null;
                for (int wait = 0; button == null && wait < 300; wait += 1) {
                    settle(100);
                    button = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, label);
                }
                if (button == null) throw new AssertionError("Kein Knopf " + label);
                button.performClick();
            }
            var shown = "";
            for (int wait = 0; wait < 300 && (!shown.equals(shown = screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
                    || running(ShadowDialog.getLatestDialog())); wait += 1) {
                settle(500);
            }
            System.out.print(ShadowDialog.getLatestDialog().isShowing() ? shown : "");
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("[Gestartet: " + started.getAction() + " " + started.getData() + " " + started.getType() + "]");
                if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.getAction())) {
                    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                    System.out.println("[Einstellungen: Installation erlaubt]");
                }
            }
        }
    }

    private static void settle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A running step of the update screen: a shown dialog whose one button is "Abbrechen". */
    private static boolean running(Dialog dialog) {
        var cancel = find(dialog.getWindow().getDecorView(), Button.class, "Abbrechen");
        return dialog.isShowing() && cancel != null && cancel == find(dialog.getWindow().getDecorView(), Button.class, null);
    }

    static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i += 1) {
            View found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts that a viewer sees, one per line; fields as [text|hint], the WebView as its URL. */
    static String screen(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof WebView) return "[WebView " + shadowOf((WebView) view).getLastLoadedUrl() + "]\n";
        if (view instanceof EditText) return "[" + ((EditText) view).getText() + "|" + ((EditText) view).getHint() + "]\n";
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        var text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i += 1) text.append(screen(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
