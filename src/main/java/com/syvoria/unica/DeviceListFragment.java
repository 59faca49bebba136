/*
 * Builds a list screen that merges alarm devices, kept in numbered preference files, with video
 * devices from the cloud store, and runs the installer hand-over flow. onCreate reads the
 * installer and client e-mails from the arguments and attaches a DeviceAdapter over the shared
 * devices list. onResume sets AppState.currentScreen and calls refreshList, which empties the
 * adapter, rebuilds the list through loadDevicesData and notifies it. Row buttons lead to
 * confirmDelete, edit pages or OTP requests through the host's DeviceListListener. KeymasterClient
 * replies come into onResponse, which updates AppState.cloudStore on the UI thread.
 */
package com.syvoria.unica;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import app.device.api.ApiResponse;
import app.device.api.SyncResponse;
import app.device.api.CommandRequest;

import com.syvoria.video.openapi.ConfigManager;
import com.syvoria.video.openapi.DeviceApi;
import com.syvoria.video.openapi.RefreshListener;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.Gson;
import com.syvoria.common.CommonUtils;
import com.syvoria.mymes.R;
import com.syvoria.video.openapi.entity.DeviceDetailListData;
import com.syvoria.video.openapi.entity.DeviceUnBindData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The overrides onRefresh, onError and onResponse act as callbacks: confirmDelete passes this
 * fragment to unbindDevice, and the KeymasterClient built in onCreate reports back to it.
 */
