/*
 * Wraps calls to named remote operations. Each method fills two parallel lists, one of parameter
 * names and one of their values at matching indexes, and hands them with an operation name to a
 * new WebserviceServer created for that call. Most methods return the raw result string as is;
 * findUserApp instead parses it into a UserApp with Gson.
 */
package com.dorvodex.usbcamera.utils;

import com.google.gson.Gson;
import com.dorvodex.usbcamera.bean.UserApp;

import java.util.ArrayList;
import java.util.List;

public class WebwerviceClient {
	private final String TAG = "WebwerviceClient";

	/**
	 * 
	 * 添加客户端用户信息
	 * 
	 */
	public String insertUserApp(final UserApp userApp) {
		// The two lists are paired by index, so each name added must be matched by a value added
		// in the same order.
		List<String> para = new ArrayList<String>();
		List<String> value = new ArrayList<String>();
		Gson gson = new Gson();
		// The whole UserApp is sent as one JSON string under the single parameter userAppJson.
		String dataJson = gson.toJson(userApp);
		para.add("userAppJson");
		value.add(dataJson);
		String result = new WebserviceServer().callWebservice("insertUserApp", para, value);

		return result;
	}

	public UserApp findUserApp(final String user_id) {

		Gson gson = new Gson();
		List<String> para = new ArrayList<String>();
		List<String> value = new ArrayList<String>();
		para.add("user_id");
		value.add(user_id);
		String result = new WebserviceServer().callWebservice("findUserNameByUserId", para, value);
		UserApp useApp = new UserApp();

		useApp = gson.fromJson(result, UserApp.class);
		return useApp;
	}

	/**
	 * 
	 * 
	 * 查询升级版本信息
	 * 
	 */
	public String findVersion(final String type_code, final String client_id, final String old_version) {

		List<String> para = new ArrayList<String>();
		List<String> value = new ArrayList<String>();
		// Names go in first, then values in the same order, so index 0 pairs type_code with its
		// value.
		para.add("type_code");
		para.add("client_id");
		para.add("old_version");
		value.add(type_code);
		value.add(client_id);
		value.add(old_version);
		String result = new WebserviceServer().callWebservice("findVersion", para, value);

		return result;
	}

	public String findCammerVersion(final String camera_type , final String client_id, final String old_version) {

		List<String> para = new ArrayList<String>();
		List<String> value = new ArrayList<String>();
		para.add("camera_type");
		para.add("client_id");
		para.add("old_version");
		value.add(camera_type);
		value.add(client_id);
		value.add(old_version);
		String result = new WebserviceServer().callWebservice("findCammerVersion", para, value);

		return result;
	}

}
