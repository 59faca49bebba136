/*
 * Shows the account's video devices as a list, where a device with more than one channel is a
 * header followed by its channel rows, and lets the user link alarm zones to a channel or to a
 * single-channel device. reloadDevices builds the flat rows list from AppState.cloudStore and
 * drops zone mappings for devices no longer present; DeviceListAdapter shows only the rows not
 * hidden and maps list positions back to indexes in rows. Tapping a header shows or hides its
 * channels; tapping any other row opens a dialog of checkable zones whose OK and Clear buttons
 * rewrite AppState.videoMappingConfig through updateZoneMapping and then refresh each row's zone
 * summary. The host activity must implement OnDeviceVideoListListener.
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
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import app.device.api.CommandRequest.VideoConfig.ZoneVideoMapping;
import com.syvoria.mymes.R;
import com.syvoria.video.openapi.entity.DeviceDetailListData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A list fragment showing the video devices and their channels; for each
 * channel the linked alarm zones can be selected.
 * <p/>
 * Activities containing this fragment MUST implement the
 * {@link OnDeviceVideoListListener} interface.
 */
public class VideoDeviceListFragment extends ListFragment {

	/**
	 * The list's adapter; onListItemClick also uses it to turn a tapped position into an index in
	 * rows.
	 */
	DeviceListAdapter adapter;

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement.
	 */
	public interface OnDeviceVideoListListener {
		void switchDeviceData(int slot);
		void onEmptyClick();
	}

	private OnDeviceVideoListListener listener;

    /**
     * Every device row followed, for devices with more than one channel, by one row per channel;
     * the adapter holds this same list object, so changes here show after a notify.
     */
    private List<DeviceRow> rows;

