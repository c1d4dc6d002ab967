/*
 * Lists the videos recorded on a USB camera device as a grid with sticky headers, one header
 * section per recording date. On creation a worker thread switches the device to playback mode and
 * reads each file name. It parses the start date, time and duration out of each name, drops
 * duplicates, sorts the list and numbers the sections. It then posts to a main-thread Handler,
 * which attaches the adapter and closes the loading dialog. An editor mode, switched from outside
 * through OnRecordEditNotice, turns taps into selection toggles with a select-all bar and a delete
 * menu. Outside that mode a tap opens a playback screen, and a pull-up gesture runs a paged
 * reload.
 */
package com.dorvodex.usbcamera;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvodex.usbcamera.adapter.HeaderAdapter;
import com.dorvodex.usbcamera.bean.FileBean;
import com.dorvodex.usbcamera.dialog.WaitProgressDialog;
import com.dorvodex.usbcamera.utils.FragmentEditorAction;
import com.dorvodex.usbcamera.utils.ScreenUtils;
import com.dorvodex.usbcamera.view.PullToRefreshView;
import com.dorvodex.usbcamera.view.StickyGridHeadersGridView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Registered as the record editor listener in onCreate, so editor-mode changes arrive through
 * OnRecordEditNotice.
 */
public class RecordFragment extends Fragment implements FragmentEditorAction.RecordEditorListener {
    private static final boolean CODE_BUG = false;

    private static final String TAG = RecordFragment.class.getSimpleName();

    private Context mContext;
    private View mView;
    private PullToRefreshView mPullToRefreshView;
    private LinearLayout mLLAllSelect;
    private ImageView mIvBack;
    private TextView tv_checkall;

    /**
     * Set only by OnRecordEditNotice; it decides whether a grid tap toggles selection or opens
     * playback, and whether a pull-up reload runs.
     */
    private boolean isEditorMode;

    protected BaseApplication mApplication;
    private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();
    private WaitProgressDialog mWaitProgressDialog;
    protected StickyGridHeadersGridView mHeadersGridView;

    //手动显示列表时要用的 重要
    private int total_normal;
    /**
     * Filled by the worker thread and read on the main thread only after message 0 or 99 is
     * handled; the adapter and every selection helper work on this same list.
     */
    private List<FileBean> mList = new ArrayList<>();
    private HeaderAdapter mHeaderAdapter;
    /**
     * Maps a display date string to its section number, so all items recorded on the same day
     * share one header.
     */
    private Map<String, Integer> sectionMap = new HashMap<>();
    /**
     * Static, so the counter is shared by every instance of this fragment and is never reset; a
     * second instance continues numbering from where the first stopped.
     */
    private static int section = 1;//代表悬浮头部的初始值


