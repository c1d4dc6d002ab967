/*
 * Shows the locked recordings (file type 1) held on a USB camera in a grid with per-date headers,
 * and lets the user open or select them. On creation a background thread shows a wait dialog and
 * switches the device to playback mode. It then reads each file's name and info block through
 * UsbDeviceMgr, fills mList with FileBean entries, and posts a message. The main-thread Handler
 * answers that message by attaching the HeaderAdapter and dismissing the dialog. Editor mode is
 * driven from outside through FragmentEditorAction; in it, grid taps toggle selection instead of
 * launching playback. mList, the adapter and the selection flags are shared by the loader thread,
 * the click listeners and the editor callback.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvodex.usbcamera.adapter.HeaderAdapter;
import com.dorvodex.usbcamera.bean.FileBean;
import com.dorvodex.usbcamera.dialog.WaitProgressDialog;
import com.dorvodex.usbcamera.utils.FragmentEditorAction;
import com.dorvodex.usbcamera.utils.ScreenUtils;
import com.dorvodex.usbcamera.view.StickyGridHeadersGridView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Grid contents come from the loader thread started in onCreate; the fragment also receives
 * editor-mode changes as FragmentEditorAction's protect-editor listener.
 */
public class RecordLockFragment extends Fragment implements FragmentEditorAction.ProtectEditorListener {

