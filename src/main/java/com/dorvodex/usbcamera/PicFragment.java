/*
 * Lists the device's picture files of type 3 in a sticky-header grid grouped by date, loading them
 * on a background thread while a wait dialog is shown. The loader keeps only names that pass a JPG
 * check, builds a date label from their first eight characters, and after each file sends a fresh
 * adapter over a copy of the list to mHandler on the UI thread. Pull-to-refresh gestures only end
 * their animations. Tapping an item opens a picture activity chosen by screen orientation.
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
import android.widget.Toast;

import com.dorvodex.usbcamera.adapter.HeaderAdapter;
import com.dorvodex.usbcamera.bean.FileBean;
import com.dorvodex.usbcamera.dialog.WaitProgressDialog;
import com.dorvodex.usbcamera.utils.ScreenUtils;
import com.dorvodex.usbcamera.view.PullToRefreshView;
import com.dorvodex.usbcamera.view.StickyGridHeadersGridView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class PicFragment extends Fragment {
    private static final String TAG = PicFragment.class.getSimpleName();
    private static final boolean CODE_BUG = false;
    protected StickyGridHeadersGridView mHeadersGridView;
    /**
     * Static, so all instances share it: section numbers keep rising across fragments while each
     * instance starts with an empty sectionMap.
     */
    private static int section = 1;
    protected BaseApplication mApplication;
    private PullToRefreshView mPullToRefreshView;
    private View mView;
    private WaitProgressDialog mWaitProgressDialog;
    private Context mContext;
    private HeaderAdapter mHeaderAdapter;
    /**
     * Replaced in onCreate by the instance from initInstance.
     */
    private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();
    private List<FileBean> mList = new ArrayList<FileBean>();
    private Map<String, Integer> sectionMap = new HashMap<String, Integer>();
    private SwitchModeGetPagesNumber mSwitchModeGetPagesNumber;
    /**
     * Written by the loader thread and read by the toast messages on the UI thread.
     */
    private int total_normal;
    /**
     * UI-thread receiver for loader results. 0 sets the adapter it carries (else the last one, if
     * any) and dismisses the dialog, 99 only dismisses it; 101 to 103 show toasts of total_normal.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {//处理消息
            super.dispatchMessage(msg);
            switch (msg.what) {
                case 0:
                    if (msg.obj != null) {
                        mHeaderAdapter = (HeaderAdapter) msg.obj;
                    }
                    if (mHeaderAdapter != null) {
                        mHeadersGridView.setAdapter(mHeaderAdapter);
                    }
                    stopProgressDialog();
                    break;
                case 99:
                    stopProgressDialog();
                    break;
                case 101:
                    Toast.makeText(getActivity(), "total_normal:" + total_normal, Toast.LENGTH_SHORT).show();
                    break;
                case 102:
                    Toast.makeText(getActivity(), "1111111:" + total_normal, Toast.LENGTH_SHORT).show();
                    break;
                case 103:
                    Toast.makeText(getActivity(), "2222222:" + total_normal, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mApplication = BaseApplication.getInstance();
        mApplication.addDestoryActivity(getActivity());
        BaseApplication.FirstRecord = true;

        // The thread starts before the initInstance line below, so run reads whichever manager the
        // field holds when it reaches getFileNum.
        if (mSwitchModeGetPagesNumber == null) {
            mSwitchModeGetPagesNumber = new SwitchModeGetPagesNumber();
            mSwitchModeGetPagesNumber.start();
        }
        mUsbDeviceMgr = UsbDeviceMgr.initInstance(getActivity());
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.record_file_fragment, container, false);
        initControls(mView);
        return mView;
    }


    /**
     * Item taps open a picture; both refresh listeners only close their animations.
     */
    private void initControls(View v) {
        mHeadersGridView = (StickyGridHeadersGridView) v.findViewById(R.id.id_Headrs_GridView);
        mHeadersGridView.setOnItemClickListener(new HeadersItemOnClick());
        mPullToRefreshView = (PullToRefreshView) v.findViewById(R.id.id_RefreshView);
        mPullToRefreshView.setOnHeaderRefreshListener(new HeaderRefreshListener());
        mPullToRefreshView.setOnFooterRefreshListener(new FooterRefreshListener());
    }


    /**
     * Only creates and shows a dialog when none is open, so repeated calls give one dialog.
     */
    private void startProgressDialog() {
        if (mWaitProgressDialog == null) {
            mWaitProgressDialog = WaitProgressDialog.createDialog(mContext);
            mWaitProgressDialog.setMessage(getString(R.string.dialog_loading));
            mWaitProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        if (ScreenUtils.isLandscape(getActivity())) {
                            mContext.startActivity(new Intent(mContext, Main3Activity.class));
                        } else {
                            mContext.startActivity(new Intent(mContext, Main3PActivity.class));
                        }
                        getActivity().finish();
                    }
                    // Returning false leaves the back key unconsumed, so the dialog's own handling
                    // still runs after the main activity is opened and the host finished.
                    return false;
                }
            });
            mWaitProgressDialog.show();
        }
    }

    /**
     * Clearing the field lets a later start create a new dialog and makes repeated stops do
     * nothing.
     */
    private void stopProgressDialog() {
        if (mWaitProgressDialog != null) {
            mWaitProgressDialog.dismiss();
            mWaitProgressDialog = null;
        }
    }


    @Override
    public void onStop() {
        // Later loader messages then find no dialog, so their close does nothing.
        stopProgressDialog();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Sets the stop flag; the loop ends at its next check, after any device call already
        // running.
        if (mSwitchModeGetPagesNumber != null) {
            mSwitchModeGetPagesNumber.stopSwitchModeGetPagesNumber();
        }
        super.onDestroy();
    }


    /**
     * Ends the pull-down animation at once without reloading anything.
     */
    class HeaderRefreshListener
            implements com.dorvodex.usbcamera.view.PullToRefreshView.OnHeaderRefreshListener {

        @Override
        public void onHeaderRefresh(PullToRefreshView view) {
            mPullToRefreshView.onHeaderRefreshComplete();
        }
    }

    class FooterRefreshListener
            implements com.dorvodex.usbcamera.view.PullToRefreshView.OnFooterRefreshListener {

        /**
         * Ends the pull-up animation 500 ms later, posted on the view so it runs on the UI thread.
         */
        @Override
        public void onFooterRefresh(PullToRefreshView view) {
            mPullToRefreshView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPullToRefreshView.onFooterRefreshComplete();
                }
            }, 500);
        }
    }

    class HeadersItemOnClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Same 300 ms debounce as elsewhere, using BaseApplication's shared time stamp, and it
            // also sets isNewStack before opening the picture.
            if (System.currentTimeMillis() - BaseApplication.mLastClick > 300) {
                BaseApplication.mLastClick = System.currentTimeMillis();
                BaseApplication.isNewStack = true;
                Intent intent ;
                if (ScreenUtils.isLandscape(getActivity())) {
                    intent = new Intent(mContext,PictrueActivity.class);
                } else {
                    intent = new Intent(mContext,PictruePActivity.class);
                }
                // Takes the item from the adapter, which holds the snapshot sent last, not from
                // mList, which the loader may still be growing.
                intent.putExtra("fileBean", (Serializable) mHeaderAdapter.getItem(position));
                intent.putExtra("type",3);
                startActivity(intent);

            }
        }
    }

    class SwitchModeGetPagesNumber extends Thread {
        private volatile boolean isrun = true;

        /**
         * Runs on the constructing thread, so the dialog opens before loading starts.
         */
        SwitchModeGetPagesNumber() {
            startProgressDialog();

        }

        public void stopSwitchModeGetPagesNumber() {
            isrun = false;
        }

        @Override
        public void run() {
            // 获取文件总数
            total_normal = mUsbDeviceMgr.getFileNum(3);
            if (total_normal <= 0) {
                mHandler.sendEmptyMessage(0);
                return;
            }

            // Stops early once onDestroy clears isrun; already-sent adapters stay in the grid.
            for (int i = 0; i < total_normal && isrun; i++) {
                String fileName = mUsbDeviceMgr.getFileName(i, 3);
                if (fileName == null || fileName.equals("")) {   //无效
                    continue;
                }
                // Only 20-character names with JPG or jpg are kept. The first eight characters
                // become year, month and day joined by localized unit strings: a name starting
                // 12345678 gives 1234, 56, 78 with each unit after its part. The size, 0, and type
                // 3 are passed as given.
                if (fileName.length() == 20 && (fileName.indexOf("JPG") != -1 || fileName.indexOf("jpg") != -1)) {
                    String year = fileName.substring(0, 4);
                    String mounth = fileName.substring(4, 6);
                    String day = fileName.substring(6, 8);
                    String date = year + mContext.getString(R.string.back_play_item_year) + mounth + mContext.getString(R.string.back_play_item_month) + day + mContext.getString(R.string.back_play_item_day);

                    mList.add(new FileBean(fileName, "", 0, date, "", 0, 3));
                }
                // Re-sorts, rebuilds the adapter and reassigns sections after every file, so the
                // grid refreshes as files arrive. A non-empty list always re-sends 0, and
                // sectionMap keeps dates from earlier passes. The grid gets a copy of the list,
                // as this thread goes on adding to mList while the grid shows it.
                if (mList.size() != 0) {
                    Collections.sort(mList, new FileBean());
                    HeaderAdapter adapter = new HeaderAdapter(mContext, new ArrayList<FileBean>(mList));
                    ListIterator<FileBean> it = mList.listIterator();
                    while (it.hasNext()) {
                        FileBean gsensorGridItem = it.next();
                        final String ym = gsensorGridItem.getDate();

                        if (!sectionMap.containsKey(ym)) {
                            gsensorGridItem.setSection(section);
                            sectionMap.put(ym, section);
                            section++;
                        } else {
                            gsensorGridItem.setSection(sectionMap.get(ym));
                        }
                    }
                    mHandler.obtainMessage(0, adapter).sendToTarget();

                } else {
                    // Sent while nothing has been accepted yet; it closes the dialog even though
                    // the loop goes on.
                    mHandler.sendEmptyMessage(99);
                }
            }
            // Sent with no adapter, so the handler keeps the last adapter it received and only
            // closes the dialog; this also runs when the loop ended early.
            mHandler.sendEmptyMessage(0);

        }

    }

}
