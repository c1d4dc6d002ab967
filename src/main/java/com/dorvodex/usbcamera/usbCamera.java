/*
 * Java side of the native usbcamera library: a lazily created singleton whose public methods
 * mostly forward their arguments to a private static native GM method and return its result
 * unchanged. Frame and error data arrive through the static frameCallback and frameErrorCallback
 * methods, which pass them to listeners held in static fields, so one registration serves the
 * whole process. Each frame is tagged with a type, found by checking its leading bytes, before it
 * is delivered. release tears down in a fixed order: stop the stream, drop the frame listener,
 * deinitialize, then forget the instance so the next getInstance builds a new one.
 */
package com.dorvodex.usbcamera;

public class usbCamera {


    static {
        // Runs once when the class is initialized; if the library cannot be loaded, this throws
        // UnsatisfiedLinkError and no native method can be used.
        System.loadLibrary("usbcamera");
    }

    private static final String TAG = usbCamera.class.getSimpleName();
    /**
     * Static, so setting it through any instance replaces the listener for all of them.
     */
    static DataCallback callback;
	static DataErrorCallback dataErroeCallback;
    /**
     * Only initFd updates this flag; init leaves it unchanged.
     */
    private boolean bConnected = false;
	public static final int MODE_NORMAL = 1;
	public static final int MODE_PLAYBACK = 2;
    private static final boolean CODE_BUG = false;

    public interface DataCallback {
        void frameCallback(byte[] frame, int len, int type);
    }
    
	public interface DataErrorCallback {
        void frameErrorCallback(int data);
    }

    private static usbCamera mUsbCamera = null;

    /**
     * Creates the instance on the first call and returns the same one until release clears it.
     */
    public static usbCamera getInstance() {
        if (mUsbCamera == null) {
            mUsbCamera = new usbCamera();
        }
        return mUsbCamera;
    }

    public static void release() {
        if (mUsbCamera != null) {
        	mUsbCamera.stopStream();
        	// Any frame passed to frameCallback after this point is dropped, because the listener
        	// is now null.
        	mUsbCamera.setCallback(null);
        	mUsbCamera.deInit();
            mUsbCamera = null;
        }
    }

    /**
     * Frames are dropped when no listener is set, or when they are null or five bytes or shorter.
     * The rest are passed on with the type from frametype.
     */
    static void frameCallback(byte[] frame, int len) {
        if (callback != null) {
            if (frame != null && frame.length > 5) {
                int type = frametype(frame);
                callback.frameCallback(frame, len, type);
            }
        }
    }
    static void frameErrorCallback(int data) {
        if (dataErroeCallback != null) {
        	dataErroeCallback.frameErrorCallback(data);
        }
    }
    /**
     * Returns 1 when the first three bytes equal the fixed prefix checked below, and 0 otherwise,
     * including for arrays of five bytes or fewer.
     */
    private static int frametype(byte[] bytes) {
        int type = 0;
        if (bytes != null && bytes.length > 5) {
            if (bytes[0] == (byte) 0xff && bytes[1] == (byte) 0xf1
                    && bytes[2] == (byte) 0x6c) {
                type = 1;
            }
        }
        return type;
    }
    
    public boolean hasPermission(){
    	return bConnected;
    }
    public int setWidHeighFps(int w, int h, int fps){
    	// Sends the same width, height and fps triple that startStream takes, but through the
    	// native format call.
    	return GMSetFormat(w, h, fps);
    }
    
    public int startStream(int w, int h, int fps){
    	return GMStartStream(w, h, fps);
    }
    public void stopStream(){
    	GMStopStream();
    }
    public int init(int vid, int pid){
		return GMInit(vid, pid);
    }
    /**
     * A native result of 0 counts as connected and any other value as not connected. The flag
     * returned here is what hasPermission reports afterwards.
     */
    public boolean initFd(int vid, int pid, int fd, String usbfs) {
    	int rval = GMInitFd(vid, pid, fd, usbfs);
		if(rval == 0){
			bConnected = true;
		}else{
			bConnected = false;
		}
       return bConnected;
    }	
    public void deInit(){
		// The stream is stopped before the native deinit, so release ends up stopping it twice.
		stopStream();
        GMDeinit();
    }
 
	public boolean changeMode(int mode){
		return GMChangeMode(mode);
	}