    private static final String TAG = RecordLockFragment.class.getSimpleName();
    private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();
    private View mView;
    private LinearLayout mLLAllSelect;
    private TextView tv_checkall;
    protected StickyGridHeadersGridView mHeadersGridView;
    /**
     * Filled by the loader thread, then read by the adapter and by every click handler; this same
     * list instance is handed to HeaderAdapter.
     */
    private List<FileBean> mList = new ArrayList<>();
    /**
     * True while the bottom delete menu is shown; makes grid taps toggle selection rather than
     * open playback.
     */
    private boolean isEditorMode;
    /**
     * Maps each formatted date string to the header section id already given to it, so files from
     * the same day share a header.
     */
    private Map<String, Integer> sectionMap = new HashMap<>();
    /**
     * Static, so ids keep counting up across fragment instances; it starts at 1 and nothing here
     * resets it.
     */
    private static int section = 1;
    protected BaseApplication mApplication;
    private HeaderAdapter mHeaderAdapter;
    private WaitProgressDialog mWaitProgressDialog;
    /**
     * File count the device reports for type 1, written by the loader thread.
     */
    private int total_urgent;
    private Context mContext;
    private static final boolean CODE_BUG = false;
    private SwitchModeGetPagesNumber mSwitchModeGetPagesNumber;
    /**
     * Created without a Looper argument, so it runs on the thread that builds the fragment; loader
     * threads post here so grid and dialog work happens on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // Message 0 means a non-empty list is ready and the adapter can be attached; 99 means
            // there is nothing to show, so only the dialog is closed.
            switch (msg.what) {
                case 0:
                    mHeadersGridView.setAdapter(mHeaderAdapter);
                    stopProgressDialog();
                    break;
                case 99:
                    stopProgressDialog();
                    break;
            }
        }
    };
    /**
     * Four-byte scratch buffers reused for every file; each receives one field copied out of the
     * info block before byte2int converts it.
     */
    byte[] res_buff = new byte[4];
    byte[] frame_buff = new byte[4];
    byte[] duration_buff = new byte[4];
    byte[] filesize_buff = new byte[4];

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mApplication = BaseApplication.getInstance();
        mApplication.addDestoryActivity(getActivity());
        // Loading starts as soon as the fragment is created; the thread's constructor shows the
        // wait dialog, which needs the context set just above.
        if (mSwitchModeGetPagesNumber == null) {
            mSwitchModeGetPagesNumber = new SwitchModeGetPagesNumber();
            mSwitchModeGetPagesNumber.start();
        }
        FragmentEditorAction.setProtectEditorListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.record_file_fragment, container, false);
        initControls(mView);
        return mView;
    }

    private void initControls(View v) {
        mHeadersGridView = (StickyGridHeadersGridView) v.findViewById(R.id.id_Headrs_GridView);
        mHeadersGridView.setOnItemClickListener(new HeadersItemOnClick());
        mLLAllSelect = (LinearLayout) v.findViewById(R.id.id_ll_bottom_select);
        mLLAllSelect.setOnClickListener(new AllSelectOnClick());
        tv_checkall = (TextView) v.findViewById(R.id.id_tv_bottom_all_select);
    }


    @Override
    public void OnProtectEditorNotice(int state) {

        // Editor notices that arrive before loading has built the adapter, or when there are no
        // files, are ignored, so editor mode cannot start on an empty grid.
        if (mList == null || mList.size() == 0 || mHeaderAdapter == null) {
            return;
        }

        // Only state 1 enters editor mode; any other value leaves it.
        if (state == 1) {
            isEditorMode = true;
            DeleteControlsShow(true);
        } else {
            isEditorMode = false;
            DeleteControlsShow(false);
        }
    }

    /**
     * Shows or hides the delete menu and switches the adapter's row mode; leaving editor mode also
     * clears every selection flag, so the next session starts unselected.
     */
    private void DeleteControlsShow(boolean isShow) {
        mView.findViewById(R.id.id_ll_bottom_delete_menu).setVisibility(isShow ? View.VISIBLE : View.GONE);
        mHeaderAdapter.setEditorModel(isShow);
        mHeaderAdapter.notifyDataSetChanged();
        if (!isShow && (mList != null || mList.size() != 0)) {
            for (int i = 0; i < mList.size(); i++) {
                mList.get(i).setSelect(false);
            }
        }
    }


    /**
     * Sets the same flag on every entry; an empty list is left alone.
     */
    private void setAllSelect(boolean isSelect) {
        if (mList == null || mList.size() == 0) return;
        for (int i = 0; i < mList.size(); i++) {
            mList.get(i).setSelect(isSelect);
        }
    }

    /**
     * Keeps the first entry of each file name and drops later ones. The inner loop walks from the
     * end, so removing index j never shifts an index still to be checked. Example: names a,b,a,c,b
     * become a,b,c: i=0 removes the second a, and i=1 removes the last b.
     */
    private void removeDuplicate(List<FileBean> list) {

        for (int i = 0; i < list.size() - 1; i++) {
            for (int j = list.size() - 1; j > i; j--) {
                if (list.get(j).getFileName().equals(list.get(i).getFileName())) {
                    list.remove(j);
                }
            }
        }

    }

    /**
     * Loads the same type-1 list but takes duration from bytes 8 to 11 of the info block and
     * resolution from bytes 0 to 3. It has none of the empty-name or zero-duration skips,
     * de-duplication or sorting found in SwitchModeGetPagesNumber.
     */
    class SwitchModeGetFileListThread extends Thread {

        public SwitchModeGetFileListThread() {
            startProgressDialog();
            res = 0;
        }

        int res = 0;

        @Override
        public void run() {
            String fileName;
            byte[] buff;
            //1、切换回放模式
            mUsbDeviceMgr.switch2PlaybackMode();
            //2、获取列表
            total_urgent = mUsbDeviceMgr.getFileNum(1);
            // A zero or negative count ends the load with message 99, so only the dialog closes.
            if (total_urgent <= 0) {
                mHandler.sendEmptyMessage(99);
                return;
            }
            for (int i = 0; i < total_urgent; i++) {
                //3、获取文件名
                fileName = mUsbDeviceMgr.getFileName(i, 1);
                //4、获取文件信息
                buff = mUsbDeviceMgr.GetFileInfo(i, 1);
                // The start stamp is the text between the first and last underscore; the
                // substrings below read it as yyyyMMddHHmmss and need at least 14 characters.
                String start_time = fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf("_"));
                fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf("."));

                String year = start_time.substring(0, 4);
                String mounth = start_time.substring(4, 6);
                String day = start_time.substring(6, 8);
                String hours = start_time.substring(8, 10);
                String min = start_time.substring(10, 12);
                String sec = start_time.substring(12, 14);

                // Built from localized year, month and day suffixes; this exact string is what
                // groups entries into header sections.
                String date = year + mContext.getString(R.string.back_play_item_year) + mounth + mContext.getString(R.string.back_play_item_month) + day + mContext.getString(R.string.back_play_item_day);
                String time = hours + ":" + min + ":" + sec;
                System.arraycopy(buff, 8, duration_buff, 0, 4);
                int duration = mApplication.byte2int(duration_buff);
                System.arraycopy(buff, 0, res_buff, 0, 4);
                System.arraycopy(buff, 4, frame_buff, 0, 4);
                System.arraycopy(buff, 12, filesize_buff, 0, 4);

                mApplication.byte2int(frame_buff);
                int res = mApplication.byte2int(res_buff);
                BaseApplication.bytes2kb(mApplication.byte2int(filesize_buff));

                mList.add(new FileBean(fileName, "", duration, date, time, res, 1));
            }

            if (mList.size() != 0) {
                mHeaderAdapter = new HeaderAdapter(mContext, mList);
                ListIterator<FileBean> it = mList.listIterator();
                while (it.hasNext()) {
                    FileBean gsensorGridItem = it.next();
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
        }
    }

    /**
     * Loader thread started from onCreate. It stops between files once
     * stopSwitchModeGetPagesNumber clears isrun. It drops entries with empty names or zero
     * duration, removes duplicate names and sorts the list before building the adapter.
     */
    class SwitchModeGetPagesNumber extends Thread {
        public SwitchModeGetPagesNumber() {
            startProgressDialog();
            res = 0;
        }

        /**
         * Volatile, so a stop request from the main thread is seen by the loop without further
         * locking.
         */
        private volatile boolean isrun = true;
        /**
         * Holds the last resolution read; it carries over to the next file when that file's info
         * block is null or shorter than four bytes.
         */
        int res = 0;

        public void stopSwitchModeGetPagesNumber() {
            isrun = false;
        }

        @Override
        public void run() {
            String fileName;
            byte[] buff;
            //1、切换回放模式
            mUsbDeviceMgr.switch2PlaybackMode();
            //2、获取列表
            total_urgent = mUsbDeviceMgr.getFileNum(1);
            if (total_urgent <= 0) {
                mHandler.sendEmptyMessage(99);
                return;
            }
            // isrun is checked before every file, so a stop request ends the scan before the next
            // file is read.
            for (int i = 0; i < total_urgent && isrun; i++) {
                //3、获取文件名
                fileName = mUsbDeviceMgr.getFileName(i, 1);
                //4、获取文件信息
                buff = mUsbDeviceMgr.GetFileInfo(i, 1);
                // Nameless entries are skipped while the index still advances, so the list can end
                // up shorter than total_urgent.
                if (fileName == null || fileName.equals("")) {
                    continue;
                }
                String start_time = fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf("_"));
                fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf("."));

                // Duration comes from the start and end stamps in the name, converted from
                // milliseconds to whole seconds; files whose stamps give zero seconds are left
                // out.
                int total_time = getVideoTotalTime(fileName) / 1000;
                if (total_time == 0) {
                    continue;
                }
                String year = start_time.substring(0, 4);
                String mounth = start_time.substring(4, 6);
                String day = start_time.substring(6, 8);
                String hours = start_time.substring(8, 10);
                String min = start_time.substring(10, 12);
                String sec = start_time.substring(12, 14);

                // A stop request here returns without posting to the Handler, so closing the
                // dialog is left to onStop.
                if (!isrun) return;

                String date = year + mContext.getString(R.string.back_play_item_year) + mounth + mContext.getString(R.string.back_play_item_month) + day + mContext.getString(R.string.back_play_item_day);
                String time = hours + ":" + min + ":" + sec;

                // Only the first four bytes of the info block are read, as the resolution; the
                // same value also goes into the FileBean as text.
                if (buff != null && buff.length >= 4) {
                    System.arraycopy(buff, 0, res_buff, 0, 4);
                    res = mApplication.byte2int(res_buff);
                }

                mList.add(new FileBean(fileName, res + "", total_time, date, time, res, 1));
            }
            // If a stop came after the last file, nothing is built and message 99 just closes the
            // dialog.
            if (mList.size() != 0 && isrun) {
                removeDuplicate(mList);
                // Ordering comes from the Comparator that FileBean implements; sections are
                // assigned after sorting, in list order.
                Collections.sort(mList, new FileBean());
                mHeaderAdapter = new HeaderAdapter(mContext, mList);
                ListIterator<FileBean> it = mList.listIterator();
                while (it.hasNext()) {
                    FileBean gsensorGridItem = it.next();
                    String ym = gsensorGridItem.getDate();
                    // The first time a date is seen it takes the next section id, and later
                    // entries reuse it. Example: dates D1, D1, D2 with the counter at 1 get
                    // sections 1, 1, 2.
                    if (!sectionMap.containsKey(ym)) {
                        gsensorGridItem.setSection(section);
                        sectionMap.put(ym, section);
                        section++;
                    } else {
                        gsensorGridItem.setSection(sectionMap.get(ym));
                    }
                }
                // The adapter is built on this thread but attached to the grid only by the
                // Handler.
                mHandler.sendEmptyMessage(0);
            } else {
                mHandler.sendEmptyMessage(99);
            }
        }
    }

    // Duration in milliseconds, taken from the start and end timestamps in the file name
    protected int getVideoTotalTime(String path) {
        // Only the minute and second fields of each 14-character stamp are used, with a borrow for
        // seconds and a wrap for minutes, so results fall between 0 and 3599 seconds. Example:
        // stamps ending in 0530 and 0715 give seconds 30 and 15; the borrow makes 75 seconds and 6
        // minutes, so (6-5)*60 + (75-30) = 105 s, returned as 105000.
        String fileName = path.substring(path.lastIndexOf("/") + 1, path.length());
        // The underscore search starts at index 1, then the text is cut at the first dot, leaving
        // start_end for the split below.
        String name = fileName.substring(fileName.indexOf('_', 1) + 1, fileName.indexOf("."));
        String startTime = name.split("_")[0];
        String endTime = name.split("_")[1];
        // On a 14-character stamp, substring(10, length-2) is characters 10 and 11, the minutes;
        // substring(12) is the seconds.
        int sminutes = Integer.parseInt(startTime.substring(10, startTime.length() - 2));
        int sseconds = Integer.parseInt(startTime.substring(12, startTime.length()));
        int eminutes = Integer.parseInt(endTime.substring(10, endTime.length() - 2));
        int eseconds = Integer.parseInt(endTime.substring(12, endTime.length()));
        if (eseconds < sseconds) {
            eseconds += 60;
            eminutes--;
        }
        // An end minute below the start minute means the hour rolled over; for example 58 to 02
        // becomes 58 to 62, four minutes.
        if (eminutes < sminutes) {
            eminutes += 60;
        }
        int timediff = (eminutes - sminutes) * 60 + (eseconds - sseconds);
        timediff = timediff * 1000;
        return timediff;
    }


    @SuppressLint("SimpleDateFormat")
    private String getVideoTime(long videoTotalTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
        return sdf.format(videoTotalTime);
    }

    /**
     * The button offers cancel-all when every entry is selected, and select-all otherwise.
     */
    private void ChageAllSelectShow() {
        if (IsAllSelect()) {
            tv_checkall.setText(getString(R.string.back_play_cancel_all_select));
        } else {
            tv_checkall.setText(getString(R.string.back_play_all_select));
        }
    }

    /**
     * True only for a non-empty list whose entries are all selected; returns at the first
     * unselected entry.
     */
    private boolean IsAllSelect() {
        boolean bCheckAll = false;
        if (mList == null || mList.size() == 0) return bCheckAll;
        for (int i = 0; i < mList.size(); i++) {
            if (!mList.get(i).isSelect()) {
                return false;
            } else {
                bCheckAll = true;
            }
        }
        return bCheckAll;
    }

    /**
     * At most one dialog exists at a time; a call while one is held does nothing.
     */
    private void startProgressDialog() {

        if (mWaitProgressDialog == null) {
            mWaitProgressDialog = WaitProgressDialog.createDialog(mContext);
            mWaitProgressDialog.setMessage(getString(R.string.dialog_loading));
            mWaitProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Releasing Back while loading opens the main screen for the current
                    // orientation and finishes the host activity. Returning false still lets the
                    // dialog handle the key itself.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        if (ScreenUtils.isLandscape(getActivity())) {
                            mContext.startActivity(new Intent(mContext, Main3Activity.class));
                        } else {
                            mContext.startActivity(new Intent(mContext, Main3PActivity.class));
                        }
                        getActivity().finish();
                    }
                    return false;
                }
            });
            mWaitProgressDialog.show();
        }
    }

    /**
     * Clearing the field lets a later startProgressDialog create a fresh dialog.
     */
    private void stopProgressDialog() {
        if (mWaitProgressDialog != null) {
            mWaitProgressDialog.dismiss();
            mWaitProgressDialog = null;
        }
    }

    @Override
    public void onStop() {
        // Closes the dialog when the fragment stops, which covers loads that end without posting a
        // message.
        stopProgressDialog();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Only requests a stop; the thread ends on its own at its next isrun check.
        if (mSwitchModeGetPagesNumber != null) {
            mSwitchModeGetPagesNumber.stopSwitchModeGetPagesNumber();
        }
        super.onDestroy();
    }

    class HeadersItemOnClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clicks within 300 ms of the previous one are ignored, tracked app-wide in
            // BaseApplication.
            if (System.currentTimeMillis() - BaseApplication.mLastClick <= 300) {
                return;
            }
            BaseApplication.mLastClick = System.currentTimeMillis();

            if (isEditorMode) {
                // In editor mode the tapped row's icon is swapped directly through its ViewHolder
                // instead of refreshing the adapter; position is used as the index into mList.
                HeaderAdapter.ViewHolder holder = (HeaderAdapter.ViewHolder) view.getTag();
                if (mList.get(position).isSelect()) {
                    holder.mIvSelect.setBackgroundResource(R.mipmap.icon_item_no_selected);
                    mList.get(position).setSelect(false);
                } else {
                    holder.mIvSelect.setBackgroundResource(R.mipmap.icon_item_selected);
                    mList.get(position).setSelect(true);
                }
                ChageAllSelectShow();
            } else {
                // Outside editor mode the file opens in the playback screen for the current
                // orientation, with the FileBean and type 1 as extras.
                BaseApplication.isNewStack = true;
                Intent intent;
                if (ScreenUtils.isLandscape(getActivity())) {
                    intent = new Intent(mContext, BackPlayActivity.class);
                } else {
                    intent = new Intent(mContext, BackPlayPActivity.class);
                }
                intent.putExtra("fileBean", mList.get(position));
                intent.putExtra("type", 1);
                startActivity(intent);
            }

        }
    }

    class AllSelectOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A fully selected list is cleared, and any other state becomes fully selected; then
            // the grid and button text are refreshed.
            if (IsAllSelect()) {
                setAllSelect(false);
            } else {
                setAllSelect(true);
            }
            mHeaderAdapter.notifyDataSetChanged();
            ChageAllSelectShow();
        }
    }


}
