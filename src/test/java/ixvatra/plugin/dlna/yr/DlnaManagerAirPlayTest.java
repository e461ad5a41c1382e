/*
 * Drives the AirPlay side through ExPlayerManager's static callbacks. A test starts a mirror or
 * audio session and lets the plug-in launch its screen. It then builds that activity as the host
 * would and feeds in frames, PCM and key presses. Decoding and playback are watched through
 * Robolectric's ShadowMediaCodec and ShadowAudioTrack, whose records go into thread-safe lists
 * because the plug-in delivers from its own threads. With the choreographer paused, time moves
 * only through idle and pass, 20 ms of main-looper time per idle. Kicked sessions, sent events and
 * the saved render type show what the plug-in did.
 */
package ixvatra.plugin.dlna.yr;

import static ixvatra.plugin.dlna.yr.utils.H264CroppedDimensionsTest.sps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ex.airplay.ShadowAirplayService;
import com.ex.dlna.ShadowDlnaService;
import com.ex.media.ExPlayerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import dradelor.sdk.plugin.R;
import dradelor.sdk.support.airplay.EsAirPlayActivity;
import dradelor.sdk.support.core.EsProxy;
import ixvatra.plugin.dlna.yr.ariplay.activity.AirPlayActivity;
import ixvatra.plugin.dlna.yr.ariplay.view.AudioVideoView;
import ixvatra.plugin.dlna.yr.ariplay.view.MirrorVideoView;