    public int  getFramerate() {
		return GMGetFramerate();
    }
    public int getFileNum(int type) {
		return GMGetFileNum(type);
    }
    public String getFileName(int idx,int type) {
		return GMGetFileName(idx,type);
    }
    /**
     * Forwards to the native file-length call, so the result is whatever that call reports for the
     * index.
     */
    public int getFileDuration(int idx) {
		return GMGetFileLength(idx);
    }

    public boolean playFile(String FilePath,int type) {
		return GMPlayFile(FilePath,type);
    }
    public boolean pausePlayFile() {
		return GMPausePlayFile();
    }
    public boolean stopPlayFile() {
		return GMStopPlayFile();
    }
    public int      getLeftPlayTime() {
		return GMGetLeftPlayTime();
    }
    public boolean resumePlayFile() {
		return GMResumePlayFile();
    }
    public byte[] GetFileInfo(int idx,	int type) {
		return GMGetFileInfo(idx, type);
    }
    public boolean setRes(int res) {
		return GMSetRes(res);
	}
    public boolean setRecordLength(int len) {
		return GMSetRecordLength(len);
	}
    public boolean setFreq(int Freq) {
		return GMSetFreq(Freq);
	}
    public boolean snapshot() {
		return GMSnapshot();
	}
    public boolean startRecord() {
		return GMStartRecord();
	}
    public boolean stopRecord() {
		return GMStopRecord();
	}
    public boolean audioCtrl(int ctrl) {
		return GMAudioCtrl(ctrl);
	}  
    public boolean formatCard() {
		return GMFormatCard();
	}
    public boolean setTime(int year, int mon, int day, int hour, int min, int sec) {
		return GMSetTime(year, mon, day, hour, min, sec);
	}
    public boolean setGsensorStatus(int value) {
		return GMSetGsensorStatus(value);
	}
    /**
     * Forwards to the native image-mirror setter.
     */
    public boolean setImageMirros(int value) {
		return GMSetImageMirror(value);
	}
    public boolean setImageReversal(int value) {
		return GMSetImageReversal(value);
	}
    public boolean setTvOut(int value) {
		return GMSetTvOut(value);
	}
    public int getGsensorValueStatus() {
		return GMGetGsensorValueStatus();
	}
    public int getImageMirrorStatus() {
		return GMGetImageMirrorStatus();
	}
    public int getImageReversalStatus() {
		return GMGetImageReversalStatus();
	}
    public int getTvOutStatus() {
		return GMGetTvOutStatus();
	}
    public boolean getVideoStatus() {
		return GMGetVideoStatus();
	}
    public boolean getAudioStatus() {
		return GMGetAudioStatus();
	}
    public boolean getTFCardStatus() {
		return GMGetTFCardStatus();
	}
    public boolean getGsensorStatus() {
		return GMGetGsensorStatus();
	}
    /**
     * Reads the resolution through the native device-resolution call.
     */
    public int getResolution() {
		return GMGetDevResolution();
	} 
    public int getRecordLength() {
		return GMGetRecordLength();
	}   
    public int getFrequence() {
		return GMGetFrequence();
	} 
    public boolean setSeekPlayingTime(int time) {
		return GMSeekPlayTime(time);
	}   
    public boolean OpenReadFile(String FilePath,int RecordType) {
		return GMOpenReadFile(FilePath,RecordType);
	}
    
    public int OpenReadFileLength(String FilePath,int RecordType) {
		return GMGetReadFileLength(FilePath, RecordType);
	}     
    public byte[] ReadFileData(int offset) {
		return GMGetReadFileData(offset);
	}
    public void CloseReadFile() {
		GMCloseReadFile();
	}
    public boolean GetSnapShotStatus() {
		return GMGetSnapShotStatus();
	}
    public boolean getSDNeedFormat() {
		return GMGetSDNeedFormat();
	}   
    public boolean setTargetY(int y) {
		return GMSetTargetY(y);
	}   
    public int getTargetY() {
		return GMGetTargetY();
	} 
    public void setLockManual() {
		GMSetLockManual();
	} 

