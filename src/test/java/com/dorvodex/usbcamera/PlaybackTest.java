/*
 * Tests the clip players and picture viewers the way a user reaches them, with the camera that
 * CameraHost plugs in. Each test makes a file through UsbDeviceMgr by recording or taking a photo.
 * It then opens FileListActivity on a tab and taps the file to capture the intent the list would
 * start, and start() launches that intent's activity. Every controller start() builds is kept in
 * started, and unplug tears them down newest first, taking each player's surface before its
 * activity goes. Sound written to any AudioTrack is gathered in played by a listener that plugIn
 * adds and unplug removes.
 */
package com.dorvodex.usbcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.media.AudioManager;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvodex.usbcamera.bean.FileBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.IntSupplier;

/** The players (BackPlayActivity, BackPlayPActivity) and the picture viewers (PictrueActivity, PictruePActivity). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private BaseApplication app;
    private UsbDevice camera;
    private UsbDeviceMgr mgr;
    /**
     * Controllers in launch order. A test that ends an activity itself removes its controller, so
     * unplug does not pause and destroy it a second time.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /**
     * Each buffer any AudioTrack receives, added from the playback thread; readers lock on the
     * list as the listener does.
     */
    private final List<byte[]> played = new ArrayList<>();
    /**
     * Appends under the same lock the test uses, because the track writes from its own thread
     * while the test reads.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener sound = (track, data, format) -> {
        synchronized (played) {
            played.add(data);
        }
    };

    @Before
    public void plugIn() {
        // Portrait is the default, so a tap opens the portrait player or viewer; tests switch to
        // "+land" before tapping to get the landscape one.
        RuntimeEnvironment.setQualifiers("+port");
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        camera = CameraHost.plugInWithCard(app);
        mgr = UsbDeviceMgr.getInstance();
        // Each test starts in normal mode on a just-formatted card, so the first name listed in a
        // folder is the file the test made.
        mgr.swtich2NormalMode();
        assertTrue(mgr.FormatCard());
        assertTrue(mgr.muteMic(1));
        mgr.SynCameraTime(2017, 4, 28, 15, 30, 5);
        // Clears the last-click time so the first tap of the test is not dropped as a repeat.
        BaseApplication.mLastClick = 0;
        ShadowAudioTrack.addAudioDataListener(sound);
    }

    @After
    public void unplug() {
        ShadowAudioTrack.removeAudioDataListener(sound);
        // Newest first: a player or viewer started from a list is torn down before that list.
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = started.get(i);
            SurfaceView surface = controller.get().findViewById(R.id.id_sv_camera_backplay);
            // Only players have this surface; taking it first lets playback end before the
            // activity is paused and destroyed.
            if (surface != null) {
                CameraHost.takeSurface(surface);
            }
            controller.pause().stop().destroy();
        }
        CameraHost.unplug(app, camera);
        mgr.destroy();
    }

    // ---- the players

    @Test
    public void portraitPlayerPlaysTheClipWithSoundPausesSeeksAndStops() throws Exception {
        String clip = record(false);
        BackPlayPActivity player = (BackPlayPActivity) start(tapped(R.id.id_rl_record, clip));
        plays(player, () -> player.frame_num);
    }

    @Test
    public void landscapePlayerPlaysALockedClipWithSoundPausesSeeksAndStops() throws Exception {
        String clip = record(true);
        // Set after recording and before tapping, so the list opens in landscape and starts
        // BackPlayActivity.
        RuntimeEnvironment.setQualifiers("+land");
        BackPlayActivity player = (BackPlayActivity) start(tapped(R.id.id_rl_record_protect, clip));
        plays(player, () -> player.frame_num);
    }

    /** What the user sees and hears on a player from its start to back; frames counts what it fed. */
    private void plays(Activity player, IntSupplier frames) throws Exception {
        // The list passes the tapped file as the "fileBean" extra; its name and duration are what
        // the labels must show.
        FileBean clip = (FileBean) player.getIntent().getSerializableExtra("fileBean");
        TextView current = player.findViewById(R.id.tv_current_time);
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        ImageView play = player.findViewById(R.id.iv_play);
        assertEquals(clip.getFileName(), text(player, R.id.id_tv_camera_backplay_name));
        // The total time is "00:ss" from the duration in seconds, so a two-second clip shows
        // "00:02", and the bar's max is that same second count.
        assertEquals(String.format("00:%02d", clip.getFileDuration()), text(player, R.id.tv_total_time));
        assertEquals(clip.getFileDuration(), seekBar.getMax());
        assertEquals("00:00", current.getText().toString());
        // The loading dialog is up until the surface arrives and decoding starts.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The player registers itself as the audio focus listener; pausing it must abandon that
        // same listener.
        assertSame(player, shadowOf(audio).getLastAudioFocusRequest().listener);

        // the window gives the surface: the clip streams into the decoders
        CameraHost.giveSurface(player.findViewById(R.id.id_sv_camera_backplay));
        CameraHost.waitFor(() -> !loading.isShowing());
        assertTrue(frames.getAsInt() > 0);
        // Remaining play time at the start. It must drop as playback runs, come back to this value
        // after a seek to 0, and become -1 once the play file is closed.
        int full = usbCamera.getInstance().getLeftPlayTime();
        // the sound: the clip's ADTS frames through the AAC decoder (a pass-through here) to the track
        CameraHost.waitFor(() -> {
            synchronized (played) {
                return !played.isEmpty();
            }
        });
        synchronized (played) {
            // Because the decoder passes bytes through, the first buffer the track gets begins
            // with the clip's first ADTS header bytes.
            assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xf1}, Arrays.copyOf(played.get(0), 2));
        }

        // pause stops the stream, play goes on
        play.performClick();
        // While paused, the button shows the play icon.
        assertEquals(R.mipmap.preview_play_nomal, shadowOf(play.getDrawable()).getCreatedFromResId());
        // The 100 ms lets frames already in flight land; after that the count must not move for
        // 300 ms.
        Thread.sleep(100);
        int paused = frames.getAsInt();
        Thread.sleep(300);
        assertEquals(paused, frames.getAsInt());
        play.performClick();
        assertEquals(R.mipmap.preview_stop_nomal, shadowOf(play.getDrawable()).getCreatedFromResId());
        CameraHost.waitFor(() -> frames.getAsInt() > paused);

        // the position shows; a seek back to the start is done by the camera, and plays on when paused
        CameraHost.waitFor(() -> "00:01".equals(current.getText().toString()) && seekBar.getProgress() == 1);
        CameraHost.waitFor(() -> usbCamera.getInstance().getLeftPlayTime() < full);
        play.performClick();
        Thread.sleep(100);
        int pausedBeforeSeek = frames.getAsInt();
        seekBar.setProgress(0);
        // setProgress alone sends no seek; the seek goes out when the drag is released, as
        // onStopTrackingTouch reports.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // The seek to 0 has already restored the full remaining time when the listener returns.
        assertEquals(full, usbCamera.getInstance().getLeftPlayTime());
        // A seek made while paused resumes playback: the icon is back to stop and frames grow
        // again.
        assertEquals(R.mipmap.preview_stop_nomal, shadowOf(play.getDrawable()).getCreatedFromResId());
        CameraHost.waitFor(() -> frames.getAsInt() > pausedBeforeSeek);

        // back ends playback: the camera's play file is closed once the surface goes
        player.findViewById(R.id.id_iv_camera_backplay_back).performClick();
        assertTrue(player.isFinishing());
        // Removed from started because this test finishes the activity itself.
        ActivityController<? extends Activity> controller = started.remove(started.size() - 1);
        controller.pause();
        assertSame(player, shadowOf(audio).getLastAbandonedAudioFocusListener());
        CameraHost.takeSurface(player.findViewById(R.id.id_sv_camera_backplay));
        // -1 means the camera closed the play file, which happens only after the surface is gone.
        CameraHost.waitFor(() -> usbCamera.getInstance().getLeftPlayTime() == -1);
        controller.stop().destroy();
    }

    @Test
    public void playersFeedEachFrameToTheDecodersOnceAndEndTheSoundThreadWhenLeft() throws Exception {
        // Synchronized because decoder threads add units while the test thread reads the list.
        List<String> fed = Collections.synchronizedList(new ArrayList<>());
        // Records each input unit as a string; ISO_8859_1 maps each byte to one char, so different
        // byte arrays give different strings.
        ShadowMediaCodec.CodecConfig.Codec keep = (in, out) -> {
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            fed.add(new String(unit, StandardCharsets.ISO_8859_1));
        };
        // The same recording codec serves video and audio, with 1 << 16 = 65536-byte input and
        // output buffers.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, keep));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, keep));
        String clip = record(false);
        // Both intents are captured before either player starts; the second tap comes after the
        // switch to landscape, so it opens the other player.
        Intent portrait = tapped(R.id.id_rl_record, clip);
        RuntimeEnvironment.setQualifiers("+land");
        Intent landscape = tapped(R.id.id_rl_record, clip);

        for (Intent intent : Arrays.asList(portrait, landscape)) {
            fed.clear();
            Activity player = start(intent);
            SurfaceView surface = player.findViewById(R.id.id_sv_camera_backplay);
            CameraHost.giveSurface(surface);
            // Waits for more than 40 units so there are enough neighbouring pairs to compare.
            CameraHost.waitFor(() -> fed.size() > 40);
            synchronized (fed) {
                // Each unit must differ from the one before it, so a frame queued twice in a row
                // fails; units further apart are not compared.
                for (int i = 1; i < fed.size(); i++) {
                    assertNotEquals("unit " + i + " of " + player.getLocalClassName(), fed.get(i - 1), fed.get(i));
                }
            }
            // The player's AudioMediaThread is found by class name while it is still running, so
            // the test can later check that it ended.
            Thread sound = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t.getClass().getName().equals(player.getClass().getName() + "$AudioMediaThread")).findFirst().get();
            ActivityController<? extends Activity> controller = started.remove(started.size() - 1);
            controller.pause();
            CameraHost.takeSurface(surface);
            // Leaving is only complete when the play file is closed and the sound thread has
            // ended.
            CameraHost.waitFor(() -> usbCamera.getInstance().getLeftPlayTime() == -1 && !sound.isAlive());
            controller.stop().destroy();
        }
    }

    // ---- the picture viewers

    @Test
    public void viewerShowsThePictureAndSavesItOnceInBothOrientations() throws Exception {
        assertTrue(mgr.takePhoto());
        // The card was just formatted, so the only file in Photo is the picture taken here.
        String name = new File(CameraHost.CARD, "Photo").list()[0];
        byte[] jpeg = Files.readAllBytes(new File(CameraHost.CARD, "Photo/" + name).toPath());
        // Decoded here so the shown bitmap can be compared by width and height.
        Bitmap expected = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);

        for (Class<? extends Activity> viewer : Arrays.asList(PictruePActivity.class, PictrueActivity.class)) {
            // The landscape qualifier makes the list open PictrueActivity and the portrait one
            // PictruePActivity, which the next assertion checks.
            RuntimeEnvironment.setQualifiers(viewer == PictrueActivity.class ? "+land" : "+port");
            Intent intent = tapped(R.id.id_rl_pic, name);
            assertEquals(viewer.getName(), intent.getComponent().getClassName());
            Activity shown = start(intent);
            ImageView picture = shown.findViewById(R.id.id_iv_pic_preview);
            CameraHost.waitFor(() -> picture.getDrawable() != null);
            Bitmap bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
            assertEquals(expected.getWidth(), bitmap.getWidth());
            assertEquals(expected.getHeight(), bitmap.getHeight());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(View.GONE, shown.findViewById(R.id.id_iv_no_photo).getVisibility());

            File saved = new File(app.getImageDir(), name);
            // The first pass saves this same name, so the copy is deleted before each pass and the
            // first save can succeed.
            saved.delete();
            shown.findViewById(R.id.id_rl_sava_pictrue).performClick();
            // A successful save toasts the saved path and writes the photo's exact bytes.
            assertEquals(saved.getPath(), ShadowToast.getTextOfLatestToast());
            assertArrayEquals(jpeg, Files.readAllBytes(saved.toPath()));
            // A second save of the same picture is refused with its own toast.
            shown.findViewById(R.id.id_rl_sava_pictrue).performClick();
            assertEquals("文件已存在", ShadowToast.getTextOfLatestToast());

            shown.findViewById(R.id.id_rl_back).performClick();
            assertTrue(shown.isFinishing());
        }
    }

    @Test
    public void viewerShowsNoPhotoWhenThePictureCannotBeRead() throws Exception {
        assertTrue(mgr.takePhoto());
        File photo = new File(CameraHost.CARD, "Photo").listFiles()[0];
        // Both intents are captured while the photo still exists, then the photo is deleted so
        // that neither viewer can read it.
        Intent portrait = tapped(R.id.id_rl_pic, photo.getName());
        RuntimeEnvironment.setQualifiers("+land");
        Intent landscape = tapped(R.id.id_rl_pic, photo.getName());
        assertTrue(photo.delete());

        for (Intent intent : Arrays.asList(portrait, landscape)) {
            Activity shown = start(intent);
            // The loading dialog still ends when reading fails.
            CameraHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(View.VISIBLE, shown.findViewById(R.id.id_iv_no_photo).getVisibility());
            assertNull(((ImageView) shown.findViewById(R.id.id_iv_pic_preview)).getDrawable());
            shown.findViewById(R.id.id_rl_sava_pictrue).performClick();
            assertEquals("没有图片数据，保存失败", ShadowToast.getTextOfLatestToast());
            // A failed save writes no file into the image folder.
            assertFalse(new File(app.getImageDir(), photo.getName()).exists());
        }
    }

    @Test
    public void aLockedClipPlaysAfterTheAppCameBackFromTheBackgroundOnAPicture() throws Exception {
        String clip = record(true);
        assertTrue(mgr.takePhoto());
        String picture = new File(CameraHost.CARD, "Photo").list()[0];
        // The list is kept so it can be paused and restarted like an app sent home and brought
        // back.
        ActivityController<? extends Activity> list = open();
        start(tapped((FileListActivity) list.get(), R.id.id_rl_pic, picture));
        ActivityController<? extends Activity> viewer = started.get(started.size() - 1);

        // home: the viewer's watcher finds the app in the background, hands the camera back to
        // normal mode and closes the viewer
        list.pause().stop();
        viewer.pause().stop();
        CameraHost.waitFor(() -> viewer.get().isFinishing());
        list.restart().resume();

        // The restarted list opens the portrait player on the locked clip, and it must start
        // playing.
        BackPlayPActivity player = (BackPlayPActivity) start(tapped((FileListActivity) list.get(), R.id.id_rl_record_protect, clip));
        CameraHost.giveSurface(player.findViewById(R.id.id_sv_camera_backplay));
        CameraHost.waitFor(() -> player.frame_num > 0);
        // the clip plays, not the live picture
        assertTrue(usbCamera.getInstance().getLeftPlayTime() > 0);
    }

    // ---- helpers

    /** A clip of a bit over two seconds with its sound, locked or not; its name. */
    private String record(boolean lock) throws InterruptedException {
        // Recording starts from normal mode, even after the camera has been switched away from it.
        mgr.swtich2NormalMode();
        assertTrue(mgr.startRecord());
        // 2100 ms gives a clip a bit over two seconds long.
        Thread.sleep(2100);
        if (lock) {
            // A clip locked before it stops is stored under Event rather than Normal.
            mgr.setLockManual();
        }
        assertTrue(mgr.stopRecord());
        return new File(CameraHost.CARD, lock ? "Event" : "Normal").list()[0];
    }

    /** Opens the file list on the tab and taps the file: the intent the list starts. */
    private Intent tapped(int tab, String name) throws ReflectiveOperationException {
        // Each call opens a new FileListActivity, which start() adds to started.
        return tapped((FileListActivity) open().get(), tab, name);
    }

    private ActivityController<? extends Activity> open() throws ReflectiveOperationException {
        start(new Intent(app, FileListActivity.class));
        return started.get(started.size() - 1);
    }

    /** Taps the file on the list's tab: the intent the list starts. */
    private Intent tapped(FileListActivity list, int tab, String name) {
        list.findViewById(tab).performClick();
        // Runs the work the tab click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = list.findViewById(R.id.id_Headrs_GridView);
        // The adapter is set only after the file listing loads.
        CameraHost.waitFor(() -> grid.getAdapter() != null);
        // Clears earlier start requests so the intent read below is the one this tap made.
        shadowOf(app).clearNextStartedActivities();
        // Clears the click debounce so this tap is not dropped.
        BaseApplication.mLastClick = 0;
        CameraHost.tap(grid, name);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** Starts the activity the intent names, as the system does. */
    private Activity start(Intent intent) throws ReflectiveOperationException {
        // Class.forName returns Class<?>, so the cast to an Activity type is unchecked.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, as a normal launch
        // does.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
