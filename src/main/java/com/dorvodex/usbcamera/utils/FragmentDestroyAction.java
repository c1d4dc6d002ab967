/*
 * Static single-slot relay that lets an Activity ask a registered Fragment to destroy its page.
 * Only the most recently registered listener is kept, and ActiondestroyFragment does nothing while
 * none is set.
 */
package com.dorvodex.usbcamera.utils;

public class FragmentDestroyAction {

    /*
    此方法实现了Activity 调用 Fragment中的方法;
    采取接口反调的形式;
    * */

    public static destroyFragmentListener mListener = null;

    public static void SetdestroyFragmentListener(destroyFragmentListener listener) {
        mListener = listener;
    }

    /**
     * Calls the listener synchronously on the caller's thread.
     */
    public static void ActiondestroyFragment() {
        if (mListener != null) {
            mListener.ondestroyFragment();
        }
    }

    /**
     * @Description: 销毁fragment页面的回调listener
     */
    public interface destroyFragmentListener {
        void ondestroyFragment();
    }
}
