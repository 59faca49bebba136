/*
 * Keeps the cloud video account and the camera device and channel lists for MainActivity.
 * openSession sets the token, sets up the device-add engine and fills the lists either from a JSON
 * cache in the default SharedPreferences or from the OpenAPI device query, whose reply comes back
 * to onSuccess. onSuccess asks for a second page when more than 20 devices are reported, then
 * sorts the devices by name, flattens their channels, refreshes the fragments and rewrites the
 * cache. The account is kept in DeviceSettings fields reused for email, account id, token and
 * expiry, and is persisted in the "device_data_" preferences file. closeSession empties the lists;
 * clearSession also wipes the stored account, the caches and the remote configuration caches.
 */
package com.syvoria.unica;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.device.api.CommandRequest;
import app.device.api.DeviceList;
import app.device.api.SyncResponse;

import com.syvoria.video.openapi.ApiCallback;
import com.syvoria.video.openapi.ConfigManager;

import com.google.gson.Gson;
import com.mm.android.deviceaddmodule.CommonParam;
import com.mm.android.deviceaddmodule.LCDeviceEngine;
import com.syvoria.mymes.R;
import com.syvoria.video.openapi.entity.DeviceDetailListData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoDeviceManager implements ApiCallback<DeviceDetailListData.Response> {
	/**
	 * When true, selectVideoDeviceList ignores the local cache and always queries the server.
	 */
	public boolean skipLocalCache;
	/**
	 * communication holds the account id, deviceName the email, model the token and ip the token
	 * expiry; password -1 means no list revision.
	 */
	public DeviceSettings account;
	public ArrayList<SyncResponse.WorkEntry> listeners;
	public SyncResponse.WorkEntry selectedDevice;
	// The video layer is ready: the host sets it at start, and SetupFragment shows the video rows only then.
	public static Boolean sInitialized = false;

	private final String logTag;

	/**
	 * 1 or 2 says which page the pending request is for, and onSuccess branches on it; it is 0
	 * until loadDevices runs.
	 */
	private int pageNumber;
	MainActivity activity;  // the activity shown: one built again (a new language) takes over
	/**
	 * Replaced by the response's own list object on page 1 and by the cached object on the cache
	 * path, so getDeviceList hands out that same list.
	 */
	private List<DeviceDetailListData.ResponseData.DeviceListBean> deviceList;
	/**
	 * Flattened channels of every device in deviceList, rebuilt after each complete load.
	 */
	private List<DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean> channelList;

	/**
	 * activity is assigned before loadAccountFromPrefs because that call reads preferences and
	 * resource keys through it.
	 */
	VideoDeviceManager(MainActivity mainActivity ){
		logTag = "Alarmco ConnectVideo";
		deviceList = new ArrayList<>();
		channelList = new ArrayList<>();
		activity = mainActivity;
		pageNumber = 0;
		listeners = new ArrayList<>();
		loadAccountFromPrefs();
	}

	@Override
	public void onError(Throwable error) {
		// A failed request only shows the message; the lists and pageNumber stay as they were.
		activity.showToast(error.getMessage(), Toast.LENGTH_SHORT);
	}

	@Override
	public void onSuccess(DeviceDetailListData.Response responseData) {
		// Page 1 starts a fresh load; with no data the device list stays empty after clearing.
		if(pageNumber == 1) {
			channelList.clear();
			deviceList.clear();
			if (responseData.data != null) {
				deviceList = responseData.data.deviceList;
			}
		}
		// More devices than fit in the first page: fetch the second page before publishing the list
		if(pageNumber == 1 && responseData.data != null && responseData.data.count > 20){
			// E.g. count 35: page 1 is kept and page 2 is requested, and its devices are appended
			// below; no further page is ever requested.
			pageNumber = 2;
			ConfigManager.getInstance().getOpenApi().getDeviceDetailList(pageNumber,this );
		}else {
			if (pageNumber == 2) {
				if (responseData.data != null) {
					deviceList.addAll(responseData.data.deviceList);
				}
			}

			// saveState is skipped while a local or cloud connection is being set up.
			if (activity.getConnectionStatus() != ConnectionState.isCloudConnecting && activity.getConnectionStatus() != ConnectionState.isConnecting) {
				activity.saveState();
			}

			// Case-insensitive name order, so "camera" and "Camera" compare as equal.
			Collections.sort(deviceList,
					new Comparator<DeviceDetailListData.ResponseData.DeviceListBean>(){
						@Override
						public int compare(DeviceDetailListData.ResponseData.DeviceListBean device1, DeviceDetailListData.ResponseData.DeviceListBean device2) {
							return device1.name.compareToIgnoreCase(device2.name);
						}
					}
			);

			// Each channel is tagged with its device's id so that getChannelsByDevice and
			// getZoneChannels can match on it.
			for(DeviceDetailListData.ResponseData.DeviceListBean device : deviceList) {
				for(DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean channel : device.channels){
					channel.deviceId = device.deviceId;
				}
				channelList.addAll(device.channels);
			}

			activity.refreshFragments();

			//Always save the video list as local cache
			DeviceList cache = new DeviceList();
			cache.devices = deviceList;
			String json = new Gson().toJson(cache);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			prefs.edit().putString("device_video_cache", json).apply();
			// The cache is stored with the account's password value; selectVideoDeviceList
			// compares the two to decide whether the cache is still valid.
			prefs.edit().putInt("device_video_cache_index", AppState.cloudStore.account.password).apply();
		}
	}

	public void loadDevices()
	{
		// Uses the same connection test as the saveState call in onSuccess.
		if (activity.getConnectionStatus() != ConnectionState.isCloudConnecting && activity.getConnectionStatus() != ConnectionState.isConnecting) {
			activity.reloadList("", 0, false, 0, 0);
		}

		// Page 1 makes onSuccess clear both lists before taking the new data.
		pageNumber = 1;
		ConfigManager.getInstance().getOpenApi().getDeviceDetailList(pageNumber,this );
	}

	public List<DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean> getChannels() {
		return channelList;
	}

	/**
	 * Returns a new list, empty when no channel has that device id.
	 */
	public ArrayList<DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean> getChannelsByDevice(String deviceId) {
		ArrayList<DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean> result = new ArrayList<>();
		for(DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean channel: channelList){
			if(channel.deviceId.equals(deviceId)) {
				result.add(channel);
			}
		}
		return result;
	}

	/**
	 * Keeps the channels whose device id equals the video_device_sn of some zone mapping; the
	 * break adds each channel at most once, even when several mappings name it.
	 */
	public List<DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean> getZoneChannels() {
		List<DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean> result = new ArrayList<>();
		for(DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean channel: channelList){
			for(CommandRequest.VideoConfig.ZoneVideoMapping mapping: AppState.videoMappingConfig.zone_video_mapping_array) {
				if (channel.deviceId.equals(mapping.video_device_sn)) {
					result.add(channel);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the first device with that id, or null if none matches.
	 */
	public DeviceDetailListData.ResponseData.DeviceListBean getDeviceById(String deviceId) {
		DeviceDetailListData.ResponseData.DeviceListBean result = null;
		for(DeviceDetailListData.ResponseData.DeviceListBean device: deviceList){
			if(device.deviceId.equals(deviceId)) {
				result = device;
				break;
			}
		}
		return result;
	}

	public List<DeviceDetailListData.ResponseData.DeviceListBean> getDeviceList() {
		return deviceList;
	}

	/**
	 * Substring tests run in order, so the first match wins; both G models and both NVR models
	 * share one drawable, "generic" must match exactly, and any other model gets the selector
	 * drawable.
	 */
	public int getModelImageResId (String deviceModel) {
		int result;
		if(deviceModel.contains("IPC-C22E")) { //EV-C12W
			result = R.drawable.ic_ipc_c22e;
		} else if(deviceModel.contains("IPC-A22E")) {
			result = R.drawable.ic_ipc_a22e_a; //EV-R12W
		} else if(deviceModel.contains("IPC-T26E")) {
			result = R.drawable.ic_ipc_t26e; //EV-D12W
		} else if(deviceModel.contains("IPC-G22")) {
			result = R.drawable.ic_ipc_g22; //EV-B12W
		} else if(deviceModel.contains("IPC-G42")
				) {
			result = R.drawable.ic_ipc_g22; //EV-B14W
		} else if(deviceModel.contains("DHI-NVR4104-4KS2")) {
			result = R.drawable.ic_dhi_nvr4104_4ks2; //EV-N104
		} else if(deviceModel.contains("DHI-NVR4108-4KS2")) {
			result = R.drawable.ic_dhi_nvr4104_4ks2; //EV-N108
		} else if(deviceModel.equals("generic")) {
			result = R.drawable.ic_generic_camera;
		} else {
			result = R.drawable.image_button_color_selector;
		}
		return result;
	}

	/**
	 * Same test order as getModelImageResId; unknown models and "generic" give an empty string.
	 */
	public String getVendorModel(String deviceModel) {
		String result = "";
		if(deviceModel.contains("IPC-C22E")) { //EV-C12W
			result = "EV-C12W";
		} else if(deviceModel.contains("IPC-A22E")) {
			result = "EV-R12W";
		} else if(deviceModel.contains("IPC-T26E")) {
			result = "EV-D12W";
		} else if(deviceModel.contains("IPC-G22")) {
			result = "EV-B12W";
		} else if(deviceModel.contains("IPC-G42")
		) {
			result = "EV-B14W";
		} else if(deviceModel.contains("DHI-NVR4104-4KS2")) {
			result = "EV-N104";
		} else if(deviceModel.contains("DHI-NVR4108-4KS2")) {
			result = "EV-N108";
		}
		return result;
	}

	void initForAddVideo () {
		try
		{
			CommonParam param = new CommonParam();
			// The keymaster URL comes from a system property, with the default used when the
			// property is not set.
			param.setEnvirmentKeymaster(System.getProperty("keymaster.alarmco.url", "https://keymaster.alarmco.example:9043"));
			param.setEnvirmentEasy4Ip(ConfigManager.getServerUrl());
			param.setContext(activity.getApplication());
			String token = AppState.cloudStore.account.model;
			param.setToken(token);
			LCDeviceEngine.newInstance().init(param);
		} catch (Throwable error) {
			activity.showToast(error.getMessage(), Toast.LENGTH_SHORT);
		}
	}

	public void loadAccountFromPrefs() {
		// The unsuffixed "device_data_" file holds the account; clearSession writes the per-panel
		// files "device_data_0", "device_data_1" and so on.
		SharedPreferences settings = activity.getSharedPreferences("device_data_", Context.MODE_PRIVATE);
		account = new DeviceSettings();

		account.communication = settings.getString(activity.getString(R.string.keyEmailAccid), "");
		account.deviceName = settings.getString(activity.getString(R.string.keyEmailValue), "");
		account.model = settings.getString(activity.getString(R.string.keyEmailToken), "");
		account.ip = settings.getInt(activity.getString(R.string.keyEmailTokenExpire), 0);

		// These fields are not persisted and are reset on every load.
		account.phoneNumber = 0;
		account.locIp = 0;
		account.user = "";
		account.password = -1;
	}

	public void clearSession() {
		account.deviceName = ""; //== (email)
		account.communication = ""; //==(accid)
		account.model = ""; //(token)
		account.ip = 0; //(tokenExpire)
		account.phoneNumber = 0;
		account.locIp = 0;
		account.user = "";
		account.password = -1; //(listrev saved in video prefs to check validity of cached video list of devices in prefs)

		selectedDevice = null;
		listeners.clear();
		// Writes the emptied account values, so the next loadAccountFromPrefs reads them back
		// empty.
		saveAccountToPrefs();

		//Video cached list of devices clean
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		prefs.edit().putString("device_video_cache", "").apply();
		prefs.edit().putString("new_video_inst_mail", "").apply();
		// Index -1 fails the cachedIndex >= 0 test in selectVideoDeviceList, so the next load goes
		// to the server.
		prefs.edit().putInt("device_video_cache_index", -1).apply();

		//Also reset the cached remote panel configurations
		for (int panelIndex = 0; panelIndex < AppState.deviceUsers.size(); panelIndex++) {
			String prefsName = "device_data_" + panelIndex;
			SharedPreferences settings = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			settings.edit().putString("remote_config_cache", "").apply();
		}
	}

	public void saveAccountToPrefs() {
		SharedPreferences settings = activity.getSharedPreferences("device_data_", Context.MODE_PRIVATE);
		// Each key is written with its own apply.
		settings.edit().putString(activity.getString(R.string.keyEmailAccid), account.communication).apply();
		settings.edit().putString(activity.getString(R.string.keyEmailValue), account.deviceName).apply();
		settings.edit().putString(activity.getString(R.string.keyEmailToken), account.model).apply();
		settings.edit().putInt(activity.getString(R.string.keyEmailTokenExpire), account.ip).apply();
	}

	public void selectVideoDeviceList() {
		// The cache is used only when nothing forces a reload: no skip flag, no device selected in
		// cloudStore and no cloudStore listeners.
		if(skipLocalCache || AppState.cloudStore.selectedDevice != null || AppState.cloudStore.listeners.size() > 0) {
			loadDevices();
		} else {
			//Video local cache
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			String localJsonList = prefs.getString("device_video_cache", "");
			int cachedIndex = prefs.getInt("device_video_cache_index", -1);
			// E.g. cachedIndex 5 with account value 5 or -1 uses the cache; account value 7, or
			// any cachedIndex below 0, reloads from the server.
			if (localJsonList.length() > 0 && (cachedIndex == AppState.cloudStore.account.password || AppState.cloudStore.account.password == -1) && cachedIndex >= 0) {
				deviceList.clear();
				channelList.clear();
				DeviceList cached = new Gson().fromJson(localJsonList, DeviceList.class);
				deviceList = cached.devices;
				for (DeviceDetailListData.ResponseData.DeviceListBean device : deviceList) {
					// Channels are read as stored in the cache and are not tagged with deviceId
					// again here.
					channelList.addAll(device.channels);
				}
				activity.refreshFragments();
			} else {
				loadDevices();
			}
		}
	}

	/**
	 * Starts the video session with the stored token (account.model) and loads the device list.
	 */
	public void openSession() {
		// The token is set before initForAddVideo and the list load, which both use the session.
		ConfigManager.getInstance().setToken(account.model);
		initForAddVideo();
		selectVideoDeviceList();
	}

	public void closeSession() {
		// Unlike clearSession, this keeps the stored account and the cached device list.
		ConfigManager.getInstance().setToken("");
		clearVideoList();
	}

	public void clearVideoList() {
		deviceList.clear();
		channelList.clear();
	}
}
