/*
 * Runs the same preview-screen tests for each screen; a subclass names the activity and supplies
 * its surface id, its readiness check and how to tap its controls. plugInCamera resets the camera
 * before every test: normal mode, no recording, audio on, voice effect stored as on, no firmware
 * file, and not a first connection. Tests launch the screen, most with a surface through
 * launchWithStream, then poll in real time with waitFor, because status polls and camera work run
 * off the test thread. close() removes the surface and waits for BaseApplication to report the
 * release before destroying the activity; unplugCamera calls it, so every test ends with the
 * screen torn down.
 */
package com.dorvodex.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;

import com.dorvodex.usbcamera.bean.CameraConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

/**
 * The jobs of a preview screen, run for each screen by its subclass with the stand-in camera
 * plugged in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PreviewScreenTest<A extends Activity> {
    protected BaseApplication app;
    /**
     * Singletons shared with the screen; unplugCamera destroys mgr after the camera is unplugged.
     */
    protected final UsbDeviceMgr mgr = UsbDeviceMgr.getInstance();
    protected final usbCamera camera = usbCamera.getInstance();
    protected ActivityController<A> controller;
    protected A screen;
    private UsbDevice device;
    /**
     * True only between giveSurface and close, so close takes the surface only when one was given.
     */
    private boolean hasSurface;

    protected abstract Class<A> screenClass();

    protected abstract int surfaceId();

    protected abstract boolean isReady();

    protected abstract void tapRecord();

    protected abstract void tapPhoto();

    protected abstract void tapMic();

    protected abstract void tapFormat();

    protected abstract void tapSettings();

    protected abstract void tapFileList();

    /** The screen's close control: the power-off icon or the top bar. */
    protected abstract View closeControl();

    protected abstract Class<? extends Activity> settingsScreen();

    @Before
    public void plugInCamera() throws Exception {
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        // No firmware file unless a test writes one; the old-firmware tests create it before
        // launching.
        new File(CameraHost.HOME, "firmware").delete();
        device = CameraHost.plugInWithCard(app);
        // Cleared so a launch pushes the stored settings; only the first-connection test sets it
        // true.
        BaseApplication.isFirstConnect = false;
        camera.changeMode(usbCamera.MODE_NORMAL);
        camera.stopRecord();
        camera.audioCtrl(1);
        new CameraConfig(app).setCameraVoiceEffect(true);
    }

    @After
    public void unplugCamera() {
        close();
        camera.stopRecord();
        CameraHost.unplug(app, device);
        mgr.destroy();
    }

    /** Closes the screen as its window does: the surface goes, then the activity. */
    protected void close() {
        if (controller == null) {
            return;
        }
        if (hasSurface) {
            CameraHost.takeSurface((SurfaceView) screen.findViewById(surfaceId()));
            // Waits for the release to finish before destroying, so the activity does not go while
            // its decoder is still releasing.
            waitFor(() -> BaseApplication.isReleaseComplete);
            hasSurface = false;
        }
        controller.pause().stop().destroy();
        // Null makes a second close, such as the one in unplugCamera after a test closed already,
        // do nothing.
        controller = null;
    }

    protected void launch() {
        controller = Robolectric.buildActivity(screenClass()).setup();
        screen = controller.get();
    }

    /** Launches the screen and gives it its surface; returns once the decoder has its frames. */
    protected void launchWithStream() {
        launch();
        CameraHost.giveSurface((SurfaceView) screen.findViewById(surfaceId()));
        hasSurface = true;
        waitFor(this::isReady);
    }

    protected static void waitFor(BooleanSupplier condition) {
        CameraHost.waitFor(condition);
    }

    /** Lets the status poll (every 500 ms) and the label refresh pick up the camera's state. */
    protected static void nextPoll() {
        // 1100 ms spans at least two 500 ms polls, with margin for the label refresh.
        long until = System.currentTimeMillis() + 1100;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    /** Waits out the screens' 800 ms tap debounce. */
    protected static void debounce() {
        // 850 ms is the 800 ms debounce plus 50 ms of margin.
        long until = System.currentTimeMillis() + 850;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    /**
     * Reads a private field of the screen class by reflection; a missing field fails the test as
     * an AssertionError.
     */
    protected Object field(String name) {
        try {
            Field field = screenClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected boolean soundPlayed(String pool, int rawId) {
        return shadowOf((SoundPool) field(pool)).wasResourcePlayed(rawId);
    }

    protected int backgroundOf(int viewId) {
        return shadowOf(screen.findViewById(viewId).getBackground()).getCreatedFromResId();
    }

    private static int count(String folder) {
        // Hidden names are not counted, and a missing folder counts as 0.
        String[] names = new File(CameraHost.CARD, folder).list((dir, name) -> !name.startsWith("."));
        return names == null ? 0 : names.length;
    }

    private static void removeCard() throws Exception {
        // Reverse order deletes children before their folders, so each folder is empty when
        // deleted; the walk includes CARD itself, so the card folder goes too.
        try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(CameraHost.CARD.toPath())) {
            paths.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }

    @Test
    public void streamFeedsTheDecoderUntilTheSurfaceGoes() {
        launchWithStream();
        assertTrue(field("samMedia") != null);
        assertTrue(camera.getFramerate() > 0);

        close();
        // Taking the surface drops the decoder and stops the frame rate.
        assertNull(field("samMedia"));
        assertEquals(0, camera.getFramerate());
    }

    @Test
    public void resumedScreenWaitsForAFreshParameterSetAgain() {
        launchWithStream();
        // After a resume the screen must not count as ready for at least 500 ms, until a fresh
        // parameter set arrives.
        controller.pause().resume();
        long until = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > until);
        assertFalse(isReady());
        waitFor(this::isReady);
    }

    @Test
    public void statusIconsFollowTheCamera() throws Exception {
        launchWithStream();
        nextPoll();
        assertEquals(R.mipmap.icon_tf_card_green, backgroundOf(R.id.id_iv_tf_card_label));
        assertEquals(R.mipmap.camera_mic_label_green, backgroundOf(R.id.id_iv_mic_label));
        assertEquals(View.GONE, screen.findViewById(R.id.id_iv_record_label).getVisibility());

        camera.audioCtrl(0);
        camera.startRecord();
        camera.setLockManual();
        nextPoll();
        assertEquals(R.mipmap.camera_close_mic_label_green, backgroundOf(R.id.id_iv_mic_label));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.id_iv_record_label).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.id_iv_event_label).getVisibility());
        // The record label blinks: 500 ms of main-looper time later its background must differ.
        int blink = backgroundOf(R.id.id_iv_record_label);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        assertTrue(blink != backgroundOf(R.id.id_iv_record_label));

        camera.stopRecord();
        // With the card folder gone, the next poll shows the red card icon and hides the event
        // label.
        removeCard();
        nextPoll();
        assertEquals(R.mipmap.icon_tf_card_red, backgroundOf(R.id.id_iv_tf_card_label));
        assertEquals(View.GONE, screen.findViewById(R.id.id_iv_event_label).getVisibility());
    }

    @Test
    public void recordButtonStartsAndStopsRecording() {
        launchWithStream();
        nextPoll();
        tapRecord();
        waitFor(camera::getVideoStatus);
        waitFor(() -> soundPlayed("CameraRecordSP", R.raw.videorecord));

        nextPoll();
        tapRecord();
        waitFor(() -> !camera.getVideoStatus());
        waitFor(() -> soundPlayed("CameraStopRecordSP", R.raw.voice_stop));
        assertTrue(count("Normal") > 0);
    }

    @Test
    public void withoutCardRecordAndPhotoOnlySayNoCard() throws Exception {
        launchWithStream();
        removeCard();
        nextPoll();
        tapRecord();
        waitFor(() -> app.getString(R.string.dialog_msg_no_Tcard).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(soundPlayed("CameraSDCardSP", R.raw.no_sdcard));
        assertFalse(camera.getVideoStatus());

        // The toast is reset and the debounce waited out so the photo tap is counted and its own
        // toast is seen.
        ShadowToast.reset();
        debounce();
        tapPhoto();
        waitFor(() -> app.getString(R.string.dialog_msg_no_Tcard).equals(ShadowToast.getTextOfLatestToast()));
        // The photo tap must not recreate the card folder.
        assertFalse(CameraHost.CARD.exists());
    }

    @Test
    public void photoButtonPutsAPictureOnTheCard() {
        launchWithStream();
        nextPoll();
        int pictures = count("Photo");
        tapPhoto();
        waitFor(() -> app.getString(R.string.toast_msg_take_pictures_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(pictures + 1, count("Photo"));
        assertTrue(soundPlayed("CameraTakePicSP", R.raw.camera_focus));
    }

    @Test
    public void micButtonTogglesTheMicrophoneAndTheStoredVoice() {
        launchWithStream();
        nextPoll();
        tapMic();
        assertFalse(camera.getAudioStatus());
        assertFalse(new CameraConfig(app).getCameraVoice());

        debounce();
        tapMic();
        assertTrue(camera.getAudioStatus());
        assertTrue(new CameraConfig(app).getCameraVoice());
    }

    @Test
    public void lockIconLocksOnlyARunningRecording() {
        launchWithStream();
        waitFor(() -> screen.findViewById(R.id.id_ll_set_menu).getVisibility() == View.VISIBLE);
        nextPoll();
        int dialogs = ShadowDialog.getShownDialogs().size();
        // With no recording running, tapping the lock opens no dialog.
        screen.findViewById(R.id.id_iv_lock).performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        camera.startRecord();
        nextPoll();
        screen.findViewById(R.id.id_iv_lock).performClick();
        // During a recording the tap turns on the camera's g-sensor lock, and the next poll shows
        // the pressed lock icon.
        waitFor(camera::getGsensorStatus);
        nextPoll();
        assertEquals(R.drawable.btn_lock_click, backgroundOf(R.id.id_iv_lock));
    }

    @Test
    public void brightnessBarSendsTheTargetBrightness() {
        launchWithStream();
        waitFor(() -> screen.findViewById(R.id.id_ll_set_menu).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.id_rl_brightness).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.id_rl_brightness_adjust).getVisibility());

        SeekBar bar = (SeekBar) screen.findViewById(R.id.id_light_seekBar);
        // The bar runs 0 to 70; the test expects progress 40 to reach the camera as target 90,
        // that is 50 above the bar value.
        assertEquals(70, bar.getMax());
        bar.setProgress(40);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitFor(() -> camera.getTargetY() == 90);
    }

    @Test
    public void oldFirmwareHasNoBrightnessOrLock() throws Exception {
        // Written before launch so the screen reads this firmware string when it starts.
        Files.write(new File(CameraHost.HOME, "firmware").toPath(), "DVRSV1.0.1-AR37RM0B20161121".getBytes());
        launchWithStream();
        nextPoll();
        // the menu is hidden and shown again by taps on the picture: the side menu stays away
        View picture = screen.findViewById(surfaceId());
        // Two taps hide the menu and show it again; with this firmware the side menu must stay
        // hidden.
        picture.performClick();
        picture.performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.id_ll_set_menu).getVisibility());
    }

    @Test
    public void firmwareDateThatIsNoNumberCountsAsOld() throws Exception {
        Files.write(new File(CameraHost.HOME, "firmware").toPath(), "DVRSV1.0.3-AR37RM0B20170512_EN".getBytes());
        // The field is static, so it is set on null to true first, and the test then waits for the
        // launched screen to clear it.
        Field bright = screenClass().getDeclaredField("mBrightControl");
        bright.setAccessible(true);
        bright.set(null, true);
        launch();
        waitFor(() -> !(Boolean) field("mBrightControl"));
    }

    @Test
    public void formatEmptiesTheCardAfterConfirming() {
        // A picture taken before launch gives the format something to erase.
        camera.snapshot();
        launchWithStream();
        nextPoll();
        tapFormat();
        // Confirms through the dialog's positive button; the format only runs after this.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        waitFor(() -> app.getString(R.string.toast_msg_formatting_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, count("Photo"));
        // After the format, Photo is empty and the Normal folder exists again.
        assertTrue(new File(CameraHost.CARD, "Normal").isDirectory());
    }

    @Test
    public void firstConnectionReadsTheCameraLaterOnesPushTheStoredSettings() throws Exception {
        CameraConfig config = new CameraConfig(app);
        // These camera values differ from the ones stored later, so the first launch shows whether
        // it copied the camera's settings into the config.
        camera.setFreq(1);
        camera.setGsensorStatus(2);
        camera.setRecordLength(3);
        camera.setTime(2017, 4, 28, 15, 30, 5);
        BaseApplication.isFirstConnect = true;
        launch();
        waitFor(() -> !BaseApplication.isFirstConnect);
        assertEquals(1, config.getCameraFrequency());
        assertEquals(2, config.getCameraGsensor());
        assertEquals(3, config.getCameraDurtion());
        close();

        // New stored values; a launch that is not a first connection must push them to the camera.
        config.setCameraFrequency(0);
        config.setCameraGsensor(1);
        config.setCameraDurtion(5);
        launch();
        waitFor(() -> camera.getGsensorValueStatus() == 1);
        waitFor(() -> camera.getRecordLength() == 5);
        assertEquals(0, camera.getFrequence());

        // the camera's clock was set from the phone: the clip it records now carries today
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        File normal = new File(CameraHost.CARD, "Normal");
        String[] before = normal.list();
        camera.startRecord();
        long until = System.currentTimeMillis() + 1200;
        waitFor(() -> System.currentTimeMillis() > until);
        camera.stopRecord();
        boolean today_clip = false;
        for (String name : normal.list()) {
            // A null listing means the folder did not exist before, so any matching name is new.
            today_clip |= name.startsWith("NOR_" + today) && (before == null || !java.util.Arrays.asList(before).contains(name));
        }
        assertTrue(today_clip);
    }

    @Test
    public void menuReplacesThePreviewWithSettingsOrFileList() {
        launchWithStream();
        tapSettings();
        // Each menu entry starts its screen and finishes the preview.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(settingsScreen().getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        close();

        launchWithStream();
        tapFileList();
        next = shadowOf(screen).getNextStartedActivity();
        assertEquals(FileListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closedScreenStopsRefreshingItsLabels() {
        launch();
        Handler handler = (Handler) field("mHandler");
        close();
        // The destroyed screen must have removed its pending label refresh.
        assertFalse(handler.hasMessages(5)); // UPDATE_RECORD_TIME
    }

    @Test
    public void backAndCloseWorkOnlyTwoSecondsAfterResuming() {
        launch();
        // Within two seconds of resuming, both the back key and the close control are ignored.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        closeControl().performClick();
        assertFalse(screen.isFinishing());

        // 2100 ms passes the two-second window, after which the close control finishes the screen.
        long until = System.currentTimeMillis() + 2100;
        waitFor(() -> System.currentTimeMillis() > until);
        closeControl().performClick();
        assertTrue(screen.isFinishing());
    }
}
