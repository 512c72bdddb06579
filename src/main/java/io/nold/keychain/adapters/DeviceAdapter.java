/*
 * Shows a device list between a fixed header row and a footer row, with a single-choice selection
 * kept in one SingleSelector that all holders share. An adapter position is the list index plus
 * one because of the header, so every lookup subtracts one. Tapping an active row selects it,
 * broadcasts the new index locally and asks the search fragment to go on. setSelectedDevice picks
 * the first active device once, and getSelectedDevice reads the current choice back.
 */
package io.nold.keychain.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.MultiSelectorBindingHolder;
import com.bignerdranch.android.multiselector.SingleSelector;

import io.nold.keychain.App;
import io.nold.keychain.R;
import io.nold.keychain.fragments.SearchDevicesFragment;
import io.nold.keychain.helpers.AppUtils;
import io.nold.log.LogHelper;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter {

	private final Activity activity;
	private final SearchDevicesFragment controller;
	/**
	 * Held by reference, and getDevices returns this same list, so edits made through it show up
	 * here once the RecyclerView is notified.
	 */
	private List<Device> devices;

	/**
	 * setSelectable(true) in the constructor turns selection mode on; tapSelection only changes
	 * the selection while that mode is on.
	 */
	private MultiSelector selection = new SingleSelector();
	/**
	 * Set after setSelectedDevice has made its automatic pick and never cleared here, so later
	 * calls do nothing.
	 */
	private boolean selectionMade = false;

	public DeviceAdapter(Activity activity, List<Device> devices, SearchDevicesFragment controller) {
		this.activity = activity;
		this.controller = controller;
		this.devices = devices;
		selection.setSelectable(true);
	}

	/**
	 * The count is always the list size plus 2, so the footer sits at devices.size() + 1: with
	 * three devices the count is 5, position 4 is the footer and positions 1 to 3 are devices.
	 */
	private boolean isFooterPosition(int position) {
		// Does our position correspond to the "footer" ? (if there is one)
		return position != 0 && position == getItemCount() - 1;
	}

	private boolean isHeaderPosition(int position) {
		// Does our position correspond to the "header" ? (if there is one)
		return position == 0;
	}

	@Override
	public int getItemCount() {
		// one extra row each for the header and the footer
		return devices.size() + 2;
	}

	/**
	 * View types are 0 for the header, 1 for the footer and 2 for a device row; createHolder
	 * switches on the same numbers, so the two must change together.
	 */
	@Override
	public int getItemViewType(int position) {
		if (isHeaderPosition(position)) {
			return 0;
		}

		if (isFooterPosition(position)) {
			return 1;
		}

		return 2;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	/**
	 * Any view type other than 0 or 1 gets the device row layout.
	 */
	public MultiSelectorBindingHolder createHolder(ViewGroup root, int viewType) {
		if(viewType == 0) {
			View itemView = LayoutInflater.from(root.getContext()).inflate(R.layout.listitem_device_header, root, false);
			return new HeaderHolder(itemView);
		} else if(viewType == 1) {
			View itemView = LayoutInflater.from(root.getContext()).inflate(R.layout.listitem_device_footer, root, false);
			return new FooterHolder(itemView);
		} else {
			View itemView = LayoutInflater.from(root.getContext()).inflate(R.layout.listitem_device, root, false);
			return new DeviceHolder(itemView);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		bindHolder((MultiSelectorBindingHolder) viewHolder, position);
	}

	/**
	 * Only device rows are filled with data; header and footer holders keep their inflated
	 * content.
	 */
	public void bindHolder(MultiSelectorBindingHolder viewHolder, int position) {
		if(viewHolder instanceof DeviceHolder) {
			DeviceHolder holder = (DeviceHolder) viewHolder;

			// Position 1 maps to list index 0 because the header takes position 0.
			Device d = devices.get(position - 1);
			holder.root.setTag(d.getAddress());
			// An inactive device gets a holder whose taps are ignored by onClick.
			holder.setSelectable(d.isActive());
			// An inactive device shows its own name next to the already-added label, while an
			// active one shows the output label string in its place.
			String name = "";
			if(!d.isActive()) {
				name = d.getName();
			}
			// Id 1 shows the first relay block and hides the second; any other id shows the second
			// block. Each block has its own name, selection indicator and already-added views.
			if (d.getId() == 1) {
				holder.relayOne.setVisibility(View.VISIBLE);
				holder.relayTwo.setVisibility(View.GONE);
				if(!d.isActive()) {
					holder.alreadyAddedOne.setVisibility(View.VISIBLE);
					holder.selectIndicator.setVisibility(View.GONE);
				} else {
					holder.alreadyAddedOne.setVisibility(View.GONE);
					holder.selectIndicator.setVisibility(View.VISIBLE);
					name = AppUtils.getStringRes(activity, R.string.first_output, "First output");
				}
				holder.nameText.setText(name);
			} else {
				holder.relayOne.setVisibility(View.GONE);
				holder.relayTwo.setVisibility(View.VISIBLE);
				if(!d.isActive()) {
					holder.alreadyAddedTwo.setVisibility(View.VISIBLE);
					holder.selectIndicatorTwo.setVisibility(View.GONE);
				} else {
					holder.alreadyAddedTwo.setVisibility(View.GONE);
					holder.selectIndicatorTwo.setVisibility(View.VISIBLE);
					name =  AppUtils.getStringRes(activity, R.string.second_output, "First output");
				}
				holder.nameTextTwo.setText(name);
			}

			holder.serialText.setText("#" + AppUtils.normalizeMac(d.getAddress()));
			// Thresholds: -60 or above gives three bars, -74 to -61 gives two, and anything below
			// -74 gives one. For example, -70 fails the first test and passes the second, so it
			// gets two bars.
			int strength = d.getRssi();
			int resId = R.drawable.ic_signal_strength_1;
			if(strength >= -60) {
				resId = R.drawable.ic_signal_strength_3;
			} else if (strength >= -74) {
				resId = R.drawable.ic_signal_strength_2;
			}
			Object tag = holder.indicator.getTag();

			holder.indicator.setImageResource(resId);
			// The chosen drawable id is also stored as the indicator's tag.
			holder.indicator.setTag(resId);

		} else if(viewHolder instanceof FooterHolder) {
			FooterHolder holder = (FooterHolder) viewHolder;
		} else if(viewHolder instanceof HeaderHolder) {
			HeaderHolder holder = (HeaderHolder) viewHolder;
		}
	}

	/**
	 * Row holder tied to the shared selector. Its activated field holds whether the row may be
	 * chosen, as passed to setSelectable during binding, and onClick checks it before selecting.
	 */
	public class DeviceHolder extends MultiSelectorBindingHolder implements View.OnClickListener{
		public View root;
		public TextView nameText, nameTextTwo;
		public TextView serialText;
		public ImageView indicator;
		public View selectIndicator, selectIndicatorTwo;
		private ViewGroup relayOne, relayTwo;
		private boolean activated;
		public TextView alreadyAddedOne, alreadyAddedTwo;

		public DeviceHolder(View root) {
      super(root, selection);
      this.root = root;
			nameText = (TextView) AppUtils.findView(root, R.id.tvName);
			nameTextTwo = (TextView) AppUtils.findView(root, R.id.tvNameTwo);
			alreadyAddedOne = (TextView) AppUtils.findView(root, R.id.tvAlreadyAddedOne);
			alreadyAddedTwo = (TextView) AppUtils.findView(root, R.id.tvAlreadyAddedTwo);
			serialText = (TextView) AppUtils.findView(root, R.id.tvSerialNumber);
			indicator = (ImageView) AppUtils.findView(root, R.id.ivIndicator);
			selectIndicator = AppUtils.findView(root, R.id.vSelectIndicator);
			selectIndicatorTwo = AppUtils.findView(root, R.id.vSelectIndicatorTwo);
			relayOne = (ViewGroup) AppUtils.findView(root, R.id.relayOne);
			relayTwo = (ViewGroup) AppUtils.findView(root, R.id.relayTwo);
			root.setOnClickListener(this);
		}

		@Override
		public void setSelectable(boolean activated) {
			this.activated = activated;
		}

		/**
		 * The selector calls this when the row's selected state changes. Both indicators switch to
		 * the radio-on drawable when selected and to the search-activate drawable otherwise; only
		 * the one in the visible relay block is seen.
		 */
		@Override
		public void setActivated(boolean selected) {
			LogHelper.logDebug(DeviceAdapter.class, "setActivated");
			selectIndicator.setBackgroundResource(selected ? R.drawable.ic_icon_radio_on : R.drawable.ic_icon_search_activate);
       selectIndicatorTwo.setBackgroundResource(!selected ? R.drawable.ic_icon_search_activate : R.drawable.ic_icon_radio_on);
		}

		@Override
		public void onClick(View v) {
			LogHelper.logDebug(DeviceAdapter.class, "onClick holder");
			if(activated) {
        // tapSelection toggles this row in the single selector; a true result means the selection
        // was acted on.
        if(!selection.tapSelection(this)) {
					LogHelper.logDebug(DeviceAdapter.class, "tapSelection false");
				} else {
					LogHelper.logDebug(DeviceAdapter.class, "tapSelection true");
					Intent intent = new Intent("io.nold.keychain.action_selected_item_changed");
            // This broadcast's index extra is an int list index, as setSelectedDevice sends it: the
            // first selected adapter position less the header, or -1 when nothing is selected.
            int index = selection.getSelectedPositions().size() > 0 ? selection.getSelectedPositions().get(0) - 1 : -1;
            intent.putExtra("index", index);

            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);

            List<Integer> selected = selection.getSelectedPositions();
            // The controller is told to proceed only when a row is still selected after the tap.
            if(selected.size() > 0) {
              Device d = devices.get(selected.get(0) - 1);
              int id = d.getId();
              LogHelper.logDebug(DeviceAdapter.class, "tapSelection true relay " + id);
              controller.proceedWithSelected();
            }
					LogHelper.logDebug(DeviceAdapter.class, "tapSelection true " + (selection.getSelectedPositions().size() > 0 ? selection.getSelectedPositions().get(0) : -1.0 ));
				}
			} else {
				String message = AppUtils.getStringRes(DeviceAdapter.this.activity, R.string.toast_Already_added, "Searching devices toast");
			}

		}
	}

	/**
	 * Header and footer holders take the shared selector only because the base class constructor
	 * needs it; their selection hooks change nothing on screen.
	 */
	class FooterHolder extends MultiSelectorBindingHolder {

		public FooterHolder(View itemView) {
			super(itemView, selection);
		}

		@Override
		public void setSelectable(boolean selected) {

		}

		@Override
		public void setActivated(boolean selected) {
			LogHelper.logDebug(DeviceAdapter.class, "tapSelection setActivated " + selected);
		}
	}

	class HeaderHolder extends MultiSelectorBindingHolder {

		public HeaderHolder(View itemView) {
			super(itemView, selection);
		}

		@Override
		public void setSelectable(boolean selected) {

		}

		@Override
		public void setActivated(boolean selected) {
			LogHelper.logDebug(DeviceAdapter.class, "tapSelection setActivated2 " + selected);
		}
	}

	/**
	 * The pick depends only on the list: relay becomes the index of the first active device, or -1
	 * when none is active. For example, with the list [inactive, active, active] relay is 1,
	 * adapter position 2 is selected and index 1 is broadcast with the same action and extra that
	 * a tap sends. If no device is active, selectionMade stays false and a later call tries again.
	 */
	public void setSelectedDevice(int relay) {
		LogHelper.logDebug(DeviceAdapter.class, "tapSelection setSelectedDevice " + relay);
		if(!selectionMade) {
			relay = -1;
			for(int i = 0;  i < devices.size(); i++) {
				if(devices.get(i).isActive()) {
					relay = i;
					break;
				}
			}
			if(relay >= 0) {
				selection.setSelected(relay + 1, 0L, true);
				selectionMade = true;
				Intent intent = new Intent("io.nold.keychain.action_selected_item_changed");
				intent.putExtra("index", relay);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
			}
		}
	}

	public List<Device> getDevices() {
		return devices;
	}

	/**
	 * Returns the device at the first selected position minus the header, or null when nothing is
	 * selected. With a SingleSelector that is the one chosen row.
	 */
	public Device getSelectedDevice() {
		List<Integer> selectedDevice = selection.getSelectedPositions();
		if(selectedDevice.size() <= 0)
			return null;
		int relay = devices.get(selectedDevice.get(0) - 1).getId();

		LogHelper.logDebug(DeviceAdapter.class, "tapSelection setSelectedDevice " + relay);
		return devices.get(selectedDevice.get(0) - 1);
	}
}
