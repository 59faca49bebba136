/*
 * Shows an available firmware version for one video device and starts the upgrade. onCreate reads
 * "sn", "newVersion" and "description" from the arguments and looks up the device in
 * AppState.cloudStore. onCreateView fills in the texts and the model image. Tapping upgrade asks
 * for confirmation, tells the host, then calls DeviceApi.upgradeDevice with this fragment as
 * callback. onDeviceUpdate and onError report results as host toasts.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syvoria.video.openapi.ConfigManager;
import com.syvoria.video.openapi.DeviceApi;
import com.syvoria.video.openapi.UpgradeCallback;

import com.syvoria.mymes.R;
import com.syvoria.video.openapi.entity.DeviceDetailListData;

/**
 * 最新版本
 */
public class UpgradeVideoDeviceFragment extends Fragment implements UpgradeCallback {
	/**
	 * Found by serial number in onCreate and used only for the model image.
	 */
	private DeviceDetailListData.ResponseData.DeviceListBean device;
	private DeviceApi deviceApi;
	private String serialNumber;
	private String newVersion;
	private String description;

	private UpgradeVideoDeviceListener listener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				listener = (UpgradeVideoDeviceListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(
						activity.toString()
								+ " must implement UpgradeVideoDeviceListener");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched once here; the confirm handler fetches it again if it is still null.
		deviceApi = ConfigManager.getInstance().getDeviceApi();

		Bundle bundle = getArguments();
		// Without arguments, all three fields stay null.
		if (bundle != null) {
			serialNumber = bundle.getString("sn");
			newVersion = bundle.getString("newVersion");
			description = bundle.getString("description");
		}
		device = AppState.cloudStore.getDeviceById(serialNumber);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.upgrade_video_device_fragment,
				container, false);

		TextView tv = (TextView) rootView.findViewById(R.id.tv_device_version);
		tv.setText(newVersion);

		tv = (TextView) rootView.findViewById(R.id.tv_device_version2);
		tv.setText(description);

		tv = (TextView) rootView.findViewById(R.id.tv_upgrade);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The upgrade starts only after the user confirms in this dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(R.string.lc_demo_device_update_msg);
				builder.setPositiveButton(R.string.lc_demo_device_begin_update,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// The host is told, with the updating message, before the request
								// starts.
								listener.reloadList(getString(R.string.lc_demo_device_updating),
										0, false, 3, 0);
								if (deviceApi == null) {
									deviceApi = ConfigManager.getInstance().getDeviceApi();
								}
								// Passing this fragment routes the outcome to onDeviceUpdate or
								// onError.
								deviceApi.upgradeDevice(serialNumber, UpgradeVideoDeviceFragment.this);
							}
						});

				// The cancel button has no listener, so it only closes the dialog.
				builder.setNeutralButton(R.string.cancel, null);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		});

		// cloudStore maps the device model to the image resource shown.
		int id = AppState.cloudStore.getModelImageResId(device.deviceModel);
		ImageView image = (ImageView) rootView.findViewById(R.id.imageDevice);
		image.setImageResource(id);

		rootView.setBackgroundResource(R.drawable.back_shape);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public interface UpgradeVideoDeviceListener {
		public void reloadList(String msg, int timeout, boolean catchResponse,
							   int what, int index);
		public void showToast(String msg, int length);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppState.currentScreen = Screen.UPGRADE_VIDEO_DEVICE;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onDeviceUpdate(boolean isUpdateSuccess) {
		// The callback can arrive after the fragment is detached; resources and the host are used
		// only while attached.
		if (!isAdded()) {
			return;
		}
		// Example: true shows the update-success text, while false shows the update-failure text.
		listener.showToast(this.getResources().getString(isUpdateSuccess ? R.string.lc_demo_device_update_success : R.string.lc_demo_device_update_fail),
				Toast.LENGTH_SHORT);
	}

	@Override
	public void onError(Throwable throwable) {
		// The throwable's message is shown directly as the toast text.
		listener.showToast(throwable.getMessage(), Toast.LENGTH_SHORT);
	}
}