/**
 * AirPlay mirroring, its settings panel and AirPlay audio, driven as the AirPlay library and the
 * host drive them: ExPlayerManager's callbacks, the started screen launched from its intent.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaManagerAirPlayTest {

    /**
     * Saved when the test object is built, so a test that changes BRAND gets it put back in
     * restore.
     */
    private final String brand = Build.BRAND;
    /**
     * The input size of each buffer that reached the fake AVC decoder, one entry per decoded
     * frame.
     */
    private final List<Integer> decoded = new CopyOnWriteArrayList<>();
    /**
     * The surface each decoder was configured with; the first one must be the mirror view's own
     * surface.
     */
    private final List<Surface> configured = new CopyOnWriteArrayList<>();
    /**
     * Every PCM buffer written to an AudioTrack, in order.
     */
    private final List<byte[]> played = new CopyOnWriteArrayList<>();
    /**
     * Set by openScreen and used by every helper that presses keys or finds views.
     */
    private ActivityController<? extends Activity> screen;

    @Before
    public void start() {
        // The screens animate without end; frames then run only as the clock moves.
        ShadowChoreographer.setPaused(true);
        PluginRun.awaitStart();
        // Drops events sent during start, so each test sees only its own.
        EsProxy.get().clearSentEvents();
        // Registers a fake AVC decoder with 64 KiB buffers that copies input to output and records
        // sizes and surfaces.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        decoded.add(in.remaining());
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        configured.add(surface);
                    }
                }));
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
    }

    @After
    public void restore() {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
        EsProxy.get().clearSentEvents();
    }

    @Test
    public void mirrorOpensThePluginScreenDecodesPlaysRotatesRefusesASecondAndStops() {
        // With this BRAND the plug-in opens its own AirPlayActivity; the settings test leaves
        // BRAND alone and gets EsAirPlayActivity.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Hisense");
        MirrorVideoView view = startMirror(51);

        assertEquals(AirPlayActivity.class, screen.get().getClass());
        // At this point only the start event has been sent.
        assertEquals("[OnAirMirror{status=start}]", EsProxy.get().getSentEvents().toString());
        assertTrue(view.isShown());
        assertEquals(View.GONE, screen.get().findViewById(R.id.llLoadViewBox).getVisibility());
        // A frame too short to hold a NAL type is no key frame.
        mirrorFrame(51, new byte[]{0, 0, 1, 0x41}, 960_000L);
        // Four frames go in, but only three must reach the decoder, as the wait below checks.
        mirrorFrame(51, annexB(sps(100, 1, true, 120, 68, 0, 4), PPS), 1_000_000L);
        mirrorFrame(51, annexB(new byte[]{0x65, (byte) 0x88, (byte) 0x84, 0x21}), 1_040_000L);
        mirrorFrame(51, annexB(new byte[]{0x41, (byte) 0x9A, 0x21}), 1_080_000L);
        // Also waits for the player's own first-frame flag, so the layout asserted next has been
        // set.
        await(() -> decoded.size() == 3 && (boolean) ReflectionHelpers.getField(view.getVideoPlayer(), "isFirstFrameRendered"));
        assertEquals(ReflectionHelpers.getField(view, "surface"), configured.get(0));
        // With the session's unrotated 1920x1080 size, the render view is laid out wider than
        // tall.
        ViewGroup.LayoutParams landscape = view.mRenderView.getLayoutParams();
        assertTrue(landscape.width > landscape.height);

        // The audio format comes before any data, so the track exists when the PCM arrives.
        ExPlayerManager.onNotifyMirrorAudioCodecInfo(51, 16, 2, 44100);
        byte[] pcm = new byte[1764];
        pcm[0] = 9;
        ExPlayerManager.onMirrorAudioData(51, pcm, pcm.length, 1_000_000L);
        await(() -> !played.isEmpty());
        // The first write must carry all 1764 bytes with the marker byte in front, so the buffer
        // was passed on whole.
        assertEquals(1764, played.get(0).length);
        assertEquals(9, played.get(0)[0]);

        // A second mirror while 51 runs must be refused: the new session is kicked and a toast
        // asks to stop the current cast first, while the first screen stays open.
        ExPlayerManager.onStartMirrorPlayer(52, "192.0.2.6", "iPad", "Tablet", 0, 1920, 1080);
        await(() -> ShadowAirplayService.kickedSessions.contains(52));
        await(() -> "请先关闭投屏后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.get().isFinishing());
        assertFalse(ExPlayerManager.isRemove(51));

        // A rotation to 90 with a 1080x1920 size, then a fresh parameter set; after a frame the
        // view reports 90 and lays out taller than wide.
        ExPlayerManager.onRotateMirrorVideo(51, 90, 1080, 1920);
        mirrorFrame(51, annexB(sps(66, -1, true, 68, 120, 4, 0), PPS), 2_000_000L);
        idle();
        assertEquals(90, view.getAngle());
        ViewGroup.LayoutParams portrait = view.mRenderView.getLayoutParams();
        assertTrue(portrait.width < portrait.height);

        // After the stop and the screen's teardown, the test expects the stop event, the kick of
        // 51 and a released player.
        ExPlayerManager.onStopMirrorPlayer(51);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertEquals("[OnAirMirror{status=start}, OnAirMirror{status=stop}]", EsProxy.get().getSentEvents().toString());
        assertTrue(ShadowAirplayService.kickedSessions.contains(51));
        assertNull(view.getVideoPlayer());
        // The texture can come back after the stop, as when the TV app returns to the front.
        ((TextureView) view.mRenderView).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1920, 1080);
    }

    @Test
    public void settingsPanelRotatesAndSavesTheOtherRenderModeOnSubmit() {
        // BRAND is left as it is here, so the screen is EsAirPlayActivity.
        MirrorVideoView view = startMirror(61);
        Activity activity = screen.get();
        assertEquals(EsAirPlayActivity.class, activity.getClass());
        View root = activity.getWindow().getDecorView();
        // The panel is found as the parent of its action row; every settings control is looked up
        // by tag in the same way.
        View panel = (View) root.findViewWithTag("airplay_settings_primary_actions").getParent();

        // MENU opens the panel showing rotate options first, with render options hidden.
        press(KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, root.findViewWithTag("airplay_rotate_options_container").getVisibility());
        assertEquals(View.GONE, root.findViewWithTag("airplay_render_options_container").getVisibility());
        click("airplay_rotate_option_90");
        assertEquals(90f, view.mRenderView.getRotation(), 0f);
        // BACK with the panel open only closes it; the session and screen stay.
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(activity.isFinishing());

        press(KeyEvent.KEYCODE_MENU);
        // Choosing the other render mode asks for confirmation before anything is saved.
        click("airplay_render_option_surface");
        assertEquals(View.VISIBLE, root.findViewWithTag("airplay_render_confirm_container").getVisibility());
        assertEquals("切换为兼容模式后，需要重新投屏", ((TextView) root.findViewWithTag("airplay_render_confirm_message")).getText().toString());
        click("airplay_render_confirm_submit");
        // Submitting stores 0, the SurfaceView mode as the compatibility test shows, and closes
        // the panel.
        assertEquals(0, renderPrefs().getInt("airplay_render_type", -1));
        assertEquals(View.GONE, panel.getVisibility());
        // About 200 ms later the session is kicked and the screen finishes, so the sender must
        // cast again in the new mode.
        pass(200);
        assertTrue(ShadowAirplayService.kickedSessions.contains(61));
        assertTrue(activity.isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void audioScreenShowsCoverArtAndTrackInfoAndPlaysThePcm() throws Exception {
        // A 3840x2160 dp display; the disc width of 1336 asserted below depends on this size.
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w3840dp-h2160dp");
        // Connection and track info arrive before any screen exists, and must still show once it
        // does.
        ExPlayerManager.onConnectAudioPlayer(71, "192.0.2.7", "iPhone", "Phone");
        ExPlayerManager.onRefreshTrackInfo(71, "Album", "Song", "Singer");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] cover = png.toByteArray();
        // The library calls back on its own thread, which waits until the screen is up.
        Thread library = new Thread(() -> ExPlayerManager.onRefreshCoverArtFromBuffer(71, cover, cover.length));
        library.start();
        openScreen();
        screen.start().resume().visible();
        // Bounded at ten seconds so a library thread that never returns cannot hang the test.
        library.join(10000);
        idle();

        View view = first(screen.get().getWindow().getDecorView(), AudioVideoView.class::isInstance);
        assertTrue(view.isShown());
        assertTrue(showsText(view, "Song"));
        assertTrue(showsText(view, "Singer"));
        // The cover is shown cut round to a square of its shorter side, in a disc that scales
        // with the 3840x2160 screen.
        View coverView = first(view, v -> v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth() == 4);
        assertNotNull(coverView);
        assertEquals(1336, ((View) coverView.getParent()).getLayoutParams().width);
        ExPlayerManager.onNotifyAudioCodecInfo(71, 16, 2, 44100);
        byte[] pcm = new byte[1764];
        pcm[0] = 7;
        ExPlayerManager.onAudioData(71, pcm, pcm.length, 1_000_000L);
        await(() -> !played.isEmpty());
        assertEquals(7, played.get(0)[0]);

        // Once stopped, about 200 ms of frames pass before the screen is finishing.
        ExPlayerManager.onStopAudioPlayer(71);
        pass(200);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void settingsPanelHidesAfterFiveQuietSecondsAndBackFirstLeavesTheDialogThenTheSession() {
        MirrorVideoView view = startMirror(62);
        Activity activity = screen.get();
        View root = activity.getWindow().getDecorView();
        View panel = (View) root.findViewWithTag("airplay_settings_primary_actions").getParent();
        View confirm = root.findViewWithTag("airplay_render_confirm_container");

        press(KeyEvent.KEYCODE_MENU);
        // 4800 quiet ms, then DPAD_DOWN restarts the hide timer; after 4800 more the panel still
        // shows, and 300 more, 5100 since the last key, hide it.
        pass(4800);
        // The down key moves to the render options, which must now be visible.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(View.VISIBLE, root.findViewWithTag("airplay_render_options_container").getVisibility());
        pass(4800);
        assertEquals(View.VISIBLE, panel.getVisibility());
        pass(300);
        assertEquals(View.GONE, panel.getVisibility());

        press(KeyEvent.KEYCODE_MENU);
        // The texture option is the mode already in use by default, so choosing it opens no
        // confirmation.
        click("airplay_render_option_texture");
        assertEquals(View.GONE, confirm.getVisibility());
        click("airplay_render_option_surface");
        // BACK first closes only the confirmation and returns to the panel, with no render type
        // saved.
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, confirm.getVisibility());
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertFalse(renderPrefs().contains("airplay_render_type"));
        // MENU while the panel shows closes it.
        press(KeyEvent.KEYCODE_MENU);
        assertEquals(View.GONE, panel.getVisibility());

        // BACK with nothing open ends the session: the screen finishes, 62 is kicked and the
        // player is released.
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
        screen.pause().stop().destroy();
        assertTrue(ShadowAirplayService.kickedSessions.contains(62));
        assertNull(view.getVideoPlayer());
    }

    @Test
    public void mirrorShowsTheWifiBandAndWarnsOnceOn24Ghz() {
        // Simulates a connected Wi-Fi at 2412 MHz, a 2.4 GHz channel, with a signal of -50.
        ConnectivityManager connectivity = (ConnectivityManager) App.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setFrequency(2412);
        shadowOf(wifi).setRssi(-50);
        WifiManager wifiManager = (WifiManager) App.getApp().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifi);
        MirrorVideoView view = startMirror(63);

        // The band shows next to the network info, and a warning about possible stutter is shown
        // once.
        assertTrue(showsText(view, "｜2.4G"));
        assertTrue(showsText(view, "当前网络频段2.4GHz，镜像可能卡顿"));
        // Within six seconds the warning is gone again.
        pass(6000);
        assertFalse(showsText(view, "当前网络频段2.4GHz，镜像可能卡顿"));
        // After a switch to 5180 MHz the label reads 5G within five seconds, without any new
        // session.
        shadowOf(wifi).setFrequency(5180);
        pass(5000);
        assertTrue(showsText(view, "｜5G"));
        ExPlayerManager.onStopMirrorPlayer(63);
        screen.pause().stop().destroy();
    }

    @Test
    public void compatibilityModeDecodesOnTheSurfaceViewAndRotationOffersStandardMode() {
        // Stored before the session, so the screen starts in compatibility mode with a
        // SurfaceView.
        renderPrefs().edit().putInt("airplay_render_type", 0).commit();
        MirrorVideoView view = startMirror(64);
        assertTrue(view.mRenderView instanceof SurfaceView);
        // In this mode the decoder is also configured with the view's own surface.
        assertEquals(ReflectionHelpers.getField(view, "surface"), configured.get(0));
        View root = screen.get().getWindow().getDecorView();

        press(KeyEvent.KEYCODE_MENU);
        click("airplay_rotate_option_90");
        // Rotation is not applied in this mode; a confirmation offers to switch mode instead.
        assertEquals(0f, view.mRenderView.getRotation(), 0f);
        assertEquals(View.VISIBLE, root.findViewWithTag("airplay_render_confirm_container").getVisibility());
        assertEquals("切换模式", ((TextView) root.findViewWithTag("airplay_render_confirm_submit")).getText().toString());
        click("airplay_render_confirm_submit");
        // Submitting stores 1, the standard mode, and the session is then kicked so the sender
        // must cast again.
        assertEquals(1, renderPrefs().getInt("airplay_render_type", -1));
        pass(200);
        assertTrue(ShadowAirplayService.kickedSessions.contains(64));
        screen.pause().stop().destroy();
    }

    private static final byte[] PPS = {0x68, (byte) 0xCE, 0x38, (byte) 0x80};

    /**
     * Starts session id at 1920x1080, opens its screen and hands the render view a surface as the
     * system would. For a TextureView this is the texture callback. Otherwise surfaceCreated is
     * called with a proxy holder whose getSurface is the only method returning a value. The screen
     * is then resumed, and the method waits until the start has left ExPlayerManager's threads.
     */
    private MirrorVideoView startMirror(int id) {
        ExPlayerManager.onStartMirrorPlayer(id, "192.0.2.5", "iPhone", "Phone", 0, 1920, 1080);
        openScreen();
        MirrorVideoView view = (MirrorVideoView) first(screen.get().getWindow().getDecorView(), MirrorVideoView.class::isInstance);
        if (view.mRenderView instanceof TextureView) {
            ((TextureView) view.mRenderView).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1920, 1080);
        } else {
            Surface surface = new Surface(new SurfaceTexture(0));
            SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                    new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view.mRenderView).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        }
        screen.start().resume().visible();
        // Waits until no thread is running code of an ExPlayerManager nested class, so the session
        // start has finished.
        await(() -> !sessionStarting());
        return view;
    }

    /** The host's part: creates the activity of the intent the plug-in started. */
    private void openScreen() {
        Intent intent;
        long deadline = System.currentTimeMillis() + 10000;
        // Polls for up to ten seconds; each idle lets main-thread work that starts the screen run.
        while ((intent = shadowOf(App.getApp()).getNextStartedActivity()) == null) {
            if (System.currentTimeMillis() > deadline) {
                fail("no AirPlay screen was started");
            }
            idle();
            sleep();
        }
        try {
            // Built from the class named in the intent, so the test follows whichever screen the
            // plug-in picks; only create runs here, and callers move it on.
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static SharedPreferences renderPrefs() {
        return App.getApp().getSharedPreferences("airplay_render_prefs", Context.MODE_PRIVATE);
    }

    /** A remote key press, then a frame, as between two presses on a TV. */
    private void press(int keyCode) {
        // Both a down and an up event are dispatched, as one remote key press produces.
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /** Choosing the settings item of that tag, then a frame. */
    private void click(String tag) {
        screen.get().getWindow().getDecorView().findViewWithTag(tag).performClick();
        idle();
    }

    private static void mirrorFrame(int id, byte[] frame, long pts) {
        ExPlayerManager.onMirrorVideoData(id, frame, frame.length, pts, 0, 1920, 1080);
    }

    private static byte[] annexB(byte[]... nals) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] nal : nals) {
            // Each NAL is preceded by the four-byte start code 0, 0, 0, 1, so several NALs can
            // share one frame.
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(1);
            out.write(nal, 0, nal.length);
        }
        return out.toByteArray();
    }

    /** The first view under root, depth first, that passes the test; null if none. */
    private static View first(View root, Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        // A view that is not a ViewGroup ends the loop at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = first(((ViewGroup) root).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean showsText(View root, String text) {
        // Only shown TextViews count, so a hidden warning reads as absent.
        return first(root, v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) != null;
    }

    /** Whether ExPlayerManager's pool still runs a session start. */
    private static boolean sessionStarting() {
        // Scans the stacks of all live threads; a frame of any ExPlayerManager nested or anonymous
        // class, recognised by the '$' in its class name, counts as a start in progress.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(ExPlayerManager.class.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        // Each pass idles the looper and sleeps 10 ms so other threads can post work; it fails
        // after ten seconds, and a final idle runs what the met condition triggered.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in time");
            }
            idle();
            sleep();
        }
        idle();
    }

    /** One frame's time: the main looper's work and, with the choreographer paused, one frame. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void pass(int millis) {
        // Rounds up to whole 20 ms steps: pass(200) runs 10 idles, and pass(4810) would run 241,
        // i.e. 4820 ms.
        for (int t = 0; t < millis; t += 20) {
            idle();
        }
    }

    private static void sleep() {
        try {
            // A short real sleep that lets the plug-in's own threads make progress between idles.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
