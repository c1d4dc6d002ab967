/*
 * Drives FileListActivity under Robolectric with a camera plugged in through CameraHost and a card
 * formatted before each test. Each test first puts files on the card through UsbDeviceMgr: it
 * records clips, locks one, takes a photo, or copies a clip into a Launch folder. It then opens
 * the list, switches tabs and waits for the loading dialog to close before it reads the grid's
 * texts in order. Taps go through CameraHost.tap, and the test checks the started activity's
 * class, its fileBean and its type extra. The orientation qualifier picks whether the portrait or
 * the landscape screen is started.
 */
package com.dorvodex.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The file list: its four tabs, edit mode, pull to refresh, the taps that open a file and back. */
@RunWith(RobolectricTestRunner.class)
public class FileListTest {
    /**
     * Written only by the launch test to set a firmware string; teardown deletes it so one test's
     * firmware does not carry into the next.
     */
    private static final File FIRMWARE = new File(CameraHost.HOME, "firmware");

    private BaseApplication app;
    private UsbDevice camera;
    private UsbDeviceMgr mgr;
    private ActivityController<FileListActivity> controller;
    /**
     * Count of clips recorded so far in this test; record() adds it to the clock's minute, so two
     * clips made on the same day get distinct start stamps.
     */
    private int recorded;

    @Before
    public void plugIn() {
        // Each test starts in portrait, so a tap starts the portrait screens until a test switches
        // to "+land".
        RuntimeEnvironment.setQualifiers("+port");
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        camera = CameraHost.plugInWithCard(app);
        mgr = UsbDeviceMgr.getInstance();
        // Formatting in normal mode empties the card, so a test sees only the files it makes; the
        // pictures test's card("Photo")[0] depends on that.
        mgr.swtich2NormalMode();
        assertTrue(mgr.FormatCard());
        // Zeroed here and again before each later tap in a test that taps more than once.
        BaseApplication.mLastClick = 0;
    }

    @After
    public void unplug() {
        FIRMWARE.delete();
        // The activity is torn down while the camera is still attached, and only then is the
        // device removed and the manager destroyed.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        CameraHost.unplug(app, camera);
        mgr.destroy();
    }

    // ---- the normal clips (RecordFragment), the first tab