	/**
	 * Clears and refills rows in place rather than replacing the list, so an adapter already
	 * holding it sees the new rows.
	 */
	private void reloadDevices() {
        if(rows == null) {
            rows = new ArrayList<DeviceRow>();
        }
        rows.clear();
        for (DeviceDetailListData.ResponseData.DeviceListBean dev: AppState.cloudStore.getDeviceList()) {
            DeviceRow deviceRow = new DeviceRow();
            deviceRow.title = dev.name;
            deviceRow.subtitle = AppState.cloudStore.getVendorModel(dev.deviceModel);
            deviceRow.iconRes = AppState.cloudStore.getModelImageResId(dev.deviceModel);
            deviceRow.deviceSn = dev.deviceId;
            deviceRow.channelCount = dev.channels.size();
            // An empty channelId marks a header of several channels; a single-channel device
            // stands for channel 0 and takes zones directly.
            deviceRow.channelId = ( deviceRow.channelCount > 1 ) ? "" : "0";
            deviceRow.isChannel = false;
            deviceRow.collapsed = false;
            // For a header this looks up channel 0; refreshZoneStatus later skips headers, so
            // their summary stays as built here.
            deviceRow.zoneSummary = getZoneNames(deviceRow.deviceSn, 0);
            deviceRow.hasZones = ! deviceRow.zoneSummary.isEmpty();
            rows.add(deviceRow);

            if (dev.channels.size() > 1) {
                for (int i=0; i < dev.channels.size(); i++) {
                    DeviceDetailListData.ResponseData.DeviceListBean.ChannelsBean ch = dev.channels.get(i);
                    DeviceRow channelRow = new DeviceRow();
                    channelRow.title = ch.channelName;
                    channelRow.subtitle = dev.name;
                    channelRow.iconRes = AppState.cloudStore.getModelImageResId("generic");
                    channelRow.deviceSn = dev.deviceId;
                    channelRow.channelId = ch.channelId;
                    // collapsed stays false, which the adapter treats as hidden for a channel row,
                    // so channels start hidden under their header.
                    channelRow.isChannel = true;
                    channelRow.channelCount = 1;
                    // The channel id must be numeric text, as Integer.parseInt throws otherwise;
                    // mappings store the channel as an int.
                    channelRow.zoneSummary = getZoneNames(deviceRow.deviceSn, Integer.parseInt(ch.channelId));
                    channelRow.hasZones = ! channelRow.zoneSummary.isEmpty();
                    rows.add(channelRow);
                }
            }
        }

        // This removes videos that were removed from the account but had video/zone associations in current session
        for (int i = AppState.videoMappingConfig.zone_video_mapping_array.size() - 1; i >= 0; i--) {
            ZoneVideoMapping videoItem = AppState.videoMappingConfig.zone_video_mapping_array.get(i);
            Boolean isDeviceAvailable = false;
            for (DeviceRow row : rows) {
                // Only device rows are compared, since channel rows repeat the device serial; a
                // mapping's channel id is not checked here.
                if(row.isChannel == false && row.deviceSn.equals(videoItem.video_device_sn)) {
                    isDeviceAvailable = true;
                    break;
                }
            }
            if(isDeviceAvailable == false) {
                // Removal by index works because the loop walks from the end, so entries still to
                // visit keep their indexes.
                AppState.videoMappingConfig.zone_video_mapping_array.remove(i);
            }
        }
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Activities containing this fragment must implement its callbacks.
		if (context instanceof Activity){
			Activity activity=(Activity) context;
			try {
				listener = (VideoDeviceListFragment.OnDeviceVideoListListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
						+ " must implement OnDeviceVideoListListener");
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Rows must exist before the adapter is built from them.
		reloadDevices();

		adapter = new DeviceListAdapter(getActivity(), R.layout.video_device_list_item, rows);
		setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.video_device_list_fragment, container, false);
		// The layout must contain a TextView with id android.R.id.empty, which ListFragment shows
		// when the adapter has no rows; a tap on it goes to the listener.
		TextView emptyText=(TextView)v.findViewById(android.R.id.empty);
		emptyText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onEmptyClick();
				}
				
			}
		});

		return v;
	}

	@Override
	public void onResume() {
        super.onResume();
        // Records this screen as the current one each time it returns to the foreground.
        AppState.currentScreen = Screen.DEVICE_VIDEO_LIST;

	}


	@Override
	public void onListItemClick(ListView l, View v,
			int position, long id) {
		// the list shows only the rows not hidden: the tapped one's place in rows
		position = adapter.toListIndex(position);

		if(rows.get(position).channelId.isEmpty()) { // device with several channels: show or hide its channels
			boolean collapsed = !rows.get(position).collapsed;
			rows.get(position).collapsed = collapsed;
			// The header's new flag is copied to each following channel row up to the next device
			// row; with collapsed true the channels show and the arrow points up.
			int i = position + 1;
			while(i < rows.size() && rows.get(i).isChannel) {
				rows.get(i).collapsed = collapsed; // we do the same also for subdevices
				i++;
			}
			adapter.notifyDataSetChanged();
		} else { // single channel: choose the zones linked to it
			// A single-channel device row passes channel "0", a channel row its own id.
			final String dev = rows.get(position).deviceSn;
			final String ch = rows.get(position).channelId;

			final ArrayList<ZoneEntry> zones = new ArrayList<ZoneEntry>();
			for(DeviceStore.Zone zone : AppState.deviceStore.zones) {

				// Only zones with SI access are offered, and a zone already linked to another
				// device or channel is left out, so the dialog never moves a zone from one channel
				// to another.
				if (zone.access == DeviceStore.ZoneAccess.ZONE_ACCESS_SI && isZoneUsedElsewhere(zone.zoneId, zone.zoneType, dev, ch) ==false ) {
					zones.add(new ZoneEntry(zone.name, zone.zoneId, zone.zoneType,
							isZoneAssigned(zone.zoneId, zone.zoneType, dev, ch))
					);
				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setCancelable(false); // This blocks the 'BACK' button
			builder.setTitle(R.string.zonesSelection);

			// This local ZoneAdapter shadows the field; the OK and Clear handlers below use the
			// field, the device list adapter, to redraw the list.
			ZoneAdapter adapter = new ZoneAdapter(zones, getActivity(), new ItemListHolder(zones));

			// The checkboxes toggle the ZoneEntry objects directly, so a tap on an item needs no
			// handling here.
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
				}
			});

			builder.setPositiveButton(R.string.ok, (dialog, which) -> confirmZoneSelection(zones, dev, ch, dialog, which));
			builder.setNeutralButton(R.string.clear, (dialog, which) -> clearZoneSelection(zones, dev, ch, dialog, which));
			// Cancel only closes; checkbox changes lived in the ZoneEntry objects and are dropped
			// with them.
			builder.setNegativeButton(R.string.cancel, null);
			AlertDialog alert = builder.create();
			alert.getListView().setDividerHeight(1);
			alert.show();
		}
	}

	/**
	 * Unlinks every offered zone from this channel; zones linked elsewhere were not offered and
	 * stay as they are.
	 */
	private void clearZoneSelection(ArrayList<ZoneEntry> zones, String dev, String ch, DialogInterface dialog, int which) {
		for (ZoneEntry z : zones) {
			z.setChecked(false);
			updateZoneMapping(false, z.getZoneId(), z.getZoneType(), dev, ch);
		}
		refreshZoneStatus();
		adapter.notifyDataSetInvalidated();
	}

	/**
	 * Writes each offered zone's checked state to the mappings: checked adds a missing link,
	 * unchecked removes an existing one.
	 */
	private void confirmZoneSelection(ArrayList<ZoneEntry> zones, String dev, String ch, DialogInterface dialog, int which) {
		for (ZoneEntry z : zones) {
			updateZoneMapping(z.getChecked(), z.getZoneId(), z.getZoneType(), dev, ch);
		}
		// Summaries are recomputed before the redraw so the third line shows the new zones.
		refreshZoneStatus();
		adapter.notifyDataSetInvalidated();
	}

	/**
	 * Joins with commas the names of SI-access zones mapped to this device serial and channel, in
	 * mapping order; each mapping adds at most one name, from the first zone matching its id and
	 * type. Mappings to zones named Door and Hall give "Door,Hall"; no match gives an empty
	 * string, which callers treat as no zones.
	 */
	private String getZoneNames(String deviceSn, int chId) {
		StringBuilder zonesStr = new StringBuilder();
		for (ZoneVideoMapping item  : AppState.videoMappingConfig.zone_video_mapping_array) {
			if (item.video_device_sn != null &&
					item.video_device_sn.equals(deviceSn) &&
					item.video_channel_id == chId) {
				for (DeviceStore.Zone zone : AppState.deviceStore.zones) {
					if (zone.access == DeviceStore.ZoneAccess.ZONE_ACCESS_SI && zone.zoneId == item.zone_id && zone.zoneType.equals(item.zone_type)) {
						if (zonesStr.length() != 0) {
							zonesStr.append(",");
						}
						zonesStr.append(zone.name);
						break;
					}
				}
			}
		}
		return zonesStr.toString();
	}

	private void refreshZoneStatus() {
		if (rows == null) return;

        for (DeviceRow row : rows) {
				// Header rows with empty channelId are skipped; a single-channel device row has
				// "0" and is refreshed as channel 0.
				if(row.channelId.equals("") == false) {
                    row.zoneSummary = getZoneNames(row.deviceSn, Integer.parseInt(row.channelId));
                    row.hasZones = (row.zoneSummary.isEmpty() == false);
                }

    	}
	}


	/**
	 * One line of the list, either a device or one of its channels.
	 */
	private class DeviceRow {
		public String title;
		public String subtitle;
		public String deviceSn;
		/**
		 * Empty for a header with several channels, otherwise the numeric channel id as text.
		 */
		public String channelId;
		public int iconRes;
		/**
		 * Number of channels the device reports; 1 for channel rows.
		 */
		public int channelCount;
		public boolean isChannel;
		/**
		 * For a channel row false means hidden; for a header true means its channels are shown.
		 */
		public boolean collapsed;
		public boolean hasZones;
		public String zoneSummary; //comma separated zones
	}

	/**
	 * Shows rows minus hidden channel rows; every position it gets from the list is first turned
	 * into an index in rows by toListIndex.
	 */
	private class DeviceListAdapter extends ArrayAdapter<DeviceRow> {
        List<DeviceRow> rows;
		Context context;
        int itemLayout;
		
		public DeviceListAdapter(Context context,int itemLayout, List<DeviceRow> rows) {
			super(context, itemLayout, rows);
            this.itemLayout = itemLayout;
            this.context = context;
			this.rows = rows;
        }


        // returns the number of rows that are currently hidden
		private int countHiddenRows() {
			// A row counts as hidden when it is a channel whose collapsed flag is false.
			int count = 0;
			for(int i = 0; i < rows.size(); i++)
				if(rows.get(i).isChannel && rows.get(i).collapsed==false) {
					count++;
				}
			return count;
		}

		// returns the number of hidden rows up to and including the row index
		private int countHiddenRowsUpTo(int index) {
			int count = 0;
			for(int i = 0; i <= index; i++)
				if(rows.get(i).isChannel && rows.get(i).collapsed==false) {
					count++;
				}
			return count;
		}

		// Index mapping between the visible rows and the list of all rows
		private int toListIndex(int index) {
			// Example: rows D0, D1, C1a, C1b, D2 with both channels hidden show D0, D1, D2. For
			// position 2, one row up to index 2 is hidden (C1a); the loop skips C1b at 3 as hidden
			// and consumes D2 at 4 as shown, returning 4. The position must be below getCount, or
			// the loop reads past the end of rows.
			int hiddenRowsUpTo = countHiddenRowsUpTo(index);
			// move forward past `index` until as many shown rows have been consumed as there are
			// hidden rows up to `index`; hidden rows met on the way are skipped without counting.
			int rowsSkipped = 0;
			int shownRowsPassed = 0;
			while(shownRowsPassed < hiddenRowsUpTo) {
				rowsSkipped++;
				if(rows.get(index + rowsSkipped).isChannel && rows.get(index + rowsSkipped).collapsed==false) {
					continue;
				}
				shownRowsPassed++;
			}
			return index + rowsSkipped;
		}
		
		@Override
		public int getCount() {

			// Five rows with two hidden channels give 3.
			return rows.size() - countHiddenRows();

		}
		
		class RowViews {
			LinearLayout row;
			View divider;
			View indent;
			ImageView icon;

            TextView firstLine, secondLine, thirdLine;

			ImageView camSel;
			ImageView arrow;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// The list position is remapped to an index in rows before the row is read.
			position = toListIndex(position);
			RowViews rv = null;
			
			// A new view gets its child views looked up once and kept in the tag; a recycled view
			// reuses them.
			if(view == null) {
				view = ((Activity)context).getLayoutInflater().inflate(itemLayout, parent, false);
				rv = new RowViews();
				rv.row =(LinearLayout)view.findViewById(R.id.list_item);
				rv.divider =view.findViewById(R.id.device_divider);
				rv.indent =view.findViewById(R.id.line_indent);
				rv.icon =(ImageView)view.findViewById(R.id.imageLabel);

                rv.firstLine =(TextView)view.findViewById(R.id.firstLine);
                rv.secondLine =(TextView)view.findViewById(R.id.secondLine);
                rv.thirdLine =(TextView)view.findViewById(R.id.thirdLine);
				rv.camSel =(ImageView)view.findViewById(R.id.cam_sel);
				rv.arrow =(ImageView)view.findViewById(R.id.imageArrow);
				view.setTag(rv);
			} else {
                rv= (RowViews) view.getTag();
            }
			DeviceRow row = rows.get(position);
			// Channel rows are indented with no divider or subtitle; device rows show both.
			if(row.isChannel) {

				rv.row.setBackgroundColor(getResources().getColor(R.color.transparent));
				rv.divider.setVisibility(View.INVISIBLE);
				rv.indent.setVisibility(View.VISIBLE);
                rv.secondLine.setVisibility(View.GONE);
			} else {

                rv.row.setBackgroundColor(getResources().getColor(R.color.transparent));
				rv.divider.setVisibility(View.VISIBLE);
				rv.indent.setVisibility(View.GONE);
                rv.secondLine.setVisibility(View.VISIBLE);
                rv.secondLine.setText(row.subtitle);
			}
				
			// Headers show the expand arrow and no zones; other rows show the zone summary with
			// the camera mark, or the noZones text without it when the summary is empty.
			if(row.channelId.isEmpty()) {
				rv.camSel.setVisibility(View.INVISIBLE);
                rv.thirdLine.setText("");
			    rv.arrow.setImageResource(row.collapsed ? R.drawable.ic_expand_arrow_top : R.drawable.ic_expand_arrow);
			} else {

				if(row.zoneSummary.isEmpty() == false) {
					rv.thirdLine.setText(row.zoneSummary);
					rv.camSel.setVisibility(View.VISIBLE);
				} else {
					rv.thirdLine.setText(R.string.noZones);
					rv.camSel.setVisibility(View.INVISIBLE);
				}
			}

			rv.firstLine.setText(row.title);
			rv.icon.setImageResource(row.iconRes);

            return view;
			
		}

	}

	/**
	 * True when a mapping with no null field matches this zone id, type, device serial and
	 * channel; the channel is compared as text, so subdevId "2" matches video_channel_id 2.
	 */
	boolean isZoneAssigned(Integer zoneId, String zType, String devSN, String subdevId) {
		for (ZoneVideoMapping mapping: AppState.videoMappingConfig.zone_video_mapping_array) {
			if (mapping.zone_id != null &&
					mapping.zone_type != null &&
					mapping.video_device_sn != null &&
					mapping.video_channel_id != null &&
					mapping.zone_id.equals(zoneId) &&
					mapping.zone_type.equals(zType) &&
					mapping.video_device_sn.equals(devSN) &&
					String.valueOf(mapping.video_channel_id).equals(subdevId)
					) {
				return true;
			}
		}
		return false;
	}
	/**
	 * True when a mapping for the same zone id and type points at another device or another
	 * channel of this one; a zone linked to channel 1 is used elsewhere when asked about channel
	 * 2. zoneId, zType, devSN and subdevId must not be null.
	 */
	boolean isZoneUsedElsewhere(Integer zoneId, String zType, String devSN, String subdevId) {
		for (ZoneVideoMapping mapping: AppState.videoMappingConfig.zone_video_mapping_array) {
			if (zoneId.equals(mapping.zone_id) &&
					zType.equals(mapping.zone_type) &&
					(
							!devSN.equals(mapping.video_device_sn) ||
							!subdevId.equals(String.valueOf(mapping.video_channel_id))
					)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sets the master video account to the cloud account's device name and asks the host to switch
	 * to the current device slot; listener must be set.
	 */
	public void selectMasterAccount() {
		AppState.videoMappingConfig.master_video_account = AppState.cloudStore.account.deviceName;
		listener.switchDeviceData(AppState.idCurrDevice);
	}


	/**
	 * Checkable copy of one zone for the dialog; checked starts from isZoneAssigned and reaches
	 * the mappings only through OK or Clear.
	 */
	public class ZoneEntry {
		public ZoneEntry(String title, int zoneId, String zoneType, Boolean checked) {
			this.title = title;
			this.zoneId = zoneId;
			this.zoneType = zoneType;
			this.checked = checked;
		}
		private String title;
		private Boolean checked;
		private int zoneId;
		private String zoneType;

		String getTitle() {
			return title;
		}

		int getZoneId() {
			return zoneId;
		}

		String getZoneType() {
			return zoneType;
		}

		Boolean getChecked() {
			return checked;
		}
		
		void setChecked(Boolean checked) {
			this.checked = checked;
		}

	}
	
	
	/**
	 * Draws the zone dialog's rows from the entries list shared with the button handlers; getItem
	 * returns null and getItemId 0.
	 */
	private class ZoneAdapter extends BaseAdapter {
		
		private Context context;
		private Marker callback;
		
		private ArrayList<ZoneEntry> entries;

		ZoneAdapter(ArrayList<ZoneEntry> entries, Context context, Marker marker) {
			this.entries = entries;
			this.context = context;
			this.callback = marker;
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = Objects.requireNonNull(vi).inflate(R.layout.zones_check_item, null);
			}
			((TextView) v.findViewById(R.id.zoneTitle)).setText(entries.get(position).getTitle());
			((TextView) v.findViewById(R.id.zoneType)).setText(entries.get(position).getZoneType().equals("RF")  ? R.string.rfSensor : R.string.wiredZone);
			CheckBox cb = v.findViewById(R.id.chkbox);
			// The box is set from the entry each time, so a recycled view shows the right state;
			// checked must not be null, as it is unboxed here.
			cb.setChecked(entries.get(position).getChecked());
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Flips the entry rather than reading the box; entry and box stay in step
					// because each click toggles both.
					entries.get(position).setChecked(!entries.get(position).getChecked());
				}
			});

			return v;
		}
		
	}
	
	/**
	 * Adds or removes the link between a zone and a device channel. Only the first matching
	 * mapping is touched: with checked false it is removed, with checked true it is kept as is.
	 */
	void updateZoneMapping (boolean checked, Integer zoneId, String zType, String dev, String subdevice) {
		boolean existing = false;
		for (ZoneVideoMapping item  : AppState.videoMappingConfig.zone_video_mapping_array) {
			if (zoneId.equals(item.zone_id) &&
					zType.equals(item.zone_type) &&
					dev.equals(item.video_device_sn) &&
					String.valueOf(item.video_channel_id).equals(subdevice)
			) {
				if (checked == false) {
					// The loop breaks right after removing, so the for-each never steps on after
					// the list has changed.
					AppState.videoMappingConfig.zone_video_mapping_array.remove(item);
				}
				existing = true;
				break;
			}
		}
		// A new link parses the channel text, so subdevice must be numeric; "3" stores
		// video_channel_id 3.
		if (existing == false && checked == true) {
			ZoneVideoMapping newMap = new ZoneVideoMapping();
			newMap.video_device_sn = dev;
			newMap.video_channel_id = Integer.parseInt(subdevice);
			newMap.zone_id = zoneId;
			newMap.zone_type = zType;
			
			AppState.videoMappingConfig.zone_video_mapping_array.add(newMap);
		}
	}

}
