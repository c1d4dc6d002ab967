/*
 * Keeps two separate static listener slots: one for recording edit state and one for
 * important-segment edit state. Each Action method forwards its int state to the listener in its
 * own slot. Each setter replaces the previous listener, and each Action method does nothing while
 * its slot is null. The meaning of the state values is left to the callers and listeners.
 */
package com.dorvodex.usbcamera.utils;

/**
 * @Description: 录像与重要段落编辑状态的回调
 */
public class FragmentEditorAction {

    private static RecordEditorListener mRecordListener;
    private static ProtectEditorListener mProtectListener;

    /*
     * @Description: 注册监听器
     */
    public static void setRecordEditorListener(RecordEditorListener mlistener) {
        mRecordListener = mlistener;
    }

    /*
     * @Description: 回调
     */
    public static void ActionRecordEditor(int state) {
        // The listener runs synchronously on the thread that calls ActionRecordEditor.
        if (mRecordListener != null) {
            mRecordListener.OnRecordEditNotice(state);
        }
    }

    /**
     * @Description: 录像编辑需要实现的接口
     */
    public interface RecordEditorListener {
        /*
         * @Description: 回调的方法
         */
        void OnRecordEditNotice(int state);
    }

    /**
     * @Description: 重要段落回调的注册
     */
    public static void setProtectEditorListener(ProtectEditorListener listener) {
        mProtectListener = listener;
    }

    /**
     * @Description: 重要段落回调的执行
     */

    public static void ActionProtectEditor(int state) {
        // Independent of the record slot: a registered record listener does not receive these
        // notices.
        if (mProtectListener != null) {
            mProtectListener.OnProtectEditorNotice(state);
        }
    }

    public interface ProtectEditorListener {
        void OnProtectEditorNotice(int state);
    }
}
