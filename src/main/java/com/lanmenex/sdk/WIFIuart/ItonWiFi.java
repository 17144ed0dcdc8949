/*
 * Carries the UART interface over a TCP link on port 5566 instead of Bluetooth, acting as either
 * client or server. itonConnectDevice starts a ConnectThread that dials an address, while start()
 * opens an AcceptThread that listens on the same port. Either path ends in connected(), which
 * cancels the other threads and starts a ConnectedSocketThread; that thread forwards incoming
 * bytes to the callback, and itonWirte sends through the latest link's stream. mState and the
 * three thread fields are shared by these threads and are changed under the object's lock. The
 * dialling and reading threads check that they are still current before they report a state
 * change.
 */
package com.lanmenex.sdk.WIFIuart;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;

import com.lanmenex.sdk.Uart.ItonUart;
import com.lanmenex.sdk.Uart.ItonUartCallBack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ItonWiFi extends ItonUart {
	/**
	 * Output stream of the newest ConnectedSocketThread, set in its constructor. itonWirte writes
	 * here.
	 */
	private DataOutputStream mmOutputStream;
	private String deviceName;
	private String deviceAdd;
	private ConnectThread mConnectThread;
	private ConnectedSocketThread mConnectedThread;
	private AcceptThread mAcceptThread;
	private Context context;
	private ItonUartCallBack itonUartCallBack;
	public byte[] allbuffer;
	public int length;
	/**
	 * Wraps the same stream as mmOutputStream and is replaced on every new link.
	 */
	public PrintStream printStream;
	private boolean isplalay;
	public final static int STATE_NONE = 0;
	public final static int STATE_CONNECTING = 1;
	public final static int STATE_CONNECTED = 2;
	/**
	 * Changed only through setState. itonWirte, itonGetCurrentState and AcceptThread's loop read
	 * it without taking the lock.
	 */
	private int mState;
	/**
	 * Set by start() and after a failed dial. The callback is never given this value, because a
	 * failed dial reports STATE_NONE instead.
	 */
	public final static int STATE_LISTEN = 3;
	private final static String NAME = "SppUart";
	private List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	/**
	 * Keeps its own copies of the context and callback, because ItonUart's constructor stores
	 * nothing.
	 */
	public ItonWiFi(Context context, ItonUartCallBack itonUartCallBack) {
		super(context, itonUartCallBack);
		this.context = context;
		this.itonUartCallBack = itonUartCallBack;
	}

	@Override
	public void itonInit() {
		super.itonInit();
	}

	/**
	 * ip may be a host name or an address; the port 5566 and the 5 second timeout are fixed in
	 * ConnectThread. A running AcceptThread is left open, so an incoming link can still win the
	 * race and take over through connected().
	 */
	@Override
	public synchronized void itonConnectDevice(
			String ip) {
		// A pending attempt is dropped only while still connecting. Closing its socket makes its
		// connect fail, and that thread then ends quietly, since it is no longer mConnectThread.
		if (mState == STATE_CONNECTING && mConnectThread != null) {
			mConnectThread.cancle();
			mConnectThread = null;
		}

		// A live link is closed. Its reader then finds mConnectedThread changed and ends without
		// reporting STATE_NONE.
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		// Reported before the thread starts, so a fast connect's STATE_CONNECTED comes after it.
		setState(STATE_CONNECTING);
		itonUartCallBack.itonDeviceStatue(STATE_CONNECTING);

		mConnectThread = new ConnectThread(ip);
		mConnectThread.start();
	}

	@Override
	public void itonDisconnectDevice() {
		// Uses ItonUart's empty default; stop() is the call that closes the threads and sockets.
		super.itonDisconnectDevice();
	}

	@Override
	public int itonGetCurrentState() {
		// Returns one of the STATE_ codes. The value is STATE_NONE (0) until a first call to
		// setState.
		return mState;
	}

	@Override
	public String itonCurrentState() {
		return super.itonCurrentState();
	}

	@Override
	public ArrayList<BluetoothDevice> itonGetDevices() {
		return super.itonGetDevices();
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
		// Goes to the latest connection's stream; nothing happens while not connected.
		if (mState != STATE_CONNECTED) {
			return;
		}
		try {
			// Write errors are dropped. A broken link is reported instead by the reader thread
			// when its read ends or fails.
			mmOutputStream.write(wirteBuffer);
			mmOutputStream.flush();
		} catch (IOException e) {
		}
	}

	@Override
	public void itonWirte(String wirteString) {
		// Inherits the empty default, so only the byte[] overload sends data.
		super.itonWirte(wirteString);
	}

	@Override
	public void itonCallback(ItonUartCallBack itonUartCallBack) {
		// Threads that are already running read this field on each event, so the new listener also
		// gets their later events.
		this.itonUartCallBack = itonUartCallBack;
	}

	/**
	 * Called by ConnectThread after a dial, or by AcceptThread while it holds the lock. All three
	 * threads are cancelled, including the listener, so once a link is up the server socket is
	 * closed and start() is needed to listen again.
	 */
	public synchronized void connected(Socket mSocket) {
		if (mConnectThread != null) {
			mConnectThread.cancle();
			mConnectThread = null;
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		mConnectedThread = new ConnectedSocketThread(mSocket);
		mConnectedThread.setPriority(Thread.MAX_PRIORITY);
		mConnectedThread.start();

		setState(STATE_CONNECTED);
		// connected() holds the lock here, and the reader reports a drop only inside a block on
		// the same lock. So a link that fails at once can never report STATE_NONE before this
		// STATE_CONNECTED.
		itonUartCallBack.itonDeviceStatue(STATE_CONNECTED);
	}

	/**
	 * Owns one dialled or accepted socket. The constructor publishes the socket's output stream as
	 * the class-wide write target, and run() pumps reads into the callback until the stream ends
	 * or fails.
	 */
	private class ConnectedSocketThread extends Thread {
		private Socket mSocket;
		private DataInputStream mInputStream;
		private DataOutputStream mOutputStream;

		public ConnectedSocketThread(Socket mSocket) {
			try {
				this.mSocket = mSocket;
				mInputStream = new DataInputStream(mSocket.getInputStream());
				mOutputStream = new DataOutputStream(mSocket.getOutputStream());
				printStream = new PrintStream(mOutputStream);
			} catch (IOException e) {
			}
			mmOutputStream = mOutputStream;
		}

		@Override
		public void run() {
			// One 1024-byte buffer is reused for every read, so each callback gets at most 1024
			// bytes. The listener must copy them before returning, because the next read
			// overwrites them.
			byte[] it_mBuffer = new byte[1024];
			int bytes;

			try {
				while (true) {
					bytes = this.mInputStream.read(it_mBuffer);
					// read returns -1 when the peer closes its side, which ends the loop. A close
					// by cancel() or a reset ends it through IOException instead.
					if (bytes <= 0) {
						break;
					}
					itonUartCallBack.itonRead(it_mBuffer, bytes);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A link that ended by itself, not by cancel(), is closed and reported.
			synchronized (ItonWiFi.this) {
				if (mConnectedThread == this) {
					mConnectedThread = null;
					cancel();
					setState(STATE_NONE);
					itonUartCallBack.itonDeviceStatue(STATE_NONE);
				}
			}
		}

		/**
		 * Closing the socket makes the blocked read throw, which ends run().
		 */
		public void cancel() {
			try {
				mSocket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Enters server mode: it drops any dial or link and listens on port 5566. ConnectThread also
	 * calls it after a failed dial, so a failed dial falls back to listening. No callback is sent
	 * for STATE_LISTEN.
	 */
	public synchronized void start() {
		if (mConnectThread != null) {
			mConnectThread.cancle();
			mConnectThread = null;
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		// An existing listener is kept, because a second ServerSocket on the same port would fail
		// to bind while the first is open.
		if (mAcceptThread == null) {
			mAcceptThread = new AcceptThread();
			mAcceptThread.start();
		}

		setState(STATE_LISTEN);
	}

	/**
	 * Closes every thread and socket and returns to STATE_NONE without a callback. Each thread
	 * then finds it is no longer current, or sees its accept fail, and ends quietly.
	 */
	public synchronized void stop() {
		if (mConnectThread != null) {
			mConnectThread.cancle();
			mConnectThread = null;
		}

		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}

		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}

		setState(STATE_NONE);
	}

	/**
	 * Dials one address once. On failure it reports STATE_NONE and falls back to listening through
	 * start(); on success it hands the socket to connected().
	 */
	private class ConnectThread extends Thread {
		private Socket mSocket;
		private String ipAdress;

		public ConnectThread(String ip) {
			ipAdress = ip;
			// The socket is created here rather than in run(), so cancle() can close it from
			// another thread even before the dial begins.
			mSocket = new Socket();
		}

		@Override
		public void run() {
			super.run();
			try {
				// Blocks for up to 5000 ms. A timeout, a refused connection, an unknown host and a
				// close by cancle() all arrive here as IOException.
				mSocket.connect(new InetSocketAddress(ipAdress, 5566), 5000);
			} catch (IOException connectException) {
				synchronized (ItonWiFi.this) {
					// Cancelled by a new attempt, by stop() or by an accepted link, which own the
					// state now.
					if (mConnectThread != this) {
						return;
					}
				}
				// Unable to connect; close the socket and get out
				setState(STATE_LISTEN);
				// The listener gets STATE_NONE, although the internal state has become
				// STATE_LISTEN.
				itonUartCallBack.itonDeviceStatue(STATE_NONE);
				connectException.printStackTrace();
				try {
					mSocket.close();
				} catch (IOException closeException) {
				}
				// start() finds mConnectThread still set to this thread, clears it, and opens the
				// listener.
				ItonWiFi.this.start();
				return;
			}
			// Reset the ConnectThread because we're done
			synchronized (ItonWiFi.this) {
				// Cleared first so that connected() does not call cancle() on this thread and
				// close the socket it is about to hand over.
				mConnectThread = null;
			}
			// Do work to manage the connection (in a separate thread)
			ItonWiFi.this.connected(mSocket);
		}

		/**
		 * Closing the socket makes a pending or later connect() throw. run() then checks whether
		 * it is still the current dial.
		 */
		public void cancle() {
			try {
				mSocket.close();
			} catch (IOException e) {
			}
		}

		@SuppressLint("NewApi")
		private BluetoothSocket createRfcommSocket(BluetoothDevice device,
				UUID uuid) {
			BluetoothSocket mSocket = null;
			if (Build.VERSION.SDK_INT >= 10) {
				try {
					mSocket = device
							.createInsecureRfcommSocketToServiceRecord(uuid);
					if (mSocket != null) {

					} else {
						mSocket = fanxieNewInsecureSocket(device);
						if (mSocket != null) {

						} else {
							mSocket = fanxieOldInsecureSocket(device);
							if (mSocket != null) {

							} else {
								mSocket = fanxieNewSecureSocket(device);
								if (mSocket != null) {

								} else {
									mSocket = fanxieOldSecureSocket(device);
								}
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				if (Build.VERSION.SDK_INT < 10) {
					try {
						mSocket = device.createRfcommSocketToServiceRecord(uuid);
						if (mSocket != null) {

						} else {
							mSocket = fanxieNewInsecureSocket(device);
							if (mSocket != null) {

							} else {
								mSocket = fanxieOldInsecureSocket(device);
								if (mSocket != null) {

								} else {
									mSocket = fanxieNewSecureSocket(device);
									if (mSocket != null) {

									} else {
										mSocket = fanxieOldSecureSocket(device);
									}
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			if (mSocket != null) {

			} else {
				mSocket = fanxieNewInsecureSocket(device);
				if (mSocket != null) {

				} else {
					mSocket = fanxieOldInsecureSocket(device);
					if (mSocket != null) {

					} else {
						mSocket = fanxieNewSecureSocket(device);
						if (mSocket != null) {

						} else {
							mSocket = fanxieOldSecureSocket(device);
						}
					}
				}
			}
			return mSocket;
		}

		private BluetoothSocket fanxieNewInsecureSocket(BluetoothDevice device) {
			BluetoothSocket mSocket = null;
			Method m = null;
			try {
				m = BluetoothDevice.class.getMethod(
						"createInsecureRfcommSocketToServiceRecord",
						new Class[] { int.class });
			} catch (SecurityException e1) {
				e1.printStackTrace();
				return null;
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				return null;
			}
			try {
				mSocket = (BluetoothSocket) m.invoke(device, 1);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return mSocket;
		}

		private BluetoothSocket fanxieOldInsecureSocket(BluetoothDevice device) {
			BluetoothSocket mSocket = null;
			Method m = null;
			try {
				m = BluetoothDevice.class.getMethod(
						"createInsecureRfcommSocket", new Class[] { int.class });
			} catch (SecurityException e1) {
				e1.printStackTrace();
				return null;
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				return null;
			}
			try {
				mSocket = (BluetoothSocket) m.invoke(device, 1);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return mSocket;
		}

		private BluetoothSocket fanxieNewSecureSocket(BluetoothDevice device) {
			BluetoothSocket mSocket = null;
			Method m = null;
			try {
				m = BluetoothDevice.class.getMethod(
						"createRfcommSocketToServiceRecord",
						new Class[] { int.class });
			} catch (SecurityException e1) {
				e1.printStackTrace();
				return null;
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				return null;
			}
			try {
				mSocket = (BluetoothSocket) m.invoke(device, 1);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return mSocket;
		}

		private BluetoothSocket fanxieOldSecureSocket(BluetoothDevice device) {
			BluetoothSocket mSocket = null;
			Method m = null;
			try {
				m = BluetoothDevice.class.getMethod(
						"createRfcommSocket",
						new Class[] { int.class });
			} catch (SecurityException e1) {
				e1.printStackTrace();
				return null;
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				return null;
			}
			try {
				mSocket = (BluetoothSocket) m.invoke(device, 1);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return mSocket;
		}
	}

	/**
	 * Waits for incoming TCP connections on port 5566 and hands the first suitable one to
	 * connected().
	 */
	private class AcceptThread extends Thread {
		private ServerSocket serverSocket;

		@SuppressLint("NewApi")
		public AcceptThread() {
			ServerSocket mServerSocket = null;
			try {
				// Listens on the port that itonConnectDevice connects to.
				mServerSocket = new ServerSocket(5566);
			} catch (IOException e) {
			}

			serverSocket = mServerSocket;
		}

		@Override
		public void run() {
			setName("AcceptThread");
			// The loop also ends when accept() throws, which cancel() causes by closing the server
			// socket.
			while (mState != STATE_CONNECTED) {
				Socket mSocket;
				try {
					mSocket = serverSocket.accept();
				} catch (IOException e) {
					break;
				}
				if (mSocket != null) {
					synchronized (ItonWiFi.this) {
						// The state is checked under the lock, because a dial may have finished in
						// the meantime. While listening or dialling, the accepted socket becomes
						// the link, and connected() cancels the dial and this listener, after
						// which mState is STATE_CONNECTED and the loop ends. In the other two
						// states the extra socket is closed.
						switch (mState) {
						case STATE_LISTEN:
						case STATE_CONNECTING:
							connected(mSocket);
							break;
						case STATE_NONE:
						case STATE_CONNECTED:
							try {
								mSocket.close();
							} catch (IOException e) {
							}
							break;
						}
					}
				}
			}
		}

		/**
		 * Unblocks a waiting accept() so that run() breaks out.
		 */
		public void cancel() {
			try {
				serverSocket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Synchronized, so callers that hold no lock, such as a failed ConnectThread, still change
	 * mState under it.
	 */
	private synchronized void setState(int state) {
		mState = state;
	}

}
