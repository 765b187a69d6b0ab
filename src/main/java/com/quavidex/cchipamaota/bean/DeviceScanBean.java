package com.quavidex.cchipamaota.bean;

import android.bluetooth.BluetoothDevice;

/**
 * A device shown in the device list. The signal strength and scan record are taken for the
 * scan's sake; the list reads the device, its name and its address.
 */
public class DeviceScanBean {
    private BluetoothDevice bluetoothDevice;

    public DeviceScanBean(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.bluetoothDevice = device;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public String getDeviceName() {
        return bluetoothDevice.getName();
    }

    public String getMacAddress() {
        return bluetoothDevice.getAddress();
    }
}
