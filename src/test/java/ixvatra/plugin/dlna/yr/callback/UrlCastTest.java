/*
 * Drives URL casts through the started plug-in. cast calls ExPlayerManager.OnStartVideoPlayback as
 * the DLNA library would and waits for the playerUrl broadcast. Phone controls go through
 * ExPlayerManager's other callbacks. The front end answers either by ACTION_DLNA_PLAYER_STATE
 * broadcasts through report or through the EsContext remote-event callback. Every
 * ACTION_DLNA_STATE from the local broadcast manager goes into states, which await consumes in
 * order. Each test uses its own session ids, and @After stops all players and runs the main
 * looper.
 */
package ixvatra.plugin.dlna.yr.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ex.airplay.ShadowAirplayService;
import com.ex.dlna.ShadowDlnaService;
import com.ex.media.ExPlayerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dradelor.sdk.core.internal.EsContext;
import dradelor.sdk.support.IEsRemoteEventCallback;
import ixvatra.plugin.dlna.yr.App;
import ixvatra.plugin.dlna.yr.PluginRun;

/**
 * URL casts from the started plug-in: the DLNA library's and the AirPlay receiver's callbacks in
 * ExPlayerManager, the ACTION_DLNA_STATE broadcasts the front end gets, and the front end's
 * reports back (ACTION_DLNA_PLAYER_STATE and the EsContext callback).
 */
@RunWith(RobolectricTestRunner.class)
public class UrlCastTest {

