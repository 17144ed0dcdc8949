/*
 * Bluetooth Low Energy version of the ItonUart link, which turns GATT events into calls on an
 * ItonUartCallBack. itonInit fetches the adapter and must run before any search. Each
 * itonFindDevice overload picks a filter mode, and itonFind clears the list, starts an LE scan and
 * sets a timer that stops the scan after delay milliseconds and reports either the list or a
 * failure. itonConnectDevice opens a GATT connection, and the GATT callback starts service
 * discovery, reports status 2 or 0 and forwards characteristic values as itonRead and signal
 * strength as itonRssi. Writes, reads and notification setup look up the service and
 * characteristic on the current connection and do nothing if any part is missing.
 */
package com.lanmenex.sdk.BLEuart;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.lanmenex.sdk.UUID.ItonUuid;
import com.lanmenex.sdk.Uart.ItonUart;
import com.lanmenex.sdk.Uart.ItonUartCallBack;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 若是某个回调无回应，检车服务以及特征是否存在
 * 若有进行的操作未出现效果，先检测设备状态是否可操作
 */
public class ItonBLE extends ItonUart {
    private BluetoothAdapter itonAdapter;
    private BluetoothGatt itonGatt;
    private Context context;
    private ItonUartCallBack itonUartCallBack;
    /**
     * Selects the onLeScan filter: 1 any named device, 2 name contains itonName, 3 name contains
     * itonName and address contains deviceMac, 4 address contains deviceMac.
     */
    private int findSelect;
    private String itonName;
    private String deviceMac;
    /**
     * Filled by the scan callback and read by the timer task; it is the same list that
     * itonGetDevices returns.
     */
    protected ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    private Timer findTimer;
    private TimerTask findTask;
    /**
     * Scan window in milliseconds; the default of 2000 stops the scan and reports 2 s after
     * itonFind.
     */
    private long delay = 2000;
    /**
     * Holds 0 before any connection and is set to 2 or 0 by onConnectionStateChange.
     */
    protected int isConnected;