public class DeviceListFragment extends ListFragment
implements RefreshListener, KeymasterClient.ResponseListener
{
	// Activity attached
	private DeviceListListener listener;
	/**
	 * Slot i matches AppState.deviceUsers index i and the preference file "device_data_" + i.
	 * There are 50 fixed slots, so indices must stay below 50.
	 */
	private SharedPreferences[] devicePrefsArray=new SharedPreferences[50];
	/**
	 * This same list backs DeviceAdapter. adapter.clear() in refreshList empties it, and
	 * loadDevicesData refills it. Assigning a new list here would detach the adapter.
	 */
	private ArrayList<DeviceItem> devices=new ArrayList<DeviceItem>();
	/**
	 * Assigned in onViewCreated. refreshList and scrollToBottom use it, so they must not run
	 * before the view exists.
	 */
	private ListView listView;
	/**
	 * The file "device_data_" with no index, separate from the numbered slot files. It holds the
	 * "new_video_inst_mail" cache of the installer e-mail.
	 */
	private SharedPreferences devicePrefs;
	/**
	 * When true, the alarm being edited is left out of the list. When false, it is shown from the
	 * unsaved values in deviceDraft.
	 */
	private boolean editPending;
	/**
	 * Set to "" by resetFields and then taken from the arguments with "" as the default, so they
	 * are not null after onCreate. A non-empty vigEmail switches the screen to installer mode:
	 * VIDEO_LIST_INST, the installer header and scrolling to the bottom.
	 */
	private String vigEmail,cliEmail;
	private String vigName,cliName;
	/**
	 * Created in onCreate with this fragment as its listener, so every reply lands in onResponse.
	 */
	private KeymasterClient keymaster;
	/**
	 * Looked up in onCreateView just before updatePage, which needs all of them.
	 */
	private TextView clientNameView,clientEmailView,vigilEmailView,vigilNameView;
	private TextView clientDescr,closeInstallationView;
	private LinearLayout installerDescr;

	/**
	 * The hosting activity must implement this interface, or onAttach throws.
	 */
	public interface DeviceListListener
	{
		void deleteAlarm(int pos);
		void reloadList(String msg,int timeout,boolean catchResponse,int what,int index);
		void showPage(Screen screen,Bundle args);
		public void showToast(String error, int duration);
		public void refreshTask();
		public void onNoDevicesAction();
		void onBackPressed();
		/**
		 * connectToDevice, deleteAlarm and requestOtp receive DeviceItem.position, the preference
		 * slot index, not the row index in the list.
		 */
		void connectToDevice(int pos);
		void requestOtp(int pos);
		ConnectionState getConnectionStatus();
	}

	// Deletion of device after confirmation
	private void confirmDelete(final int position)
	{
		// One listener serves both buttons. Only BUTTON_POSITIVE deletes, but either choice
		// unchecks the row and resets idCurrDevice.
		DialogInterface.OnClickListener dialogClickListener=new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int choice)
			{
				if(choice == DialogInterface.BUTTON_POSITIVE)
				{
					// position is the row index in devices. For alarms, item.position is the slot
					// index. Video items carry slot 0, so their serial number identifies them
					// instead.
					DeviceItem item=devices.get(position);
					if(item.type == DeviceType.ALARM)
					{
						// The host deletes first, then the slot files are compacted, and only then
						// is the list rebuilt, so that refreshList reads the shifted slots.
						listener.deleteAlarm(item.position);
						deleteDeviceData(item.position);
						refreshList();
					}
					else if(item.type == DeviceType.VIDEO)
					{
						// A video device is unbound through the device API, with this fragment as
						// the callback. The list is not rebuilt here.
						listener.reloadList("", 0, false,0,0);
						DeviceApi deviceApi = ConfigManager.getInstance().getDeviceApi();
						DeviceUnBindData unbindData = new DeviceUnBindData();
						unbindData.data.deviceId = item.serialNumber;
						deviceApi.unbindDevice(unbindData, DeviceListFragment.this);
					}
					if(AppState.loggingEnabled)
					{
						listener.refreshTask();
					}
				}
				uncheckItem();
				// -1 means no current device. onResume checks a row again only when idCurrDevice
				// is 0 or more.
				AppState.idCurrDevice=-1;
			}
		};
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.confirm_action_simple)).setPositiveButton(getString(R.string.confirm_action_yes),dialogClickListener)
		  .setNegativeButton(getString(R.string.confirm_action_no),dialogClickListener).show();
	}

	/**
	 * Closes the gap left by a deleted slot by shifting later slots down one. Example with 4 names
	 * and position 1: copy 2→1, copy 3→2, clear 3, then drop name and id 1. Slots up to size()-1
	 * must already be filled by loadDevicesData. The sleep blocks the calling thread, here the UI
	 * thread, for one second.
	 */
	private void deleteDeviceData(int position)
	{
		int i;
		for(i=position; i < (AppState.deviceUsers.size() - 1); i++)
			copyPreferences(devicePrefsArray[i+1],devicePrefsArray[i]);
		// After the shift, the last slot duplicates the one before it, so it is wiped. With one
		// name at position 0 the loop does not run and slot 0 itself is cleared.
		devicePrefsArray[AppState.deviceUsers.size() - 1].edit().clear().commit();
		// Removed only after shifting, because the lines above use the old size() as their bound.
		AppState.deviceUsers.remove(position);
		AppState.devicePasswords.remove(position);
		try
		{
			Thread.sleep(1000);
		}
		catch(InterruptedException ie)
		{
		}
	}

	/**
	 * Copies each entry according to its runtime type. Any other value type, such as a string set,
	 * is not copied.
	 */
	public static void putAllPreferences(SharedPreferences from, SharedPreferences.Editor to)
	{
		for(Map.Entry<String,?> entry : from.getAll().entrySet())
		{
			Object v=entry.getValue();
			String key=entry.getKey();

			if(v instanceof String) to.putString(key,((String)v));
			else if(v instanceof Integer) to.putInt(key,((Integer)v));
			else if(v instanceof Long) to.putLong(key,((Long)v));
			else if(v instanceof Float) to.putFloat(key,((Float)v));
			else if(v instanceof Boolean) to.putBoolean(key,((Boolean)v));
		}
	}

	/**
	 * Clears the destination first, so keys that exist only there do not survive the copy. The
	 * copy is committed synchronously.
	 */
	public static void copyPreferences(SharedPreferences from, SharedPreferences to)
	{
		copyPreferencesInternal(from,to,true);
	}

	private static void copyPreferencesInternal(SharedPreferences from, SharedPreferences to, boolean clear)
	{
		SharedPreferences.Editor editor=to.edit();
		if(clear) editor.clear();
		putAllPreferences(from,editor);
		editor.commit();
	}

	/**
	 * Rebuilds devices: alarm slots first, each followed by its mapped video devices, then any
	 * unmatched video devices. It returns with an empty list if deviceUsers is null or the
	 * fragment is detached.
	 */
	private void loadDevicesData()
	{

		// A new list, so matched entries can be removed without touching the cloud store's own
		// list.
		List<DeviceDetailListData.ResponseData.DeviceListBean> remainingVideos =
		  new ArrayList<>(AppState.cloudStore.getDeviceList());
		int i;
		DeviceItem item;
		String deviceName,model,location;
		String code,communication,phoneNumber,user,cloudId;
		String ip;
		int iconResId;
		String description;
		boolean notificationMark=false;
		// Cleared before the early returns, so a detached fragment or null deviceUsers leaves the
		// list empty.
		if(devices != null)
		{
			devices.clear();
		}
		if(AppState.deviceUsers == null)
			return;
		if(getActivity() == null)
			return;

		// Alarm slots are listed only outside installer mode, that is, when vigEmail is empty.
		if(vigEmail == null || vigEmail.length() == 0)
		{
			for(i=0; i < AppState.deviceUsers.size(); ++i)
			{
				String devPrefsName="device_data_"+i;
				// Also fills devicePrefsArray[i], which deleteDeviceData later depends on for
				// slots up to size()-1.
				devicePrefsArray[i]=getActivity().getSharedPreferences(devPrefsName,Activity.MODE_PRIVATE);
				// The scan stops at the first empty slot. Names beyond a gap are not shown even if
				// deviceUsers is longer.
				if(devicePrefsArray[i].getAll().isEmpty())
				{
					break;
				}
				// This is the slot being edited on the edit screen. It is shown either from the
				// draft or not at all.
				if(i == AppState.idCurrDevice && AppState.currentScreen == Screen.NEW_EDIT_DEVICE)
				{
					if(!editPending)
					{
						model=AppState.deviceDraft.model;
						deviceName=AppState.deviceDraft.deviceName;
						location=AppState.deviceDraft.location;
						communication=AppState.deviceDraft.communication;
						code=AppState.deviceDraft.code;
						ip=AppState.deviceDraft.ip;
						phoneNumber=AppState.deviceDraft.phoneNumber;
						user=AppState.deviceDraft.user;
						notificationMark=false;
						// Draft rows get an empty cloudId and no notification mark, so they never
						// show the OTP button or a bell icon.
						cloudId="";
					}
					else
					{
						continue;
					}
				}
				else
				{
					model=devicePrefsArray[i].getString(getString(R.string.keyModel),"");
					deviceName=devicePrefsArray[i].getString(getString(R.string.keyDeviceName),"");
					location=devicePrefsArray[i].getString(getString(R.string.keyLocation),"");
					communication=devicePrefsArray[i].getString(getString(R.string.keyCommunication),"");
					code=devicePrefsArray[i].getString(getString(R.string.keyCode),"");
					ip=devicePrefsArray[i].getString(getString(R.string.keyIP),"");
					phoneNumber=devicePrefsArray[i].getString(getString(R.string.keyPhoneNumber),"");
					user=AppState.deviceUsers.get(i);
					// When true, one of the bell icon variants is chosen below.
					notificationMark=devicePrefsArray[i].getBoolean("notification_mark",false);
					cloudId=devicePrefsArray[i].getString(getString(R.string.keyCloudIdDevice),"");
				}
				// The subtitle is built from comma-separated parts. For a model "M" not among the
				// five listed, with communication "GSM", location "Hall" and phone "123", it
				// becomes "M, GSM, <location title>: Hall, <phone title>: 123".
				StringBuilder sb=new StringBuilder();
				if(!CommonUtils.isEqual(model,"") && !CommonUtils.isEqual(model,"Unknown"))
				{
					sb.append(model);
					sb.append(", ");
				}
				if(!CommonUtils.isEqual(communication,""))
				{
					sb.append(communication);
					sb.append(", ");
				}

				// The five listed models get their own icons and the fuller description. Every
				// other model, including "Unknown", gets ic_one.
				if(CommonUtils.isEqual(model,"Unica") || CommonUtils.isEqual(model,"Dogma") ||
				  CommonUtils.isEqual(model,"Icon") || CommonUtils.isEqual(model,"SELENE") ||
				  CommonUtils.isEqual(model,"VEGA/HUB"))
				{
					if(CommonUtils.isEqual(model,"Dogma") || CommonUtils.isEqual(model,"Icon") ||
					  CommonUtils.isEqual(model,"SELENE"))
					{
						if(notificationMark)
						{
							// One particular package name chooses a branded icon for all three of
							// these models. Otherwise the model picks the icon.
							String packName=getActivity().getPackageName();
							if(packName.equals("com.syvoria.bitronic"))
							{
								iconResId=R.drawable.ic_dogma_bell_bitronic;
							}
							else if(CommonUtils.isEqual(model,"Dogma"))
							{
								iconResId=R.drawable.ic_dogma_bell;
							}
							else
							{
								iconResId=R.drawable.ic_icon_bell;
							}
						}
						else
						{
							String packName=getActivity().getPackageName();
							if(packName.equals("com.syvoria.bitronic"))
							{
								iconResId=R.drawable.ic_dogma_bitronic;
							}
							else if(CommonUtils.isEqual(model,"Dogma"))
							{
								iconResId=R.drawable.ic_dogma;
							}
							else
							{
								iconResId=R.drawable.ic_icon;
							}
						}
					}
					else
					{
						if(notificationMark)
						{
							iconResId=R.drawable.ic_unica_bell;
						}
						else
						{
							iconResId=R.drawable.ic_unica;
						}
					}
					if(!CommonUtils.isEqual(location,""))
					{
						sb.append(getString(R.string.titLocation));
						sb.append(": ");
						sb.append(location);
						sb.append(", ");
					}
					// What follows depends on communication. "Web" adds IP and code, "SMS" adds
					// the phone number, and any other value adds neither.
					if(CommonUtils.isEqual(communication,"Web"))
					{
						if(!CommonUtils.isEqual(ip,""))
						{
							sb.append("Ip: ");
							sb.append(ip);
							sb.append(", ");
						}
						if(!CommonUtils.isEqual(code,""))
						{
							sb.append(getString(R.string.titCode));
							sb.append(": ");
							sb.append(code);
							sb.append(", ");
						}
					}
					else if(CommonUtils.isEqual(communication,"SMS"))
					{
						if(!CommonUtils.isEqual(phoneNumber,""))
						{
							sb.append(getString(R.string.titAbPhoneNumber));
							sb.append(": ");
							sb.append(phoneNumber);
							sb.append(", ");
						}
					}
					// The user part goes last with no trailing comma. When user is empty the text
					// ends in ", ".
					if(user != null && !user.equals(""))
					{
						sb.append(getString(R.string.titUser));
						sb.append(": ");
						sb.append(user);
					}
				}
				else
				{
					if(CommonUtils.isEqual(model,"Unknown"))
					{
						if(!CommonUtils.isEqual(code,""))
						{
							sb.append(getString(R.string.titCode));
							sb.append(": ");
							sb.append(code);
							sb.append(", ");
						}
						if(!CommonUtils.isEqual(location,""))
						{
							sb.append(location);
							sb.append(", ");
						}
						if(user != null && !user.equals(""))
						{
							sb.append(getString(R.string.titUser));
							sb.append(": ");
							sb.append(user);
						}
					}
					else
					{
						if(!CommonUtils.isEqual(location,""))
						{
							sb.append(getString(R.string.titLocation));
							sb.append(": ");
							sb.append(location);
							sb.append(", ");
						}
						if(!CommonUtils.isEqual(phoneNumber,""))
						{
							sb.append(getString(R.string.titAbPhoneNumber));
							sb.append(": ");
							sb.append(phoneNumber);
						}
					}
					iconResId=R.drawable.ic_one;
				}
				description=sb.toString();
				// The OTP button appears only for "Cloud" communication with a stored cloud id.
				boolean showOtp=CommonUtils.isEqual(communication,"Cloud") && cloudId.length() > 0;
				// The slot index i becomes item.position. This is what the delete, connect and OTP
				// actions pass to the host.
				item=new DeviceItem(i,iconResId,deviceName,description,showOtp,DeviceType.ALARM,"",false);
				devices.add(item);
				// Mapped video devices are nested under alarms only when there is no installer
				// worklist and no selected on-site device.
				if(AppState.cloudStore.listeners.size() == 0 && AppState.cloudStore.selectedDevice == null)
				{
					// The cached remote configuration JSON lists video serials in
					// zone_video_mapping_array. Matching cloud devices are added as indented rows
					// right after this alarm.
					String remoteConfigCached = devicePrefsArray[i].getString("remote_config_cache","");
					if(remoteConfigCached.length() > 0)
					{
						Gson gson=new Gson();
						ApiResponse apiResponse=gson.fromJson(remoteConfigCached,ApiResponse.class);
						if(apiResponse.cfg_file.zone_video_mapping_array.size() > 0)
						{
							for(CommandRequest.VideoConfig.ZoneVideoMapping mapping : apiResponse.cfg_file.zone_video_mapping_array)
							{
								for(DeviceDetailListData.ResponseData.DeviceListBean videoDevice : remainingVideos)
								{
									if(mapping.video_device_sn.equals(videoDevice.deviceId))
									{
										addVideoToList(videoDevice,true);
										// Removing while iterating is followed at once by break,
										// so the iterator never advances after the change. Each
										// video appears under at most one alarm.
										remainingVideos.remove(videoDevice);
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		// Unmatched videos are added on the installer screen, or in normal mode when there is no
		// worklist and no selected device.
		if(AppState.currentScreen == Screen.VIDEO_LIST_INST || (vigEmail.length() == 0 && AppState.cloudStore.listeners.size() == 0 && AppState.cloudStore.selectedDevice == null))
		{
			// Add the video devices not already listed under an alarm device
			for(DeviceDetailListData.ResponseData.DeviceListBean videoDevice : remainingVideos)
			{
				addVideoToList(videoDevice,false);
			}
			if(AppState.currentScreen == Screen.VIDEO_LIST_INST)
			{
				// While no client is set, the installer e-mail is cached whenever devices are
				// listed, so that the Installations button can reopen this installer's list later.
				if(devices.size() > 0 && cliEmail.length() == 0)
					devicePrefs.edit().putString("new_video_inst_mail",vigEmail).commit();
			}
		}
		// Runtime permissions are requested only on API 23 and above, and only when the cloud
		// store holds at least one video device. Request codes 2 and 1 tell the two results apart.
		if(0 < AppState.cloudStore.getDeviceList().size() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			boolean hasPermission = (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
			if (!hasPermission)
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},2);
			hasPermission = (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
			if (!hasPermission)
				requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},1);
		}

	}

	/**
	 * Posted to the view's queue, so the selection happens after the list has taken the new item
	 * count.
	 */
	private void scrollToBottom()
	{
		listView.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Select the last row so it will scroll into view...
				listView.setSelection(getListAdapter().getCount() - 1);
			}
		});
	}

	/**
	 * Video rows use slot 0 and keep the cloud deviceId as the serial. isConfigured true marks a
	 * row nested under an alarm, which getView indents.
	 */
	public void addVideoToList(DeviceDetailListData.ResponseData.DeviceListBean videoDevice,boolean isConfigured)
	{
		DeviceType deviceType = DeviceType.VIDEO;
		DeviceItem viDevItem;
		int iconResId=AppState.cloudStore.getModelImageResId(videoDevice.deviceModel);
		String devName=videoDevice.name;
		String descr=AppState.cloudStore.getVendorModel(videoDevice.deviceModel);
		viDevItem=new DeviceItem(0,iconResId,devName,descr,false,deviceType,videoDevice.deviceId,isConfigured);
		devices.add(viDevItem);
	}

	public void resetFields()
	{
		cliEmail ="";
		vigEmail = "";
		cliName = "";
		vigName = "";
	}

	public void uncheckItem()
	{
		int pos = getListView().getCheckedItemPosition();
		getListView().setItemChecked(pos , false);
	}

	public void refreshList()
	{
		// This one-shot listener removes itself on the first layout. In installer mode it then
		// scrolls to the newest row.
		listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
									   int oldRight, int oldBottom)
			{
				listView.removeOnLayoutChangeListener(this);
				if(vigEmail.length() > 0)
				{
					scrollToBottom();
				}
			}
		});
		// The adapter wraps devices, so clear() empties that same list. loadDevicesData refills
		// it, and one notify redraws the rows.
		ArrayAdapter<DeviceItem> adapter=(ArrayAdapter<DeviceItem>)getListAdapter();
		if(adapter != null)
		{
			adapter.clear();
		}
		loadDevicesData();
		if(adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}
	public void updatePage()
	{
		// Installer mode shows the header and a "done" action. Otherwise the action becomes an
		// Installations button, shown only when the cloud store has a worklist or a selected
		// device.
		if(vigEmail.length() > 0)
		{
			installerDescr.setVisibility(View.VISIBLE);
			closeInstallationView.setVisibility(View.VISIBLE);
			closeInstallationView.setText(R.string.add_device_done);
			closeInstallationView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Three paths. With no client and no devices, the cache is cleared and the
					// screen goes back. With no client and some devices, the client e-mail dialog
					// opens. With a client, maintenance is sent as "dismiss" when there are no
					// devices and as "end" otherwise.
					if (cliEmail.length() == 0)
					{
						if(AppState.cloudStore.getDeviceList().size() == 0)
						{
							// Reset the cached installer e-mail
							devicePrefs.edit().putString("new_video_inst_mail", "").commit();
							listener.onBackPressed();
						}
						else
							SetupFragment.showEmailInputDialog(getActivity(),keymaster,R.string.titAccountVideoClient,"tenant",vigEmail);
					}
					else
					{
						if(CommonUtils.isNetworkAvailable(getActivity()))
						{
							listener.reloadList("", 0, false,0,0);
							if(AppState.cloudStore.getDeviceList().size() == 0)
								keymaster.sendMaintenance(AppState.cloudStore.account.communication,vigEmail,cliEmail,"dismiss");
							else
								keymaster.sendMaintenance(AppState.cloudStore.account.communication,vigEmail,cliEmail,"end");
						}
						else
						{
							Toast.makeText(getActivity(),R.string.noInternetConnection,Toast.LENGTH_LONG).show();
						}
					}
				}
			});
			if(cliEmail.length() > 0)
			{
				clientDescr.setVisibility(View.VISIBLE);
				clientNameView.setText(cliName);
				clientNameView.setVisibility(View.VISIBLE);
			}
			else
			{
				clientNameView.setVisibility(View.GONE);
				clientDescr.setVisibility(View.GONE);
			}
			if(cliEmail.length() > 0)
			{
				clientEmailView.setText(" ("+cliEmail+")");
				clientEmailView.setVisibility(View.VISIBLE);
			}
			else
			{
				clientEmailView.setVisibility(View.GONE);
			}
			vigilEmailView.setText(" ("+vigEmail+")");
			vigilNameView.setText(vigName);
		}
		else
		{
			installerDescr.setVisibility(View.GONE);
			if (AppState.cloudStore.listeners.size() > 0 || AppState.cloudStore.selectedDevice != null)
			{
				closeInstallationView.setVisibility(View.VISIBLE);
				closeInstallationView.setText(R.string.titInstallationsList);
				closeInstallationView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// A selected on-site device takes priority. Next, a cached installer
						// e-mail reopens that installer's list. Otherwise the full installations
						// list opens.
						String cachedVigEmail = devicePrefs.getString("new_video_inst_mail", "");
						if(AppState.cloudStore.selectedDevice != null)
						{
							Bundle args=new Bundle();
							args.putString("vig_email",AppState.cloudStore.selectedDevice.vig);
							args.putString("vig_name",AppState.cloudStore.selectedDevice.nomevig);
							args.putString("cli_email",AppState.cloudStore.selectedDevice.cli);
							args.putString("cli_name",AppState.cloudStore.selectedDevice.nomecli);
							listener.showPage(Screen.VIDEO_LIST_INST,args);
						}
						else
						{
							if (cachedVigEmail.length() > 0)
							{
								String cachedVigName = "";
								for (SyncResponse.WorkEntry entry : AppState.cloudStore.listeners)
								{
									// The match ignores case. If several entries match, the last
									// one's name wins. With no match the name stays "".
									if(entry.vig.equalsIgnoreCase(cachedVigEmail))
										cachedVigName = entry.nomevig;
								}
								Bundle args = new Bundle();
								args.putString("vig_email", cachedVigEmail);
								args.putString("vig_name", cachedVigName);
								listener.showPage(Screen.VIDEO_LIST_INST, args);
							}
							else
							{
								listener.showPage(Screen.INSTALLATIONS_LIST, null);
							}
						}
					}
				});
			}
			else
				closeInstallationView.setVisibility(View.GONE);
		}
	}

	/**
	 * One list row. position is the preference slot for alarms and 0 for video rows.
	 */
	private class DeviceItem
	{
		public int position;
		public String title;
		public String subtitle;
		public int iconResId;
		public boolean showOtpButton;
		public boolean indented;
		public DeviceType type;
		public String serialNumber;

		public DeviceItem(int position,int iconResId,String title,String subtitle,boolean showOtpButton,DeviceType type,
		  String serialNumber,boolean indented)
		{
			super();
			this.position=position;
			this.iconResId=iconResId;
			this.title=title;
			this.subtitle=subtitle;
			this.showOtpButton=showOtpButton;
			this.type=type;
			this.serialNumber=serialNumber;
			this.indented=indented;
		}
	}

	enum DeviceType { ALARM, VIDEO }

	/**
	 * items is the fragment's devices list itself, so rows reflect it after each notify.
	 */
	private class DeviceAdapter extends ArrayAdapter<DeviceItem>
	{
		int layoutResourceId;
		Context context;
		ArrayList<DeviceItem> items;

		public DeviceAdapter(Context context,int layoutResourceId,ArrayList<DeviceItem> items)
		{
			super(context,layoutResourceId,items);
			this.layoutResourceId=layoutResourceId;
			this.context=context;
			this.items=items;
		}

		/**
		 * Row views are reused through ViewHolder. Click listeners are set again on every call,
		 * because a recycled row would otherwise keep handlers bound to an earlier item.
		 */
		@Override public View getView(final int position,View convertView,ViewGroup parent)
		{
			View row=convertView;
			final DeviceItem item=items.get(position);
			ViewHolder holder=null;
			if(row == null)
			{
				LayoutInflater inflater=((Activity)context).getLayoutInflater();
				row=inflater.inflate(layoutResourceId,parent,false);
				holder=new ViewHolder();
				holder.icon=(ImageView)row.findViewById(R.id.imageLabel);
				holder.firstLine=(TextView)row.findViewById(R.id.firstLine);
				holder.secondLine=(TextView)row.findViewById(R.id.secondLine);
				holder.otpButton=(Button)row.findViewById(R.id.bOTP);
				holder.deleteButton=(Button)row.findViewById(R.id.bDelete);
				holder.editButton=(Button)row.findViewById(R.id.bEdit);
				holder.arrowIcon=(ImageView)row.findViewById(R.id.imageArrow);
				row.setTag(holder);
			}
			else
			{
				holder=(ViewHolder)row.getTag();
			}
			holder.deleteButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					confirmDelete(position);
				}
			});
			holder.editButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					Bundle args=new Bundle();
					// Setting false keeps the edited alarm in the list, shown from the draft
					// values while the edit screen is open.
					editPending=false;
					if(item.type == DeviceType.ALARM)
					{
						args.putInt("position",item.position);
						listener.showPage(Screen.NEW_EDIT_DEVICE,args);
					}
					else
					{
						args.putString("sn",item.serialNumber);
						listener.showPage(Screen.NEW_EDIT_VIDEO_DEVICE,args);
					}
					getListView().setItemChecked(AppState.idCurrDevice,true);
				}
			});
			if(item.type == DeviceType.ALARM)
			{
				holder.deleteButton.setVisibility(View.VISIBLE);
				holder.editButton.setVisibility(View.VISIBLE);
				holder.arrowIcon.setVisibility(View.VISIBLE);
			}
			else if(item.type == DeviceType.VIDEO)
			{
				if(AppState.cloudStore.account.communication.isEmpty() || AppState.cloudStore.account.user != "OK" || AppState.cloudStore.account.phoneNumber != 1)
				{
					holder.deleteButton.setVisibility(View.GONE);
					holder.editButton.setVisibility(View.GONE);
					holder.arrowIcon.setVisibility(View.GONE);
				}
				else
				{
					holder.deleteButton.setVisibility(View.VISIBLE);
					holder.editButton.setVisibility(View.VISIBLE);
					holder.arrowIcon.setVisibility(View.VISIBLE);
				}
			}
			if(item.showOtpButton)
			{
				holder.otpButton.setVisibility(View.VISIBLE);
				holder.otpButton.setOnClickListener(new View.OnClickListener()
				{
					@Override public void onClick(View v)
					{
						// The row index is stored in selectedEntryIndex, while requestOtp receives
						// the slot index.
						AppState.selectedEntryIndex=position;
						listener.requestOtp(item.position);
					}
				});
			}
			else
			{
				holder.otpButton.setVisibility(View.GONE);
			}
			// A 50-pixel left padding on the icon nests mapped video rows visually under their
			// alarm.
			if(item.indented)
				holder.icon.setPadding(50,0,0,0);
			else
				holder.icon.setPadding(0,0,0,0);
			holder.firstLine.setText(item.title);
			holder.secondLine.setText(item.subtitle);
			holder.icon.setImageResource(item.iconResId);
			return row;
		}

		class ViewHolder
		{
			ImageView icon;
			TextView firstLine;
			TextView secondLine;
			Button otpButton;
			Button deleteButton;
			Button editButton;
			ImageView arrowIcon;
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// getChildAt counts only the visible children, so the first visible position is
				// subtracted. For example, row 12 with row 10 at the top gives child 2.
				int pos = position - getListView().getFirstVisiblePosition();
				final SwipeLayout swipeLayout = (SwipeLayout) (getListView().getChildAt(pos));
				swipeLayout.open(true);
				return true;
			}
		});
	}

	@Override public void onAttach(Context context)
	{
		super.onAttach(context);
		if(context instanceof Activity)
		{
			Activity activity=(Activity)context;
			try
			{
				listener=(DeviceListListener)activity;
			}
			catch(ClassCastException e)
			{
				throw new ClassCastException(activity.toString()+" must implement DeviceListListener");
			}
		}
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Opens the un-numbered base file, not one of the slot files.
		devicePrefs = getActivity().getSharedPreferences("device_data_", Activity.MODE_PRIVATE);
		// Initialize values
		resetFields();
		keymaster = new KeymasterClient(this);
		Bundle args = getArguments();
		if(args != null)
		{
			vigEmail = args.getString("vig_email", "");
			vigName = args.getString("vig_name", "");
			cliEmail = args.getString("cli_email", "");
			cliName = args.getString("cli_name", "");
		}
		// The adapter shares the devices list, which is why that field must never be reassigned.
		DeviceAdapter adapter=new DeviceAdapter(getActivity(),R.layout.devices_list_item,devices);
		setListAdapter(adapter);
	}

	@Override public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.devices_list_fragment, container, false);
		installerDescr = (LinearLayout) v.findViewById(R.id.installerDescr);
		clientDescr = (TextView) v.findViewById(R.id.clientDescr);
		closeInstallationView = (TextView) v.findViewById(R.id.tv_close_installation);
		clientNameView = (TextView) v.findViewById(R.id.clientName);
		clientEmailView = (TextView) v.findViewById(R.id.clientEmail);
		vigilEmailView = (TextView) v.findViewById(R.id.vigilEmail);
		vigilNameView = (TextView) v.findViewById(R.id.vigilName);
		updatePage();
		TextView emptyText=(TextView)v.findViewById(android.R.id.empty);
		emptyText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// On the settings screen the click first goes back. onNoDevicesAction then runs in
				// every case.
				if(AppState.currentScreen == Screen.SETTINGS && listener != null)
					listener.onBackPressed();
				if(listener != null)
					listener.onNoDevicesAction();
			}
		});
		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Set before refreshList, because loadDevicesData reads currentScreen.
		AppState.currentScreen = (vigEmail.length() == 0 ? Screen.DEVICE_LIST : Screen.VIDEO_LIST_INST);
		refreshList();
		// Single choice, with the current slot checked, is set only when fragment_container holds
		// no fragment.
		if(getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null)
		{
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			if(AppState.deviceUsers.size() > 0 && AppState.idCurrDevice >= 0)
				getListView().setItemChecked(AppState.idCurrDevice,true);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = getListView();
	}

	@Override
	public void onRefresh(boolean refreshing)
	{
		// Skips the reload when the callback arrives after the fragment was detached.
		if(!isAdded())
			return;
		AppState.cloudStore.loadDevices();
	}

	@Override
	public void onError(Throwable throwable)
	{
		if(!isAdded())
			return;
		listener.showToast(throwable.getMessage(),Toast.LENGTH_SHORT);
	}

	@Override
	public void onResponse(String json,final String operation,String error)
	{
		// Any error clears account.location before anything else, even when the fragment is
		// detached. error must not be null.
		if (0 < error.length())
		{
			AppState.cloudStore.account.location = "";
		}

		// A reply that comes after the fragment was detached (before or after it is posted) has
		// no activity to show it in.
		Activity host = getActivity();
		if(host == null)
			return;
		host.runOnUiThread(new Runnable() {
			public void run() {
				if(getActivity() == null)
					return;
				// Parsing happens on the UI thread. A null json or a reply without result is
				// ignored.
				SyncResponse resp = json == null ? null : SyncResponse.fromJson(json);
				if (resp != null && resp.result != null)
				{
					// "otpsent" resets the retry counter code to 0 and opens the OTP dialog. Any
					// other result is shown as a toast and clears location.
					if (operation == "register") {
						if (resp.result.equals("otpsent"))
						{
							AppState.cloudStore.account.code = 0;
							KeymasterClient.showOtpDialog(keymaster, getActivity(), AppState.cloudStore.account.location, AppState.cloudStore.account.communication);
						}
						else
						{
							listener.showToast(resp.result, Toast.LENGTH_SHORT);
							AppState.cloudStore.account.location = "";
						}
					}
					// On success, devices are reloaded, the selected device is dropped and a
					// verify request is sent. Its reply comes back through this method.
					if (operation.equals("maintenance/end") || operation.equals("maintenance/dismiss"))
					{
						if(resp.result.equals("OK"))
						{
							Toast.makeText(getContext(), getString(R.string.titTransferCameraOK), Toast.LENGTH_SHORT).show();
							AppState.cloudStore.loadDevices();
							AppState.cloudStore.selectedDevice = null;
							keymaster.verify(AppState.cloudStore.account.communication);
						}
						else
						{
							listener.showToast(resp.result, Toast.LENGTH_SHORT);
						}
					}
					// Verify always clears the worklist and selection first. "support" refills
					// them, marks the account and leaves the screen. Other results store the
					// adduser and addcam flags.
					if (operation.equals("verify")) {
						AppState.cloudStore.selectedDevice = null;
						AppState.cloudStore.listeners.clear();
						if (resp.result.equals("support")) {
							if (resp.worklist != null)
								AppState.cloudStore.listeners.addAll(resp.worklist);
							AppState.cloudStore.selectedDevice = resp.onsite;
							AppState.cloudStore.account.locIp = 0;
							AppState.cloudStore.account.phoneNumber = 1;
							AppState.cloudStore.account.user = "OK";
							updatePage();
							listener.showToast("", Toast.LENGTH_SHORT);
							listener.onBackPressed();
						} else {
							AppState.cloudStore.account.locIp=(resp.adduser ? 1 : 0);
							AppState.cloudStore.account.phoneNumber=(resp.addcam ? 1 : 0);
							listener.showToast(resp.result,Toast.LENGTH_SHORT);
						}
					}
					if(operation.equals("checkotp"))
					{
						if(resp.result.equals("OK"))
						{
							listener.showToast(getString(R.string.titTransferCameraOK),Toast.LENGTH_SHORT);
							AppState.cloudStore.account.location = "";
							AppState.cloudStore.loadDevices();
							// Reset the cached installer e-mail
							devicePrefs.edit().putString("new_video_inst_mail","").commit();
							listener.onBackPressed();
						}
						else
						{
							if (resp.result.equals("otp_invalid"))
							{
								// code counts OTP failures. The first invalid reply sets it to 1
								// and reopens the dialog. A second invalid reply gives up and
								// clears location.
								if(AppState.cloudStore.account.code != 1)
								{
									// Allow one retry before giving up
									AppState.cloudStore.account.code = 1;
									listener.showToast(getString(R.string.otp_verification_fail2), Toast.LENGTH_SHORT);
									KeymasterClient.showOtpDialog(keymaster,getActivity(),AppState.cloudStore.account.location,AppState.cloudStore.account.communication);
								}
								else
								{
									AppState.cloudStore.account.location = "";
									listener.showToast(getString(R.string.otp_verification_fail), Toast.LENGTH_SHORT);
								}
							}
							else if (resp.result.equals("otp_expired"))
							{
								AppState.cloudStore.account.location = "";
								listener.showToast(getString(R.string.otp_verification_expired), Toast.LENGTH_SHORT);
							}
							else if (resp.result.equals("destination_not_empty"))
							{
								AppState.cloudStore.account.location = "";
								listener.showToast(getString(R.string.account_not_empty), Toast.LENGTH_SHORT);
							}
							else
							{
								AppState.cloudStore.account.location = "";
								listener.showToast(resp.result, Toast.LENGTH_SHORT);
							}
						}
					}
				}
			}});
	}

	@Override
	public void onListItemClick(ListView listView,View v,int position,long id)
	{

		// Every row needs the network, so the check comes before the type branch.
		if(!CommonUtils.isNetworkAvailable(getContext()))
		{
			Toast.makeText(getActivity(),getString(R.string.comNetworkUnreachable),Toast.LENGTH_LONG).show();
			return;
		}
		Toast toast;
		DeviceItem item=devices.get(position);
		// A video row opens the live view only when channels exist and the account user is "OK" or
		// "?". A "suspended" account gets a toast, and any other value does nothing.
		if(item.type.equals(DeviceType.VIDEO))
		{
			if(AppState.cloudStore.getChannels().size() > 0)
			{
				if(AppState.cloudStore.account.user.equals("suspended"))
				{
					toast = Toast.makeText(getActivity(), getString(R.string.tit_account_video)+": "+getString(R.string.video_setup_disabled), Toast.LENGTH_LONG);
					toast.show();
					return;
				}
				if(AppState.cloudStore.account.user.equals("OK") || AppState.cloudStore.account.user.equals("?"))
				{
					Bundle args=new Bundle();
					args.putString("video_device_sn",item.serialNumber);
					args.putString("coming_from","video_device");
					listener.showPage(Screen.VIDEO_LIVE,args);
					return;
				}
				else
				{
					return;
				}
			}
			else
				toast = Toast.makeText(getActivity(), R.string.titNoVideoDevice, Toast.LENGTH_SHORT);
			toast.show();
		}
		else
		{
			// An alarm row is blocked while a connection is opening or closing. On the edit or
			// settings screen a click goes back instead of connecting.
			if(listener.getConnectionStatus() == ConnectionState.isConnecting || listener.getConnectionStatus() == ConnectionState.isDisconnecting)
			{
				Toast.makeText(getActivity(),getString(R.string.waitConnectTermination),Toast.LENGTH_LONG).show();
				return;
			}
			if(AppState.currentScreen == Screen.NEW_EDIT_DEVICE || AppState.currentScreen == Screen.SETTINGS)
			{
				if(listener != null)
					listener.onBackPressed();
				return;
			}
			AppState.isBusy=false;
			// Connects using the slot index, not the row index.
			listener.connectToDevice(item.position);
		}
	}
}
