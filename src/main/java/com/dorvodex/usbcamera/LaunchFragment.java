/*
 * Loads the device's file list for file type 4 on a background thread and shows it in a
 * sticky-header grid, grouped into sections by date. Creating the loader in onCreate opens a wait
 * dialog. The loader then checks the device version, switches the device to playback mode, reads
 * each file's name and info, and fills mList. It hands the result to the UI thread through
 * mHandler, which sets the adapter and closes the dialog. The bottom bar toggles selection of
 * every item. Tapping an item opens a playback activity chosen by screen orientation.
 */
package com.dorvodex.usbcamera;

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
import com.dorvodex.usbcamera.utils.ScreenUtils;
import com.dorvodex.usbcamera.view.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class LaunchFragment extends Fragment {
    private static final boolean DEBUG = false;
    private static final String TAG = LaunchFragment.class.getSimpleName();
    protected StickyGridHeadersGridView mHeadersGridView;
    /**
     * Static, so all instances share it: it starts at 1 and only grows, and a new fragment's
     * sections carry on from the last number used while its own sectionMap starts empty.
     */
    private static int section = 1;
    protected BaseApplication mApplication;
    private UsbDeviceMgr mUsbDeviceMgr;
    private WaitProgressDialog mWaitProgressDialog;
    private Context mContext;
    private HeaderAdapter mHeaderAdapter;
    private List<FileBean> mList = new ArrayList<FileBean>();
    /**
     * Maps each date string from getDate to the section number given to the first item with that
     * date.
     */
    private Map<String, Integer> sectionMap = new HashMap<String, Integer>();
    private SwitchModeGetPagesNumber mSwitchModeGetPagesNumber;
    private TextView tv_checkAll;
    /**
     * Created with no looper argument, so it binds to the looper of the thread that builds the
     * fragment, and the loader thread's messages run there. 0 sets the adapter, if one was built,
     * and closes the dialog; 99 only closes it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {//处理消息
            super.dispatchMessage(msg);
            switch (msg.what) {
                case 0:
                    if (mHeaderAdapter != null) {
                        mHeadersGridView.setAdapter(mHeaderAdapter);
                    }
                    stopProgressDialog();
                    break;
                case 99:
                    stopProgressDialog();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Scratch buffers reused for every file: each receives 4 bytes copied from the info buffer
     * before byte2int decodes them.
     */
    byte[] res_buff = new byte[4];
    byte[] duration_buff = new byte[4];
    private int duration;

    public LaunchFragment() {
        mUsbDeviceMgr = UsbDeviceMgr.getInstance();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mApplication = BaseApplication.getInstance();
        mApplication.addDestoryActivity(getActivity());
        BaseApplication.FirstRecord = true;

        // Only one loader per fragment instance; its constructor opens the wait dialog before
        // start runs the loading.
        if (mSwitchModeGetPagesNumber == null) {
            mSwitchModeGetPagesNumber = new SwitchModeGetPagesNumber();
            mSwitchModeGetPagesNumber.start();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.record_file_fragment, container, false);
        initControls(mView);
        return mView;
    }

    private void initControls(View v) {
        mHeadersGridView = (StickyGridHeadersGridView) v.findViewById(R.id.id_Headrs_GridView);
        mHeadersGridView.setOnItemClickListener(new HeadersItemOnClick());
        LinearLayout mLLAllSelect = (LinearLayout) v.findViewById(R.id.id_ll_bottom_select);
        mLLAllSelect.setOnClickListener(new AllSelectOnClick());
        tv_checkAll = (TextView) v.findViewById(R.id.id_tv_bottom_all_select);
    }

    /**
     * Shows the cancel-all label while every item is selected, and the select-all label otherwise,
     * including when the list is empty.
     */
    private void ChageAllSelectShow() {
        if (IsAllSelect()) {
            tv_checkAll.setText(getString(R.string.back_play_cancel_all_select));
        } else {
            tv_checkAll.setText(getString(R.string.back_play_all_select));
        }
    }

    /**
     * Returns false at the first unselected item; an empty or null list also gives false, so true
     * means at least one item and all selected.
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
     * Does nothing on an empty list; otherwise every item gets the same flag.
     */
    private void setAllSelect(boolean enable) {
        if (mList != null && mList.size() != 0) {
            for (int i = 0; i < mList.size(); i++) {
                mList.get(i).setSelect(enable);
            }
        }
    }

    /**
     * Keeps the first item of each file name and removes later ones, walking j backward so
     * removals don't shift indexes still to be checked. Example: a,b,a,c,b loses the a at 2, then
     * the b at 3, giving a,b,c.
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
     * Only creates and shows a dialog when none is open, so repeated calls show a single dialog.
     */
    private void startProgressDialog() {
        if (mWaitProgressDialog == null) {
            mWaitProgressDialog = WaitProgressDialog.createDialog(mContext);
            mWaitProgressDialog.setMessage(getString(R.string.dialog_loading));
            mWaitProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Back pressed during loading leaves this screen: it opens the landscape or
                    // portrait main activity by orientation and finishes the host activity.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            if (ScreenUtils.isLandscape(getActivity())) {
                                mContext.startActivity(new Intent(mContext, Main3Activity.class));
                            } else {
                                mContext.startActivity(new Intent(mContext, Main3PActivity.class));
                            }
                            getActivity().finish();
                        }
                    }
                    // Returning false leaves the key event unconsumed, so the dialog's own back
                    // handling still runs.
                    return false;
                }
            });
            mWaitProgressDialog.show();
        }
    }

    /**
     * Clearing the field lets a later start create a new dialog and makes a second stop do
     * nothing.
     */
    private void stopProgressDialog() {
        if (mWaitProgressDialog != null) {
            mWaitProgressDialog.dismiss();
            mWaitProgressDialog = null;
        }
    }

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
        // After this, a loader message that arrives later finds no dialog, and its close does
        // nothing.
        stopProgressDialog();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Only sets the stop flag: a device call already running still finishes, and run sees the
        // flag at its next check.
        if (mSwitchModeGetPagesNumber != null) {
            mSwitchModeGetPagesNumber.stopSwitchModeGetPagesNumber();
        }
        super.onDestroy();
    }

    private class HeadersItemOnClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // 300 ms debounce on a time stamp kept in BaseApplication, so a tap less than 300 ms
            // after the last recorded one is dropped.
            if (System.currentTimeMillis() - BaseApplication.mLastClick > 300) {
                BaseApplication.mLastClick = System.currentTimeMillis();
                Intent intent;
                if (ScreenUtils.isLandscape(getActivity())) {
                    intent = new Intent(mContext, BackPlayActivity.class);
                } else {
                    intent = new Intent(mContext, BackPlayPActivity.class);
                }
                // The adapter was built on mList itself after sorting, so position indexes the
                // same order the grid shows.
                intent.putExtra("fileBean", mList.get(position));
                intent.putExtra("type", 4);
                startActivity(intent);

            }
        }
    }

    private class AllSelectOnClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Toggles: clears all when all are selected, else selects all, then redraws the grid
            // and updates the label.
            if (IsAllSelect()) {
                setAllSelect(false);
            } else {
                setAllSelect(true);
            }
            if (mHeaderAdapter != null) {
                mHeaderAdapter.notifyDataSetChanged();
            }
            ChageAllSelectShow();
        }
    }

    /**
     * Loader thread; isrun is volatile so onDestroy's write on the UI thread is seen by the loop.
     */
    private class SwitchModeGetPagesNumber extends Thread {
        int res;
        private volatile boolean isrun = true;

        private SwitchModeGetPagesNumber() {
            // Runs on the thread that constructs the loader, onCreate's thread, so the dialog
            // opens before loading starts.
            startProgressDialog();
            res = 0;
        }

        void stopSwitchModeGetPagesNumber() {
            isrun = false;

        }

        @Override
        public void run() {
            String rVersion = mUsbDeviceMgr.getDevVersion();
            // Takes the digits after the first "B" of the version string as a number; a version
            // string without them, or with text after them, counts as an old version.
            int version;
            try {
                // With no "B", indexOf gives -1 and the whole string is parsed.
                version = Integer.valueOf(rVersion.substring(rVersion.indexOf("B") + 1));
            } catch (NumberFormatException e) {
                version = 0;
            }
            // A version below this number skips loading: message 0 only closes the dialog, since
            // no adapter exists yet.
            if (version < 20170406) {
                mHandler.sendEmptyMessage(0);
                return;
            }

            // Playback mode is set before asking for the file count of type 4.
            mUsbDeviceMgr.switch2PlaybackMode();

            // 获取文件总数
            int total_normal = mUsbDeviceMgr.getFileNum(4);
            if (total_normal <= 0) {
                mHandler.sendEmptyMessage(0);
                return;
            }

            for (int i = 0; i < total_normal && isrun; i++) {
                String fileName = mUsbDeviceMgr.getFileName(i, 4);
                byte[] buff = mUsbDeviceMgr.GetFileInfo(i, 4);
                if (fileName == null || fileName.equals("")) {   //无效
                    continue;
                }
                // Checked again after the two device calls, so a stop during them ends run without
                // sending any message and the dialog stays up.
                if (!isrun) {
                    return;
                }
                // Bytes 8 to 11 hold the duration and bytes 0 to 3 the resolution, both decoded by
                // byte2int, so the buffer must hold at least 12 bytes.
                if (buff.length >= 12) {
                    System.arraycopy(buff, 8, duration_buff, 0, 4);
                    duration = mApplication.byte2int(duration_buff);
                    if (duration == 0) { //时长为0，无效文件
                        continue;
                    }
                    System.arraycopy(buff, 0, res_buff, 0, 4);
                    res = mApplication.byte2int(res_buff);
                }

                // When the info buffer is shorter, duration and res keep the values from the last
                // file decoded, and res starts at 0.
                mList.add(new FileBean(fileName, "", duration, "", "", res, 4));

            }
            if (mList.size() != 0 && isrun) {
                // Duplicates go before sorting with a FileBean as comparator, so the adapter gets
                // the final order.
                removeDuplicate(mList);
                Collections.sort(mList, new FileBean());

                mHeaderAdapter = new HeaderAdapter(mContext, mList);
                ListIterator<FileBean> it = mList.listIterator();
                while (it.hasNext()) {
                    FileBean gsensorGridItem = it.next();
                    final String ym = gsensorGridItem.getDate();

                    // Example on a first run: sorted dates A, A, B get sections 1, 1, 2, and later
                    // items dated A reuse 1 from the map.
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
                // Reached when nothing was kept or loading was stopped; it only closes the dialog.
                mHandler.sendEmptyMessage(99);
            }
        }

    }
}
