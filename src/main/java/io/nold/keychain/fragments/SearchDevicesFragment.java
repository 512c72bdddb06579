package io.nold.keychain.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.nold.ble.KeyId;
import io.nold.keychain.R;
import io.nold.keychain.adapters.Device;
import io.nold.keychain.adapters.DeviceAdapter;
import io.nold.keychain.helpers.AppUtils;
import io.nold.keychain.helpers.DeviceDatabaseHelper;
import io.nold.keychain.services.TaskIntentService;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen that finds a new device. It scans while shown, asks every device found for its identity
 * and lists each relay of a Nold device as one row. A relay already stored on this phone is shown
 * as already added. Tapping a free relay goes on to SetDeviceNameFragment.
 */
public class SearchDevicesFragment extends BaseKeychainFragment {
    private final List<Device> devices = new ArrayList<>();
    private DeviceAdapter adapter;

    @Override
    protected BaseKeychainFragment getSelf() {
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search_devices, container, false);
        RecyclerView recyclerView = AppUtils.findView(rootView, R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new DeviceAdapter(getActivity(), devices, this);
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    /**
     * Each scan lasts 10 s and is started again whenever it stops while this screen is shown: an
     * identification stops the scan once its device appears, and other devices still need finding.
     */
    @Override
    public void onStart() {
        super.onStart();
        TaskIntentService.startScan(getApp(), 0, 10000L);
    }

    @Override
    public void onScanStopped(Bundle extras) {
        super.onScanStopped(extras);
        TaskIntentService.startScan(getApp(), 0, 10000L);
    }

    @Override
    public void onStop() {
        super.onStop();
        getDeviceManager().stopScan();
    }

    /**
     * The controller throttles these requests: one identification at a time, and each device at
     * most every 20 s.
     */
    @Override
    public void onDeviceFound(Bundle extras, String deviceAddress, int batchType, String deviceName, int rssi, int rssiAvg) {
        super.onDeviceFound(extras, deviceAddress, batchType, deviceName, rssi, rssiAvg);
        getDeviceManager().requestDeviceInfoByAddress(deviceAddress);
    }

    /**
     * Adds a row for relay 1 and relay 2, or only updates the signal of rows already listed.
     */
    @Override
    protected void onNoldDeviceFound(String deviceName, String deviceId, int modelNumber, int deviceRssi) {
        super.onNoldDeviceFound(deviceName, deviceId, modelNumber, deviceRssi);
        DeviceDatabaseHelper dbHelper = new DeviceDatabaseHelper(getActivity());
        for (int relay = 1; relay <= 2; relay++) {
            Bundle stored = dbHelper.getDevice(deviceId, relay);
            Device device = new Device(stored != null ? stored.getString("device_name") : deviceName, deviceId, relay, deviceRssi, stored == null);
            int index = devices.indexOf(device);
            if (index >= 0) {
                devices.get(index).setRssi(deviceRssi);
            } else {
                devices.add(device);
            }
        }
        dbHelper.close();
        adapter.notifyDataSetChanged();
    }

    /**
     * Called by the adapter when a free relay is tapped. The next screen gets the device address,
     * the relay and a key id for both.
     */
    public void proceedWithSelected() {
        Device device = adapter.getSelectedDevice();
        if (device == null) {
            return;
        }
        try {
            Bundle bundle = new Bundle();
            saveState(bundle);
            bundle.putString("device_address", device.getAddress());
            bundle.putInt("relay", device.getId());
            bundle.putParcelable("key_id", new KeyId(device.getAddress(), accountId, device.getId()));
            getPageNavigator().showClass(SetDeviceNameFragment.class, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