    @Test
    public void normalClipsAreListedByDateNewestFirstAndATapPlaysOne() throws Exception {
        // Two clips on different days, so the grid shows two date headers, the newer day first.
        String older = record(2017, 4, 28, false);
        String newer = record(2017, 5, 2, false);

        FileListActivity list = open();
        // Each day gives four texts in order: the date header, the clip name, the duration label
        // and the length that length() derives from the name.
        assertEquals(Arrays.asList("2017年05月02日", newer, "时长", length(newer), "2017年04月28日", older, "时长", length(older)),
                texts(grid(list)));
        // The list's loading dialog has closed once loading ended.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // portrait: the portrait player, with the clip and its type
        CameraHost.tap(grid(list), older);
        // In portrait a tap starts BackPlayPActivity with the tapped clip as fileBean, its
        // duration in whole seconds, and type 0 for a normal clip.
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(BackPlayPActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(older, ((FileBean) play.getSerializableExtra("fileBean")).getFileName());
        assertEquals(length(older), ((FileBean) play.getSerializableExtra("fileBean")).getFileDuration() + "s");
        assertEquals(0, play.getIntExtra("type", -1));

        // The activity stays open, and only the qualifier changes, so the next tap picks the
        // landscape player BackPlayActivity.
        RuntimeEnvironment.setQualifiers("+land");
        BaseApplication.mLastClick = 0;
        CameraHost.tap(grid(list), newer);
        play = shadowOf(app).getNextStartedActivity();
        assertEquals(BackPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(newer, ((FileBean) play.getSerializableExtra("fileBean")).getFileName());
    }

    @Test
    public void editModeSelectsByTapAndSelectAllToggles() throws Exception {
        // Both clips fall on the same day, so they share one header; the recorded counter gives
        // them different minutes.
        String first = record(2017, 4, 28, false);
        String second = record(2017, 4, 28, false);
        FileListActivity list = open();
        TextView editor = list.findViewById(R.id.id_Tv_Editor);
        View deleteMenu = list.findViewById(R.id.id_ll_bottom_delete_menu);
        TextView selectAll = list.findViewById(R.id.id_tv_bottom_all_select);
        assertEquals(View.GONE, deleteMenu.getVisibility());

        editor.performClick();
        idle();
        assertEquals("取消", editor.getText().toString());
        assertEquals(View.VISIBLE, deleteMenu.getVisibility());
        // Edit mode shows a mark on each of the two items, none of them selected yet.
        assertEquals(Arrays.asList(false, false), marks(grid(list)));

        // In edit mode a tap toggles the item's mark and starts no activity.
        CameraHost.tap(grid(list), first);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList(false, true), marks(grid(list)));   // newest first: second, first
        assertEquals("全选", selectAll.getText().toString());

        ((View) selectAll.getParent()).performClick();
        idle();
        assertEquals(Arrays.asList(true, true), marks(grid(list)));
        assertEquals("取消全选", selectAll.getText().toString());
        ((View) selectAll.getParent()).performClick();
        idle();
        assertEquals(Arrays.asList(false, false), marks(grid(list)));
        assertEquals("全选", selectAll.getText().toString());

        // leaving edit mode clears the selection
        BaseApplication.mLastClick = 0;
        CameraHost.tap(grid(list), second);
        assertEquals(Arrays.asList(true, false), marks(grid(list)));
        // Leaving edit mode hides every mark, so marks() returns an empty list.
        editor.performClick();
        idle();
        assertEquals("编辑", editor.getText().toString());
        assertEquals(View.GONE, deleteMenu.getVisibility());
        assertEquals(Collections.emptyList(), marks(grid(list)));
        // Entering edit mode again shows both items unselected, and after leaving it a tap plays
        // the clip again.
        editor.performClick();
        idle();
        assertEquals(Arrays.asList(false, false), marks(grid(list)));
        editor.performClick();
        idle();
        BaseApplication.mLastClick = 0;
        CameraHost.tap(grid(list), second);
        assertEquals(BackPlayPActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- the locked clips (RecordLockFragment)

    @Test
    public void lockedClipsHaveTheirOwnTabAndPlayAsType1() throws Exception {
        // The unlocked clip is recorded first and takes minute 30; the locked one takes minute 31
        // and is read from the Event folder.
        record(2017, 4, 28, false);
        String locked = record(2017, 4, 28, true);
        assertTrue(locked, locked.startsWith("EVT_2017042815"));

        FileListActivity list = open();
        // The protect tab lists only the Event clip; the normal clip recorded first does not
        // appear.
        list.findViewById(R.id.id_rl_record_protect).performClick();
        waitForList();
        assertTrue(list.findViewById(R.id.id_rl_record_protect).isSelected());
        assertEquals(View.VISIBLE, list.findViewById(R.id.id_Tv_Editor).getVisibility());
        assertEquals(Arrays.asList("2017年04月28日", locked, "时长", length(locked)), texts(grid(list)));

        // the edit button works on this list too
        list.findViewById(R.id.id_Tv_Editor).performClick();
        idle();
        assertEquals(View.VISIBLE, list.findViewById(R.id.id_ll_bottom_delete_menu).getVisibility());
        list.findViewById(R.id.id_Tv_Editor).performClick();
        idle();

        CameraHost.tap(grid(list), locked);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(BackPlayPActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(locked, ((FileBean) play.getSerializableExtra("fileBean")).getFileName());
        // Locked clips are played as type 1.
        assertEquals(1, play.getIntExtra("type", -1));
    }

    // ---- the pictures (PicFragment)

    @Test
    public void picturesAreListedByDateAndATapShowsOne() throws Exception {
        // The clock is set so the photo falls on 2017-04-28, which gives the header the test
        // expects.
        mgr.SynCameraTime(2017, 4, 28, 15, 30, 5);
        assertTrue(mgr.takePhoto());
        String picture = card("Photo")[0];

        FileListActivity list = open();
        list.findViewById(R.id.id_rl_pic).performClick();
        waitForList();
        // The pictures tab hides the edit button.
        assertEquals(View.GONE, list.findViewById(R.id.id_Tv_Editor).getVisibility());
        assertEquals(Arrays.asList("2017年04月28日", picture), texts(grid(list)));

        CameraHost.tap(grid(list), picture);
        Intent show = shadowOf(app).getNextStartedActivity();
        assertEquals(PictruePActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(picture, ((FileBean) show.getSerializableExtra("fileBean")).getFileName());
        // Pictures go to PictruePActivity with type 3, and in landscape to PictrueActivity.
        assertEquals(3, show.getIntExtra("type", -1));

        RuntimeEnvironment.setQualifiers("+land");
        BaseApplication.mLastClick = 0;
        CameraHost.tap(grid(list), picture);
        assertEquals(PictrueActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- the further list (LaunchFragment), type 4

    @Test
    public void launchListShowsFromTheFirmwareDateTheCodeChecksOn() throws Exception {
        // A normal clip is copied into a Launch folder on the card to give the launch tab one
        // file.
        String clip = record(2017, 4, 28, false);
        File launch = new File(CameraHost.CARD, "Launch");
        launch.mkdirs();
        Files.copy(new File(CameraHost.CARD, "Normal/" + clip).toPath(), new File(launch, clip).toPath());

        FileListActivity list = open();
        list.findViewById(R.id.id_rl_launch).performClick();
        waitForList();
        // the code gives these files no date: one blank header; the length is the file's, 1.1 s
        assertEquals(Arrays.asList("", clip, "时长", "1s"), texts(grid(list)));
        CameraHost.tap(grid(list), clip);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(BackPlayPActivity.class.getName(), play.getComponent().getClassName());
        // Launch files are played as type 4.
        assertEquals(4, play.getIntExtra("type", -1));

        // a firmware from before 20170406, or whose date has text after it, lists nothing here
        for (String firmware : new String[]{"DVRSV1.0.3-AR37RM0B20170405", "DVRSV1.0.3-AR37RM0B20170512-1"}) {
            Files.write(FIRMWARE.toPath(), (firmware + "\n").getBytes());
            // Switching to the record tab and back makes the launch tab load again with the new
            // firmware file.
            list.findViewById(R.id.id_rl_record).performClick();
            waitForList();
            list.findViewById(R.id.id_rl_launch).performClick();
            waitForList();
            assertNull(grid(list).getAdapter());
        }
    }

    // ---- pull to refresh

    @Test
    public void pullDownRefreshesAndPullUpLoadsMore() throws Exception {
        // One clip and one photo, so both the record tab and the pictures tab have an item to keep
        // after the pulls.
        String clip = record(2017, 4, 28, false);
        assertTrue(mgr.takePhoto());
        String picture = card("Photo")[0];
        FileListActivity list = open();

        for (String shown : new String[]{clip, picture}) {
            // shown == clip compares references, which picks the record tab for the first pass
            // because the array holds clip itself.
            list.findViewById(shown == clip ? R.id.id_rl_record : R.id.id_rl_pic).performClick();
            waitForList();
            View refresh = list.findViewById(R.id.id_RefreshView);
            TextView updatedAt = list.findViewById(R.id.pull_to_refresh_updated_at);
            TextView footer = list.findViewById(R.id.pull_to_load_text);
            assertEquals(View.GONE, updatedAt.getVisibility());
            // A pull down shows the updated-at line, which starts out hidden.
            drag(refresh, true);
            assertEquals(View.VISIBLE, updatedAt.getVisibility());

            // A pull up shows the loading footer; after 600 ms of looper time it reads its idle
            // text again and the item is still listed.
            drag(refresh, false);
            assertEquals("正在加载…", footer.getText().toString());
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            assertEquals("上拉加载更多", footer.getText().toString());
            assertTrue(texts(grid(list)).contains(shown));
        }
    }

    @Test
    public void pullingAnEmptyListLoadsNothing() {
        // On an empty card the grid gets no adapter at all.
        FileListActivity list = open();
        assertNull(grid(list).getAdapter());
        TextView footer = list.findViewById(R.id.pull_to_load_text);
        // A pull up on the empty list still brings the footer back to its idle text and leaves the
        // grid without an adapter.
        drag(list.findViewById(R.id.id_RefreshView), false);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("上拉加载更多", footer.getText().toString());
        assertNull(grid(list).getAdapter());
    }

    // ---- back

    @Test
    public void backReturnsToThePreviewOfTheOrientation() {
        FileListActivity list = open();
        // In portrait the back key starts Main3PActivity and finishes the list.
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Main3PActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
        // The first activity is torn down here, because open() replaces controller and teardown
        // only tears down the last one.
        controller.pause().stop().destroy();

        RuntimeEnvironment.setQualifiers("+land");
        list = open();
        // In landscape the back image starts Main3Activity instead.
        list.findViewById(R.id.id_Img_FileList_Back).performClick();
        assertEquals(Main3Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    // ---- helpers

    /** Records a clip of a bit over a second on the camera's clock set to that day; its name. */
    private String record(int year, int month, int day, boolean lock) throws InterruptedException {
        // Switched to normal mode before each clip so that startRecord runs in recording mode.
        mgr.swtich2NormalMode();
        // The minute is 30 plus the clips made so far, which is then incremented: the first clip
        // starts at 15:30:05, the second at 15:31:05.
        mgr.SynCameraTime(year, month, day, 15, 30 + recorded++, 5);
        // The folder is listed before recording, so the clip is the one name that is new after
        // stopping; locked clips land in Event and others in Normal.
        List<String> before = Arrays.asList(card(lock ? "Event" : "Normal"));
        assertTrue(mgr.startRecord());
        // The clip runs for a bit over a second, which makes its name-derived length "1s".
        Thread.sleep(1100);
        if (lock) {
            // The lock is set while recording, before the stop.
            mgr.setLockManual();
        }
        assertTrue(mgr.stopRecord());
        for (String name : card(lock ? "Event" : "Normal")) {
            if (!before.contains(name)) {
                return name;
            }
        }
        throw new AssertionError("no clip recorded");
    }

    /** The length the clip's name gives, as the list shows it: its end stamp less its start stamp. */
    private static String length(String clip) throws ParseException {
        SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHHmmss");
        // A name is split on underscores before its first dot: part 1 is the start stamp and part
        // 2 the end stamp.
        String[] parts = clip.substring(0, clip.indexOf('.')).split("_");
        // For stamps 20170428153005 and 20170428153006 the difference is 1000 ms, which gives
        // "1s"; integer division drops any part of a second.
        return (stamp.parse(parts[2]).getTime() - stamp.parse(parts[1]).getTime()) / 1000 + "s";
    }

    private static String[] card(String folder) {
        // File.list() gives null when the folder does not exist, and that becomes an empty array.
        String[] names = new File(CameraHost.CARD, folder).list();
        return names == null ? new String[0] : names;
    }

    private FileListActivity open() {
        // Clearing the started activities leaves getNextStartedActivity with only what this list
        // starts.
        shadowOf(app).clearNextStartedActivities();
        // setup() takes the activity through create, start and resume, and the controller is kept
        // for teardown.
        controller = Robolectric.buildActivity(FileListActivity.class).setup();
        waitForList();
        return controller.get();
    }

    private static GridView grid(FileListActivity list) {
        return list.findViewById(R.id.id_Headrs_GridView);
    }

    /** Until the shown list's loading dialog has closed. */
    private static void waitForList() {
        // Ready once a dialog has been shown and is now closed; until a first dialog exists the
        // wait keeps going.
        CameraHost.waitFor(() -> {
            Dialog loading = ShadowDialog.getLatestDialog();
            return loading != null && !loading.isShowing();
        });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The selection marks the items show, in order: true for selected. */
    private static List<Boolean> marks(GridView grid) {
        List<Boolean> out = new ArrayList<>();
        // Only marks that are visible count, so outside edit mode the list is empty.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View mark = grid.getChildAt(i).findViewById(R.id.id_iv_select);
            if (mark != null && mark.getVisibility() == View.VISIBLE) {
                // An item is selected when its mark's background was made from icon_item_selected.
                out.add(shadowOf(mark.getBackground()).getCreatedFromResId() == R.mipmap.icon_item_selected);
            }
        }
        return out;
    }

    /** A finger drawn down (or up) over the whole view. */
    private static void drag(View view, boolean pullDown) {
        // The drag runs between 10 px from the top and 10 px from the bottom, downward for a pull
        // down and upward otherwise.
        float fromY = pullDown ? 10 : view.getHeight() - 10;
        float toY = pullDown ? view.getHeight() - 10 : 10;
        long down = SystemClock.uptimeMillis();
        // The first move goes 40 px in the drag's direction, then jumps to the end: for a view 800
        // px high a pull down goes 10, 50, 790.
        float step = Math.signum(toY - fromY) * 40;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, 100, fromY + step, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 100, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, 100, toY, 0));
        idle();
    }

    /** The texts the view shows, in order. */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE, together with all its children, adds nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            // Children are read depth-first, so texts come out in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
