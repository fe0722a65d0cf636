/*
 * Runs a TV app that shows a web UI from a user-chosen server in a WebView, with a native setup
 * form and a native overlay. onCreate reads the saved origin and either shows the address form or
 * calls openServer. openServer rebuilds the WebView beneath a LaunchView, loads the TV page and
 * polls the DOM until a known element appears. It then fades out the overlay and hands focus to
 * the page, while a timeout or load failure turns the overlay into an error screen. web, webHost
 * and launch are shared by every callback, and each callback first checks it still belongs to the
 * current WebView. Media resumes only when the activity is running and focused with no overlay or
 * dialog up.
 */
package de.altavan.tv;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * In-page links to these custom-scheme URLs open native screens. shouldOverrideUrlLoading
     * always consumes them, but only acts on a user gesture in the main frame of the server's own
     * origin.
     */
    private static final String SERVER_SETTINGS_URL = "altavan-tv://settings/server";
    private static final String UPDATE_SETTINGS_URL = "altavan-tv://settings/updates";

    private SharedPreferences preferences;
    private WebView web;
    private FrameLayout webHost;
    /**
     * Non-null while the loading or error overlay is attached. resumeMedia, onBackPressed and the
     * ready polling all use this as the sign that the page is not yet usable.
     */
    private LaunchView launch;
    /**
     * The normalized server base URL, or "" when none is configured. openServer loads it with
     * "/tv" appended.
     */
    private String origin;
    private TVDialog appMenu;
    private TVDialog exitDialog;
    private TVUpdates updates;
    private TVMediaController media;
    private View fullscreenVideo;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    /**
     * Pending runnables posted on the WebView for readiness polling and the 20 s launch timeout,
     * cleared together by cancelLaunchCallbacks.
     */
    private Runnable readyCheck;
    private Runnable launchTimeout;
    /**
     * Set once an error is shown. It stops showLoadError from running twice and stops readiness
     * polling until openServer resets it.
     */
    private boolean errorVisible;
    private boolean paused;
    /**
     * Starts true because onWindowFocusChanged is only delivered after the window first gains
     * focus.
     */
    private boolean windowFocused = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Private store holding the "origin" string and the "lan-http" flag that is passed to
        // ServerAddress.normalize.
        preferences = getSharedPreferences("altavan-tv", MODE_PRIVATE);
        updates = new TVUpdates(this);
        origin = preferences.getString("origin", "");
        if (origin.isEmpty()) {
            showServerForm();
        } else {
            openServer();
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * removeCallbacks needs the WebView the runnables were posted on. If web is already gone, only
     * the references are dropped so later code sees no pending wait.
     */
    private void cancelLaunchCallbacks() {
        if (web != null) {
            if (readyCheck != null) web.removeCallbacks(readyCheck);
            if (launchTimeout != null) web.removeCallbacks(launchTimeout);
        }
        readyCheck = null;
        launchTimeout = null;
    }

    private void disposeWeb() {
        disposeWeb(false);
    }

    /**
     * Teardown order matters. Callbacks are cancelled first so no poll or timeout runs against a
     * destroyed view, and media is closed before the view goes. The view is detached from the host
     * before destroy(). When the renderer is gone, stopLoading and the focus restore are skipped.
     * launch and webHost are nulled, so callers must build a new host.
     */
    private void disposeWeb(boolean renderProcessGone) {
        cancelLaunchCallbacks();
        if (media != null) {
            media.close();
            media = null;
        }
        hideVideoFullscreen(!renderProcessGone);
        // Cancels a running fade whose end action would otherwise remove the overlay from a host
        // that is being thrown away.
        if (launch != null) launch.animate().cancel();
        if (web != null) {
            if (!renderProcessGone) web.stopLoading();
            if (webHost != null) webHost.removeView(web);
            web.destroy();
            web = null;
        }
        launch = null;
        webHost = null;
    }

    /**
     * Replaces any WebView with a native form pre-filled with the current origin. The HTTP
     * checkbox is stored alongside the address.
     */
    private void showServerForm() {
        disposeWeb();
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(64), dp(30), dp(64), dp(20));
        root.setBackgroundColor(Color.rgb(9, 11, 14));

        LinearLayout brand = new LinearLayout(this);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.altavan_mark);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(48), dp(48));
        iconParams.rightMargin = dp(14);
        brand.addView(icon, iconParams);
        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextSize(32);
        title.setTextColor(Color.WHITE);
        brand.addView(title);
        root.addView(brand);

        TextView intro = new TextView(this);
        intro.setText(R.string.server_intro);
        intro.setTextSize(17);
        intro.setTextColor(Color.LTGRAY);
        root.addView(intro);

        final EditText address = new EditText(this);
        address.setSingleLine(true);
        address.setHint(R.string.server_hint);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setText(origin);
        address.setTextColor(Color.WHITE);
        address.setHintTextColor(Color.GRAY);
        root.addView(address, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(64)));

        final CheckBox lanHttp = new CheckBox(this);
        lanHttp.setText(R.string.allow_http);
        lanHttp.setTextColor(Color.LTGRAY);
        lanHttp.setChecked(preferences.getBoolean("lan-http", false));
        root.addView(lanHttp);

        final TextView error = new TextView(this);
        error.setTextColor(Color.rgb(255, 170, 130));
        root.addView(error);

        final Button save = new Button(this);
        save.setText(R.string.save_server);
        root.addView(save);
        // normalize throws IllegalArgumentException for rejected input, and its message appears in
        // the red text. For accepted input the button is disabled while cookies are cleared
        // asynchronously. Cookies are flushed and web storage wiped so no session from the
        // previous server survives. Only then are the preferences saved and the server opened, so
        // a failed normalize leaves the stored origin untouched.
        save.setOnClickListener(v -> {
            try {
                final String candidate = ServerAddress.normalize(address.getText().toString(), lanHttp.isChecked());
                save.setEnabled(false);
                CookieManager.getInstance().removeAllCookies(cleared -> {
                    CookieManager.getInstance().flush();
                    WebStorage.getInstance().deleteAllData();
                    origin = candidate;
                    preferences.edit()
                            .putString("origin", origin)
                            .putBoolean("lan-http", lanHttp.isChecked())
                            .apply();
                    openServer();
                });
            } catch (IllegalArgumentException exception) {
                error.setText(exception.getMessage());
            }
        });

        // Offered only when a server is already configured, and reopens it without saving
        // anything.
        if (!origin.isEmpty()) {
            final Button back = new Button(this);
            back.setText(R.string.back_to_app);
            root.addView(back);
            back.setOnClickListener(v -> openServer());
        }
        // Gives the direct Button children (save and, if present, back) the same amber focus
        // styling that LaunchView uses.
        for (int i = 0; i < root.getChildCount(); i += 1) {
            View child = root.getChildAt(i);
            if (child instanceof Button) {
                child.setOnFocusChangeListener((v, focused) -> {
                    GradientDrawable background = new GradientDrawable();
                    background.setColor(focused ? Color.rgb(229, 160, 13) : Color.rgb(38, 44, 54));
                    background.setCornerRadius(dp(8));
                    v.setBackground(background);
                    ((Button) v).setTextColor(focused ? Color.BLACK : Color.WHITE);
                });
            }
        }
        setContentView(root);
        address.requestFocus();
    }

    /**
     * Re-normalizes the stored origin with the saved HTTP flag, and on rejection clears it in
     * memory and falls back to the form.
     */
    private void openServer() {
        try {
            origin = ServerAddress.normalize(origin, preferences.getBoolean("lan-http", false));
        } catch (IllegalArgumentException exception) {
            origin = "";
            showServerForm();
            return;
        }
        disposeWeb();
        webHost = new FrameLayout(this);
        launch = new LaunchView(this);
        // The overlay is added first and the WebView is later inserted at index 0, so the page
        // renders beneath the overlay until readiness.
        webHost.addView(launch, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(webHost);

        web = new WebView(this);
        // The callbacks below compare against this capture so events from a WebView replaced by a
        // later openServer are ignored.
        final WebView currentWeb = web;
        web.setBackgroundColor(Color.rgb(9, 11, 14));
        // While loading, the page is hidden from accessibility and cannot take focus, so the D-pad
        // and screen readers stay on the overlay. checkTVReady undoes this.
        web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        web.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        web.setFocusable(false);
        webHost.addView(web, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        // Lets the page start playback without a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Appends the app version so the server can recognise requests from this app.
        settings.setUserAgentString(settings.getUserAgentString() + " AltavanTV/" + BuildConfig.VERSION_NAME);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        WebView.setWebContentsDebuggingEnabled(false);
        errorVisible = false;
        media = new TVMediaController(this, web, origin);
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A callback from a stale WebView, or a second fullscreen request while one is
                // showing, is refused by telling the WebView the custom view is already hidden.
                if (currentWeb != web || fullscreenVideo != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                fullscreenVideo = view;
                fullscreenCallback = callback;
                webHost.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                view.requestFocus();
            }

            @Override
            public void onHideCustomView() {
                if (currentWeb == web) hideVideoFullscreen();
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only pages on the configured origin get the native bridge object and the ready
                // event. JSONObject.quote turns the version into an escaped JS string literal.
                if (view != web || !ServerAddress.sameOrigin(origin, url)) return;
                view.evaluateJavascript("window.__altavanTV={serverSettings:true,updates:true,versionName:"
                        + JSONObject.quote(BuildConfig.VERSION_NAME)
                        + "};window.dispatchEvent(new Event('altavan:native-ready'));", null);
                // Each finished page restarts readiness polling if the loading overlay is still
                // up.
                if (!errorVisible && launch != null) checkTVReady(currentWeb);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String target = request.getUrl().toString();
                // Custom-scheme URLs are always consumed so the WebView never tries to load them,
                // even when the gesture or origin check fails.
                if (SERVER_SETTINGS_URL.equals(target) || UPDATE_SETTINGS_URL.equals(target)) {
                    if (request.isForMainFrame() && request.hasGesture() && view == web
                            && ServerAddress.sameOrigin(origin, view.getUrl())) {
                        if (UPDATE_SETTINGS_URL.equals(target)) {
                            updates.show();
                        } else {
                            showServerForm();
                        }
                    }
                    return true;
                }
                // Subframe navigations are allowed only over https, and returning true blocks any
                // other scheme.
                if (!request.isForMainFrame()) {
                    return !"https".equalsIgnoreCase(request.getUrl().getScheme());
                }
                // Main-frame navigation stays inside the configured origin, and anything else is
                // blocked with a toast.
                if (ServerAddress.sameOrigin(origin, request.getUrl().toString())) return false;
                Toast.makeText(MainActivity.this, "Externe Seiten bitte am Handy oeffnen.", Toast.LENGTH_SHORT).show();
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures count, so a broken image or script does not replace the
                // page with the error screen.
                if (view == web && request.isForMainFrame()) showLoadError();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (view == web && request.isForMainFrame()) showLoadError();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Certificate errors are always cancelled, and only those for the configured
                // origin surface as the error overlay.
                handler.cancel();
                if (view == web && ServerAddress.sameOrigin(origin, error.getUrl())) showLoadError();
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true reports the crash as handled so the app is not killed with the
                // renderer, and a stale WebView is simply destroyed.
                if (view != web) {
                    view.destroy();
                    return true;
                }
                // disposeWeb nulls webHost, so the host is kept and reinstated and its dead
                // children removed. errorVisible is reset so showLoadError is not skipped and,
                // with launch null, builds a fresh overlay on that host.
                FrameLayout host = webHost;
                disposeWeb(true);
                webHost = host;
                webHost.removeAllViews();
                errorVisible = false;
                showLoadError(R.string.launch_renderer_error);
                return true;
            }
        });
        web.loadUrl(origin + "/tv");
        beginLaunchWait(currentWeb);
    }

    /**
     * Starts a 20 s timeout that shows the error only if this WebView is still current, still
     * loading and not paused, then polls at once.
     */
    private void beginLaunchWait(WebView current) {
        cancelLaunchCallbacks();
        launchTimeout = () -> {
            if (web == current && launch != null && !paused) showLoadError();
        };
        current.postDelayed(launchTimeout, 20000);
        checkTVReady(current);
    }

    // Polls the page until the TV UI is ready, then fades out the launch overlay.
    private void checkTVReady(WebView current) {
        // The same guard runs again inside the JS callback because evaluation is asynchronous and
        // state may change before it returns.
        if (web != current || launch == null || errorVisible || paused || isFinishing()) return;
        // Drops any queued poll so two polling chains never run at once.
        if (readyCheck != null) current.removeCallbacks(readyCheck);
        current.evaluateJavascript(
                "Boolean(document.querySelector('.tv-shell, .tv-pair-layout, .tv-session-loading[data-tv-entry-ready], .tv-app button:not(:disabled)'))",
                value -> {
                    if (web != current || launch == null || errorVisible || paused || isFinishing()) return;
                    if ("true".equals(value)) {
                        // The timeout is cancelled and focus and accessibility are unlocked.
                        // launch is nulled before resumeMedia because that method refuses while an
                        // overlay exists. The overlay and host are captured so the fade removes
                        // the right view even if webHost changes.
                        cancelLaunchCallbacks();
                        final LaunchView overlay = launch;
                        final FrameLayout host = webHost;
                        current.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                        current.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                        current.setFocusableInTouchMode(true);
                        current.requestFocus();
                        launch = null;
                        resumeMedia();
                        // With system animations disabled the overlay is removed at once instead
                        // of after a 180 ms fade.
                        if (ValueAnimator.areAnimatorsEnabled()) {
                            overlay.animate().alpha(0).setDuration(180).setInterpolator(new DecelerateInterpolator())
                                    .withEndAction(() -> host.removeView(overlay))
                                    .start();
                        } else {
                            host.removeView(overlay);
                        }
                    } else {
                        // Not ready yet, so polling continues every 150 ms, and the runnable is
                        // stored so cancelLaunchCallbacks can remove it.
                        current.postDelayed(readyCheck = () -> checkTVReady(current), 150);
                    }
                });
    }

    private void showLoadError() {
        showLoadError(R.string.launch_error);
    }

    /**
     * Runs once per error because errorVisible stays set. It suspends media, stops loading and
     * locks the page from focus. The existing overlay is reused, or a new one is added on top if
     * the page had already become ready. Retry rebuilds everything through openServer, and the
     * other button opens the form.
     */
    private void showLoadError(int messageId) {
        if (errorVisible || isFinishing()) return;
        errorVisible = true;
        cancelLaunchCallbacks();
        if (media != null) media.suspend();
        if (web != null) {
            web.stopLoading();
            web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            web.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            web.setFocusable(false);
        }
        if (launch == null) {
            launch = new LaunchView(this);
            webHost.addView(launch, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        launch.showError(messageId, this::openServer, this::showServerForm);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // MENU is consumed on both down and up, but the menu opens only on up so one press opens
        // it once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_UP) showAppMenu();
            return true;
        }
        // Any other key goes to the media controller first, and only keys it does not consume
        // reach the normal dispatch.
        if (media != null && media.handleKey(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    private void showAppMenu() {
        // No menu while the update screen or another menu is showing.
        if ((updates != null && updates.isShowing())
                || (appMenu != null && appMenu.isShowing())) return;
        if (media != null) media.suspend();
        // The WebView package version is shown in the menu, with a fixed fallback text when the
        // platform gives none.
        PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
        String webViewVersion = webViewPackage == null || webViewPackage.versionName == null
                ? "unbekannt"
                : webViewPackage.versionName;
        appMenu = new TVDialog(this, "Deine TV-App",
                "APK " + BuildConfig.VERSION_NAME + " \u00b7 WebView " + webViewVersion)
                .action("Zur\u00fcck zur App", () -> { })
                .action("Neu laden", this::openServer)
                .action("Serveradresse wechseln", this::showServerForm)
                .action("Nach APK-Updates suchen", () -> updates.show())
                .action("App beenden", this::confirmExit);
        // The reference is cleared before resumeMedia, which refuses while appMenu is non-null.
        appMenu.setOnDismissListener(dialog -> {
            appMenu = null;
            resumeMedia();
        });
        appMenu.show();
    }

    private void hideVideoFullscreen() {
        hideVideoFullscreen(true);
    }

    /**
     * Both fields are cleared before the callback runs, so a re-entrant onHideCustomView finds
     * fullscreenVideo null and returns. restoreWebFocus is false during renderer-crash teardown.
     */
    private void hideVideoFullscreen(boolean restoreWebFocus) {
        if (fullscreenVideo == null) return;
        if (webHost != null) webHost.removeView(fullscreenVideo);
        fullscreenVideo = null;
        WebChromeClient.CustomViewCallback callback = fullscreenCallback;
        fullscreenCallback = null;
        if (callback != null) callback.onCustomViewHidden();
        if (restoreWebFocus && web != null) web.requestFocus();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: leave fullscreen video, offer exit over the overlay, reopen
        // the server from the form, or else let the page try.
        if (fullscreenVideo != null) {
            hideVideoFullscreen();
        } else if (launch != null) {
            confirmExit();
        } else if (web == null) {
            if (!origin.isEmpty()) {
                openServer();
            } else {
                confirmExit();
            }
        } else {
            // Sends a cancelable Escape keydown to the focused element. dispatchEvent returns
            // false when the page calls preventDefault, so "true" means the page handled it. Any
            // other result, including a script error, opens the exit dialog.
            web.evaluateJavascript(
                    "(function(){return !document.activeElement.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape',bubbles:true,cancelable:true}));})()",
                    value -> {
                        if (!"true".equals(value)) confirmExit();
                    });
        }
    }

    private void confirmExit() {
        // Prevents stacking a second exit dialog.
        if (exitDialog != null && exitDialog.isShowing()) return;
        if (media != null) media.suspend();
        exitDialog = new TVDialog(this, "Altavan beenden?", null)
                .action("Weiter entdecken", () -> { })
                .action("Beenden", this::finish);
        exitDialog.setOnDismissListener(dialog -> {
            exitDialog = null;
            resumeMedia();
        });
        exitDialog.show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Stored so resumeMedia can refuse to resume while another window has focus.
        windowFocused = hasFocus;
        if (media == null) return;
        if (hasFocus) resumeMedia();
        else media.suspend();
    }

    /**
     * Media resumes only if every blocking state is clear: not paused, window focused, no overlay,
     * no menu, no exit dialog and no update screen.
     */
    private void resumeMedia() {
        if (paused || !windowFocused || launch != null || appMenu != null || exitDialog != null
                || (updates != null && updates.isShowing())) return;
        if (media != null) media.resume();
    }

    @Override
    public void onPause() {
        // paused is set first so any callback still in flight bails out. The launch wait is
        // cancelled here and restarted with a fresh timeout in onResume.
        paused = true;
        cancelLaunchCallbacks();
        if (media != null) media.suspend();
        hideVideoFullscreen();
        if (web != null) web.onPause();
        // Writes cookies to storage so the session persists if the process is killed while in the
        // background.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        if (web != null) {
            web.onResume();
            // A synthetic window focus event lets the page react to the app coming back.
            web.evaluateJavascript("window.dispatchEvent(new Event('focus'))", null);
            // A loading overlay gets a new launch wait. Otherwise resumeMedia runs, and it still
            // refuses while an error overlay is up.
            if (launch != null && !errorVisible) {
                beginLaunchWait(web);
            } else {
                resumeMedia();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (updates != null) updates.close();
        // Dismiss listeners are removed first so dismissing does not call resumeMedia on an
        // activity being destroyed.
        if (appMenu != null) {
            appMenu.setOnDismissListener(null);
            appMenu.dismiss();
            appMenu = null;
        }
        if (exitDialog != null) {
            exitDialog.setOnDismissListener(null);
            exitDialog.dismiss();
            exitDialog = null;
        }
        disposeWeb();
        super.onDestroy();
    }
}
