/*
 * The start: Robolectric stands in for the device and launches the manifest's launcher activity
 * as a TV would, then this prints what the screen shows. With -Dserver=ADDRESS it types the
 * address into the server form, saves it and prints the screen again and the WebView's URL.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dserver=ADDRESS]
 */
package de.altavan.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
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
        if (server == null) return;
        System.out.println("--- " + server + " eingeben und speichern");
        var root = activity.getWindow().getDecorView();
        ((EditText) find(root, EditText.class, null)).setText(server);
        find(root, TextView.class, app.getString(R.string.save_server)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.print(screen(activity.getWindow().getDecorView()));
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
