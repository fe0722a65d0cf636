/*
 * Mirrors a trailer player inside a WebView page into an Android MediaSession and routes remote
 * media keys back to it. While in the foreground, readState polls every 600 ms with a script that
 * reads data attributes on the player element, then updates playback state, metadata and the
 * keep-screen-on flag; commands go back to the page as a window CustomEvent. generation discards
 * script replies from an earlier resume or suspend cycle, and awaitingState keeps at most one
 * script evaluation outstanding. Callers call resume when shown, suspend when hidden and close
 * once; after close every entry point returns early.
 */
package de.altavan.tv;

import android.app.Activity;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.json.JSONTokener;

final class TVMediaController implements AutoCloseable {
    private final Activity activity;
    /**
     * Main-looper handler, so session callbacks and polling run on the same thread as the WebView
     * calls.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WebView web;
    private final String origin;
    private final MediaSession session;
    private final Runnable poll = this::readState;
    /**
     * Bumped on every resume and suspend; a script reply whose captured value differs is dropped.
     */
    private int generation;
    private boolean awaitingState;
    private boolean foreground;
    /**
     * True only after the last poll found a recognized, non-error player state; commands and media
     * keys are ignored otherwise.
     */
    private boolean present;
    private boolean closed;

    TVMediaController(Activity activity, WebView web, String origin) {
        this.activity = activity;
        this.web = web;
        this.origin = origin;
        session = new MediaSession(activity, "AltavanTrailer");
        // Transport callbacks cover play, pause, stop, fast-forward and rewind; a play/pause
        // toggle arrives only through handleKey.
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { command("play"); }
            @Override public void onPause() { command("pause"); }
            @Override public void onStop() { command("stop"); }
            @Override public void onFastForward() { command("seek-forward"); }
            @Override public void onRewind() { command("seek-back"); }
        }, handler);
    }

    // Only the app's own /tv page on the configured origin may receive media commands.
    private boolean trustedPage() {
        var page = web.getUrl();
        if (page == null || !ServerAddress.sameOrigin(origin, page)) return false;
        var path = Uri.parse(page).getPath();
        return "/tv".equals(path) || "/tv/".equals(path);
    }

    void resume() {
        if (closed) return;
        foreground = true;
        generation += 1;
        // Reset because the reply still in flight carries an old generation and is dropped without
        // clearing the flag; left set, polling would stop evaluating for good.
        awaitingState = false;
        handler.removeCallbacks(poll);
        readState();
    }

    void suspend() {
        if (closed) return;
        // Pause is sent before foreground is cleared; send checks only closed and the page, not
        // foreground.
        send("pause");
        foreground = false;
        generation += 1;
        awaitingState = false;
        handler.removeCallbacks(poll);
        session.setActive(false);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Polls the page's player element and mirrors its state into the media session.
    private void readState() {
        if (closed || !foreground) return;
        handler.removeCallbacks(poll);
        // Rescheduling comes first, so polling continues even when the page does not match or a
        // reply is still pending.
        handler.postDelayed(poll, 600);
        if (!trustedPage()) { clear(); return; }
        if (awaitingState) return;
        awaitingState = true;
        var expectedGeneration = generation;
        // The script returns JSON.stringify output, so the callback receives a JSON-encoded string
        // of a JSON string; with no player element it encodes "null". Titles are cut to 180
        // characters.
        web.evaluateJavascript("(function(){var p=document.querySelector('[data-tv-player-state]');return JSON.stringify(p?{state:p.dataset.tvPlayerState,title:(p.dataset.tvPlayerTitle||'').slice(0,180),time:p.dataset.tvPlayerTime,duration:p.dataset.tvPlayerDuration}:null);})()", value -> {
            // Stale replies return without touching awaitingState, because resume and suspend
            // already reset it.
            if (closed || expectedGeneration != generation) return;
            awaitingState = false;
            if (!foreground || !trustedPage()) return;
            try {
                // The first decode unwraps the outer string; a second parse reads the object
                // inside.
                var parsed = new JSONTokener(value).nextValue();
                if (!(parsed instanceof String) || "null".equals(parsed)) { clear(); return; }
                var data = new JSONObject((String) parsed);
                var state = data.optString("state");
                present = state.matches("loading|ready|playing|paused|buffering|ended|error");
                var playing = "playing".equals(state);
                if (!present || "error".equals(state)) { clear(); return; }
                // playing, buffering and loading map to their own states; ready, paused and ended
                // all map to PAUSED.
                var playbackState = playing ? PlaybackState.STATE_PLAYING :
                        "buffering".equals(state) ? PlaybackState.STATE_BUFFERING :
                        "loading".equals(state) ? PlaybackState.STATE_CONNECTING : PlaybackState.STATE_PAUSED;
                var time = data.optDouble("time", Double.NaN);
                // Seconds become milliseconds: time 12.5 gives 12500; NaN, infinite or negative
                // values give an unknown position.
                var position = Double.isFinite(time) && time >= 0 ? (long) (time * 1000) : PlaybackState.PLAYBACK_POSITION_UNKNOWN;
                session.setPlaybackState(new PlaybackState.Builder()
                        .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP |
                                PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND)
                        .setState(playbackState, position, playing ? 1f : 0f, SystemClock.elapsedRealtime())
                        .build());
                var metadata = new MediaMetadata.Builder()
                        .putString(MediaMetadata.METADATA_KEY_TITLE, data.optString("title", "Trailer"));
                var duration = data.optDouble("duration", Double.NaN);
                // A duration of 95.2 seconds is stored as 95200 ms; missing or non-positive
                // durations leave it out.
                if (Double.isFinite(duration) && duration > 0) metadata.putLong(MediaMetadata.METADATA_KEY_DURATION, (long) (duration * 1000));
                session.setMetadata(metadata.build());
                session.setActive(true);
                // The screen stays on only while playing or buffering; every other state releases
                // the flag.
                if (playing || "buffering".equals(state)) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception ignored) {
                // Any parse failure drops the session, the same as a missing player.
                clear();
            }
        });
    }

    private void clear() {
        present = false;
        session.setActive(false);
        // Clearing metadata and deactivating removes the session's now-playing information.
        session.setMetadata(null);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void send(String command) {
        if (closed || !trustedPage()) return;
        // Commands are fixed strings chosen inside this class; the event's dispatch result is
        // ignored because no callback is given.
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('altavan:media',{cancelable:true,detail:{command:'" + command + "'}}))", null);
    }

    private void command(String command) {
        // Session callbacks are forwarded only while foreground and with a player present.
        if (foreground && present) send(command);
    }

    boolean handleKey(KeyEvent event) {
        if (closed || !foreground || !present) return false;
        String command = switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY -> "play";
            case KeyEvent.KEYCODE_MEDIA_PAUSE -> "pause";
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> "toggle";
            case KeyEvent.KEYCODE_MEDIA_STOP -> "stop";
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> "seek-forward";
            case KeyEvent.KEYCODE_MEDIA_REWIND -> "seek-back";
            default -> null;
        };
        if (command == null) return false;
        // Key-up and repeat events are still consumed but send nothing; holding fast-forward sends
        // one seek-forward.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) send(command);
        return true;
    }

    @Override public void close() {
        closed = true;
        foreground = false;
        // Drops every pending poll; with closed set, replies already in flight return early too.
        handler.removeCallbacksAndMessages(null);
        session.setActive(false);
        session.release();
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