    private static final String IP = "192.0.2.7";
    /**
     * Filled by the receiver and read and trimmed by await.
     */
    private final List<Intent> states = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            states.add(intent);
        }
    };

    @Before
    public void start() {
        PluginRun.awaitStart();
        LocalBroadcastManager.getInstance(App.getApp()).registerReceiver(receiver, new IntentFilter("ACTION_DLNA_STATE"));
    }

    @After
    public void stop() {
        ExPlayerManager.stopAll();
        PluginRun.idleMain();
        LocalBroadcastManager.getInstance(App.getApp()).unregisterReceiver(receiver);
        // Clears the remote-event callback so that none from this test stays in EsContext.
        EsContext.get().setRemoteEventCallback(null);
    }

    /**
     * A minimal DIDL-Lite item carrying only a title and a upnp:class.
     */
    private static String didl(String title, String upnpClass) {
        return "<DIDL-Lite><item><dc:title>" + title + "</dc:title><upnp:class>" + upnpClass + "</upnp:class></item></DIDL-Lite>";
    }

    /** Waits for the next ACTION_DLNA_STATE whose actionType (playerUrl) or action (playerStatus) is given. */
    private Intent await(String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Each pass runs the main looper's work, which may send the awaited broadcast, then
            // sleeps so other threads can go on.
            PluginRun.idleMain();
            for (int i = 0; i < states.size(); i++) {
                Intent intent = states.get(i);
                if (what.equals(intent.getStringExtra("actionType")) || what.equals(intent.getStringExtra("action"))) {
                    // The match and every state before it are dropped. For example, with [play,
                    // playerUrl] left, await("playerUrl") returns the second and empties the list.
                    states.subList(0, i + 1).clear();
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        fail("no ACTION_DLNA_STATE " + what);
        return null;
    }

    private Intent cast(int id, String url, String didl) throws InterruptedException {
        // The last argument is the user agent, broadcast back as user_agent.
        ExPlayerManager.OnStartVideoPlayback(id, IP, url, didl, "phone-a");
        return await("playerUrl");
    }

    private static void report(String event, String data) {
        LocalBroadcastManager.getInstance(App.getApp()).sendBroadcast(
                new Intent("ACTION_DLNA_PLAYER_STATE").putExtra("eventName", event).putExtra("eventData", data));
        PluginRun.idleMain();
    }

    private void assertSessionEnded(int id) throws InterruptedException {
        // Ending a session means a stop broadcast, the id marked removed in ExPlayerManager and
        // the id among the DLNA shadow's kicked players.
        await("stop");
        assertTrue(ExPlayerManager.isRemove(id));
        assertTrue(ShadowDlnaService.kickedPlayerIds.contains(id));
    }

    @Test
    public void castBroadcastsTitleUrlTypeAndAgentAndAPhotoRetypesTheSession() throws Exception {
        Intent video = cast(3101, "http://127.0.0.1:8080/movie.mp4", didl("Big Movie", "object.item.videoItem"));
        assertEquals("Big Movie", video.getStringExtra("title"));
        assertEquals("http://" + IP + ":8080/movie.mp4", video.getStringExtra("url"));
        assertEquals(7, video.getIntExtra("type", 0));
        assertEquals("phone-a", video.getStringExtra("user_agent"));

        // The same id cast again with a .jpg URL and empty DIDL is broadcast with type 11, so the
        // session's type follows its newest cast.
        Intent photo = cast(3101, "http://" + IP + "/holiday.jpg", "");
        assertEquals(11, photo.getIntExtra("type", 0));
        assertEquals("http://" + IP + "/holiday.jpg", photo.getStringExtra("url"));
    }

    @Test
    public void theUpnpClassOrElseTheUrlTypesANewCast() throws Exception {
        assertEquals(11, cast(3102, "http://h/a", didl("p", "object.item.imageItem.photo")).getIntExtra("type", 0));
        assertEquals(11, cast(3103, "http://h/b", didl("p", "object.item.imageItem")).getIntExtra("type", 0));
        // The albumArtURI of this item is broadcast as albumiconuri.
        Intent music = cast(3104, "http://h/c", "<DIDL-Lite><item><dc:title>Song</dc:title><upnp:class>object.item.audioItem.musicTrack"
                + "</upnp:class><upnp:albumArtURI>http://h/cover.jpg</upnp:albumArtURI></item></DIDL-Lite>");
        assertEquals(15, music.getIntExtra("type", 0));
        assertEquals("http://h/c", music.getStringExtra("url"));
        assertEquals("http://h/cover.jpg", music.getStringExtra("albumiconuri"));
        // The class wins over the URL: a videoItem gives 7 even for a .jpg URL; with empty DIDL
        // the URL decides, .png giving 11 and .mp4 giving 7.
        assertEquals(7, cast(3105, "http://h/d.jpg", didl("v", "object.item.videoItem")).getIntExtra("type", 0));
        assertEquals(11, cast(3106, "http://h/e.png", "").getIntExtra("type", 0));
        assertEquals(7, cast(3107, "http://h/f.mp4", "").getIntExtra("type", 0));
    }

    @Test
    public void phoneControlsGiveStatusBroadcastsAndAnswers() throws Exception {
        cast(3111, "http://h/movie.mp4", didl("Big Movie", "object.item.videoItem"));
        // Status is 0 right after a cast, before any play.
        assertEquals(0, ExPlayerManager.onGetVideoPlayerStatus(3111));

        ExPlayerManager.onResumeVideoPlayback(3111);
        await("play");
        // The DLNA shadow's syncedPlayerId is 1 after a resume and 0 after a pause, the same
        // values the status query gives.
        assertEquals(1, ShadowDlnaService.syncedPlayerId);
        assertEquals(1, ExPlayerManager.onGetVideoPlayerStatus(3111));

        ExPlayerManager.onPauseVideoPlayback(3111);
        await("pause");
        assertEquals(0, ShadowDlnaService.syncedPlayerId);
        assertEquals(0, ExPlayerManager.onGetVideoPlayerStatus(3111));

        ExPlayerManager.onSeekVideoBySec(3111, 30);
        // A DLNA seek of 30 s is broadcast as position 30, in seconds, while the position query
        // answers 30000 in milliseconds.
        assertEquals(30L, await("seekTo").getLongExtra("position", -1));
        assertEquals(30000, ExPlayerManager.onGetVideoPositionMSec(3111));

        ExPlayerManager.onSetVolume(3111, 60);
        assertEquals(60, ExPlayerManager.onGetVolume(3111));

        ExPlayerManager.onStopVideoPlayback(3111);
        await("stop");
        // the renderer polls a stopped player: -2 up to the threshold (1 here), then -1
        assertEquals(-2, ExPlayerManager.onGetVideoPlayerStatus(3111));
        assertEquals(-1, ExPlayerManager.onGetVideoPlayerStatus(3111));
    }

    @Test
    public void frontEndBroadcastReportsAnswerThePhoneAndStopEndsTheSession() throws Exception {
        cast(3121, "http://h/movie.mp4", didl("Big Movie", "object.item.videoItem"));
        // Duration and position are read from JSON in eventData; play and pause carry no data.
        report("duration", "{\"duration\":120000}");
        report("position", "{\"position\":30000}");
        report("play", null);
        assertEquals(120000, ExPlayerManager.onGetVideoDurationMSec(3121));
        assertEquals(30000, ExPlayerManager.onGetVideoPositionMSec(3121));
        assertEquals(1, ExPlayerManager.onGetVideoPlayerStatus(3121));
        assertEquals(1, ShadowDlnaService.syncedPlayerId);

        // A duration that does not parse leaves the stored 120000 in place.
        report("duration", "{\"duration\":");
        report("pause", null);
        assertEquals(120000, ExPlayerManager.onGetVideoDurationMSec(3121));
        assertEquals(0, ExPlayerManager.onGetVideoPlayerStatus(3121));
        assertEquals(0, ShadowDlnaService.syncedPlayerId);

        report("stop", null);
        assertSessionEnded(3121);
    }

    @Test
    public void remoteEventReportsAnswerThePhoneAndStopEndsTheSession() throws Exception {
        cast(3131, "http://h/movie.mp4", didl("Big Movie", "object.item.videoItem"));
        IEsRemoteEventCallback frontEnd = EsContext.get().getRemoteEventCallback();
        frontEnd.onReceiveEvent("play", null);
        frontEnd.onReceiveEvent("duration", "{\"duration\":120000}");
        // a duration report also gives the renderer the play state and the duration
        assertEquals(1, ShadowDlnaService.syncedPlayerId);
        // The DLNA shadow's syncedUrl receives the duration as the string "120000".
        assertEquals("120000", ShadowDlnaService.syncedUrl);
        frontEnd.onReceiveEvent("position", "{\"position\":30000}");
        // Position data that is not JSON keeps the stored 30000.
        frontEnd.onReceiveEvent("position", "not json");
        frontEnd.onReceiveEvent("pause", null);
        assertEquals(30000, ExPlayerManager.onGetVideoPositionMSec(3131));
        assertEquals(0, ExPlayerManager.onGetVideoPlayerStatus(3131));

        frontEnd.onReceiveEvent("stop", null);
        assertSessionEnded(3131);
    }

    /** Front end paused at 0.5 s of 120 s, then "next" from each source: what the phone is told. */
    @Test
    public void nextEpisodeStrategiesRewritePositionAndStatus() throws Exception {
        cast(3141, "http://h/movie.mp4", didl("Big Movie", "object.item.videoItem"));
        IEsRemoteEventCallback frontEnd = EsContext.get().getRemoteEventCallback();
        frontEnd.onReceiveEvent("duration", "{\"duration\":120000}");
        frontEnd.onReceiveEvent("position", "{\"position\":500}");

        // douyin (also for no or an unknown source): at least 2 s, then past the end, as playing, for 20 s
        for (String next : new String[]{"{\"source\":\"douyin\"}", null, "{\"source\":\"other\"}"}) {
            // Each next starts the rewrite again: the position 500 is raised to 2000, then
            // reported as 120001, the duration plus 1.
            frontEnd.onReceiveEvent("next", next);
            assertEquals(1, ExPlayerManager.onGetVideoPlayerStatus(3141));
            assertEquals(2000, ExPlayerManager.onGetVideoPositionMSec(3141));
            assertEquals(120001, ExPlayerManager.onGetVideoPositionMSec(3141));
        }
        // Moving the system clock 21 s on, past the 20 s window, brings back the raw position 500
        // and status 0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
        assertEquals(500, ExPlayerManager.onGetVideoPositionMSec(3141));
        assertEquals(0, ExPlayerManager.onGetVideoPlayerStatus(3141));

        // tencent: 10 s before the end, 5 s before, the end, as playing; then the raw values
        report("next", "{\"source\":\"tencent\"}");
        assertEquals(1, ExPlayerManager.onGetVideoPlayerStatus(3141));
        // Each position query moves the rewrite one step on, so the same call gives 110000, 115000
        // and 120000, and then the raw 500.
        assertEquals(110000, ExPlayerManager.onGetVideoPositionMSec(3141));
        assertEquals(115000, ExPlayerManager.onGetVideoPositionMSec(3141));
        assertEquals(120000, ExPlayerManager.onGetVideoPositionMSec(3141));
        assertEquals(500, ExPlayerManager.onGetVideoPositionMSec(3141));
        assertEquals(0, ExPlayerManager.onGetVideoPlayerStatus(3141));

        // iqiyi: the same steps, stopped once the end is reported
        frontEnd.onReceiveEvent("next", "{\"source\":\"iqiyi\"}");
        assertEquals(110000, ExPlayerManager.onGetVideoPositionMSec(3141));
        // Unlike tencent, iqiyi's status reads 0 during the steps and 2 after the end.
        assertEquals(0, ExPlayerManager.onGetVideoPlayerStatus(3141));
        assertEquals(115000, ExPlayerManager.onGetVideoPositionMSec(3141));
        assertEquals(120000, ExPlayerManager.onGetVideoPositionMSec(3141));
        assertEquals(2, ExPlayerManager.onGetVideoPlayerStatus(3141));

        // youku and mgtv: the end at once, then stopped
        for (String source : new String[]{"youku", "mgtv"}) {
            frontEnd.onReceiveEvent("next", "{\"source\":\"" + source + "\"}");
            // For these sources the status reads 0, the position jumps straight to 120000 on both
            // reads, and then the status is 2.
            assertEquals(0, ExPlayerManager.onGetVideoPlayerStatus(3141));
            assertEquals(120000, ExPlayerManager.onGetVideoPositionMSec(3141));
            assertEquals(120000, ExPlayerManager.onGetVideoPositionMSec(3141));
            assertEquals(2, ExPlayerManager.onGetVideoPlayerStatus(3141));
        }

        // a new cast in the session ends the rewrite
        cast(3141, "http://h/episode2.mp4", didl("Episode 2", "object.item.videoItem"));
        // The new cast in the same session starts again at position 0 with status 0.
        assertEquals(0, ExPlayerManager.onGetVideoPositionMSec(3141));
        assertEquals(0, ExPlayerManager.onGetVideoPlayerStatus(3141));
    }

    @Test
    public void airPlayUrlBroadcastsModelSixAndSeeksInMilliseconds() throws Exception {
        // AirPlay's entry point, onStartVideoPlayback with a lower-case o and no DIDL or agent,
        // broadcasts type 6.
        ExPlayerManager.onStartVideoPlayback(3151, IP, "http://" + IP + "/clip.m3u8");
        Intent cast = await("playerUrl");
        assertEquals(6, cast.getIntExtra("type", 0));
        assertEquals("http://" + IP + "/clip.m3u8", cast.getStringExtra("url"));

        // The sync count is read first to show that an AirPlay seek does not sync the DLNA shadow.
        int syncs = ShadowDlnaService.syncCount;
        ExPlayerManager.onSeekVideoBySec(3151, 12);
        // An AirPlay seek of 12 s is broadcast as 12000, in milliseconds, where a DLNA seek gives
        // seconds.
        assertEquals(12000L, await("seekTo").getLongExtra("position", -1));
        assertEquals(12000, ExPlayerManager.onGetVideoPositionMSec(3151));
        assertEquals(syncs, ShadowDlnaService.syncCount);

        ExPlayerManager.stopExPlayer(3151);
        await("stop");
        // Stopping the AirPlay player makes 3151 the latest session kicked in the AirPlay shadow.
        assertEquals(3151, (int) ShadowAirplayService.kickedSessions.get(ShadowAirplayService.kickedSessions.size() - 1));
    }
}
