/*
 * Turns Android GATT callbacks into queue progress and "command done" broadcasts for each device
 * connection. Most handlers check that the head command of the connection's queue has the expected
 * type. On success they poll it, broadcast a Bundle of results and call processCommandQueue; on a
 * bad status or a mismatched command they set error_code and call onConnectFailed instead.
 * Characteristic reads, writes and change notifications are forwarded to the abstract
 * dispatchCharacteristicEvent. The outgoing read, write and notification methods report a failure
 * only when the GATT call refuses to start. Shared state is the per-connection command queue, its
 * serializable lists and the uuid cache that putCommand consults.
 */
package io.nold.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Bundle;
import android.text.TextUtils;

import io.nold.keychain.helpers.AppUtils;
import io.nold.log.LogHelper;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Handles Android BLE events and broadcasts the results of the queued commands.
 */
public abstract class BleEventHandler extends BleManager {

	/**
	 * Descriptor uuid that setIndicator passes to the write-descriptor command it queues after
	 * changing notification state locally.
	 */
	public static final String CLIENT_CHARACTERISTIC_CONFIG = toBaseUuid(0x2902);

	/**
	 * Maps a characteristic uuid to a service uuid; putCommand looks every command up here by its
	 * characteristic uuid. The capacity of 20 only sizes the map initially.
	 */
	protected final HashMap<String, String> cache = new HashMap<>(20);

	/**
	 * Keeps a newest-first history capped at 10 entries. Example: a list already holding 10 values
	 * loses its last one, the new value goes to index 0, and the size stays 10.
	 */
	protected <E> LinkedList<E> prepend(LinkedList<E> items, E item) {
		return prependWithLimit(items, item, 10);
	}

	/**
	 * The returned list must be stored back by the caller, because a new list is created when none
	 * was passed in.
	 */
	protected <E> LinkedList<E> prependWithLimit(LinkedList<E> items, E item, int limit) {
		// A null list means no history has been stored yet, so a fresh list is started.
		if (items == null) {
			items = new LinkedList<>();
		}
		// The check uses >= so that after addFirst the size is at most limit. The limit must be at
		// least 1: with 0 the loop keeps removing until the empty list throws
		// NoSuchElementException.
		while (items.size() >= limit) {
			items.removeLast();
		}
		items.addFirst(item);
		return items;
	}

	@Override
	protected synchronized void putCommand(int location, BleCommand command, boolean tryConfirm) {
		// Fills in the service uuid from the cache before queuing. If the characteristic uuid is
		// empty or not cached, getCachedValue returns null and that null is what gets passed to
		// setServiceUuid.
		String cachedValue = getCachedValue(command.getCharacteristicUuid());
		command.setServiceUuid(cachedValue);
		super.putCommand(location, command, tryConfirm);
	}

	@Override
	protected synchronized void onDeviceFound(BluetoothDevice device, int rssi) {
		// The superclass handles the scan result first; only afterwards is a pending action for
		// this address cancelled.
		super.onDeviceFound(device, rssi);
		if (device != null) {
			String deviceAddress = device.getAddress();
			if (!TextUtils.isEmpty(deviceAddress)) {
				DeviceConnection deviceConnection = getOrCreateConnection(deviceAddress);
				if (deviceConnection != null) {
					BleCommand command = deviceConnection.peekCommand();
					// The pending action is cancelled only when the head command of this address's
					// queue has command type 51.
					if (command != null && command.getCommandType() == 51) {
						cancelPendingCallback(device, rssi, deviceConnection, command);
					}
				}
			}
		}
	}

	protected void cancelPendingCallback(BluetoothDevice device, int rssi, DeviceConnection deviceConnection, BleCommand command) {
		// Looks up the runnable scheduled for the device's address, removes it from the handler so
		// it never runs, and then drops its map entry.
		if  (pendingActions != null) {
			Runnable runnable = pendingActions.get(device.getAddress());
			handler.removeCallbacks(runnable);
			pendingActions.remove(device.getAddress());
		}
	}

	@Override
	protected synchronized void onCommandCompleted(KeyId device, DeviceConnection connection, int batchType) {
		// Pops the head command without checking its type and broadcasts an empty Bundle. The next
		// command is started only after the broadcast has been sent.
		Bundle data = new Bundle();
		connection.pollCommand();
		sendBroadcast("io.nold.blelayer.action_command_done", data);
		connection.processCommandQueue();
	}

