/*
 * Stand-in for the Tencent VOD player (com.tencent.rtmp.TXVodPlayer): the real one is a native
 * renderer that is not served in a usable form. This one decodes no video; it plays a timeline for
 * the media URL, written from the project's callers:
 * - startVodPlay asks the URL (HTTP HEAD; GET for an .m3u8 playlist, or when HEAD is refused) with
 *   the config's headers, on a background thread. The length comes from the response header
 *   X-Media-Duration-Ms (else FALLBACK_DURATION_MS), the picture size from X-Media-Width and
 *   X-Media-Height (else 720x1280), and an HLS master playlist's #EXT-X-STREAM-INF lines
 *   (BANDWIDTH, RESOLUTION) give getSupportedBitrates. If the URL fails, the "backup_url" string
 *   option is tried; if that fails too, nothing plays.
 * - Once ready it raises 2009 (size), 2003 (first frame) and 2017 (loading over) and a net status
 *   with VIDEO_WIDTH/VIDEO_HEIGHT; playing raises 2004 (begin) once, then 2005 every
 *   PROGRESS_INTERVAL_MS with EVT_PLAY_PROGRESS_MS and EVT_PLAY_DURATION_MS, and 2006 at the end.
 * - pause, resume, seek, setRate, setStartTime (for the next start), setAutoPlay and
 *   setBitrateIndex act on the timeline; isPlaying, getDuration, getCurrentPlaybackTime (seconds),
 *   getWidth and getHeight report it.
 * Events reach the listener on the main thread (Handler(Looper.getMainLooper())), and the timeline
 * runs on the main looper's clock (SystemClock.uptimeMillis), so Robolectric's simulated time
 * drives it. Events of a session that was stopped or restarted before delivery are dropped.
 */
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TXVodPlayer {
    private static final String TAG = "TXVodPlayer";
    public static final String DURATION_HEADER = "X-Media-Duration-Ms";
    public static final String WIDTH_HEADER = "X-Media-Width";
    public static final String HEIGHT_HEADER = "X-Media-Height";
    public static final long FALLBACK_DURATION_MS = 60_000L;
    public static final long PROGRESS_INTERVAL_MS = 500L;
    private static final int FALLBACK_WIDTH = 720;
    private static final int FALLBACK_HEIGHT = 1280;
    private static final int TIMEOUT_MS = 10_000;

    // The event ids and bundle keys the project's listeners read.
    private static final int EVT_FIRST_FRAME = 2003;
    private static final int EVT_PLAY_BEGIN = 2004;
    private static final int EVT_PLAY_PROGRESS = 2005;
    private static final int EVT_PLAY_END = 2006;
    private static final int EVT_SIZE_CHANGE = 2009;
    private static final int EVT_LOADING_END = 2017;
    private static final String KEY_PROGRESS_MS = "EVT_PLAY_PROGRESS_MS";
    private static final String KEY_DURATION_MS = "EVT_PLAY_DURATION_MS";
    private static final String KEY_VIDEO_WIDTH = "VIDEO_WIDTH";
    private static final String KEY_VIDEO_HEIGHT = "VIDEO_HEIGHT";

    private static final Pattern BANDWIDTH = Pattern.compile("(?:^|[:,])BANDWIDTH=(\\d+)");
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> stringOptions = new HashMap<>();
    private ITXVodPlayListener listener;
    private TXVodPlayConfig config;
    private TXCloudVideoView playerView;
    private int renderMode;
    private boolean autoPlay = true;
    private float startTimeSec;
    private float rate = 1f;

    /** Bumped by every start and stop; work and events of an older session are dropped. */
    private int session;
    private boolean prepared;
    private boolean playing;
    private boolean wantPlay;
    private boolean begun;
    private long durationMs;
    private long positionMs;
    private long baseUptimeMs;
    private int width;
    private int height;
    private int bitrateIndex = -1;
    private List<TXBitrateItem> bitrates = new ArrayList<>();

    private final Runnable ticker = this::tick;

    public TXVodPlayer(Context context) {
    }

    public void setVodListener(ITXVodPlayListener listener) {
        this.listener = listener;
    }

    public void setConfig(TXVodPlayConfig config) {
        this.config = config;
    }

    public void setPlayerView(TXCloudVideoView view) {
        playerView = view;
    }

    public void setRenderMode(int mode) {
        renderMode = mode;
    }

    /** Kept for the next start; "backup_url" is the URL tried when the main one fails. */
    public void setStringOption(String key, String value) {
        stringOptions.put(key, value);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Where the next startVodPlay begins, in seconds. */
    public void setStartTime(float seconds) {
        startTimeSec = seconds;
    }

    public int startVodPlay(String url) {
        stopPlay(false);
        if (url == null || url.isEmpty()) {
            return -1;
        }
        final int started = session;
        positionMs = (long) (Math.max(0f, startTimeSec) * 1000);
        startTimeSec = 0f;
        wantPlay = autoPlay;
        final Map<String, String> headers = config == null || config.getHeaders() == null
                ? new HashMap<>() : new HashMap<>(config.getHeaders());
        final String backupUrl = stringOptions.get("backup_url");
        Thread probe = new Thread(() -> {
            Media media = probe(url, headers);
            if (media == null && backupUrl != null && !backupUrl.isEmpty()) {
                media = probe(backupUrl, headers);
            }
            final Media found = media;
            main.post(() -> onProbed(started, found));
        }, "TXVodPlayer-probe");
        probe.setDaemon(true);
        probe.start();
        return 0;
    }

    public int stopPlay(boolean clearLastFrame) {
        session++;
        main.removeCallbacks(ticker);
        prepared = false;
        playing = false;
        wantPlay = false;
        begun = false;
        bitrates = new ArrayList<>();
        return 0;
    }

    public void pause() {
        wantPlay = false;
        if (playing) {
            positionMs = currentMs();
            playing = false;
            main.removeCallbacks(ticker);
        }
    }

    public void resume() {
        if (!prepared) {
            wantPlay = true;
            return;
        }
        startPlaying();
    }

    public void seek(int seconds) {
        seek((float) seconds);
    }

    public void seek(float seconds) {
        long target = (long) (Math.max(0f, seconds) * 1000);
        if (!prepared) {
            positionMs = target;
            return;
        }
        positionMs = Math.min(target, durationMs);
        baseUptimeMs = SystemClock.uptimeMillis();
        emitProgress();
        if (playing) {
            main.removeCallbacks(ticker);
            main.post(ticker);
        }
    }

    public void setRate(float rate) {
        if (rate <= 0f) {
            return;
        }
        if (playing) {
            positionMs = currentMs();
            baseUptimeMs = SystemClock.uptimeMillis();
            main.removeCallbacks(ticker);
            main.post(ticker);
        }
        this.rate = rate;
    }

    /** Switches to one of getSupportedBitrates; -1 or an unknown index keeps the current stream. */
    public void setBitrateIndex(int index) {
        if (index < 0 || index >= bitrates.size()) {
            return;
        }
        bitrateIndex = index;
        TXBitrateItem item = bitrates.get(index);
        if (item.width > 0 && item.height > 0) {
            width = item.width;
            height = item.height;
        }
        if (prepared) {
            emit(EVT_SIZE_CHANGE, null);
            emitNetStatus();
        }
    }

    public ArrayList<TXBitrateItem> getSupportedBitrates() {
        return new ArrayList<>(bitrates);
    }

    public boolean isPlaying() {
        return playing;
    }

    /** In seconds; 0 until the media is ready. */
    public float getDuration() {
        return prepared ? durationMs / 1000f : 0f;
    }

    /** In seconds. */
    public float getCurrentPlaybackTime() {
        return currentMs() / 1000f;
    }

    /** Playable length in seconds: the stand-in has the whole timeline once the media is ready. */
    public float getBufferDuration() {
        return getDuration();
    }

    public int getWidth() {
        return prepared ? width : 0;
    }

    public int getHeight() {
        return prepared ? height : 0;
    }

    private long currentMs() {
        if (!playing) {
            return positionMs;
        }
        long elapsed = (long) ((SystemClock.uptimeMillis() - baseUptimeMs) * rate);
        return Math.min(durationMs, positionMs + elapsed);
    }

    private void onProbed(int started, Media media) {
        if (started != session) {
            return;
        }
        if (media == null) {
            Log.w(TAG, "media URL unreachable, nothing plays");
            return;
        }
        durationMs = media.durationMs > 0 ? media.durationMs : FALLBACK_DURATION_MS;
        bitrates = media.bitrates;
        width = media.width > 0 ? media.width : FALLBACK_WIDTH;
        height = media.height > 0 ? media.height : FALLBACK_HEIGHT;
        int chosen = bitrateIndex >= 0 && bitrateIndex < bitrates.size() ? bitrateIndex : 0;
        if (!bitrates.isEmpty() && bitrates.get(chosen).width > 0) {
            bitrateIndex = chosen;
            width = bitrates.get(chosen).width;
            height = bitrates.get(chosen).height;
        }
        positionMs = Math.min(positionMs, durationMs);
        prepared = true;
        emit(EVT_SIZE_CHANGE, null);
        emitNetStatus();
        emit(EVT_FIRST_FRAME, null);
        emit(EVT_LOADING_END, null);
        if (wantPlay) {
            startPlaying();
        } else {
            emitProgress();
        }
    }

    private void startPlaying() {
        if (!prepared || playing || positionMs >= durationMs) {
            return;
        }
        playing = true;
        baseUptimeMs = SystemClock.uptimeMillis();
        if (!begun) {
            begun = true;
            emit(EVT_PLAY_BEGIN, null);
        }
        main.removeCallbacks(ticker);
        main.post(ticker);
    }

    private void tick() {
        if (!playing) {
            return;
        }
        long now = currentMs();
        if (now >= durationMs) {
            positionMs = durationMs;
            playing = false;
            emitProgress();
            emit(EVT_PLAY_END, null);
            return;
        }
        emitProgress();
        long untilEnd = (long) Math.ceil((durationMs - now) / rate);
        main.postDelayed(ticker, Math.max(1L, Math.min(PROGRESS_INTERVAL_MS, untilEnd)));
    }

    private void emitProgress() {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_PROGRESS_MS, (int) currentMs());
        bundle.putInt(KEY_DURATION_MS, (int) durationMs);
        emit(EVT_PLAY_PROGRESS, bundle);
    }

    private void emitNetStatus() {
        final int at = session;
        final Bundle bundle = new Bundle();
        bundle.putInt(KEY_VIDEO_WIDTH, width);
        bundle.putInt(KEY_VIDEO_HEIGHT, height);
        main.post(() -> {
            if (at == session && listener != null) {
                listener.onNetStatus(this, bundle);
            }
        });
    }

    private void emit(int event, Bundle param) {
        final int at = session;
        final Bundle bundle = param == null ? new Bundle() : param;
        main.post(() -> {
            if (at == session && listener != null) {
                listener.onPlayEvent(this, event, bundle);
            }
        });
    }

    /** What the media URL told about itself. */
    private static final class Media {
        long durationMs;
        int width;
        int height;
        List<TXBitrateItem> bitrates = new ArrayList<>();
    }

    private static Media probe(String url, Map<String, String> headers) {
        boolean playlist = url.toLowerCase().split("[?#]")[0].endsWith(".m3u8");
        try {
            URLConnection connection = open(url, headers, playlist ? "GET" : "HEAD");
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (!playlist && (code == HttpURLConnection.HTTP_BAD_METHOD || code == HttpURLConnection.HTTP_NOT_IMPLEMENTED)) {
                    ((HttpURLConnection) connection).disconnect();
                    connection = open(url, headers, "GET");
                    code = ((HttpURLConnection) connection).getResponseCode();
                }
                if (code >= 400) {
                    ((HttpURLConnection) connection).disconnect();
                    return null;
                }
            } else {
                connection.connect();
            }
            Media media = new Media();
            media.durationMs = headerNumber(connection, DURATION_HEADER);
            media.width = (int) headerNumber(connection, WIDTH_HEADER);
            media.height = (int) headerNumber(connection, HEIGHT_HEADER);
            if (playlist) {
                readVariants(connection, media.bitrates);
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            return media;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "probe of " + url + " failed: " + e);
            return null;
        }
    }

    private static URLConnection open(String url, Map<String, String> headers, String method) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).setRequestMethod(method);
        }
        return connection;
    }

    private static long headerNumber(URLConnection connection, String name) {
        String value = connection.getHeaderField(name);
        if (value == null) {
            return 0;
        }
        try {
            return Math.max(0, Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The variants of an HLS master playlist, in the order listed. */
    private static void readVariants(URLConnection connection, List<TXBitrateItem> out) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("#EXT-X-STREAM-INF:")) {
                    continue;
                }
                TXBitrateItem item = new TXBitrateItem();
                item.index = out.size();
                Matcher bandwidth = BANDWIDTH.matcher(line);
                if (bandwidth.find()) {
                    item.bitrate = (int) (Long.parseLong(bandwidth.group(1)) / 1000);
                }
                Matcher resolution = RESOLUTION.matcher(line);
                if (resolution.find()) {
                    item.width = Integer.parseInt(resolution.group(1));
                    item.height = Integer.parseInt(resolution.group(2));
                }
                out.add(item);
            }
        }
    }
}
