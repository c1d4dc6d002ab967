/*
 * Contract for a store of frame byte arrays: add one, take one, clear all, count.
 */
package com.dorvodex.usbcamera.dao;

public interface FrameBufferInface {

	void CleanBuffer();

	void addFrameBuf(byte[] buf);

	byte[] putFrameBuf();

	int FrameBufferSize();
}
