/*
 * Runs a firmware update for the current key from stored zip packages and shows its progress. Two
 * options menu items each upload one stored package through DfuServiceInitiator and the app's
 * DfuService, and they first mark that package "started" in settings. The download button and the
 * dfu-mode menu item instead ask the main activity to start DFU for the key. The progress listener
 * is registered only between onResume and onPause and drives the progress bar. On each completion
 * it marks one started package "loaded". Once every stored package is loaded, it cancels the DFU
 * notification, reports success and asks the main activity to reset the PUK; otherwise it calls
 * startDfu again. The settings flags "started" plus path and "loaded" plus path are the state
 * shared by the menu handlers and the listener.
 */
package io.nold.keychain.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import io.nold.ble.KeyId;
import io.nold.ble2.NoldBleController;
import io.nold.dfu.DfuService;
import io.nold.keychain.R;
import io.nold.keychain.helpers.AppUtils;
import io.nold.log.LogHelper;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuFragment extends BaseKeychainFragment implements View.OnClickListener {


    /**
     * Bound in onCreateView and given its click listener only in onViewStateRestored, so taps
     * reach onClick only after the view state has been restored.
     */
    private TextView downloadButton;
    /**
     * Indeterminate while DFU is being requested, switched to a percentage by onProgressChanged,
     * and set to 100 once every package is loaded.
     */
    private ProgressBar progressBar;

    /**
     * Gets DFU service callbacks only while the fragment is resumed. Most callbacks only log;
     * completion advances the package flags, while abort and error only cancel the notification.
     */
    private final DfuProgressListener dfuListener = new DfuProgressListenerAdapter() {

        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            LogHelper.logDebug(DeviceSettingsFragment.class, "onDeviceConnecting");

        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            LogHelper.logDebug(DeviceSettingsFragment.class, "onDeviceDisconnecting");

        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            LogHelper.logDebug(DeviceSettingsFragment.class, "onDfuProcessStarting");

        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            LogHelper.logDebug(DeviceSettingsFragment.class, "onEnablingDfuMode");

        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent,
                                      final float speed, final float avgSpeed, final int currentPart,
                                      final int partsTotal) {
            LogHelper.logDebug(DeviceSettingsFragment.class, "onProgressChanged %d", percent);
            // The first progress event turns the spinner started by startDfu into a determinate
            // bar. Percent goes straight into setProgress, so the bar fills only when its maximum
            // is 100.
            progressBar.setIndeterminate(false);
            progressBar.setProgress(percent);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            LogHelper.logDebug(DeviceSettingsFragment.class, "onFirmwareValidating");

        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {

            LogHelper.logDebug(DeviceSettingsFragment.class, "onDfuCompleted");
            // Looks the packages up by the fragment's own deviceAddress, not by the deviceAddress
            // argument this callback receives.
            String[] zipsArray = getSettings().getZipsPaths(DfuFragment.this.deviceAddress);
            int i = 0;
            boolean allzips = true;
            // Marks the first started but not yet loaded package as loaded
            for (i = 0; i < zipsArray.length; i++) {
                final String item = zipsArray[i];
                final boolean started = getSettings().getBoolean("started" + item, false);
                final boolean loaded = getSettings().getBoolean("loaded" + item, false);
                LogHelper.logInfo(DfuFragment.class, "get started %b", started);
                LogHelper.logInfo(DfuFragment.class, "get loaded %b", loaded);
                // At most one package is marked per completion event, because of the break.
                if (started && !loaded) {
                    getSettings().putBoolean("loaded" + item, true);
                    LogHelper.logInfo(DfuFragment.class, "set loaded %b", true);
                    break;
                }
            }
            // allzips ends true only if every path is loaded: it is reset at each step, and the
            // loop breaks on the first unloaded path. With no stored paths the loop never runs, so
            // allzips keeps its initial true. Example: with paths a and b, a loaded and b not, the
            // loop sets true at a, then sets false at b and breaks, so startDfu runs.
            for (i = 0; i < zipsArray.length; i++) {
                allzips = false;
                final String item = zipsArray[i];
                final boolean loaded = getSettings().getBoolean("loaded" + item, false);
                LogHelper.logInfo(DfuFragment.class, "get loaded %b", loaded);
                if (!loaded) {
                    allzips = false;
                    break;
                } else {
                    allzips = true;
                }
            }

            if (allzips) {
                // Runs 200 ms later on a Handler bound to the calling thread's looper.
                // The DFU notification is cancelled the same way on completion, abort and error.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        NotificationManager mNotificationManager = (NotificationManager) getApp().getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotificationManager.cancel(DfuService.NOTIFICATION_ID);
                        progressBar.setProgress(100);
                        Toast.makeText(getApp(), "Firmware updated", Toast.LENGTH_SHORT).show();

                        // The key is rebuilt from getDeviceAddress() and the inherited accountId
                        // and relay, not taken from the keyId field. A failure in resetPuk is only
                        // printed.
                        KeyId keyId = new KeyId(getDeviceAddress(), accountId, relay);
                        try {
                            getMainActivity().resetPuk(keyId);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, 200);
            } else {
                // Some package is still not loaded, so DFU is requested for the key again, which
                // also disables the button and makes the bar indeterminate again.
                startDfu();
            }
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            LogHelper.logDebug(DeviceSettingsFragment.class, "onDfuAborted");


            // Same delayed cancel of the DFU notification as on completion. The progress bar and
            // button are left as they are.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    NotificationManager mNotificationManager = (NotificationManager) getApp().getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(DfuService.NOTIFICATION_ID);

                }
            }, 200);

        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType,
                            final String message) {
            LogHelper.logDebug(DeviceSettingsFragment.class, "onError");


            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    NotificationManager mNotificationManager = (NotificationManager) getApp().getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(DfuService.NOTIFICATION_ID);

                }
            }, 200);


        }

    };

    /**
     * Asks the main activity to open DFU for the current key and shows an indeterminate progress.
     */
    private void startDfu() {

            // The button stays disabled from here on; no code in this class enables it again. Any
            // exception from MainActivity.startDfu is printed, and then the button and bar are left
            // unchanged.
            try {

                getMainActivity().startDfu(keyId);

                downloadButton.setEnabled(false);
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(android.view.View.VISIBLE);

            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the listener, which writes to progressBar,
        // gets callbacks only while the fragment is in the foreground.
        DfuServiceListenerHelper.registerProgressListener(getActivity(), dfuListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        DfuServiceListenerHelper.unregisterProgressListener(getActivity(), dfuListener);
    }


    @Override
    public void onCommandFailed(Bundle extras, String address, int batchType, String deviceName, int commandType) {
        super.onCommandFailed(extras, address, batchType, deviceName, commandType);


    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the dfu menu; its items are handled in onOptionsItemSelected.
        inflater.inflate(R.menu.dfu, menu);
    }

    @Override
    protected void onScanTimeout(KeyId keyId) {
        super.onScanTimeout(keyId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // starter and path stay null unless a load-zip case sets them and breaks out of the
        // switch; every other case returns before reaching them.
        DfuServiceInitiator starter = null;
        String path = null;
        String realAddress = deviceAddress;
        switch (id) {
            // Sets "started" on the first stored path, the one it uploads, unless it is loaded
            // already, so onDfuCompleted can later mark it loaded. With no stored path there is
            // nothing to upload.
            case R.id.action_load_zip_0:
                String[] zipsArray = getSettings().getZipsPaths(deviceAddress);
                int i = 0;
                if (zipsArray.length < 1) {
                    return true;
                }

                for (i = 0; i < zipsArray.length; i++) {

                    final String zip = zipsArray[i];
                    final boolean loaded = getSettings().getBoolean("loaded" + zip, false);
                    LogHelper.logInfo(DfuFragment.class, "get loaded %b", loaded);
                    // Only index 0 can be marked. If it is already loaded, the loop never breaks
                    // and runs to the end, leaving i equal to the array length.
                    if (i == 0 && !loaded) {
                        getSettings().putBoolean("started" + zip, true);
                        LogHelper.logInfo(DfuFragment.class, "set started %b", true);
                        break;
                    }

                }
                // Only logs; the upload below still starts when its path is loaded already.
                if (i >= zipsArray.length) {
                    LogHelper.logInfo(getClass(), "zipsArray loaded");
                }


                path = zipsArray[0];
                // The upload targets the ID returned by NoldBleController.incrementHexId for
                // deviceAddress, while the device name later given to the initiator is the
                // unchanged deviceAddress.
                String nextAddress = NoldBleController.incrementHexId(deviceAddress);
                LogHelper.logDebug(getClass(), "tvUpload %s %s", deviceAddress, path);
                starter = new DfuServiceInitiator(nextAddress);
                realAddress = deviceAddress;
                break;
            case R.id.action_dfu_mode:
                try {
                    // Unlike startDfu, this only asks the main activity to start DFU and leaves
                    // the button and progress bar untouched; any exception is printed.
                    getMainActivity().startDfu(keyId);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            // Same marking as action_load_zip_0, but for the second stored path, which it
            // uploads; with fewer than two stored paths there is nothing to upload.
            case R.id.action_load_zip_1:
                zipsArray = getSettings().getZipsPaths(deviceAddress);
                if (zipsArray.length < 2) {
                    return true;
                }

                for (i = 0; i < zipsArray.length; i++) {

                    final String zip = zipsArray[i];
                    final boolean loaded = getSettings().getBoolean("loaded" + zip, false);
                    LogHelper.logInfo(DfuFragment.class, "get loaded %b", loaded);
                    // Mirrors the zip 0 loop for index 1; index 0 is read here but never marked.
                    if (i == 1 && !loaded) {
                        getSettings().putBoolean("started" + zip, true);
                        LogHelper.logInfo(DfuFragment.class, "set started %b", true);
                        break;
                    }

                }
                if (i >= zipsArray.length) {
                    LogHelper.logInfo(getClass(), "zipsArray loaded");
                }


                path = zipsArray[1];
                nextAddress = NoldBleController.incrementHexId(deviceAddress);
                LogHelper.logDebug(getClass(), "tvUpload %s %s", deviceAddress, path);
                starter = new DfuServiceInitiator(nextAddress);
                realAddress = deviceAddress;

                break;
            case R.id.action_set_iv:
                // Passes the stored IV for this device, or null when none is stored, to
                // bindKeyToDevice. An exception is printed, and the item still counts as handled.
                String lastIv = getSettings().getIv(deviceAddress, null);
                try {
                    LogHelper.logInfo(getClass(), "set iv onCommandDone");
                    getMainActivity().bindKeyToDevice(keyId, lastIv);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Reached only from the two load-zip cases, so starter and path are set by now. keepBond
        // asks the DFU library to keep the bond during the update.
        starter.setDeviceName(realAddress).setKeepBond(true);
        starter.setZip(path);
        // Starts the app's DfuService with the chosen zip path; its progress then arrives at
        // dfuListener while the fragment is resumed.
        starter.start(getActivity(), DfuService.class);
        return true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dfu, container, false);
        downloadButton = AppUtils.findView(view, R.id.tvDownloadAndInstall);
        progressBar = AppUtils.findView(view, R.id.pbInstall);
        return view;
    }

    @Override
    protected BaseKeychainFragment getSelf() {
        return this;
    }


    @Override
    public void onCommandDone(Bundle extras, String address, int batchType, String deviceName, int commandType, int rssi) {
        super.onCommandDone(extras, address, batchType, deviceName, commandType, rssi);
        LogHelper.logInfo(getClass(), "deviceAddress: %s; batchType: %d; commandType: %d", address, batchType, commandType);


    }

    @Override
    protected void onPukWritten(KeyId keyId) {
        // After the PUK is written, the current page is shown again from a fresh bundle filled by
        // saveState; a navigation failure is only printed.
        super.onPukWritten(keyId);
        Toast.makeText(getActivity(), "Puk writed", Toast.LENGTH_SHORT).show();
        try {
            Bundle data = new Bundle();
            saveState(data);
            getPageNavigator().showCurrentPage(data, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        downloadButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // The download button only requests DFU for the key through startDfu; it does not
            // upload a stored package itself.
            case R.id.tvDownloadAndInstall:
                startDfu();
                break;
        }
    }



}