    // 设置接收帧数据的回调
    public void setCallback(DataCallback callback) {
    	usbCamera.callback = callback;
    }
    public String getDevVersion() {
		return GMGetDevVersion();
	} 
    /**
     * Static field, so the error listener also applies to the whole process and stays until it is
     * replaced.
     */
    public void setErrorCallback(DataErrorCallback dataErrorCallback) {   	
    	usbCamera.dataErroeCallback = dataErrorCallback;
    }

    /**
     * Writes each byte as two lowercase hex digits, masking with 0xff so negative bytes are not
     * sign-extended. For example, byte -1 gives "ff", and byte 10 gives "a", which is padded to
     * "0a".
     */
    public String byte2String(byte[] buff) {
        StringBuffer sbuf = new StringBuffer();
        for(int i=0;i<buff.length;i++) {
            int tmp = buff[i]&0xff;
            String str = Integer.toHexString(tmp);
            if(str.length()==1) {
                sbuf.append("0" + str);
            } else {
                sbuf.append(str);
            }
        }
        return sbuf.toString();
    }
     
    /**
     * Reads the string two characters at a time as hex into a byte array half its length; for
     * example, "0aff" gives 10 and -1. An even length is expected: with an odd length the last
     * substring runs past the end and throws, and non-hex characters make parseInt throw
     * NumberFormatException.
     */
    public byte[] String2byte(String str) {
        byte[] result = new byte[str.length()/2];
        for(int i=0,index=0;i<str.length();i+=2,index++) {
            result[index] = (byte) Integer.parseInt(str.substring(i,i+2),16);
        }
        return result;
    }

	/**
	 * Native entry points behind the public methods above; their behavior lives in the native
	 * library.
	 */
	private static native int  GMStartStream(int w, int h, int fps);

	private static native void GMStopStream();

	private static native int  GMInit(int vid, int pid);

	private static native int GMInitFd(int vid, int pid, int fd, String usbfs);

    private static native void GMDeinit();

    private static native int GMSetFormat(int w, int h, int fps);

    private static native int  GMGetFramerate();

    private static native boolean GMChangeMode(int iMode);

    private static native int GMGetFileNum(int type);

    private static native String GMGetFileName(int idx, int type);

    private static native int GMGetFileLength(int idx);

    private static native boolean GMPlayFile(String path, int type);

    private static native boolean GMStopPlayFile();

    private static native boolean GMPausePlayFile();

    private static native boolean GMResumePlayFile();

    private static native int GMGetLeftPlayTime();

    private static native byte[] GMGetFileInfo(int idx, int type);

    private static native boolean GMSetRes(int res);

    private static native boolean  GMSetRecordLength(int time);

    private static native boolean GMSetFreq(int Freq);

    private static native boolean GMSnapshot();

    private static native boolean GMStartRecord();

    private static native boolean GMStopRecord();

    private static native boolean GMAudioCtrl(int ctrl);

    private static native boolean GMFormatCard();

    private static native boolean GMSetTime(int year, int momth, int day, int hour, int minute, int second);

    private static native boolean GMSetGsensorStatus(int status);

    private static native boolean GMSetImageMirror(int mirror);
    
    private static native boolean GMSetImageReversal(int reversal);
    
    private static native boolean GMSetTvOut(int tvout);

    private static native int GMGetGsensorValueStatus();

    private static native int GMGetImageMirrorStatus();

    private static native int GMGetImageReversalStatus();

    private static native int GMGetTvOutStatus();

    private static native boolean GMGetVideoStatus();

    private static native boolean GMGetAudioStatus();

    private static native boolean GMGetTFCardStatus();

    private static native boolean GMGetGsensorStatus();

    private static native int GMGetDevResolution();

    private static native int GMGetRecordLength();

    private static native int GMGetFrequence();

    private static native boolean GMSeekPlayTime(int time);
    
    private static native int GMGetResolution();

	private static native boolean GMOpenReadFile(String path, int type);

	private static native byte[] GMGetReadFileData(int offset);

	private static native void GMCloseReadFile();

	private static native void GMStartTransfer();

	private static native void GMStopTransfer();

	private static native String GMGetDevVersion();
	
	private static native boolean GMGetSDNeedFormat();
	
	private static native int GMGetReadFileLength(String path, int type);

	private static native boolean GMSetTargetY(int Y);

	private static native int GMGetTargetY();

	private static native void GMSetLockManual();
	
	private static native boolean GMGetSnapShotStatus();

}
