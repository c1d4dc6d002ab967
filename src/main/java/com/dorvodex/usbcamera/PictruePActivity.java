/*
 * Shows a picture file read from the USB camera device in a full-width 16:9 area and lets the user
 * store it in the application's image folder. onCreate measures the screen, sets up UsbDeviceMgr
 * with this activity, builds the save path from the FileBean in the intent and starts
 * OpenReadFileThread. That thread shows a wait dialog, reads the file block by block into mBytes
 * and posts messages to mHandler. On the main thread, the handler decodes the bytes into the
 * zoomable view or shows the no-photo image, and closes the dialog. The static picsActivity flag
 * is false while the screen is in front, and a watcher thread started on pause finishes the
 * activity once the application goes to the background.
 */
package com.dorvodex.usbcamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorvodex.usbcamera.bean.FileBean;
import com.dorvodex.usbcamera.dialog.WaitProgressDialog;
import com.dorvodex.usbcamera.view.ZoomImageView;

import java.io.File;
import java.io.FileOutputStream;

public class PictruePActivity extends Activity {
    private final static String TAG = PictruePActivity.class.getSimpleName();
    private final static boolean DEBUG = false;
    /**
     * Static, so every instance shares it: true when the class loads and after onStop, false from
     * onResume on.
     */
    public static boolean picsActivity =true;
    private int mScreenWidth;
    private int mScreenHeight;
    private RelativeLayout mRlSavaPictrue;
    private RelativeLayout mRlBack;
    private RelativeLayout mRLPicMain;
    private ZoomImageView mIvPicPreview;
    private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();
    private FileBean mFileBean;
    /**
     * Whole file contents, set by the reader thread only after a read with a positive length; null
     * means no picture to the handler and the save button.
     */
    private byte[] mBytes;
    /**
     * Block size per ReadFileData call, used by readFileData to count blocks.
     */
    private static int READ_FILE_SIZE = 2048;
    private WaitProgressDialog mWaitProgressDialog;
    private BaseApplication mBaseApplication = BaseApplication.getInstance();
    private String mPath;
    private ImageView mIvNoPhoto;
    private ApplicationStateThread mApplicationStateThread;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pic_preview_p);
        // The screen size is read before initControls, which sizes the picture area from the
        // width.
        Display My_Display = getWindow().getWindowManager().getDefaultDisplay();
        mScreenWidth = My_Display.getWidth();
        mScreenHeight = My_Display.getHeight();
        
        mBaseApplication.addDestoryActivity(this);
        // Replaces the getInstance value the field started with; this has to happen before the
        // reader thread starts, since that thread uses the field.
        mUsbDeviceMgr = UsbDeviceMgr.initInstance(this);
        mFileBean = (FileBean) getIntent().getSerializableExtra("fileBean");
        mPath = mBaseApplication.getImageDir() + "/" + mFileBean.getFileName();
        initControls();
        // The thread's constructor runs here on the main thread, so the wait dialog shows before
        // the read begins.
        new OpenReadFileThread().start();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        this.picsActivity=false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.isNewStack = false;
        // If the read is still running, the handler's later stopProgressDialog call finds null and
        // does nothing.
        stopProgressDialog();
        // The null check keeps one watcher thread across repeated pauses; it is cleared only in
        // onDestroy.
        if (mApplicationStateThread == null) {
            mApplicationStateThread = new ApplicationStateThread();
            mApplicationStateThread.start();
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        this.picsActivity = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mApplicationStateThread != null) {
            // Ends the polling loop; the thread exits after its current one-second sleep.
            mApplicationStateThread.stopStateThread();
            mApplicationStateThread = null;
        }
    }

    class ApplicationStateThread extends Thread {
        private volatile boolean isrun = true;

        public void stopStateThread() {
            isrun = false;
        }

        public void run() {
            super.run();
            while (isrun) {
                // Checked once a second; when true, the device is switched back, the loop stops
                // and the activity closes.
                if (BaseApplication.isBackground(PictruePActivity.this)) {
                    mUsbDeviceMgr.swtich2NormalMode();
                    isrun = false;
                    finish();
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void initControls() {
        mRLPicMain = (RelativeLayout) findViewById(R.id.id_rl_pic_main);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mRLPicMain.getLayoutParams();
        lp.width = mScreenWidth;
        // Keeps the picture area 16:9 at full screen width; with integer division, a 1080-pixel
        // width gives 1080*9/16 = 607.
        lp.height = (mScreenWidth * 9 / 16);
        mRLPicMain.setLayoutParams(lp);
        mIvPicPreview = (ZoomImageView) findViewById(R.id.id_iv_pic_preview);
        mRlSavaPictrue = (RelativeLayout) findViewById(R.id.id_rl_sava_pictrue);
        mRlSavaPictrue.setOnClickListener(new SavaPicTrueOnClick());
        mRlBack = (RelativeLayout) findViewById(R.id.id_rl_back);
        mRlBack.setOnClickListener(new BackOnClick());
        mIvNoPhoto = (ImageView) findViewById(R.id.id_iv_no_photo);
        mIvNoPhoto.setVisibility(View.GONE);
    }

    /**
     * Builds a buffer of exactly filelength bytes from blocks 0 to count-1, where count is
     * filelength divided by READ_FILE_SIZE, rounded up. For 4096 bytes the remainder is 0, so
     * exactly two blocks are read; for 4097 the remainder is 1, so a third block supplies the last
     * byte.
     */
    private byte[] readFileData(int filelength) {
        byte[] bytes = new byte[filelength];
        int surplus = filelength % READ_FILE_SIZE;
        int consult = filelength / READ_FILE_SIZE;
        int conut = 0;
        int buf_length = 0;
        if (surplus != 0) {
            conut = consult + 1;
        } else {
            conut = consult;
        }
        for (int i = 0; i < conut; i++) {
            if (i == (conut - 1)) {
                byte[] bs = mUsbDeviceMgr.ReadFileData(i);
                if (bs != null) {
                    // the last block is only partly filled unless the length is a multiple of the block size
                    System.arraycopy(bs, 0, bytes, buf_length, Math.min(bs.length, filelength - buf_length));
                }
            } else {
                byte[] bs = mUsbDeviceMgr.ReadFileData(i);
                if (bs != null) {
                    // The copy is capped at the space left, so a longer block cannot overrun the
                    // buffer.
                    int copyLength = Math.min(bs.length, filelength - buf_length);
                    System.arraycopy(bs, 0, bytes, buf_length, copyLength);
                    buf_length += copyLength;
                } else {
                    // a block that could not be read leaves its place empty
                    buf_length += READ_FILE_SIZE;
                }
            }
        }
        return bytes;
    }

    /**
     * Background reader: opens the named file on the device, gets its length and data, closes the
     * device file, then reports to mHandler.
     */
    class OpenReadFileThread extends Thread {
        OpenReadFileThread() {
            startProgressDialog();
        }

        public void run() {
            if (mUsbDeviceMgr != null) {
                // The open and length calls use the same name and mode 0x03; a zero or negative
                // length skips the read but still closes the file.
                if (mUsbDeviceMgr.OpenReadFile(mFileBean.getFileName(), 0x03)) {
                    int length = mUsbDeviceMgr.OpenReadFileLength(mFileBean.getFileName(), 0x03);
                    if (length > 0) {
                        byte[] bytes = readFileData(length);
                        if (bytes != null) {
                            mBytes = bytes;
                            mHandler.sendEmptyMessage(0);
                        }
                    }
                }
                mUsbDeviceMgr.CloseReadFile();
            }
            // Sent at the end of every run that finishes, so the dialog closes whether or not the
            // read worked.
            mHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Returns null for an empty array; otherwise BitmapFactory returns null when the bytes do not
     * decode as an image.
     */
    public Bitmap Bytes2Bimap(byte[] b) {
        if (b.length != 0) {
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } else {
            return null;
        }
    }

    /**
     * Shows a dialog only when none is held, so repeated calls show just one.
     */
    private void startProgressDialog() {
        if (mWaitProgressDialog == null) {
            mWaitProgressDialog = WaitProgressDialog.createDialog(this);
            mWaitProgressDialog.setMessage(getString(R.string.dialog_loading));
            mWaitProgressDialog.show();
        }
    }

    private void stopProgressDialog() {
        if (mWaitProgressDialog != null) {
            mWaitProgressDialog.dismiss();
            mWaitProgressDialog = null;
        }
    }

    /**
     * Writes mBytes to mPath only when no file exists there, so an earlier save is never
     * overwritten. It shows the path on success, an exists or failure message otherwise, and a
     * message for any exception while opening or writing.
     */
    class SavaPicTrueOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                if (mBytes != null) {
                    File file = new File(mPath);
                    if (!file.exists()) {
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        try {
                            fileOutputStream.write(mBytes);
                            fileOutputStream.flush();
                        } finally {
                            // Closed in finally so the stream is released even when write or flush
                            // throws.
                            fileOutputStream.close();
                        }
                        Toast.makeText(PictruePActivity.this, mPath, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(PictruePActivity.this, getString(R.string.pic_preview_file_exist), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(PictruePActivity.this, getString(R.string.pic_preview_file_sava_failure), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(PictruePActivity.this, "找不到系统路径", Toast.LENGTH_SHORT).show();
            }
        }
    }

    class BackOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            PictruePActivity.this.finish();
        }
    }

    /**
     * Bound to the main thread, so the reader thread's results reach the views through here after
     * the default dispatch.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
            case 0:
                if (mBytes != null) {
                    mIvPicPreview.setImageBitmap(Bytes2Bimap(mBytes));
                } else {
                    mIvNoPhoto.setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                stopProgressDialog();
                // Set from mBytes here so a failed read, where message 0 never arrives, still
                // shows the no-photo image.
                mIvNoPhoto.setVisibility(mBytes == null ? View.VISIBLE : View.GONE);
                break;
            default:
                break;
            }
        }
    };
}
