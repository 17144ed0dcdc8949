package com.lanmenex.sdk.SPPuart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lanmenex.sdk.UUID.ItonUuid;
import com.lanmenex.sdk.Uart.ItonUart;
import com.lanmenex.sdk.Uart.ItonUartCallBack;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Bluetooth Classic (RFCOMM, SPP) transport behind the ItonUart interface. Discovery reports
 * through a broadcast receiver; a connect thread opens the socket and hands it to one reader
 * thread. Status and read callbacks arrive on those worker threads.
 */
public class ItonSpp extends ItonUart {
	/**
	 * These values are also passed to itonDeviceStatue.
	 */
	public final static int STATE_NONE = 0;
	public final static int STATE_CONNECTING = 1;
	public final static int STATE_CONNECTED = 2;

	private Context context;
	private volatile ItonUartCallBack itonUartCallBack;
	private BluetoothAdapter itonAdapter;
	private ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	private boolean receiverRegistered;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;

	private final BroadcastReceiver findReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null && !devices.contains(device)) {
					devices.add(device);
				}
			} else if (devices.size() > 0) {
				// ACTION_DISCOVERY_FINISHED
				itonUartCallBack.itonFindSuccess(devices);
			} else {
				itonUartCallBack.itonFindFailure();
			}
		}
	};

	/**
	 * The callback may be null until itonCallback sets one.
	 */
	public ItonSpp(Context context, ItonUartCallBack itonUartCallBack) {
		super(context, itonUartCallBack);
		this.context = context.getApplicationContext();
		this.itonUartCallBack = itonUartCallBack;
	}

	/**
	 * Takes the default adapter, which is null on a phone without Bluetooth. Calling it again
	 * leaves a live link alone.
	 */
	@Override
	public void itonInit() {
		itonAdapter = BluetoothAdapter.getDefaultAdapter();
		if (itonAdapter != null && !receiverRegistered) {
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			context.registerReceiver(findReceiver, filter);
			receiverRegistered = true;
		}
	}

	/**
	 * Starts a new discovery with an empty list; its end reports the devices found.
	 */
	@Override
	public void itonFindDevice() {
		devices.clear();
		if (itonAdapter.isDiscovering()) {
			itonAdapter.cancelDiscovery();
		}
		itonAdapter.startDiscovery();
	}

	@Override
	public synchronized void itonConnectDevice(BluetoothDevice device) {
		if (itonAdapter != null) {
			itonAdapter.cancelDiscovery();
		}
		cancelThreads();
		// The state is set before the thread starts, so a fast connect cannot be overwritten.
		mState = STATE_CONNECTING;
		itonUartCallBack.itonDeviceStatue(STATE_CONNECTING);
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
	}

	@Override
	public synchronized int itonGetCurrentState() {
		return mState;
	}

	/**
	 * Does nothing while not connected.
	 */
	@Override
	public void itonWirte(byte[] wirteBuffer) {
		ConnectedThread connected;
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				return;
			}
			connected = mConnectedThread;
		}
		connected.write(wirteBuffer);
	}

	/**
	 * The new callback receives every later event.
	 */
	@Override
	public void itonCallback(ItonUartCallBack itonUartCallBack) {
		this.itonUartCallBack = itonUartCallBack;
	}

	/**
	 * Closes the link and its threads without notifying the callback.
	 */
	public synchronized void stop() {
		cancelThreads();
		mState = STATE_NONE;
	}

	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private synchronized void connected(ConnectThread from, BluetoothSocket socket) {
		if (from != mConnectThread) {
			// Cancelled while connecting.
			close(socket);
			return;
		}
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		mState = STATE_CONNECTED;
		itonUartCallBack.itonDeviceStatue(STATE_CONNECTED);
		mConnectedThread.start();
	}

	/**
	 * A failed connect or a lost link reports STATE_NONE, unless the thread was already replaced
	 * or cancelled.
	 */
	private synchronized void ended(Thread from) {
		if (from != mConnectThread && from != mConnectedThread) {
			return;
		}
		mConnectThread = null;
		mConnectedThread = null;
		mState = STATE_NONE;
		itonUartCallBack.itonDeviceStatue(STATE_NONE);
	}

	private static void close(BluetoothSocket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice device;
		private volatile BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device) {
			this.device = device;
		}

		@Override
		public void run() {
			try {
				mSocket = device.createRfcommSocketToServiceRecord(ItonUuid.SPP_UUID);
				mSocket.connect();
			} catch (IOException connectException) {
				close(mSocket);
				ended(this);
				return;
			}
			connected(this, mSocket);
		}

		void cancel() {
			close(mSocket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;
		private InputStream mInputStream;
		private OutputStream mOutputStream;

		ConnectedThread(BluetoothSocket socket) {
			mSocket = socket;
			try {
				mInputStream = socket.getInputStream();
				mOutputStream = socket.getOutputStream();
			} catch (IOException e) {
			}
		}

		@Override
		public void run() {
			try {
				while (true) {
					// A new buffer for each chunk, since callbacks may hand it to another thread.
					byte[] buffer = new byte[1024];
					int bytes = mInputStream.read(buffer);
					// -1 means the peer closed the link.
					if (bytes < 0) {
						break;
					}
					itonUartCallBack.itonRead(buffer, bytes);
				}
			} catch (IOException e) {
			}
			close(mSocket);
			ended(this);
		}

		void write(byte[] buffer) {
			try {
				mOutputStream.write(buffer);
				mOutputStream.flush();
			} catch (IOException e) {
			}
		}

		void cancel() {
			close(mSocket);
		}
	}
}
