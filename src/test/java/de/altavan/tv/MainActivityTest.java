/*
 * Robolectric tests that drive MainActivity through its lifecycle controller and check what its
 * screens, WebView, dialogs, preferences and media session show. Each test calls start, which can
 * first store a server origin in the "altavan-tv" preferences, then acts through key events,
 * buttons found by their label with Start.find, and direct calls on the WebView's client
 * callbacks. Results of page scripts are faked by answering the callback of the last
 * evaluateJavascript call. Delayed work is run by moving the main looper clock forward a set
 * number of milliseconds. Screens are compared as the text that Start.screen renders.
 */
package de.altavan.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.session.MediaSession;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The stored origin most tests start with; the page loaded from it is ORIGIN + "/tv".
     */
    private static final String ORIGIN = "https://localhost:8443";
    /**
     * The same preference file the activity saves to, as the assertions on "origin" and "lan-http"
     * show.
     */
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("altavan-tv", 0);
    /**
     * Kept so that tests can pause, resume, stop and destroy the activity after setup.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * commit writes the origin synchronously before setup, so the activity finds it when it is
     * created. With null, nothing is stored and the activity opens on the server form.
     */
    private void start(String origin) {
        if (origin != null) preferences.edit().putString("origin", origin).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private String screen() { return Start.screen(activity.getWindow().getDecorView()); }
    private String text(int id) { return activity.getString(id); }
    /**
     * Start.find returns the first WebView in the window, or null when none is shown, which some
     * tests assert.
     */
    private WebView web() { return (WebView) Start.find(activity.getWindow().getDecorView(), WebView.class, null); }
    private ShadowWebView page() { return shadowOf(web()); }
    /**
     * evaluateJavascript hands back JSON text, so "true" and "false" arrive here as the strings a
     * page script would return.
     */
    private void answer(String value) { page().getLastEvaluatedJavascriptCallback().onReceiveValue(value); }
    /**
     * Runs every task posted to the main looper that falls due within millis; idle(0) runs only
     * the tasks already due.
     */
    private void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }
    private View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /**
     * The label must match the button text exactly. The trailing idle(0) runs work that the click
     * posts.
     */
    private void click(View root, String label) {
        Start.find(root, Button.class, label).performClick();
        idle(0);
    }

    /**
     * Sends a full press of down then up; the menu test shows the menu opens only on the up event.
     */
    private void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /**
     * Only the URL, the main-frame flag and the gesture flag vary; each request is a GET with no
     * redirect and no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * An http LAN address is refused until the checkbox is ticked. Saving then stores the origin
     * and the lan-http flag, clears old cookies and loads origin + "/tv".
     */
    @Test
    public void serverFormRejectsBadAddressThenSavesAndOpensServer() {
        start(null);
        assertTrue(screen().contains(text(R.string.server_intro)));
        // Seeded so the test can show that saving a new server removes the cookies of the old one.
        CookieManager.getInstance().setCookie("https://old.example", "session=1");
        var address = (EditText) Start.find(activity.getWindow().getDecorView(), EditText.class, null);
        address.setText("http://192.168.1.5");
        click(activity.getWindow().getDecorView(), text(R.string.save_server));
        // The expected text is written with "fuer" and must match the app's message character for
        // character.
        assertTrue(screen().contains("HTTP ist nur fuer private Heimnetz-Adressen freigebbar"));
        assertFalse(preferences.contains("origin"));

        ((CheckBox) Start.find(activity.getWindow().getDecorView(), CheckBox.class, null)).setChecked(true);
        click(activity.getWindow().getDecorView(), text(R.string.save_server));
        assertEquals("http://192.168.1.5", preferences.getString("origin", null));
        assertTrue(preferences.getBoolean("lan-http", false));
        assertNull(CookieManager.getInstance().getCookie("https://old.example"));
        assertEquals("http://192.168.1.5/tv", page().getLastLoadedUrl());
        assertTrue(screen().contains(text(R.string.launch_loading)));
    }

    /**
     * Leaving the form with back_to_app discards the typed address and reloads the saved origin.
     */
    @Test
    public void serverFormBackReopensServerWithoutSaving() {
        start(ORIGIN);
        key(KeyEvent.KEYCODE_MENU);
        click(dialog(), "Serveradresse wechseln");
        ((EditText) Start.find(activity.getWindow().getDecorView(), EditText.class, null)).setText("https://other.example");
        click(activity.getWindow().getDecorView(), text(R.string.back_to_app));
        assertEquals(ORIGIN, preferences.getString("origin", null));
        assertEquals(ORIGIN + "/tv", page().getLastLoadedUrl());
    }

    /**
     * The launch poll asks the page whether .tv-shell exists. An answer of false leads to a new
     * script with a fresh callback within 150 ms. After true and 500 ms, the loading text is gone
     * and the WebView lets its children take focus.
     */
    @Test
    public void tvPageIsPolledUntilReadyAndGetsTheBridge() {
        start(ORIGIN);
        assertEquals(ORIGIN + "/tv", page().getLastLoadedUrl());
        assertTrue(page().getLastEvaluatedJavascript().contains("querySelector('.tv-shell"));
        var firstPoll = page().getLastEvaluatedJavascriptCallback();
        firstPoll.onReceiveValue("false");
        idle(150);
        assertNotSame(firstPoll, page().getLastEvaluatedJavascriptCallback());
        answer("true");
        idle(500);
        assertFalse(screen().contains(text(R.string.launch_loading)));
        assertEquals(ViewGroup.FOCUS_AFTER_DESCENDANTS, web().getDescendantFocusability());

        // The bridge script is injected only on pages of the saved origin, including deeper paths
        // under /tv. It carries the feature flags and the APK's versionName, which is 0.6.0 here.
        page().getWebViewClient().onPageFinished(web(), "https://other.example/tv");
        assertFalse(page().getLastEvaluatedJavascript().contains("altavan:native-ready"));
        page().getWebViewClient().onPageFinished(web(), ORIGIN + "/tv/film");
        assertTrue(page().getLastEvaluatedJavascript().contains("window.__altavanTV={serverSettings:true,updates:true,versionName:\"0.6.0\"}"));
        assertTrue(page().getLastEvaluatedJavascript().contains("altavan:native-ready"));
    }

    /**
     * With no answer from the poll, the launch fails within 20 s. Retry builds a new WebView. An
     * HTTP error on a sub-resource is ignored, but one on the main frame shows the error screen.
     */
    @Test
    public void loadFailuresShowErrorWithRetryAndServer() {
        start(ORIGIN);
        idle(20000);
        assertTrue(screen().contains(text(R.string.launch_error)));
        var failed = web();
        click(activity.getWindow().getDecorView(), text(R.string.launch_retry));
        assertNotSame(failed, web());
        assertTrue(screen().contains(text(R.string.launch_loading)));

        page().getWebViewClient().onReceivedHttpError(web(), request(ORIGIN + "/tv/logo.png", false, false), null);
        assertFalse(screen().contains(text(R.string.launch_error)));
        page().getWebViewClient().onReceivedHttpError(web(), request(ORIGIN + "/tv", true, false), null);
        assertTrue(screen().contains(text(R.string.launch_error)));
        click(activity.getWindow().getDecorView(), text(R.string.launch_server));
        // Start.screen renders a field as [text|hint], so this checks that the server form opens
        // with the saved origin filled in.
        assertTrue(screen().contains("[" + ORIGIN + "|"));

        // Back on the server form reloads the saved origin. An SSL error must then cancel the
        // handler rather than proceed, and it shows the error screen.
        activity.onBackPressed();
        boolean[] cancelled = new boolean[1];
        page().getWebViewClient().onReceivedSslError(web(), new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, ORIGIN + "/tv"));
        assertTrue(cancelled[0]);
        assertTrue(screen().contains(text(R.string.launch_error)));

        click(activity.getWindow().getDecorView(), text(R.string.launch_retry));
        // A render-process crash takes the WebView out of the window, so web() finds none, and it
        // shows the renderer error.
        page().getWebViewClient().onRenderProcessGone(web(), null);
        assertTrue(screen().contains(text(R.string.launch_renderer_error)));
        assertNull(web());
    }

    @Test
    public void navigationKeepsToOriginAndOpensNativeScreensOnGesture() {
        start(ORIGIN);
        var client = page().getWebViewClient();
        var page = web();
        // Neither a main-frame request without a gesture nor a sub-frame request with one opens
        // the server form, since the same WebView is still shown afterwards.
        assertTrue(client.shouldOverrideUrlLoading(page, request("altavan-tv://settings/server", true, false)));
        assertTrue(client.shouldOverrideUrlLoading(page, request("altavan-tv://settings/server", false, true)));
        assertSame(page, web());
        assertFalse(client.shouldOverrideUrlLoading(page, request(ORIGIN + "/tv/film/1", true, true)));
        assertTrue(client.shouldOverrideUrlLoading(page, request("https://other.example/", true, true)));
        assertEquals("Externe Seiten bitte am Handy oeffnen.", ShadowToast.getTextOfLatestToast());
        assertFalse(client.shouldOverrideUrlLoading(page, request("https://player.example/embed", false, false)));
        assertTrue(client.shouldOverrideUrlLoading(page, request("http://player.example/embed", false, false)));

        // With a gesture, the updates link opens the update dialog and the server link replaces
        // the WebView with the server form.
        assertTrue(client.shouldOverrideUrlLoading(page, request("altavan-tv://settings/updates", true, true)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Start.screen(dialog()).contains("APK-Updates"));
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(client.shouldOverrideUrlLoading(page, request("altavan-tv://settings/server", true, true)));
        assertNull(web());
        assertTrue(screen().contains(text(R.string.server_intro)));
    }

    @Test
    public void menuKeyOpensAppMenuWithItsActions() {
        start(ORIGIN);
        // Key down alone opens nothing; the menu appears on key up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertNull(ShadowDialog.getLatestDialog());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        var menu = Start.screen(dialog());
        // The header shows the APK version and then the WebView version, joined by a middle dot.
        assertTrue(menu.contains("Deine TV-App\nAPK 0.6.0 \u00b7 WebView "));
        // The five menu entries must appear in exactly this order.
        assertTrue(menu.contains("Zur\u00fcck zur App\nNeu laden\nServeradresse wechseln\nNach APK-Updates suchen\nApp beenden"));

        // Reload replaces the WebView and loads origin + "/tv" again.
        var before = web();
        click(dialog(), "Neu laden");
        assertNotSame(before, web());
        assertEquals(ORIGIN + "/tv", page().getLastLoadedUrl());
        key(KeyEvent.KEYCODE_MENU);
        click(dialog(), "Serveradresse wechseln");
        assertTrue(screen().contains(text(R.string.back_to_app)));
        key(KeyEvent.KEYCODE_MENU);
        click(dialog(), "App beenden");
        assertTrue(Start.screen(dialog()).contains("Altavan beenden?"));
    }

    /**
     * Before the page reports ready, back asks whether to exit. Once it is ready, back is first
     * sent to the page as an Escape key. An answer of true means the page handled it and no dialog
     * shows. An answer of false brings up the exit dialog, and Beenden finishes the activity.
     */
    @Test
    public void backKeyOffersExitOverOverlayAndSendsEscapeToPage() {
        start(ORIGIN);
        activity.onBackPressed();
        assertTrue(Start.screen(dialog()).contains("Altavan beenden?"));
        click(dialog(), "Weiter entdecken");
        page().getWebViewClient().onPageFinished(web(), ORIGIN + "/tv");
        answer("true");

        activity.onBackPressed();
        assertTrue(page().getLastEvaluatedJavascript().contains("key:'Escape'"));
        answer("true");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        activity.onBackPressed();
        answer("false");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(dialog(), "Beenden");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyOnServerFormReopensServer() {
        start(ORIGIN);
        key(KeyEvent.KEYCODE_MENU);
        click(dialog(), "Serveradresse wechseln");
        activity.onBackPressed();
        assertEquals(ORIGIN + "/tv", page().getLastLoadedUrl());
    }

    /**
     * The first custom view is placed in the WebView's parent. A second one is refused at once
     * through its own hide callback while the first stays. Back then removes the first view and
     * calls its callback without offering to exit, and onHideCustomView removes the view as well.
     */
    @Test
    public void fullscreenVideoIsShownOnceAndLeftWithBackOrHide() {
        start(ORIGIN);
        var chrome = page().getWebChromeClient();
        var video = new View(activity);
        // Slot 0 records the hide callback of the first view, slot 1 that of the second.
        boolean[] hidden = new boolean[2];
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(web().getParent(), video.getParent());
        chrome.onShowCustomView(new View(activity), () -> hidden[1] = true);
        assertTrue(hidden[1]);
        assertFalse(hidden[0]);
        activity.onBackPressed();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertNull(ShadowDialog.getLatestDialog());

        chrome.onShowCustomView(video, () -> { });
        chrome.onHideCustomView();
        assertNull(video.getParent());
    }

    /**
     * Reads the private field media of MainActivity and the private field session of
     * TVMediaController by reflection, so renaming either field breaks these tests.
     */
    private MediaSession session() throws Exception {
        var mediaField = MainActivity.class.getDeclaredField("media");
        mediaField.setAccessible(true);
        var media = mediaField.get(activity);
        var sessionField = TVMediaController.class.getDeclaredField("session");
        sessionField.setAccessible(true);
        return (MediaSession) sessionField.get(media);
    }

    /**
     * Checks that the last script queried [data-tv-player-state], then answers with the state
     * object quoted as a JSON string, so it arrives as one string. In it, time and duration are
     * strings too.
     */
    private void player(String state) throws Exception {
        assertTrue(page().getLastEvaluatedJavascript().contains("[data-tv-player-state]"));
        answer(JSONObject.quote(new JSONObject().put("state", state).put("title", "Trailer 1")
                .put("time", "12.5").put("duration", "95.2").toString()));
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Playing activates the media session and keeps the screen on. The play/pause key is consumed
     * and sent as a cancelable altavan:media event with command toggle. Paused drops the
     * keep-screen-on flag. Error ends the session, and the key is then no longer consumed.
     */
    @Test
    public void mediaBridgeMirrorsPlayerAndSendsKeys() throws Exception {
        start(ORIGIN);
        answer("true");
        player("playing");
        assertTrue(session().isActive());
        assertTrue(keepsScreenOn());

        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertTrue(page().getLastEvaluatedJavascript().contains("altavan:media',{cancelable:true,detail:{command:'toggle'}"));
        // Each 600 ms idle lets the next player poll run, so player() answers a fresh query.
        idle(600);
        player("paused");
        assertFalse(keepsScreenOn());
        idle(600);
        player("error");
        assertFalse(session().isActive());
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
    }

    /**
     * Pause calls the WebView's onPause, sends the page a pause command and drops the
     * keep-screen-on flag. Resume calls onResume. Destroying with the menu open destroys the
     * WebView and dismisses the menu.
     */
    @Test
    public void pauseSuspendsMediaAndResumeAndDestroyFollow() throws Exception {
        start(ORIGIN);
        answer("true");
        player("playing");
        controller.pause();
        assertTrue(page().wasOnPauseCalled());
        assertTrue(page().getLastEvaluatedJavascript().contains("command:'pause'"));
        assertFalse(keepsScreenOn());
        controller.resume();
        assertTrue(page().wasOnResumeCalled());
        player("playing");
        assertTrue(keepsScreenOn());

        key(KeyEvent.KEYCODE_MENU);
        // The shadow is kept before destroy, when web() may no longer find the WebView.
        var page = page();
        controller.pause().stop().destroy();
        assertTrue(page.wasDestroyCalled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Pausing stops the launch timeout, so 25 s pass without an error. Resuming starts the poll
     * again and with it the 20 s timeout.
     */
    @Test
    public void pauseCancelsLaunchWaitAndResumeRestartsIt() {
        start(ORIGIN);
        controller.pause();
        idle(25000);
        assertFalse(screen().contains(text(R.string.launch_error)));
        controller.resume();
        assertTrue(page().getLastEvaluatedJavascript().contains("querySelector('.tv-shell"));
        idle(20000);
        assertTrue(screen().contains(text(R.string.launch_error)));
    }
}
