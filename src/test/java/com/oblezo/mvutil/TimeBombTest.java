package com.oblezo.mvutil;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * GeneralUtils.checkTimeBomb against a real NTP server: Debian's chronyd, started
 * here on 127.0.0.1 on a free port (system property ntp.port) serving this machine's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TimeBombTest {

	static int PORT;
	static Process chronyd;
	static File dir;

	@BeforeClass
	public static void startChrony() throws Exception {
		// not a fixed port: another run's chronyd there would answer for this one
		try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// The probe socket is closed before chronyd binds the port, so another process could
			// take it in between.
			PORT = free.getLocalPort();
		}
		// Set before any check so GeneralUtils.checkTimeBomb queries this port.
		System.setProperty("ntp.port", Integer.toString(PORT));
		// createTempFile only reserves a unique name; the file is then replaced by a directory of
		// that name.
		dir = File.createTempFile("chrony", "");
		dir.delete();
		dir.mkdirs();
		File conf = new File(dir, "chrony.conf");
		try (FileWriter w = new FileWriter(conf)) {
			// Listen on and answer only loopback, and serve the local clock at stratum 8 with no
			// command port. The pid and drift files stay in the temp directory, so no system paths
			// are written.
			w.write("port " + PORT + "\nbindaddress 127.0.0.1\nallow 127.0.0.1\nlocal stratum 8\ncmdport 0\n"
					+ "pidfile " + dir + "/chronyd.pid\ndriftfile " + dir + "/drift\n");
		}
		// -x: serve the clock without setting it; -d: stay in the foreground
		chronyd = new ProcessBuilder("/usr/sbin/chronyd", "-x", "-d", "-u", System.getProperty("user.name"),
				"-f", conf.getPath()).redirectErrorStream(true).redirectOutput(new File(dir, "chronyd.log")).start();
		// chronyd starts asynchronously; the test must not run before it answers.
		waitForServer();
	}

	/**
	 * Up to 50 tries with a 200 ms receive timeout, about 10 s before giving up.
	 */
	static void waitForServer() throws Exception {
		DatagramSocket socket = new DatagramSocket();
		socket.setSoTimeout(200);
		try {
			for (int i = 0; i < 50; i++) {
				// A fresh 48-byte NTP request on each try; any reply means the server is up.
				byte[] request = new byte[48];
				request[0] = 0x23;
				socket.send(new DatagramPacket(request, 48, InetAddress.getLoopbackAddress(), PORT));
				try {
					socket.receive(new DatagramPacket(new byte[48], 48));
					return;
				} catch (java.net.SocketTimeoutException e) {
				}
			}
			throw new IllegalStateException("chronyd does not answer, see " + dir + "/chronyd.log");
		} finally {
			socket.close();
		}
	}

	@AfterClass
	public static void stopChrony() {
		// Null when startChrony failed before the process started.
		if (chronyd != null)
			chronyd.destroy();
	}

	@Test
	public void comparesServerTimeWithTheDate() throws Exception {
		Calendar nextYear = Calendar.getInstance();
		nextYear.add(Calendar.YEAR, 1);
		Calendar lastYear = Calendar.getInstance();
		lastYear.add(Calendar.YEAR, -1);

		// A date one year ahead gives true and one a year back gives false, judged by the server's
		// clock, which is this machine's.
		assertTrue(GeneralUtils.checkTimeBomb("127.0.0.1", nextYear.get(Calendar.DAY_OF_MONTH),
				nextYear.get(Calendar.MONTH) + 1, nextYear.get(Calendar.YEAR)));
		assertFalse(GeneralUtils.checkTimeBomb("127.0.0.1", lastYear.get(Calendar.DAY_OF_MONTH),
				lastYear.get(Calendar.MONTH) + 1, lastYear.get(Calendar.YEAR)));

		// with the server gone the check fails
		chronyd.destroy();
		// Wait for the exit so the port is closed before the last check.
		chronyd.waitFor();
		// Without an answer the check gives false even for a future date.
		assertFalse(GeneralUtils.checkTimeBomb("127.0.0.1", nextYear.get(Calendar.DAY_OF_MONTH),
				nextYear.get(Calendar.MONTH) + 1, nextYear.get(Calendar.YEAR)));
	}
}