    @SuppressLint("NewApi")
    private BluetoothAdapter.LeScanCallback itonLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            // Devices without a name are skipped in every mode, including mode 4, which filters
            // only by address.
            if (bluetoothDevice.getName() != null) {
                switch (findSelect) {
                    case 1:
                        if (!devices.contains(bluetoothDevice)) {
                            devices.add(bluetoothDevice);
                        }
                        break;
                    case 2:
                        // contains is a substring test, so a filter of "AB" also matches a device
                        // named "XABY".
                        if (bluetoothDevice.getName().contains(itonName))
                            if (!devices.contains(bluetoothDevice)) {
                                devices.add(bluetoothDevice);
                            }
                        break;
                    case 3:
                        if (bluetoothDevice.getName().contains(itonName)
                                &&
                                bluetoothDevice.getAddress().contains(deviceMac)) {
                            if (!devices.contains(bluetoothDevice)) {
                                devices.add(bluetoothDevice);
                            }
                        }
                        break;
                    case 4:
                        if (bluetoothDevice.getAddress().contains(deviceMac)
                                && !devices.contains(bluetoothDevice)) {
                            devices.add(bluetoothDevice);
                        }
                        break;

                }
            }
        }
    };
    private BluetoothGattCallback itonBluetoothGattCallback = new BluetoothGattCallback() {
        @SuppressLint("InlinedApi")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // 进行服务发现，决定连接
                gatt.discoverServices();
                itonUartCallBack
                        .itonDeviceStatue(2);// 已连接
                isConnected = 2;

            }
            // 如果断开
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The closed gatt object stays in itonGatt; itonConnectDevice closes it again
                // before opening a new one.
                gatt.close();
                itonUartCallBack.itonDeviceStatue(0);// 已断开
                isConnected = 0;

            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                itonUartCallBack.itonFindServiceSuccess();
            } else {
                itonUartCallBack.itonFindServiceFailure();

            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Notifications reach here only after itonWirteNotification has enabled them for the
            // characteristic.
            itonUartCallBack.itonRead(characteristic.getValue(), characteristic
                    .getValue().length);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are dropped without any callback.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                itonUartCallBack.itonRead(characteristic.getValue(),
                        characteristic.getValue().length);

            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                itonUartCallBack.itonRssi(rssi);
            }
        }
    };

    @SuppressLint("NewApi")
    public ItonBLE(Context context, ItonUartCallBack itonUartCallBack) {
        super(context, itonUartCallBack);
        this.context = context;
        this.itonUartCallBack = itonUartCallBack;
    }

    @SuppressLint("NewApi")
    @Override
    public void itonInit() {
        // 获得BLE蓝牙适配器
        final BluetoothManager bluetoothManager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        // itonFind and the scan timer use this adapter, so calling them before itonInit fails on a
        // null adapter.
        itonAdapter = bluetoothManager.getAdapter();
        // 是否打开
        if (!itonAdapter.isEnabled()) {
            // enable only starts switching the adapter on; it may still be off when this method
            // returns.
            itonAdapter.enable();
        }

    }

    @Override
    public void itonFindTime(long delay) {
        super.itonFindTime(delay);
        // The new value takes effect at the next itonFind; a timer that is already running keeps
        // its old delay.
        this.delay = delay;
    }

    @SuppressLint("NewApi")
    @Override
    public void itonFindDevice() {
        super.itonFindDevice();
        findSelect = 1;
        itonFind();
    }

    @Override
    public void itonFindDevice(String bluetoothName) {
        super.itonFindDevice(bluetoothName);
        // A null or empty name falls back to mode 1, which accepts every named device.
        if (bluetoothName == null || bluetoothName.equals("")) {
            findSelect = 1;
        } else {
            findSelect = 2;
            itonName = bluetoothName;

        }
        itonFind();
    }

    @Override
    public void itonFindDevice(String itonName, String deviceMac) {
        super.itonFindDevice(itonName, deviceMac);
        // For example, an empty name with address "AA:BB" selects mode 4, while both filled in
        // select mode 3.
        if (itonName == null || itonName.equals("")) {
            if (deviceMac == null || deviceMac.equals("")) {
                findSelect = 1;
            } else {
                findSelect = 4;
                this.deviceMac = deviceMac;
            }
        } else {
            if (deviceMac == null || deviceMac.equals("")) {
                findSelect = 2;
                this.itonName = itonName;
            } else {
                findSelect = 3;
                this.itonName = itonName;
                this.deviceMac = deviceMac;
            }
        }
        itonFind();
    }

    @SuppressLint("NewApi")
    @Override
    public void itonConnectDevice(BluetoothDevice device) {
        super.itonConnectDevice(device);
        // Closing the previous connection keeps this object to a single GATT connection at a time.
        if (itonGatt != null) {
            itonGatt.close();
        }
        try {
            // autoConnect false asks for a direct connection attempt; an IllegalArgumentException
            // from the connect call is discarded, leaving itonGatt unchanged.
            itonGatt = device.connectGatt(context, false, itonBluetoothGattCallback);
            if (itonGatt != null) {
                refreshDeviceCache(itonGatt);
            }
        } catch (IllegalArgumentException ilegalArg) {

        }
    }

    // 刷新
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // The refresh method is looked up by reflection on BluetoothGatt; if it is absent or
            // the call fails, false is returned.
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (Boolean) refresh.invoke(gatt);
            }
        } catch (Exception e) {
        }
        return false;
    }

    @SuppressLint("NewApi")
    @Override
    public void itonDisconnectDevice() {
        if (itonGatt != null) {
            // Only disconnects; closing happens in onConnectionStateChange once the disconnected
            // state arrives.
            itonGatt.disconnect();
        }
    }

    @Override
    public int itonGetCurrentState() {
        return isConnected;
    }

    @Override
    public ArrayList<BluetoothDevice> itonGetDevices() {
        return devices;
    }

    @Override
    public byte[] itonRead() {
        return super.itonRead();
    }

    @Override
    public byte[] itonRead(byte[] readBuffer) {

        return super.itonRead(readBuffer);
    }

    @Override
    public void itonWirte(byte[] wirteBuffer) {
        // Always writes to the fixed main service and TX characteristic; when either is missing,
        // the data is dropped without notice.
        itonWirteCharacteristic(wirteBuffer, ItonUuid.ITONUARTMAINSERVICE,
                ItonUuid.ITONUARTTX);
    }

    @Override
    public void itonWirte(String wirteString) {
        super.itonWirte(wirteString);

    }

    @SuppressLint("NewApi")
    @Override
    public void itonWirteNotification(boolean isEnable, UUID service_UUID,
                                      UUID characteristic_UUID, UUID descriptor_UUID) {
        super.itonWirteNotification(isEnable, service_UUID, characteristic_UUID,
                descriptor_UUID);
        if (itonGatt != null) {
            BluetoothGattService itonService = itonGatt.getService(service_UUID);
            if (itonService != null) {
                BluetoothGattCharacteristic itonCharcteristic = itonService
                        .getCharacteristic(characteristic_UUID);
                if (itonCharcteristic != null) {
                    // The local flag routes incoming notifications to onCharacteristicChanged, and
                    // the descriptor write asks the remote device to send them; without the
                    // descriptor only the local flag is set.
                    itonGatt.setCharacteristicNotification(itonCharcteristic, isEnable);
                    BluetoothGattDescriptor descriptor = itonCharcteristic
                            .getDescriptor(descriptor_UUID);
                    if (descriptor != null) {
                        if (isEnable) {
                            descriptor
                                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        } else {
                            descriptor
                                    .setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        }
                        itonGatt.writeDescriptor(descriptor);

                    }

                }

            }

        }
    }

    @SuppressLint("NewApi")
    @Override
    public void itonWirteCharacteristic(byte[] wirteBuffer, UUID service_UUID,
                                        UUID characteristic_UUID) {
        if (itonGatt != null) {
            BluetoothGattService itonService = itonGatt.getService(service_UUID);
            if (itonService != null) {
                BluetoothGattCharacteristic itonCharcteristic = itonService
                        .getCharacteristic(characteristic_UUID);
                if (itonCharcteristic != null) {
                    itonCharcteristic.setValue(wirteBuffer);
                    itonGatt.writeCharacteristic(itonCharcteristic);
                }

            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void itonReadCharacteristic(UUID service_UUID,
                                       UUID characteristic_UUID) {
        super.itonReadCharacteristic(service_UUID, characteristic_UUID);
        if (itonGatt != null) {
            BluetoothGattService itonService = itonGatt.getService(service_UUID);
            if (itonService != null) {
                BluetoothGattCharacteristic itonCharcteristic = itonService
                        .getCharacteristic(characteristic_UUID);
                if (itonCharcteristic != null) {
                    // The value is delivered asynchronously through onCharacteristicRead.
                    itonGatt.readCharacteristic(itonCharcteristic);
                }

            }
        }
    }

    @Override
    public void itonCallback(ItonUartCallBack itonUartCallBack) {
        // Every later GATT, scan-timer and status event goes to the new callback.
        this.itonUartCallBack = itonUartCallBack;
    }

    @SuppressLint("NewApi")
    @Override
    public void itonGetRssi() {
        if (itonGatt != null) {
            // The result arrives in onReadRemoteRssi.
            itonGatt.readRemoteRssi();
        }
    }

    @SuppressLint("NewApi")
    private void itonFind() {
        // Clearing first means each report lists only devices from this scan.
        devices.clear();
        if (findTimer != null) {
            if (findTask != null) {
                // Cancelling the previous timer keeps an earlier scan from reporting into this
                // one.
                findTask.cancel();
            }
            findTimer.cancel();
        }
        findTask = new TimerTask() {

            @SuppressLint("NewApi")
            @Override
            public void run() {
                // This runs on the Timer's own thread, so itonFindSuccess and itonFindFailure are
                // not called on the main thread.
                itonAdapter.stopLeScan(itonLeScanCallback);
                if (devices.size() > 0) {
                    itonUartCallBack.itonFindSuccess(devices);
                } else {
                    itonUartCallBack.itonFindFailure();
                }
            }
        };
        findTimer = new Timer();
        // The timer is scheduled before scanning starts; with the default delay the scan stops and
        // reports 2 s later.
        findTimer.schedule(findTask, delay);
        itonAdapter.startLeScan(itonLeScanCallback);
    }
}
