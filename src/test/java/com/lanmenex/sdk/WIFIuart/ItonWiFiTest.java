/*
 * Runs ItonWiFi against real loopback sockets on port 5566. The tests cover connecting out to a
 * ServerSocket, exchanging bytes, a peer hanging up, and attempts cancelled by stop() or a newer
 * connect. When nobody is listening, the test instead connects to ItonWiFi on that port. statuses
 * records each status callback and read gathers all received bytes, both filled from ItonWiFi's
 * threads. @After calls stop() so no link of one test holds the port for the next. talk() is the
 * shared exchange: receive three bytes, send two, stop, and see the peer reach end of stream.
 */
package com.lanmenex.sdk.WIFIuart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.luftrum.Wait;
import com.lanmenex.sdk.Uart.ItonUartCallBack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The TCP transport against a peer on this machine, on its port 5566. */
@RunWith(RobolectricTestRunner.class)
public class ItonWiFiTest {
	private final List<Integer> statuses = new CopyOnWriteArrayList<Integer>();
	private final ByteArrayOutputStream read = new ByteArrayOutputStream();
	private final ItonWiFi wifi = new ItonWiFi(null, null);

	public ItonWiFiTest() {
		// The callback given later replaces the constructor's for all events.
		wifi.itonCallback(new ItonUartCallBack() {
			@Override
			public void itonDeviceStatue(int isConnect) {
				statuses.add(isConnect);
			}

			@Override
			public synchronized void itonRead(byte[] readBuffer, int length) {
				read.write(readBuffer, 0, length);
			}
		});
	}

	@After
	public void stop() {
		wifi.stop();
	}

	private void talk(Socket peer) throws IOException {
		// A five-second read timeout makes a missing write fail the test instead of hanging it.
		peer.setSoTimeout(5000);
		assertEquals(2, wifi.itonGetCurrentState());
		peer.getOutputStream().write(new byte[] { 1, 2, 3 });
		// The three bytes may come in several itonRead calls; only the total matters.
		Wait.until(() -> read.size() == 3);
		wifi.itonWirte(new byte[] { 4, 5 });
		InputStream in = peer.getInputStream();
		assertArrayEquals(new byte[] { 4, 5 }, new byte[] { (byte) in.read(), (byte) in.read() });
		wifi.stop();
		assertEquals(0, wifi.itonGetCurrentState());
		// -1 shows that stop() closed ItonWiFi's end of the socket.
		assertEquals(-1, in.read());
	}

	@Test
	public void connectsToAPeerAndTalks() throws IOException {
		// try-with-resources closes the server even when an assert fails, freeing 5566 for the
		// next test.
		try (ServerSocket server = new ServerSocket(5566)) {
			wifi.itonConnectDevice("127.0.0.1");
			Socket peer = server.accept();
			Wait.until(() -> statuses.equals(Arrays.asList(1, 2)));
			talk(peer);

			// A peer that hangs up ends the link.
			wifi.itonConnectDevice("127.0.0.1");
			// Accepting and closing at once makes the peer hang up. The new link adds 1, 2, then
			// 0.
			server.accept().close();
			Wait.until(() -> statuses.equals(Arrays.asList(1, 2, 1, 2, 0)));
			assertEquals(0, wifi.itonGetCurrentState());
		}
	}

	/** An attempt that a new one or stop() cancels leaves their outcome alone. */
	@Test
	public void aCancelledAttemptEndsQuietly() throws Exception {
		InetAddress here = InetAddress.getLoopbackAddress();
		// A backlog of 1, with one and two already connecting, leaves no room in the queue for
		// ItonWiFi's attempt.
		try (ServerSocket server = new ServerSocket(5566, 1, here);
				Socket one = new Socket(here, 5566); Socket two = new Socket(here, 5566)) {
			// The server's queue is full, so this attempt waits.
			wifi.itonConnectDevice("127.0.0.1");
			// Fixed pauses: 200 ms lets the attempt start before stop(), and 300 ms leaves time
			// for a late report. Only the 1 may appear, with no 0 or 2.
			Thread.sleep(200);
			wifi.stop();
			Thread.sleep(300);
			assertEquals(0, wifi.itonGetCurrentState());
			assertEquals(Arrays.asList(1), statuses);

			// A newer connect cancels this attempt. The expected 1, 1, 1, 2 has one 1 per attempt
			// and a single 2, with no 0 from a cancelled attempt.
			wifi.itonConnectDevice("127.0.0.1");
			Thread.sleep(200);
			server.accept().close();
			server.accept().close();
			wifi.itonConnectDevice("127.0.0.1");
			Socket peer = server.accept();
			Wait.until(() -> statuses.equals(Arrays.asList(1, 1, 1, 2)));
			// Lets any late report from a cancelled attempt arrive before talk() checks the state.
			Thread.sleep(300);
			talk(peer);
		}
	}

	@Test
	public void withNobodyThereItListensUntilAPeerComes() throws Exception {
		// Written before any connect. talk() later reads exactly 4, 5 first, which shows this byte
		// was dropped.
		wifi.itonWirte(new byte[] { 9 });
		wifi.itonConnectDevice("127.0.0.1");
		// With nobody on 5566 the connect fails and reports 0; after that ItonWiFi is expected to
		// listen on that port.
		Wait.until(() -> statuses.contains(0));
		Socket peer = null;
		// The listening socket may open a little after the 0, so the connect is retried every 20
		// ms. After 50 refusals, about one second, the test fails.
		for (int tries = 0; peer == null; tries++) {
			try {
				peer = new Socket("127.0.0.1", 5566);
			} catch (ConnectException notYet) {
				assertTrue(tries < 50);
				Thread.sleep(20);
			}
		}
		// The last status becoming 2 means the link to this peer is up.
		Wait.until(() -> statuses.get(statuses.size() - 1) == 2);
		// The write made before any link never reaches the peer.
		talk(peer);
	}
}
