/*
 * Drives the camera settings screens through Robolectric and checks that each row stores its
 * choice in CameraConfig, shows it again once the screen is rebuilt, and acts on UsbDeviceMgr or
 * the card folder. The landscape and portrait screens share one set of private scenario methods
 * that take the activity class, so each scenario runs once per screen, while the older list screen
 * has its own tests. Every screen is opened through open(), which records its controller in
 * screens so that reopen() and unplug() can tear it down. Row lookups scroll the ListView and idle
 * the main looper first, because a row is only a child view once it is laid out.
 */
package com.dorvodex.usbcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvodex.usbcamera.bean.CameraConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetCameraTest {
    /**
     * unplug() deletes this file after each test, so the version line that the 720p scenario
     * writes into it does not carry over to the next test.
     */
    private static final File FIRMWARE = new File(CameraHost.HOME, "firmware");

    private BaseApplication app;
    private UsbDevice camera;
    private CameraConfig config;
    /**
     * Fetched when JUnit builds the test instance, which it does again for each test method.
     */
    private final UsbDeviceMgr mgr = UsbDeviceMgr.getInstance();
    /**
     * Holds the controller of every screen built by open() that has not been torn down yet.
     * reopen() and the leave-during-format test remove theirs before destroying it, so unplug()
     * never destroys a controller twice.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /**
     * Runs before each test. It builds a fresh CameraConfig over the application so that the tests
     * can read back what the screens stored.
     */
    @Before
    public void plugIn() {
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        camera = CameraHost.plugInWithCard(app);
        config = new CameraConfig(app);
        // the preview stores the camera's version before it opens the settings
        config.setCameraVersion(mgr.getDevVersion());
    }

    /**
     * Screens go first, then the firmware file. CameraHost.insertCard() runs after removeCard()
     * may have deleted CameraHost.CARD in a format scenario, and the unplug and the manager's
     * destroy() run last.
     */
    @After
    public void unplug() {
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
        FIRMWARE.delete();
        CameraHost.insertCard();
        CameraHost.unplug(app, camera);
        UsbDeviceMgr.getInstance().destroy();
    }

    // ---------------------------------------------------------------- SetCameraActivity (landscape)

    @Test
    public void landscape_resolutionIsChosenOnlyWhenTheCameraCanRecord1080p() throws IOException {
        // Each landscape test hands SetCameraActivity to a shared scenario; the portrait block
        // below runs the same scenarios with SetCameraPActivity.
        resolutionIsChosenOnlyWhenTheCameraCanRecord1080p(SetCameraActivity.class);
    }

    @Test
    public void landscape_rowsStoreTheChoiceAndShowItWhenOpenedAgain() {
        rowsStoreTheChoiceAndShowItWhenOpenedAgain(SetCameraActivity.class);
    }

    @Test
    public void landscape_tvOutIsSetOnTheCameraAndStored() {
        tvOutIsSetOnTheCameraAndStored(SetCameraActivity.class);
    }

    @Test
    public void landscape_formatEmptiesTheCardAfterConfirmAndFailsWithoutCard() throws Exception {
        formatEmptiesTheCardAfterConfirmAndFailsWithoutCard(SetCameraActivity.class);
    }

    @Test
    public void landscape_aboutRowsShowTheVersionsAndNoNetworkIsToasted() {
        aboutRowsShowTheVersionsAndNoNetworkIsToasted(SetCameraActivity.class);
    }

    @Test
    public void landscape_backKeyAndIconReturnToTheLandscapePreview() {
        backKeyAndIconReturnTo(SetCameraActivity.class, Main3Activity.class);
    }

    // ---------------------------------------------------------------- SetCameraPActivity (portrait)

    @Test
    public void portrait_resolutionIsChosenOnlyWhenTheCameraCanRecord1080p() throws IOException {
        resolutionIsChosenOnlyWhenTheCameraCanRecord1080p(SetCameraPActivity.class);
    }

    @Test
    public void portrait_rowsStoreTheChoiceAndShowItWhenOpenedAgain() {
        rowsStoreTheChoiceAndShowItWhenOpenedAgain(SetCameraPActivity.class);
    }

    @Test
    public void portrait_tvOutIsSetOnTheCameraAndStored() {
        tvOutIsSetOnTheCameraAndStored(SetCameraPActivity.class);
    }

    @Test
    public void portrait_formatEmptiesTheCardAfterConfirmAndFailsWithoutCard() throws Exception {
        formatEmptiesTheCardAfterConfirmAndFailsWithoutCard(SetCameraPActivity.class);
    }

    @Test
    public void portrait_aboutRowsShowTheVersionsAndNoNetworkIsToasted() {
        aboutRowsShowTheVersionsAndNoNetworkIsToasted(SetCameraPActivity.class);
    }

    @Test
    public void portrait_backKeyAndIconReturnToThePortraitPreview() {
        backKeyAndIconReturnTo(SetCameraPActivity.class, Main3PActivity.class);
    }

    // ---------------------------------------------------------------- SetCamera1Activity (older list)

    @Test
    public void older_rowsOpenTheirChoiceListsAndStoreTheChoice() {
        // The rows on this screen are resolution 0, time 1, frequency 2, sound 3, format 4 and
        // about 5. Each choice row opens an AlertDialog list rather than showing inline buttons.
        Activity screen = open(SetCamera1Activity.class);
        choose(screen, 0, R.string.set_resolution, R.array.Video_Resolution, 0, 1);
        assertEquals(1, config.getCameraResolution());
        // Picking item 2 of Video_Time stores 5, not 2, so the stored duration is a value and not
        // the list index.
        choose(screen, 1, R.string.set_video_time, R.array.Video_Time, 0, 2);
        assertEquals(5, config.getCameraDurtion());
        choose(screen, 2, R.string.set_frequency, R.array.Flicker, 0, 1);
        assertEquals(1, config.getCameraFrequency());
        click(row(screen, 3, R.string.set_sound_effect).findViewById(R.id.id_tb_switch));
        assertFalse(config.getCameraVoiceEffect());
        assertEquals(mgr.getDevVersion(), content(row(screen, 5, R.string.set_about)));

        // After the rebuild the texts map back from the stored values: resolution 1 shows the 720p
        // string, time 5 shows the 5m string and frequency 1 shows the 60HZ string.
        screen = reopen(screen);
        assertEquals(app.getString(R.string.set_resolution_value_720p), content(row(screen, 0, R.string.set_resolution)));
        assertEquals(app.getString(R.string.set_record_time_value_5m), content(row(screen, 1, R.string.set_video_time)));
        assertEquals(app.getString(R.string.set_frequency_value_60HZ), content(row(screen, 2, R.string.set_frequency)));
        assertFalse(checked(row(screen, 3, R.string.set_sound_effect), R.id.id_tb_switch));
        // the lists open at the stored choice
        tap(screen, 1, R.string.set_video_time);
        // The list opens checked at position 2 again, so the stored 5 maps back to its item.
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void older_formatEmptiesTheCardAfterConfirm() throws Exception {
        File clip = clipOnCard();
        Activity screen = open(SetCamera1Activity.class);
        // The format row is row 4 here and row 8 on the two current screens.
        tap(screen, 4, R.string.set_sound_formatting);
        confirm(true);
        awaitToast(R.string.toast_msg_formatting_success);
        assertFalse(clip.exists());
    }

    @Test
    public void older_leavingDuringAFormatClosesItsWaitDialog() throws IOException {
        // a full card: the format takes a while
        File normal = new File(CameraHost.CARD, "Normal");
        normal.mkdirs();
        for (int i = 0; i < 3000; i++) {
            new File(normal, "NOR_" + i + ".GMV").createNewFile();
        }
        Activity screen = open(SetCamera1Activity.class);
        tap(screen, 4, R.string.set_sound_formatting);
        // Presses OK without idling the looper, unlike confirm(), so anything the format posts
        // back stays queued. The latest dialog after the press is the wait dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // the screen finishes when it pauses; the format's result has not come back yet
        ActivityController<? extends Activity> controller = screens.remove(screens.size() - 1);
        controller.pause();
        assertFalse(wait.isShowing());
        controller.stop().destroy();
    }

    @Test
    public void older_backKeyAndIconReturnToTheLandscapePreview() {
        backKeyAndIconReturnTo(SetCamera1Activity.class, Main3Activity.class);
    }

    // ---------------------------------------------------------------- the two current screens

    private void resolutionIsChosenOnlyWhenTheCameraCanRecord1080p(Class<? extends Activity> type) throws IOException {
        Activity screen = open(type);
        View row = row(screen, 0, R.string.set_resolution);
        // A fresh config checks button 0 of the second group, and button 1 stores resolution 1.
        assertEquals(View.VISIBLE, row.findViewById(R.id.id_resolution_group_two).getVisibility());
        assertTrue(checked(row, R.id.radio_resolution_Group2Button0));
        click(row.findViewById(R.id.radio_resolution_Group2Button1));
        assertEquals(1, config.getCameraResolution());

        screen = reopen(screen);
        assertTrue(checked(row(screen, 0, R.string.set_resolution), R.id.radio_resolution_Group2Button1));

        // a camera that records 720p only: the row names the one resolution it has
        try (FileWriter out = new FileWriter(FIRMWARE)) {
            out.write("DVRSV1.0.3-AR37RM1B20170512\n");
        }
        // The version is stored again from the manager before the reopen, the same step plugIn()
        // takes.
        config.setCameraVersion(mgr.getDevVersion());
        screen = reopen(screen);
        row = row(screen, 0, R.string.set_resolution);
        // The group is GONE and not INVISIBLE. content() then also requires the content text to be
        // VISIBLE.
        assertEquals(View.GONE, row.findViewById(R.id.id_resolution_group_two).getVisibility());
        assertEquals(app.getString(R.string.set_resolution_value_720p), content(row));
    }

    private void rowsStoreTheChoiceAndShowItWhenOpenedAgain(Class<? extends Activity> type) {
        // The rows on the current screens are resolution 0, mirror 1, overturn 2, time 3,
        // frequency 4, gsensor 5, sound 6, tv out 7, format 8, about 9 and app 10.
        Activity screen = open(type);
        click(row(screen, 1, R.string.set_mirror).findViewById(R.id.id_tb_image_mirror));
        assertEquals(1, config.getCameraMirror());
        // Mirror and overturn are stored apart: turning mirror on leaves overturn at 0.
        assertEquals(0, config.getCameraOverturn());
        click(row(screen, 2, R.string.set_overturn).findViewById(R.id.id_tb_overturn));
        assertEquals(1, config.getCameraOverturn());
        // Button 1 of the time group stores 3, not 1. On the older screen the second item stores
        // 5, so the same value can sit behind a different control.
        click(row(screen, 3, R.string.set_video_time).findViewById(R.id.radioGroup3Button1));
        assertEquals(3, config.getCameraDurtion());
        click(row(screen, 4, R.string.set_frequency).findViewById(R.id.radioGroup2Button1));
        assertEquals(1, config.getCameraFrequency());
        click(row(screen, 5, R.string.set_gsensor).findViewById(R.id.radioGroup3Button1_gsensor));
        assertEquals(1, config.getCameraGsensor());
        click(row(screen, 6, R.string.set_sound_effect).findViewById(R.id.id_tb_switch));
        assertFalse(config.getCameraVoiceEffect());

        screen = reopen(screen);
        assertTrue(checked(row(screen, 1, R.string.set_mirror), R.id.id_tb_image_mirror));
        assertTrue(checked(row(screen, 2, R.string.set_overturn), R.id.id_tb_overturn));
        assertTrue(checked(row(screen, 3, R.string.set_video_time), R.id.radioGroup3Button1));
        assertTrue(checked(row(screen, 4, R.string.set_frequency), R.id.radioGroup2Button1));
        assertTrue(checked(row(screen, 5, R.string.set_gsensor), R.id.radioGroup3Button1_gsensor));
        assertFalse(checked(row(screen, 6, R.string.set_sound_effect), R.id.id_tb_switch));
        // scrolling back binds the rows again: that stores nothing new
        row(screen, 0, R.string.set_resolution);
        assertEquals(3, config.getCameraDurtion());
        assertEquals(1, config.getCameraGsensor());
    }

    private void tvOutIsSetOnTheCameraAndStored(Class<? extends Activity> type) {
        // Puts the manager's TV-out at 0 first, so the click's effect on both the camera status
        // and the stored flag starts from a known state.
        mgr.setTvOut(0);
        Activity screen = open(type);
        click(row(screen, 7, R.string.set_tv_out).findViewById(R.id.id_tb_tv_out));
        assertEquals(1, mgr.getTvOutStatus());
        assertTrue(config.getCameraTvOut());

        screen = reopen(screen);
        View row = row(screen, 7, R.string.set_tv_out);
        assertTrue(checked(row, R.id.id_tb_tv_out));
        // A second click on the reopened screen turns both back off. The switch was checked from
        // the stored flag, so the click toggles it to off.
        click(row.findViewById(R.id.id_tb_tv_out));
        assertEquals(0, mgr.getTvOutStatus());
        assertFalse(config.getCameraTvOut());
    }

    private void formatEmptiesTheCardAfterConfirmAndFailsWithoutCard(Class<? extends Activity> type) throws Exception {
        File clip = clipOnCard();
        Activity screen = open(type);
        // The same row is tapped three times: once to cancel, once for a successful format and
        // once with no card.
        tap(screen, 8, R.string.set_sound_formatting);
        confirm(false);
        assertTrue(clip.exists());

        tap(screen, 8, R.string.set_sound_formatting);
        confirm(true);
        awaitToast(R.string.toast_msg_formatting_success);
        assertFalse(clip.exists());
        // After a successful format the Normal folder is still a directory, and only its contents
        // are gone.
        assertTrue(new File(CameraHost.CARD, "Normal").isDirectory());

        // Deletes the whole card tree while the screen stays open. The next format on the same
        // screen must then report failure.
        removeCard(CameraHost.CARD);
        tap(screen, 8, R.string.set_sound_formatting);
        confirm(true);
        awaitToast(R.string.toast_msg_formatting_failure);
    }

    private void aboutRowsShowTheVersionsAndNoNetworkIsToasted(Class<? extends Activity> type) {
        Activity screen = open(type);
        assertEquals(mgr.getDevVersion(), content(row(screen, 9, R.string.set_about)));
        // Row 10 shows a fixed app version string, while row 9 shows the camera version read from
        // the manager.
        assertEquals("CMX_2.0.4-B20170428", content(row(screen, 10, R.string.set_about_app)));

        // With no active network info, tapping the app row shows the toast text compared literally
        // below.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(screen, 10, R.string.set_about_app);
        assertEquals("当前无网络", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- every settings screen

    private void backKeyAndIconReturnTo(Class<? extends Activity> type, Class<? extends Activity> preview) {
        // The back key and the title-bar icon are each checked on a fresh instance, because either
        // path leaves the screen finishing.
        Activity screen = open(type);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertStarted(screen, preview);

        screen = open(type);
        screen.findViewById(R.id.id_iv_set_back).performClick();
        assertStarted(screen, preview);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only the start made
     * since the previous check. The class name is compared because the intent names an explicit
     * component.
     */
    private void assertStarted(Activity screen, Class<? extends Activity> preview) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(preview.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    private Activity open(Class<? extends Activity> type) {
        // setup() runs create, start, postCreate, resume and visible. The idle after it runs
        // whatever the screen posted during those steps.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
        screens.add(screen);
        idle();
        return screen.get();
    }

    /**
     * The old controller is destroyed before a new screen of the same class is built, so the new
     * one can only show stored state. A screen that is not tracked just gets a new one opened
     * beside it.
     */
    private Activity reopen(Activity screen) {
        for (ActivityController<? extends Activity> controller : screens) {
            if (controller.get() == screen) {
                controller.pause().stop().destroy();
                screens.remove(controller);
                break;
            }
        }
        return open(screen.getClass());
    }

    /** Scrolls the settings list to the row and returns it, as the user sees it. */
    private View row(Activity screen, int position, int title) {
        ListView list = screen.findViewById(R.id.id_lv_image_set);
        list.setSelection(position);
        idle();
        // Children are indexed from the first visible row. For example, position 5 with row 3 at
        // the top is child 2, and after setSelection usually puts the row at the top it is child
        // 0.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The title check fails fast if the row order changes, before any click reaches the wrong
        // row.
        assertEquals(app.getString(title), ((TextView) row.findViewById(R.id.id_tv_set_title)).getText().toString());
        return row;
    }

    private void tap(Activity screen, int position, int title) {
        ListView list = screen.findViewById(R.id.id_lv_image_set);
        // performItemClick calls the list's item listener with the laid-out row view, position and
        // id, as a tap would.
        list.performItemClick(row(screen, position, title), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** SetCamera1: taps the row, checks the offered list and its stored choice, and picks one. */
    private void choose(Activity screen, int position, int title, int items, int stored, int choice) {
        tap(screen, position, title);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        CharSequence[] offered = shadowOf(dialog).getItems();
        assertArrayEquals(app.getResources().getStringArray(items), toStrings(offered));
        assertEquals(stored, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(choice);
        idle();
        assertFalse(dialog.isShowing());
        // The row must show the picked item's text exactly, read after scrolling back to the row.
        assertEquals(offered[choice].toString(), content(row(screen, position, title)));
    }

    /**
     * Converts the items because assertArrayEquals compares with equals, and a String need not
     * equal another CharSequence that has the same text.
     */
    private static String[] toStrings(CharSequence[] items) {
        String[] strings = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            strings[i] = items[i].toString();
        }
        return strings;
    }

    /** The confirm dialog of the format row: its title and message, then OK or cancel. */
    private void confirm(boolean ok) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.dialog_prompt), ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(app.getString(R.string.dialog_msg_formatting), ((TextView) dialog.findViewById(R.id.txt_msg)).getText().toString());
        // The buttons are found by id in the dialog's own layout, so this works on a custom Dialog
        // and not on AlertDialog buttons.
        dialog.findViewById(ok ? R.id.btn_pos : R.id.btn_neg).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * Polls instead of idling once. Every 20 ms of real time it idles the main looper, until the
     * latest toast matches or 5000 ms pass and the assertion fails, so work running off the looper
     * has time to post its result.
     */
    private void awaitToast(int text) throws InterruptedException {
        String expected = app.getString(text);
        long deadline = System.currentTimeMillis() + 5000;
        while (!expected.equals(ShadowToast.getTextOfLatestToast())) {
            assertTrue("no toast " + expected, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            idle();
        }
        // the wait dialog closes with the toast
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Creates one empty clip under Normal, making the folders as needed; the tests only check
     * whether it still exists.
     */
    private static File clipOnCard() throws IOException {
        File clip = new File(CameraHost.CARD, "Normal/NOR_20170428153005_20170428153007.GMV");
        clip.getParentFile().mkdirs();
        clip.createNewFile();
        return clip;
    }

    /**
     * Deletes children before their parent because File.delete fails on a non-empty directory.
     * listFiles returns null for a plain file or a missing path, which ends the recursion.
     */
    private static void removeCard(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                removeCard(child);
            }
        }
        file.delete();
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    /**
     * Throws ClassCastException if the view is not a CompoundButton, and NullPointerException if
     * the row has no view with that id.
     */
    private static boolean checked(View row, int id) {
        return ((CompoundButton) row.findViewById(id)).isChecked();
    }

    /**
     * Checks visibility first, so hidden content fails the test rather than returning old text.
     */
    private static String content(View row) {
        TextView content = row.findViewById(R.id.id_tv_set_item_content);
        assertEquals(View.VISIBLE, content.getVisibility());
        return content.getText().toString();
    }

    /**
     * Runs the tasks queued on the paused main looper that are due at its current clock; later
     * delayed tasks stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
