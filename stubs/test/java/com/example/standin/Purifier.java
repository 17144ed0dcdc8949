/*
 * Stand-in for the air purifier, a device: it plays the purifier over Robolectric's Bluetooth
 * shadows. It holds power, level, auto, the switch, the air-quality grade, the dust count and the
 * minutes left; it sends a status frame when it starts, after each command that changes its state
 * (a repeated command gets no answer, so the app's own repeat of power-on after each frame does
 * not echo forever) and when report() is called.
 */
package com.example.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.lanmenex.sdk.UUID.ItonUuid;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Arrays;

public class Purifier {
	public boolean power, auto, sw;
	public int level = 1, grade = 1, dust, minutes;
	private final PipedOutputStream toApp;
	private final DataInputStream fromApp;
	private final Thread thread;

	/** Takes the socket the app gets for the same device; Robolectric shares one. */
	public Purifier(BluetoothDevice device) throws IOException {
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(ItonUuid.SPP_UUID);
		toApp = shadowOf(socket).getInputStreamFeeder();
		fromApp = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				serve();
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		try {
			report();
			byte[] command = new byte[4];
			while (true) {
				fromApp.readFully(command);
				if (apply(command[1])) {
					report();
				}
			}
		} catch (IOException e) {
			// Closed.
		}
	}

	private synchronized boolean apply(int code) {
		byte[] before = frame();
		if (code == 0 || code == 6) {
			power = code == 6;
		} else if (code >= 1 && code <= 3) {
			power = true;
			level = code;
		} else if (code == 4 || code == 5) {
			auto = code == 4;
		} else if (code == 7 || code == 8) {
			sw = code == 7;
		}
		return !Arrays.equals(before, frame());
	}

	/** The status frame, laid out as the app parses it. */
	public synchronized byte[] frame() {
		int mode = power ? level + (auto ? 16 : 0) : 0;
		byte[] f = { (byte) 0xF0, (byte) ((minutes >> 8) << 6 | mode),
				(byte) ((sw ? 0xC0 : 0x80) | grade), (byte) (dust >> 8), (byte) dust,
				(byte) minutes, 0, 0x55 };
		for (int i = 1; i < 6; i++) {
			f[6] += f[i];
		}
		return f;
	}

	/** Sends the status frame, in pieces split at the given offsets. */
	public synchronized void report(int... splits) throws IOException {
		byte[] f = frame();
		int from = 0;
		for (int to : splits) {
			toApp.write(f, from, to - from);
			toApp.flush();
			from = to;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		toApp.write(f, from, f.length - from);
		toApp.flush();
	}

	/** Ends the link as a purifier switched off at the wall would. */
	public void close() throws IOException {
		thread.interrupt();
		toApp.close();
	}
}