    /**
     * Created without an explicit Looper, so it is bound to the thread that builds the fragment,
     * and adapter and dialog work runs there rather than on the worker thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case 0:
                    // Message 0 is also sent when the device reports no files; the adapter is then
                    // still null and only the dialog is closed.
                    if (mHeaderAdapter != null) {
                        mHeadersGridView.setAdapter(mHeaderAdapter);
                    }
                    stopProgressDialog();
                    break;
                // Sent when the scan produced no usable items or was stopped, so the grid keeps no
                // adapter.
                case 99:
                    stopProgressDialog();
                    break;
            }
        }
    };

    private SwitchModeGetPagesNumber mSwitchModeGetPagesNumber;

    private int number = 10; // 每次本地分页加载数据量

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        mApplication = BaseApplication.getInstance();
        // Hands the host activity to the application's list of activities to finish later.
        mApplication.addDestoryActivity(getActivity());

        BaseApplication.FirstRecord = true;
        FragmentEditorAction.setRecordEditorListener(this);
        //模式切换 获取当前有多少个视频。
        if (mSwitchModeGetPagesNumber == null) {
            // The constructor opens the loading dialog on the calling thread before the scan
            // starts, so the dialog is visible for the whole scan.
            mSwitchModeGetPagesNumber = new SwitchModeGetPagesNumber();
            mSwitchModeGetPagesNumber.start();
        }
    }

    /**
     * Background scan of all files of type 0 on the device; it ends by posting either message 0 or
     * message 99, or posts nothing if it is stopped after the list is built.
     */
    class SwitchModeGetPagesNumber extends Thread {
        /**
         * Volatile because onDestroy clears it from the main thread while run() polls it between
         * files.
         */
        private volatile boolean isrun = true;
        /**
         * Holds the last decoded value from a file's info buffer; when a file has no usable
         * buffer, the previous file's value is reused.
         */
        int res;
        SwitchModeGetPagesNumber() {
            startProgressDialog();
            res = 0;
        }
        public void stopSwitchModeGetPagesNumber() {
            isrun = false;
        }
        @Override
        public void run() {
            // The device must be in playback mode before the file count and names are queried.
            mUsbDeviceMgr.switch2PlaybackMode();
            total_normal = mUsbDeviceMgr.getFileNum(0);
            // A count of zero or a negative count skips the loop and sends message 0, which only
            // closes the dialog.
            if (total_normal > 0) {
                for (int i = 0; i < total_normal; i++) {
                    if (isrun) {
                        String fileName = mUsbDeviceMgr.getFileName(i, 0);
                        byte[] buff = mUsbDeviceMgr.GetFileInfo(i, 0);
                        // Empty slots are skipped without a list entry, so list positions need not
                        // match device indices.
                        if (fileName == null || fileName.equals("")) {
                            continue;
                        }
                        // The name holds two timestamps between underscores, and start_time is the
                        // text between the first and last underscore; a name without underscores
                        // makes substring throw and ends the thread.
                        String start_time = fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf("_"));
                        String end_time = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf("."));
                        // getVideoTotalTime returns milliseconds; dividing by 1000 gives whole
                        // seconds, so a recording shorter than one second counts as zero.
                        int duration = getVideoTotalTime(fileName) / 1000;
                        // Zero-length recordings are left out of the list.
                        if (duration == 0) {
                            continue;
                        }
                        // start_time is read as a yyyyMMddHHmmss layout, so it must be at least 14
                        // characters long.
                        String year = start_time.substring(0, 4);
                        String mounth = start_time.substring(4, 6);
                        String day = start_time.substring(6, 8);
                        String hours = start_time.substring(8, 10);
                        String min = start_time.substring(10, 12);
                        String sec = start_time.substring(12, 14);

                        // Re-checked after the parsing so that a stop request ends the loop here.
                        if (!isrun) {
                            // Returning here sends no message, so the loading dialog stays up
                            // until onStop dismisses it.
                            return;
                        }
                        // Uses the localized year, month and day suffixes, so items from the same
                        // day produce the same key for sectionMap.
                        String date = year + mContext.getString(R.string.back_play_item_year)
                                + mounth + mContext.getString(R.string.back_play_item_month)
                                + day + mContext.getString(R.string.back_play_item_day);


                        String time = hours + ":" + min + ":" + sec;
                        // Only the first four bytes of the info buffer are decoded into the value
                        // passed to FileBean; a shorter or null buffer leaves res unchanged.
                        if(buff != null && buff.length >= 4){
                            System.arraycopy(buff, 0, res_buff, 0, 4);
                            res = mApplication.byte2int(res_buff);
                        }
                        FileBean gsensorGridItem = new FileBean(fileName, "", duration,
                                date, time, res, 0);
                        mList.add(gsensorGridItem);
                    }
                }
                // A stop request that arrives after the loop still blocks the adapter from being
                // built; message 99 then only closes the dialog.
                if (mList.size() != 0 && isrun) {
                    // Duplicates must go before sorting and numbering, or a repeated file would
                    // show twice in its section.
                    removeDuplicate(mList);
                    Collections.sort(mList, new FileBean());
                    mHeaderAdapter = new HeaderAdapter(mContext, mList);

                    // Sections are numbered in sorted order, so the first date after sorting gets
                    // the current counter value and each new date gets the next one.
                    ListIterator<FileBean> iterator = mList.listIterator();
                    while (iterator.hasNext()) {
                        FileBean gsensorGridItem = iterator.next();
                        String ym = gsensorGridItem.getDate();
                        if (!sectionMap.containsKey(ym)) {
                            gsensorGridItem.setSection(section);
                            sectionMap.put(ym, section);
                            section++;
                        } else {
                            gsensorGridItem.setSection(sectionMap.get(ym));
                        }
                    }

                    mHandler.sendEmptyMessage(0);
                } else {
                    mHandler.sendEmptyMessage(99);
                }
            } else {
                mHandler.sendEmptyMessage(0);
            }
        }
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Views are bound right after inflation, so the grid exists before message 0 can call
        // setAdapter on it.
        mView = inflater.inflate(R.layout.record_file_fragment, container, false);
        initControls(mView);

        return mView;
    }

    private void initControls(View v) {
        mHeadersGridView = (StickyGridHeadersGridView) v
                .findViewById(R.id.id_Headrs_GridView);
        mHeadersGridView.setOnItemClickListener(new HeadersItemOnClick());

        mLLAllSelect = (LinearLayout) v
                .findViewById(R.id.id_ll_bottom_select);
        mLLAllSelect.setOnClickListener(new AllSelectOnClick());
        tv_checkall = (TextView) v.findViewById(
                R.id.id_tv_bottom_all_select);
        mPullToRefreshView = (PullToRefreshView) v.findViewById(R.id.id_RefreshView);
        mPullToRefreshView.setOnHeaderRefreshListener(new HeaderRefreshListener());
        mPullToRefreshView.setOnFooterRefreshListener(new FooterRefreshListener());

    }

    /**
     * Does nothing until the scan has produced items and an adapter; mode 1 enters editor mode and
     * any other value leaves it.
     */
    @Override
    public void OnRecordEditNotice(int mode) {

        if (mList != null && mList.size() != 0 && mHeaderAdapter != null) {
            if (mode == 1) {
                isEditorMode = true;
                DeleteControlsShow(true);
            } else {
                // On leaving editor mode the bar label is reset to "select all" because
                // DeleteControlsShow clears every selection.
                tv_checkall.setText(getString(R.string.back_play_all_select));
                isEditorMode = false;
                DeleteControlsShow(false);
            }
        }
    }

    /**
     * Toggles between selecting everything and nothing, then redraws the grid and updates the bar
     * label to match.
     */
    class AllSelectOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (IsAllSelect()) {
                setAllSelect(false);
            } else {
                setAllSelect(true);
            }
            mHeaderAdapter.notifyDataSetChanged();
            ChageAllSelectShow();
        }
    }

    class HeadersItemOnClick implements AdapterView.OnItemClickListener {// 点击图片进入
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // Uses a timestamp stored on the application, so taps less than 300 ms apart are
            // ignored across every screen that shares that field.
            if (System.currentTimeMillis() - BaseApplication.mLastClick > 300) {
                BaseApplication.mLastClick = System.currentTimeMillis();
                if (isEditorMode) {
                    // In editor mode the tapped cell's icon is switched directly through its
                    // ViewHolder instead of redrawing the whole grid.
                    HeaderAdapter.ViewHolder holder = (HeaderAdapter.ViewHolder) view
                            .getTag();
                    if (mList.get(position).isSelect()) {
                        holder.mIvSelect
                                .setBackgroundResource(R.mipmap.icon_item_no_selected);
                        mList.get(position).setSelect(false);
                    } else {
                        holder.mIvSelect
                                .setBackgroundResource(R.mipmap.icon_item_selected);
                        mList.get(position).setSelect(true);
                    }
                    ChageAllSelectShow();
                } else {
                    // The playback activity is chosen by the current orientation, and the tapped
                    // FileBean is passed with type 0, the same type used to query the device.
                    BaseApplication.isNewStack = true;
                    Intent intent;
                    if (ScreenUtils.isLandscape(getActivity())) {
                        intent = new Intent(mContext,
                                BackPlayActivity.class);
                    } else {
                        intent = new Intent(mContext,
                                BackPlayPActivity.class);
                    }
                    intent.putExtra("fileBean", mList.get(position));
                    intent.putExtra("type", 0);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Shows "cancel select all" only when every item is selected, otherwise "select all".
     */
    private void ChageAllSelectShow() {
        if (IsAllSelect()) {
            tv_checkall.setText(getString(R.string.back_play_cancel_all_select));
        } else {
            tv_checkall.setText(getString(R.string.back_play_all_select));
        }
    }

    /**
     * Returns false for a null or empty list, so the bar never reads "cancel select all" with
     * nothing to select.
     */
    private boolean IsAllSelect() {
        boolean enbale = false;
        if (mList != null && mList.size() != 0) {
            for (int i = 0; i < mList.size(); i++) {
                if (!mList.get(i).isSelect()) {
                    return false;
                }
                enbale = true;
            }
        }

        return enbale;
    }

    /**
     * Changes only the model; the caller must call notifyDataSetChanged for the grid to show it.
     */
    private void setAllSelect(boolean enable) {
        if (mList != null && mList.size() != 0) {
            for (int i = 0; i < mList.size(); i++) {
                mList.get(i).setSelect(enable);
            }
        }
    }

    /**
     * Shows or hides the bottom delete menu, switches the adapter's editor mode and redraws; when
     * leaving editor mode every selection is then cleared.
     */
    private void DeleteControlsShow(boolean enable) {
        mView.findViewById(R.id.id_ll_bottom_delete_menu).setVisibility(
                enable ? View.VISIBLE : View.GONE);

        mHeaderAdapter.setEditorModel(enable);
        mHeaderAdapter.notifyDataSetChanged();

        if (!enable && (mList != null || mList.size() != 0)) {
            for (int i = 0; i < mList.size();
                 i++) {
                mList.get(i).setSelect(false);
            }
        }
    }

    /**
     * Keeps the first item of each file name: for [a,b,a,c,b], i=0 removes index 2 to give
     * [a,b,c,b], and i=1 removes index 3 to give [a,b,c].
     */
    private void removeDuplicate(List<FileBean> list) {
        for (int i = 0; i < list.size() - 1; i++) {
            // j walks down from the end, so a removal only shifts entries that have already been
            // checked.
            for (int j = list.size() - 1; j > i; j--) {
                if (list.get(j).getFileName().equals(list.get(i).getFileName())) {
                    list.remove(j);
                }
            }
        }
    }

    /**
     * 加载更多数据
     */
    private void loadMoreData() {
        int count = mList.size(); // what the grid shows; there is no adapter while the list is empty
        // Reads the next page of indices after the current list size, at most number of them: with
        // 20 items, a page size of 10 and 35 files it reads 21 to 30; with 30 items it takes the
        // other branch and reads 31 to 35.
        if (count + number <= total_normal) {
            for (int i = count + 1; i <= count + number; i++) {
                String fileName = mUsbDeviceMgr.getFileName(i, 0);
                if (fileName == null || fileName.equals("")) {
                    continue;
                }
                String start_time = fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf("_"));
                String end_time = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf("."));
                int duration = getVideoTotalTime(fileName) / 1000;

                String year = start_time.substring(0, 4);
                String mounth = start_time.substring(4, 6);
                String day = start_time.substring(6, 8);
                String hours = start_time.substring(8, 10);
                String min = start_time.substring(10, 12);
                String sec = start_time.substring(12, 14);
                String date = year + getString(R.string.back_play_item_year)
                        + mounth + getString(R.string.back_play_item_month)
                        + day + getString(R.string.back_play_item_day);
                String time = hours + ":" + min + ":" + sec;

                // Decodes the shared four-byte buffers that the worker thread and other code write
                // into.
                int frame = mApplication.byte2int(frame_buff);
                int res = mApplication.byte2int(res_buff);
                int filesize = mApplication.byte2int(filesize_buff);
                BaseApplication.bytes2kb(filesize);
            }
            // Rebuilds the adapter and section numbers over the whole list and posts message 0, so
            // the grid is reset to the new adapter.
            if (mList.size() != 0) {
                removeDuplicate(mList);
                Collections.sort(mList, new FileBean());
                mHeaderAdapter = new HeaderAdapter(mContext, mList);

                ListIterator<FileBean> iterator = mList.listIterator();
                while (iterator.hasNext()) {
                    FileBean gsensorGridItem = iterator.next();
                    String ym = gsensorGridItem.getDate();
                    if (!sectionMap.containsKey(ym)) {
                        gsensorGridItem.setSection(section);
                        sectionMap.put(ym, section);
                        section++;
                    } else {
                        gsensorGridItem.setSection(sectionMap.get(ym));
                    }
                }
                mHandler.sendEmptyMessage(0);
            }
        } else {
            // Final partial page, running up to and including total_normal.
            for (int i = count + 1; i <= total_normal; i++) {
                String fileName = mUsbDeviceMgr.getFileName(i, 0);
                if (fileName == null || fileName.equals("")) {
                    continue;
                }
                String start_time = fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf("_"));
                String end_time = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf("."));
                int duration = getVideoTotalTime(fileName) / 1000;

                String year = start_time.substring(0, 4);
                String mounth = start_time.substring(4, 6);
                String day = start_time.substring(6, 8);
                String hours = start_time.substring(8, 10);
                String min = start_time.substring(10, 12);
                String sec = start_time.substring(12, 14);
                String date = year + getString(R.string.back_play_item_year)
                        + mounth + getString(R.string.back_play_item_month)
                        + day + getString(R.string.back_play_item_day);
                String time = hours + ":" + min + ":" + sec;

                int frame = mApplication.byte2int(frame_buff);
                int res = mApplication.byte2int(res_buff);
                int filesize = mApplication.byte2int(filesize_buff);
                BaseApplication.bytes2kb(filesize);
            }
            if (mList.size() != 0) {
                removeDuplicate(mList);
                Collections.sort(mList, new FileBean());
                mHeaderAdapter = new HeaderAdapter(mContext, mList);

                ListIterator<FileBean> iterator = mList.listIterator();
                while (iterator.hasNext()) {
                    FileBean gsensorGridItem = iterator.next();
                    String ym = gsensorGridItem.getDate();
                    if (!sectionMap.containsKey(ym)) {
                        gsensorGridItem.setSection(section);
                        sectionMap.put(ym, section);
                        section++;
                    } else {
                        gsensorGridItem.setSection(sectionMap.get(ym));
                    }
                }
                mHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * 下拉刷新
     *
     */
    class HeaderRefreshListener implements
            PullToRefreshView.OnHeaderRefreshListener {

        @Override
        public void onHeaderRefresh(PullToRefreshView view) {
            // Pull-down only ends the refresh animation; the list is not reloaded.
            mPullToRefreshView.onHeaderRefreshComplete();
        }
    }

    /**
     * 上拉加载
     *
     */
    class FooterRefreshListener implements
            PullToRefreshView.OnFooterRefreshListener {

        @Override
        public void onFooterRefresh(PullToRefreshView view) {
            // Runs on the main thread after a 500 ms delay, so loadMoreData's device queries run
            // on the UI thread.
            mPullToRefreshView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // In editor mode the reload is skipped, so selections are not lost when the
                    // adapter is rebuilt.
                    if (isEditorMode) { // 如果是编辑模式，就不能进行刷新
                        mPullToRefreshView.onFooterRefreshComplete();
                    } else{
                        loadMoreData();
                        mPullToRefreshView.onFooterRefreshComplete();
                    }
                }
            }, 500);
        }
    }

    private void startProgressDialog() {
        // At most one dialog exists at a time; a second call while one is showing does nothing.
        if (mWaitProgressDialog == null) {
            mWaitProgressDialog = WaitProgressDialog.createDialog(mContext);
            mWaitProgressDialog.setMessage(getString(R.string.dialog_loading));
            mWaitProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Releasing Back while loading leaves this screen for the main screen that
                    // matches the orientation and finishes the host activity.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        if (ScreenUtils.isLandscape(getActivity())) {
                            mContext.startActivity(new Intent(mContext, Main3Activity.class));
                        } else{
                            mContext.startActivity(new Intent(mContext, Main3PActivity.class));
                        }
                        getActivity().finish();
                    }
                    // Returning false means the dialog still receives the key event for its own
                    // default handling.
                    return false;
                }
            });
            mWaitProgressDialog.show();
        }
    }

    private void stopProgressDialog() {
        if (mWaitProgressDialog != null) {
            mWaitProgressDialog.dismiss();
            // Cleared so a later startProgressDialog builds a new dialog; a second call does
            // nothing.
            mWaitProgressDialog = null;
        }
    }

    /**
     * 获取视频的总时长
     *
     * @param path 路径
     * @return 视频总时长，单位毫秒
     */
    protected int getVideoTotalTime(String path) {
        // Takes the part after the last slash, then the text from the first underscore after index
        // 0 up to the first dot, and splits it into the start and end timestamps.
        String name = path.substring(path.lastIndexOf("/") + 1, path.length());
        String date = name.substring(name.indexOf('_', 1) + 1, name.indexOf("."));
        String[] split = date.split("_");
        // Only minutes (characters 10 to 11) and seconds (12 onward) of each 14-character stamp
        // are read; hours are ignored, and non-numeric text makes parseInt throw.
        int sminutes = Integer.parseInt(split[0].substring(10, split[0].length() - 2));
        int sseconds = Integer.parseInt(split[0].substring(12, split[0].length()));
        int eminutes = Integer.parseInt(split[1].substring(10, split[1].length() - 2));
        int eseconds = Integer.parseInt(split[1].substring(12, split[1].length()));
        // Borrows a minute when the end seconds are smaller: start 58:50, end 01:10 gives end
        // seconds 70 and end minute 0.
        if (eseconds < sseconds) {
            eseconds += 60;
            eminutes -= 1;
        }
        // Wraps the minutes once across an hour boundary: end minute 0 becomes 60, so the start
        // must be less than an hour before the end.
        if (eminutes < sminutes) {
            eminutes += 60;
        }
        // Continuing the example, (60-58)*60 + (70-50) = 140 seconds, returned as 140000
        // milliseconds.
        int timediff = (eminutes - sminutes) * 60 + (eseconds - sseconds);
        timediff *= 1000;
        return timediff;
    }

    /**
     * 获取视频时长的字符串
     *
     * @param videoTotalTime 毫秒数
     * @return 格式化后的时间字符串.(mm:ss)
     */
    @SuppressLint("SimpleDateFormat")
    private String getVideoTime(long videoTotalTime) {
        // The pattern has no hours, so 3725000 ms is shown as 02:05.
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
        return sdf.format(videoTotalTime);
    }

    /**
     * Four-byte scratch buffers decoded with byte2int; res_buff is written by the worker thread
     * for each file.
     */
    byte[] res_buff = new byte[4];
    byte[] frame_buff = new byte[4];
    byte[] duration_buff = new byte[4];
    byte[] filesize_buff = new byte[4];
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Closes the dialog when the fragment stops, including the case where a stopped scan never
        // posted a message.
        stopProgressDialog();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (mSwitchModeGetPagesNumber != null) {
            // Only asks the worker to stop; it ends at its next isrun check, and a device call
            // already running still finishes first.
            mSwitchModeGetPagesNumber.stopSwitchModeGetPagesNumber();
        }
        super.onDestroy();
    }
}
