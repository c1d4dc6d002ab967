/*
 * Queues frame byte arrays first-in first-out on a ConcurrentLinkedQueue, so one thread can add
 * frames while another takes them without locking.
 */
package com.dorvodex.usbcamera.dao;

import java.util.concurrent.ConcurrentLinkedQueue;

public class FrameBufferManage implements  FrameBufferInface {
	private ConcurrentLinkedQueue<byte[]> mFrameQueue = null;
	public FrameBufferManage() {
		mFrameQueue = new ConcurrentLinkedQueue<byte[]>();
	}
	@Override
	public void addFrameBuf(byte[] buf) {
		// A null buf makes the queue's add throw NullPointerException.
		if( mFrameQueue != null )
			mFrameQueue.add(buf);
	}
	@Override
	public byte[] putFrameBuf() {
		// Stays null when the queue is empty, so callers must check the result.
		byte[] buf = null;
		if( mFrameQueue != null )
			buf = mFrameQueue.poll();

		return buf;
	}
	@Override
	public void CleanBuffer() {
		if( mFrameQueue != null )
			mFrameQueue.clear();
	}
	@Override
	public int FrameBufferSize() {
		int size = 0;
		if( mFrameQueue != null )
			size = mFrameQueue.size();
		return size;
	}

}