	/**
	 * Event codes passed by this class are 13 for a change notification, 11 for a read and 12 for
	 * a write. Change notifications carry no status of their own, so GATT_SUCCESS is passed for
	 * them.
	 */
	protected abstract void dispatchCharacteristicEvent(KeyId device, DeviceConnection connection, int batchType,
	                                                    int event, BluetoothGatt bluetoothGatt,
	                                                    BluetoothGattCharacteristic characteristic, String service,
	                                                    String uuid, int status);

	@Override
	protected synchronized void handleReliableWriteCompleted(KeyId device, DeviceConnection connection, int batchType,
	                                                            BluetoothGatt bluetoothGatt, int status) {
		Bundle data = new Bundle();
		data.putInt("gatt_status", status);
		connection.peekCommand();
		// Unlike the other handlers, this one does not check the command type. Any head command is
		// popped on success.
		if (status == BluetoothGatt.GATT_SUCCESS) {
			connection.pollCommand();
			sendBroadcast("io.nold.blelayer.action_command_done", data);
			connection.processCommandQueue();
		}
		else {
			data.putString("error_code", "gatt_error");
			onConnectFailed(device, getBatchTypeFor(device), connection, data);
		}
	}

	@Override
	protected synchronized void handleMtuChanged(KeyId device, DeviceConnection connection, int batchType,
	                                                BluetoothGatt bluetoothGatt, int mtu, int status) {
		Bundle data = new Bundle();
		data.putInt("gatt_status", status);
		BleCommand bleCommand = connection.peekCommand();
		// The head command must be type 22. Any other command, or an empty queue, is reported as
		// wrong_command_handler even when the status is success.
		if (bleCommand != null && bleCommand.isCommandType(22)) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				data.putInt("mtu", mtu);
				connection.pollCommand();
				sendBroadcast("io.nold.blelayer.action_command_done", data);
				connection.processCommandQueue();
			}
			else {
				data.putString("error_code", "gatt_error");
				onConnectFailed(device, getBatchTypeFor(device), connection, data);
			}
		}
		else {
			data.putString("error_code", "wrong_command_handler");
			onConnectFailed(device, getBatchTypeFor(device), connection, data);
		}
	}

	@Override
	protected synchronized void handleReadRemoteRssi(KeyId device, DeviceConnection connection, int batchType,
	                                                    BluetoothGatt bluetoothGatt, int rssi, long timestamp,
	                                                    long elapsedRealtime, long elapsedRealtimeNanos, int status) {
		Bundle data = new Bundle();
		data.putInt("gatt_status", status);
		BleCommand bleCommand = connection.peekCommand();
		// A remote RSSI result is accepted only while a type 21 command is at the head of the
		// queue.
		if (bleCommand != null && bleCommand.isCommandType(21)) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				data.putInt("rssi", rssi);
				data.putLong("timestamp", timestamp);
				data.putLong("elapsed_reatime", elapsedRealtime);
				data.putLong("elapsed_reatime_nanos", elapsedRealtimeNanos);
				// Two parallel histories are stored on the connection, under rssi_stack and
				// timestamp_stack. Both are prepended in the same step, so index i in each refers
				// to the same reading. Example: after 11 successful readings, indexes 0 to 9 hold
				// readings 11 down to 2.
				LinkedList<Integer> rssiStack = prepend(connection.<Integer>getSerializableList("rssi_stack"), rssi);
				connection.<Integer>setSerializable("rssi_stack", rssiStack);
				LinkedList<Long> objects = prepend(connection.<Long>getSerializableList("timestamp_stack"), timestamp);
				connection.<Long>setSerializable("timestamp_stack", objects);
				// Logs both histories, newest first. Each timestamp is logged twice, once raw and
				// once formatted through AppUtils.
				for (int i = 0; i < rssiStack.size(); i++) {
					LogHelper.logInfo(getClass(), "rssiStack[%d]: %d", i, rssiStack.get(i));
				}
				for (int i = 0; i < objects.size(); i++) {
					LogHelper.logInfo(getClass(), "timestampStack[%d]: %d", i, objects.get(i));
					LogHelper.logInfo(getClass(), "timestampStack[%d]: %s", i,
							AppUtils.formatDateTime(objects.get(i)));
				}
				// The command is popped only after both histories have been saved.
				connection.pollCommand();
				sendBroadcast("io.nold.blelayer.action_command_done", data);
				connection.processCommandQueue();
			}
			else {
				data.putString("error_code", "gatt_error");
				onConnectFailed(device, getBatchTypeFor(device), connection, data);
			}
		}
		else {
			data.putString("error_code", "wrong_command_handler");
			onConnectFailed(device, getBatchTypeFor(device), connection, data);
		}
	}

	@Override
	protected synchronized void handleCharacteristicChanged(KeyId device, DeviceConnection connection, int batchType,
	                                                            BluetoothGatt bluetoothGatt,
	                                                            BluetoothGattCharacteristic characteristic) {
		// The connection's stored gatt is refreshed from each callback before dispatching.
		connection.setGatt(bluetoothGatt);
		String charUuid = characteristic.getUuid().toString();
		// The service uuid comes from the characteristic's parent service, so the subclass
		// receives both uuids as strings.
		String service = characteristic.getService().getUuid().toString();
		dispatchCharacteristicEvent(device, connection, batchType, 13,
				bluetoothGatt, characteristic, service, charUuid, BluetoothGatt.GATT_SUCCESS);
	}

	@Override
	protected synchronized void handleCharacteristicRead(KeyId device, DeviceConnection connection, int batchType,
	                                                        BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
		// Read results are not checked against the queue here; the subclass receives the raw
		// status and decides what to do with it.
		connection.setGatt(bluetoothGatt);
		String charUuid = characteristic.getUuid().toString();
		String service = characteristic.getService().getUuid().toString();
		dispatchCharacteristicEvent(device, connection, batchType, 11, bluetoothGatt,
				characteristic, service, charUuid, status);
	}

	@Override
	protected synchronized void handleDescriptorRead(KeyId device, DeviceConnection connection, int batchType,
	                                                    BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
		Bundle data = new Bundle();
		data.putInt("gatt_status", status);
		BleCommand command = connection.peekCommand();
		// A descriptor read result is accepted only while a type 31 command is at the head of the
		// queue.
		if (command != null && command.isCommandType(31)) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// The descriptor's current value is returned to listeners under byte_array.
				data.putByteArray("byte_array", descriptor.getValue());
				connection.pollCommand();
				sendBroadcast("io.nold.blelayer.action_command_done", data);
				connection.processCommandQueue();
			}
			else {
				data.putString("error_code", "gatt_error");
				onConnectFailed(device, getBatchTypeFor(device), connection, data);
			}
		}
		else {
			data.putString("error_code", "wrong_command_handler");
			onConnectFailed(device, getBatchTypeFor(device), connection, data);
		}
	}

	@Override
	protected void onWait(KeyId device, DeviceConnection connection, int batchType, Bundle data) {
		BleCommand command = connection.peekCommand();
		if (command != null) {
			int commandType = command.getCommandType();
			String deviceAddress = device.getDeviceAddress();
			data.putInt("batch_type", batchType);
			data.putString("device_address", deviceAddress);
			data.putParcelable("key_id", device);
			data.putInt("command_type", commandType);
			sendBroadcast("io.nold.blelayer.action_command_done", data);
		}
		else {
			LogHelper.logDebug(getClass(), "no command in queue!! (onWaiting)");
			connection.processCommandQueue();
		}
	}

	@Override
	protected synchronized void handleServicesDiscovered(KeyId device, DeviceConnection connection, int batchType,
	                                                        Bundle data, BluetoothGatt bluetoothGatt, int status) {
		LogHelper.logInfo(getClass(), "onServicesDiscoverDone deviceAddress: %s, status: %s, bluetoothGatt: %s",
				device.getDeviceAddress(),
				gattStatusName(status),
				bluetoothGatt != null ? "has" : "none");

		// The gatt is stored before the type check, so it is updated even when a failure is
		// reported.
		connection.setGatt(bluetoothGatt);

		BleCommand command = connection.peekCommand();
		data.putInt("batch_type", batchType);
		data.putInt("gatt_status", status);
		// On success the type 2 command is announced but not polled; it remains at the head of the
		// queue.
		if (command != null && command.isCommandType(2)) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				data.putInt("command_type", command.getCommandType());
				sendBroadcast("io.nold.blelayer.action_command_done", data);
			}
			else {
				data.putString("error_code", "gatt_error");
				onConnectFailed(device, getBatchTypeFor(device), connection, data);
			}
		}
		else {
			data.putString("error_code", "wrong_command_handler");
			onConnectFailed(device, getBatchTypeFor(device), connection, data);
		}
	}

	@Override
	protected synchronized void onConnectionStateChanged(KeyId device, DeviceConnection connection, int batchType,
	                                                    Bundle data, BluetoothGatt bluetoothGatt, int status, int newState) {
		LogHelper.logInfo(getClass(), "onConnected deviceAddress: %s, status: %s, newState: %s, gatt %s",
				device.getDeviceAddress(),
				gattStatusName(status),
				connectionStateName(newState),
				bluetoothGatt != null ? "has" : "none");
		connection.setGatt(bluetoothGatt);
		// The scheduled stop-connect runnable is removed first, so it cannot run after this state
		// change has been received.
		handler.removeCallbacks(connection.getStopConnectRunnable());

		BleCommand command = connection.peekCommand();
		data.putInt("gatt_status", status);

		// When the head command is not type 1, or the queue is empty, nothing is broadcast and no
		// failure is reported. On success the command is announced but stays queued.
		if (command != null && command.isCommandType(1)) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				connection.setGatt(bluetoothGatt);
				data.putInt("command_type", command.getCommandType());
				sendBroadcast("io.nold.blelayer.action_command_done", data);
			}
			else {
				data.putString("error_code", "connecting_failed");
				onConnectFailed(device, getBatchTypeFor(device), connection, data);
			}
		}
	}

	@Override
	protected synchronized void readCharacteristic(String deviceAddress, String service, String characteristic,
	                                                     BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristicObj) {
		// readCharacteristic returning false means the read was not started. A started read
		// reports back through handleCharacteristicRead.
		boolean successfully = bluetoothGatt.readCharacteristic(characteristicObj);
		if (!successfully) {
			LogHelper.logInfo(getClass(), "readCharacteristic was unsuccessfully");
			Bundle params = new Bundle();
			params.putString("error_code", "reading_characteristic_failed");
			DeviceConnection deviceConnection = getOrCreateConnection(deviceAddress);
			KeyId deviceKeyId = deviceConnection.getDeviceInfo(deviceAddress);
			onConnectFailed(deviceKeyId, getBatchType(deviceAddress), getOrCreateConnection(deviceAddress), params);
		}
	}

	@Override
	protected void readDescriptor(String deviceAddress, String service, String characteristic, String descriptor,
	                                    BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptorObj) {
		// A false return means the read never started, so no onDescriptorRead-style callback will
		// follow and the failure has to be reported here.
		boolean successfully = bluetoothGatt.readDescriptor(descriptorObj);
		if (!successfully) {
			LogHelper.logInfo(getClass(), "readDescriptor was unsuccessfully");
			Bundle params = new Bundle();
			params.putString("error_code", "reading_descriptor_failed");
			DeviceConnection deviceConnection = getOrCreateConnection(deviceAddress);
			KeyId deviceKeyId = deviceConnection.getDeviceInfo(deviceAddress);
			onConnectFailed(deviceKeyId, getBatchType(deviceAddress), getOrCreateConnection(deviceAddress), params);
		}
	}

	@Override
	protected synchronized void writeDescriptor(String deviceAddress, String service, String characteristic,
	                                                   String descriptor, BluetoothGatt bluetoothGatt,
	                                                   BluetoothGattDescriptor descriptorObj, Bundle params) {
		// The KeyId is resolved before the write, so it is available on the failure path.
		DeviceConnection deviceConnection = getOrCreateConnection(deviceAddress);
		KeyId deviceKeyId = deviceConnection.getDeviceInfo(deviceAddress);
		byte[] byteArray = params.getByteArray("byte_array");
		// The value to write is taken from the byte_array entry in params and set on the
		// descriptor before the write is started. The outcome arrives in onDescriptorWritten.
		descriptorObj.setValue(byteArray);
		boolean successfully = bluetoothGatt.writeDescriptor(descriptorObj);
		if (!successfully) {
			LogHelper.logInfo(getClass(), "writeDescriptor was unsuccessfully");
			// The error code is added to the caller's own params Bundle, which then goes to
			// onConnectFailed.
			params.putString("error_code", "writing_descriptor_failed");
			onConnectFailed(deviceKeyId, getBatchType(deviceAddress), deviceConnection, params);
		}
		else {
			LogHelper.logInfo(getClass(), "writeDescriptor successfully run");
		}
	}

	@Override
	protected synchronized void onCharacteristicWritten(KeyId device, DeviceConnection connection, int batchType,
	                                                          BluetoothGatt bluetoothGatt,
	                                                          BluetoothGattCharacteristic characteristicObj, int status) {
		// As with reads, writes are not matched against the queue here; the subclass receives the
		// status.
		connection.setGatt(bluetoothGatt);
		String charUuid = characteristicObj.getUuid().toString();
		String service = characteristicObj.getService().getUuid().toString();
		dispatchCharacteristicEvent(device, connection, batchType, 12, bluetoothGatt,
				characteristicObj, service, charUuid, status);
	}

	@Override
	protected synchronized void onDescriptorWritten(KeyId device, DeviceConnection connection, int batchType,
	                                                      BluetoothGatt bluetoothGatt,
	                                                      BluetoothGattDescriptor descriptor, int status) {
		LogHelper.logInfo(getClass(), "onDescriptorWriteDone");
		BleCommand command = connection.peekCommand();
		Bundle params;
		// The command's own params Bundle is reused, so the broadcast carries its inputs (for
		// example the byte_array set by setIndicator) together with gatt_status. That status is
		// written into the command's Bundle itself.
		if (command != null && command.getParams() != null) {
			params = command.getParams();
		}
		else {
			params = new Bundle();
		}
		params.putInt("gatt_status", status);
		// The write is accepted only while a type 32 command is at the head of the queue.
		if (command != null && command.isCommandType(32)) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				connection.pollCommand();
				sendBroadcast("io.nold.blelayer.action_command_done", params);
				connection.processCommandQueue();
			}
			else {
				params.putString("error_code", "gatt_error");
				onConnectFailed(device, getBatchTypeFor(device), connection, params);
			}
		}
		else {
			params.putString("error_code", "wrong_command_handler");
			onConnectFailed(device, getBatchTypeFor(device), connection, params);
		}
	}

	@Override
	protected void onWaitForAppear(KeyId deviceInfo, DeviceConnection connection, int batchType, Bundle params) {
		BleCommand command = connection.peekCommand();
		if (command != null) {
			long maxScanningDuration = command.getLong("max_scanning_duration");
			String uuid = command.getString("ble_address");
			int commandType = command.getCommandType();
			String deviceAddress = deviceInfo.getDeviceAddress();
			BleCommand nextCommand = connection.peekSecondCommand();
			if (nextCommand != null && nextCommand.isBatchType(batchType)) {
			}
			params.putInt("batch_type", batchType);
			params.putString("device_address", deviceAddress);
			params.putParcelable("key_id", deviceInfo);
			params.putInt("command_type", commandType);
			sendBroadcast("io.nold.blelayer.action_command_done", params);

			// A BleException from startScan is only printed. No failure is reported and the queue
			// is not advanced.
			try {
				LogHelper.logInfo(getClass(), "does this work? startScan3 " + uuid);
				startScan(1,
						maxScanningDuration,
						command,
						0,
						new UuidPair[]{new UuidPair(null, uuid)});
			}
			catch (BleException e) {
				e.printStackTrace();
			}

		}
		else {
			// With an empty queue, processing is simply restarted.
			connection.processCommandQueue();
		}
	}

	@Override
	protected synchronized void onDisconnected(KeyId device, DeviceConnection connection, int batchType, Bundle data,
	                                              BluetoothGatt bluetoothGatt, int status, int newState) {
		LogHelper.logInfo(getClass(), "onDisconnected deviceAddress: %s, status: %s, newState: %s, bluetoothGatt: %s",
				device.getDeviceAddress(),
				gattStatusName(status),
				connectionStateName(newState),
				bluetoothGatt != null ? "has" : "none");

		connection.setGatt(bluetoothGatt);

		BleCommand command = connection.peekCommand();
		data.putInt("gatt_status", status);

		// command_type is added whenever a command exists, so failure broadcasts include it too.
		if (command != null) {
			data.putInt("command_type", command.getCommandType());
		}
		// An empty queue is accepted as well as a type 3 command, so a disconnect that no queued
		// command asked for still gets cleanup.
		if (command == null || command.isCommandType(3)) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// On success the connection is removed before the gatt is closed and the broadcast
				// is sent. processCommandQueue is then called on the removed connection object.
				connection.pollCommand();
				removeConnection(connection);
				if (bluetoothGatt != null) {
					bluetoothGatt.close();
				}
				sendBroadcast("io.nold.blelayer.action_command_done", data);
				connection.processCommandQueue();
			}
			else {
				data.putString("error_code", "gatt_error");
				onConnectFailed(device, getBatchTypeFor(device), connection, data);
			}
		}
		else {
			data.putString("error_code", "wrong_command_handler");
			onConnectFailed(device, getBatchTypeFor(device), connection, data);
		}
	}

	@Override
	protected synchronized void setIndicator(String deviceAddress, String service, String characteristic,
	                                               BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristicObj,
	                                               Bundle params) {
		// Notifications are enabled when params has no enable entry.
		boolean enable = params.getBoolean("enable", true);
		DeviceConnection deviceConnection = getOrCreateConnection(deviceAddress);
		KeyId deviceKeyId;
		BleCommand command = deviceConnection.peekCommand();
		// The KeyId comes from the head command when one exists; otherwise one is built from the
		// address with an empty second argument.
		if (command != null) {
			deviceKeyId = command.getDevice();
		}
		else {
			deviceKeyId = new KeyId(deviceAddress, "");
		}
		// This call only changes local notification state. The descriptor write that follows is
		// queued separately.
		boolean successfully = bluetoothGatt.setCharacteristicNotification(characteristicObj, enable);
		if (!successfully) {
			LogHelper.logInfo(getClass(), "setCharacteristicNotification was unsuccessfully to set %b", enable);
			params.putString("error_code", "set_indicator_failed");
			onConnectFailed(deviceKeyId, getBatchType(deviceAddress), deviceConnection, params);
		}
		else {
			for (BluetoothGattDescriptor desc : characteristicObj.getDescriptors()) {
				LogHelper.logInfo(getClass(), "desc: " + desc.getUuid());
			}
			// The set-indicator command is popped and a write-descriptor command with the same
			// batch type is queued in front. Its byte_array holds ENABLE_NOTIFICATION_VALUE when
			// enable is true, and the two bytes 0x00 0x00 when it is false.
			BleCommand cmd = deviceConnection.pollCommand();
			params.putByteArray("byte_array",
					enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
							new byte[]{0x00, 0x00});

			// write the notification value to the client characteristic configuration descriptor next
			cmd = BleCommand.createWriteDescriptor(deviceKeyId, cmd.getBatchType(),
					service, characteristic, CLIENT_CHARACTERISTIC_CONFIG, params);
			// putCommandFirst makes the descriptor write the next command processed, ahead of
			// anything already queued.
			putCommandFirst(cmd, true);
			deviceConnection.processCommandQueue();
		}
	}

	@Override
	protected void onSendData(KeyId device, DeviceConnection connection, int batchType, Bundle data) {
		// Pops the head command without checking its type, announces the given data, and continues
		// the queue.
		connection.pollCommand();
		sendBroadcast("io.nold.blelayer.action_command_done", data);
		connection.processCommandQueue();
	}


	public String getCachedValue(String key) {
		// Returns null for a null or empty key and for a uuid that is not in the map.
		if (!TextUtils.isEmpty(key) && cache != null) {
			return cache.get(key);
		}
		return null;
	}

	/**
	 * Drops the connection from the list, so the next getOrCreateConnection for its address starts
	 * a fresh one.
	 */
	protected void removeConnection(DeviceConnection connection) {
		// Matches by the DeviceConnection object itself, not by its address.
		connections.remove(connection);
	}
}
