/*
 * Runs ServerMain.main on a background thread against a temporary webapp holding a single
 * index.html and a config file that names an address and a free port, then fetches / over HTTP.
 * The status directory controls the server while it runs: main keeps a running file there, making
 * it again if it is deleted, and returns once a stop file appears, after removing both files and
 * freeing the port. A bad config must make main throw a RuntimeException whose message holds an
 * expected text. Because the server starts up asynchronously, the helpers poll for about 10 s.
 */
package com.obtavio.actitime.jetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs ServerMain.main as the program does: with -webapp, -webappconfig and -statusdir, on
 * loopback only.
 */
public class ServerMainTest {

	/**
	 * Each test adds IPaddress and HTTPPort to these keys, since the refusal cases differ only in
	 * those two.
	 */
	private static final String DB_KEYS = "DBurl=jdbc:mariadb://localhost:3306/test\nDBuser=u\nDBpassword=p\nDBdriver=org.mariadb.jdbc.Driver\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void servesWebappKeepsRunningFileAndStopsOnStopFile() throws Exception {
		File webapp = webapp();
		File status = tmp.newFolder("status");
		int port = freePort();
		File config = config(DB_KEYS + "IPaddress=127.0.0.1\nHTTPPort=" + port + "\n");
		// a trailing unpaired argument is ignored
		Thread server = startMain(new String[] { "-webapp", webapp.getPath(), "-webappconfig", config.getAbsolutePath(),
				"-statusdir", status.getPath(), "-statusdir" });

		assertEquals("<p>page</p>", get(port));
		File running = new File(status, ServerMain.RUNNING_FILENAME);
		waitFor(running, true);
		// The file is deleted and must exist again within 10 s, which shows main remakes it while
		// it runs.
		assertTrue(running.delete());
		waitFor(running, true);

		assertTrue(new File(status, ServerMain.STOP_FILENAME).createNewFile());
		server.join(10000);
		assertFalse("main did not return after the stop file", server.isAlive());
		assertFalse(running.exists());
		assertFalse(new File(status, ServerMain.STOP_FILENAME).exists());
		// Binding the same loopback port again throws unless the server has let it go.
		new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")).close();
	}

	@Test
	public void listensOnHostNameAndAllAddresses() throws Exception {
		// Both the host name and the wildcard address must accept connections, because get always
		// connects to 127.0.0.1.
		for (String address : new String[] { "localhost", "0.0.0.0" }) {
			File status = tmp.newFolder();
			int port = freePort();
			File config = config(DB_KEYS + "IPaddress=" + address + "\nHTTPPort=" + port + "\n");
			Thread server = startMain(new String[] { "-webapp", webapp().getPath(), "-webappconfig", config.getAbsolutePath(),
					"-statusdir", status.getPath() });
			assertEquals(address, "<p>page</p>", get(port));
			new File(status, ServerMain.STOP_FILENAME).createNewFile();
			server.join(10000);
			assertFalse(server.isAlive());
		}
	}

	@Test
	public void refusesBadStart() throws Exception {
		assertRefused(new File(tmp.getRoot(), "none.config").getAbsolutePath(), "does not exist or is not a file");
		// Replacing the key name leaves the file with no DBdriver key.
		String noDriver = DB_KEYS.replace("DBdriver", "#");
		assertRefused(config(noDriver + "IPaddress=127.0.0.1\nHTTPPort=8080\n").getAbsolutePath(), "DBdriver property does not exist");
		String notFound = "At least one of the following properties was not found";
		// A missing HTTPPort and the non-numeric "80a" on the next line both give the same
		// not-found message.
		assertRefused(config(DB_KEYS + "IPaddress=127.0.0.1\n").getAbsolutePath(), notFound);
		assertRefused(config(DB_KEYS + "IPaddress=127.0.0.1\nHTTPPort=80a\n").getAbsolutePath(), notFound);
		// "1.2.3" has only three parts, so it must be refused as an IP address.
		assertRefused(config(DB_KEYS + "IPaddress=1.2.3\nHTTPPort=8080\n").getAbsolutePath(), "Invalid IP address");

		// Keeps a loopback port bound so that the server's bind fails.
		ServerSocket taken = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		try {
			assertRefused(config(DB_KEYS + "IPaddress=127.0.0.1\nHTTPPort=" + taken.getLocalPort() + "\n").getAbsolutePath(),
					"Address already in use");
		} finally {
			taken.close();
		}
	}

	/**
	 * Calls main on the current thread, so a start that succeeds would block here rather than
	 * fail.
	 */
	private void assertRefused(String configPath, String message) throws IOException {
		try {
			ServerMain.main(new String[] { "-webapp", webapp().getPath(), "-webappconfig", configPath, "-statusdir",
					tmp.newFolder().getPath() });
			fail("started with " + configPath);
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	/**
	 * Any Throwable raised in the first 300 ms fails the test. The thread is returned still
	 * running, so the caller must stop it with the stop file.
	 */
	private Thread startMain(final String[] args) throws InterruptedException {
		final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		Thread thread = new Thread() {
			public void run() {
				try {
					ServerMain.main(args);
				} catch (Throwable t) {
					failure.set(t);
				}
			}
		};
		thread.start();
		thread.join(300);
		assertNull(failure.get());
		return thread;
	}

	private File webapp() throws IOException {
		File dir = tmp.newFolder();
		Files.write(new File(dir, "index.html").toPath(), "<p>page</p>".getBytes("UTF-8"));
		return dir;
	}

	private File config(String text) throws IOException {
		File file = tmp.newFile();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/**
	 * Port 0 lets the OS pick a free port. The socket is closed so that main can bind that port.
	 */
	private static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}

	/** GET / on 127.0.0.1, retried for up to 10 s while the server starts. */
	private static String get(int port) throws Exception {
		// Makes up to 101 attempts 100 ms apart and rethrows the last IOException. A non-200
		// status throws AssertionError, which is not retried.
		for (int i = 0;; i++) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
				assertEquals(200, c.getResponseCode());
				InputStream in = c.getInputStream();
				try {
					// The \A delimiter matches only the start of input, so next() returns the
					// whole body.
					return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
				} finally {
					in.close();
				}
			} catch (IOException e) {
				if (i == 100) throw e;
				Thread.sleep(100);
			}
		}
	}

	private static void waitFor(File file, boolean exists) throws InterruptedException {
		// Polls up to 100 times at 100 ms, then asserts, naming the path if the wait failed.
		for (int i = 0; i < 100 && file.exists() != exists; i++) {
			Thread.sleep(100);
		}
		assertEquals(file.getPath(), exists, file.exists());
	}
}
