package com.oblezo.miniphone;

import java.io.File;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The one way the SIP tests start kamailio: Debian's kamailio with a copy of
 * stubs/kamailio/kamailio.cfg moved to a port of its own (free for UDP and TCP), its runtime
 * files in a new directory. Each test class starts its own and stops it, so no class uses a
 * kamailio another class (or another checkout's run) is about to stop, nor a port an earlier
 * class still held. Starts are taken in turn across JVMs through a lock file in java.io.tmpdir,
 * and {@link #start()} returns once kamailio answers SIP on its port.
 */
public final class KamailioSupport
{
	public final int port;
	private final Process process;

	private KamailioSupport(int port, Process process)
	{
		this.port = port;
		this.process = process;
	}

	/** A port free for UDP and TCP on 127.0.0.1 now. */
	public static int freePort() throws Exception
	{
		// The UDP port the system picks may be taken for TCP; the search retries, and the 21st
		// failure is rethrown.
		for (int i = 0;; i++)
		{
			try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
					ServerSocket tcp = new ServerSocket(udp.getLocalPort(), 1, InetAddress.getByName("127.0.0.1")))
			{
				// Both sockets close on return, so the port is only free at this moment; another
				// process may take it first, which start covers with its attempts.
				return udp.getLocalPort();
			}
			catch (BindException e)
			{
				if (i == 20)
					throw e;
			}
		}
	}

	public static KamailioSupport start() throws Exception
	{
		// The lock is held until kamailio answers, so no other JVM using the same lock file picks
		// a port between this freePort and kamailio's bind.
		try (FileChannel lockFile = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "kamailio-tests.lock"),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock lock = lockFile.lock())
		{
			for (int attempt = 1;; attempt++)
			{
				int port = freePort();
				File dir = Files.createTempDirectory("kamailio-test").toFile();
				String cfg = new String(Files.readAllBytes(Paths.get("stubs/kamailio/kamailio.cfg")), "UTF-8");
				File copy = new File(dir, "kamailio.cfg");
				Files.write(copy.toPath(), cfg.replace("127.0.0.1:5060", "127.0.0.1:" + port).getBytes("UTF-8"));
				// With -DD kamailio stays the started process and its workers stay its
				// descendants, which stop relies on; its output goes to kamailio.log in dir.
				KamailioSupport kamailio = new KamailioSupport(port, new ProcessBuilder("kamailio", "-f", copy.getPath(),
						"-Y", dir.getPath(), "-DD", "-E").redirectErrorStream(true).redirectOutput(new File(dir, "kamailio.log")).start());
				// Up to 10 s per attempt and 3 attempts, each with a new port and directory.
				if (kamailio.answers(10000))
					return kamailio;
				kamailio.stop();
				if (attempt == 3)
					throw new IllegalStateException("kamailio did not answer on 127.0.0.1:" + port + ", see " + dir + "/kamailio.log");
			}
		}
	}

	/** Sends OPTIONS until kamailio answers it (with its challenge), at most timeoutMs. */
	private boolean answers(long timeoutMs) throws Exception
	{
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0)))
		{
			// A 200 ms receive wait, so OPTIONS is sent again about five times a second.
			socket.setSoTimeout(200);
			byte[] options = ("OPTIONS sip:127.0.0.1:" + port + " SIP/2.0\r\n"
					+ "Via: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort() + ";branch=z9hG4bK" + System.nanoTime() + "\r\n"
					+ "Max-Forwards: 70\r\nFrom: <sip:probe@127.0.0.1>;tag=probe\r\nTo: <sip:127.0.0.1>\r\n"
					+ "Call-ID: probe" + System.nanoTime() + "\r\nCSeq: 1 OPTIONS\r\nContent-Length: 0\r\n\r\n").getBytes("UTF-8");
			byte[] answer = new byte[4096];
			// The loop also gives up as soon as kamailio exits.
			for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end && process.isAlive();)
			{
				socket.send(new DatagramPacket(options, options.length, InetAddress.getByName("127.0.0.1"), port));
				try
				{
					socket.receive(new DatagramPacket(answer, answer.length));
					// Any datagram counts as an answer; a 407 challenge proves kamailio is
					// listening just as well as a 200.
					return true;
				}
				catch (SocketTimeoutException e)
				{
				}
			}
			return false;
		}
	}

	/** Ends kamailio and its worker processes (by id) and waits until they are gone. */
	public void stop() throws Exception
	{
		// Descendants are collected before destroy, because once the parent is gone its workers
		// may no longer be found as its descendants.
		List<ProcessHandle> all = new ArrayList<ProcessHandle>();
		process.toHandle().descendants().forEach(all::add);
		all.add(process.toHandle());
		process.destroy();
		for (ProcessHandle h : all)
		{
			try
			{
				h.onExit().get(10, TimeUnit.SECONDS);
			}
			catch (java.util.concurrent.TimeoutException e)
			{
				// Forced after 10 s; if that also fails to end it within 10 s, the
				// TimeoutException escapes.
				h.destroyForcibly();
				h.onExit().get(10, TimeUnit.SECONDS);
			}
		}
	}
}
