/*
 * Runs an embedded Jetty server for one web application until a stop file appears in a status
 * directory. main reads flag/value pairs, and the ActitimeServer constructor loads the shared
 * configuration and insists on an address and port. start then binds the listener, deploys the
 * application at the root context and polls every two seconds, keeping a running marker file
 * present. Both marker files are removed before startup and again on shutdown, so outside scripts
 * control and observe the server only through these files.
 */
package com.obtavio.actitime.jetty;

import com.obtavio.actitime.ATConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import org.mortbay.http.SocketListener;
import org.mortbay.jetty.Server;
import org.mortbay.util.InetAddrPort;
import org.mortbay.util.MultiException;

public class ServerMain {
	public final static String JETTY_HOME_PROPNAME = "jetty.home";

	public final static String JETTY_HOME = "jetty";

	public final static String ACTITIME_WEBAPP_DIR = "actitime";

	public final static String ACTITIME_CONFIG_FILENAME = "actitime.config";

	public final static String ACTITIME_LOGCONFIG_FILENAME = "logging.properties";

	public final static String ACTITIME_LOG_FILENAME = "actitime.log";

	public final static String ACTITIME_RUN_STATUS_DIR = "run";

	public final static String STOP_FILENAME = "stop";

	public final static String RUNNING_FILENAME = "running";

	private final static String ALL_IP_ADDRESSES = "0.0.0.0";

	private final static String WEBAPP_PARAM = "-webapp";
	private final static String WEBAPP_CONFIG_PARAM = "-webappconfig";
	private final static String STATUS_DIR_PARAM = "-statusdir";


	private final static int STATUS_CHECK_INTERVAL = 2000;

	static class ActitimeServer {

		private String webAppPath, webAppConfigPath, statusDirPath;

		/**
		 * Null arguments fall back to the default names, all relative to the working directory,
		 * and the config file is loaded with no webapp directory.
		 */
		public ActitimeServer(String webAppPathParam, String webAppConfigParam, String statusDirParam) {
			webAppPath = webAppPathParam == null ? ACTITIME_WEBAPP_DIR : webAppPathParam;
			webAppConfigPath = webAppConfigParam == null ? ACTITIME_CONFIG_FILENAME : webAppConfigParam;
			statusDirPath = statusDirParam == null ? ACTITIME_RUN_STATUS_DIR : statusDirParam;

			ATConfig.initFromFile(webAppConfigPath, null);
			if ((ATConfig.getIPAddress() == null) || (ATConfig.getHTTPPort() == 0)) {
				throw new RuntimeException("actiTIME configuration is invalid. At least one of the following properties was not found: IPaddress, HTTPPort.");
			}
		}

		public void start() throws Exception {
			// Leftover stop or running files are deleted first, and a failed delete aborts
			// startup, since a stale stop file would end the poll loop on its first check.
			cleanupFiles(true);
			File dir = getStatusDirectory();
			if (!dir.isDirectory()) {
				if (!dir.mkdirs()) {
					throw new RuntimeException("Failed to create status directory: " + dir.getAbsolutePath());
				}
			}
			File logConfigFile = new File(ACTITIME_LOGCONFIG_FILENAME);
			if (logConfigFile.isFile()) {
				System.setProperty("java.util.logging.config.file", ACTITIME_LOGCONFIG_FILENAME);
			}
			File jetty = new File(JETTY_HOME);
			if (jetty.isDirectory()) {
				System.setProperty(JETTY_HOME_PROPNAME, jetty.getAbsolutePath());
			}
			Server server = new Server();
			SocketListener listener = new SocketListener();
			// The all-addresses value binds on the port alone; any other value is turned into a
			// specific InetAddress.
			if (!ALL_IP_ADDRESSES.equals(ATConfig.getIPAddress())) {
				InetAddress inet = getInetAddress();
				listener.setInetAddrPort(new InetAddrPort(inet, ATConfig.getHTTPPort()));
			} else listener.setPort(ATConfig.getHTTPPort());
			try {
				listener.start();
				server.addListener(listener);
				server.addWebApplication("/", webAppPath);
				server.start();
				// Each pass sleeps two seconds, then exits if a stop file exists or the listener
				// has stopped; otherwise it recreates the running file if it was removed. An
				// interrupted sleep is ignored and the loop goes on.
				while (true) {
					try {
						Thread.sleep(STATUS_CHECK_INTERVAL);
					} catch (InterruptedException e) {
					}
					if (isStopRequested() || (!listener.isStarted())) {
						break;
					}
					File running = getRunningFile();
					try {
						if (!running.exists()) {
							if (running.createNewFile()) {
								running.deleteOnExit();
							} else {
								throw new RuntimeException("Failed to create status file: " + running.getAbsolutePath());
							}
						}
					} catch (IOException e) {
						throw new RuntimeException("Failed to create status file: " + running.getAbsolutePath(), e);
					}
				}
			} finally {
				// This shutdown runs on every exit from the loop, including exceptions, and ends
				// by deleting the marker files with failures ignored.
				try {
					if (listener.isStarted()) listener.stop();
				} catch (InterruptedException e) {
				}
				try {
					if (server.isStarted()) server.stop();
				} catch (InterruptedException e) {
				}
				server.destroy();
				cleanupFiles(false);
			}
		}

		private void cleanupFiles(boolean checkResults) {
			File stopFile = getStopFile();
			if (stopFile.exists()) {
				if (!stopFile.delete()) {
					if (checkResults) {
						throw new RuntimeException("Failed to delete file: " + stopFile.getAbsolutePath());
					}
				}
			}
			File runningFile = getRunningFile();
			if (runningFile.exists()) {
				if (!runningFile.delete()) {
					if (checkResults) {
						throw new RuntimeException("Failed to delete file: " + runningFile.getAbsolutePath());
					}
				}
			}
		}

		private boolean isStopRequested() {
			return getStopFile().exists();
		}

		private File getStopFile() {
			return new File(statusDirPath, STOP_FILENAME);
		}

		private File getRunningFile() {
			return new File(statusDirPath, RUNNING_FILENAME);
		}

		private File getStatusDirectory() {
			return new File(statusDirPath);
		}

		private InetAddress getInetAddress() {
			String ipAddress = ATConfig.getIPAddress();
			StringTokenizer tokenizer = new StringTokenizer(ipAddress, ".");
			byte[] bytes = new byte[tokenizer.countTokens()];
			int i = 0;
			try {
				while (tokenizer.hasMoreTokens()) {
					int b = Integer.parseInt(tokenizer.nextToken());
					if (b < 0 || b > 255) {
						throw new RuntimeException("Invalid IP address specified in the actiTIME configuration file: " + ipAddress);
					}
					bytes[i] = (byte) b;
					i++;
				}
			} catch (NumberFormatException e) {
				// not a numeric address - resolve it as a host name
				try {
					return InetAddress.getByName(ipAddress);
				} catch (UnknownHostException e1) {
					throw new RuntimeException("Unknown host specified in the actiTIME configuration file: " + ipAddress);
				}
			}
			try {
				return InetAddress.getByAddress(bytes);
			} catch (UnknownHostException e) {
				throw new RuntimeException("Invalid IP address specified in the actiTIME configuration file: " + ipAddress);
			}
		}
	}

	private static String exceptionToString(Throwable t) {
		// A MultiException reports only its first collected exception; anything else reports
		// itself plus its direct cause, one level deep.
		if (t instanceof MultiException) {
			MultiException me = (MultiException) t;
			// returning first one
			return me.getException(0).toString();
		} else {
			String s = t.toString();
			if (t.getCause() != null) {
				s += "; cause: " + t.getCause().toString();
			}
			return s;
		}
	}

	public static void main(String[] args) {
		String webAppPath = null, webAppConfigPath = null, statusDir = null;
		// Arguments are read as pairs from even positions, so a trailing unpaired argument is
		// ignored and a repeated flag keeps its last value.
		for (int i = 0; i < args.length-1; i += 2) {
			if (WEBAPP_PARAM.equals(args[i])) {
				webAppPath = args[i + 1];
			}
			if (WEBAPP_CONFIG_PARAM.equals(args[i])) {
				webAppConfigPath = args[i + 1];
			}
			if (STATUS_DIR_PARAM.equals(args[i])) {
				statusDir = args[i + 1];
			}
		}

		// Errors from the constructor propagate unchanged; failures in start are rewrapped
		// carrying only the text from exceptionToString.
		ActitimeServer actitimeServer = new ActitimeServer(webAppPath, webAppConfigPath, statusDir);
		try {
			actitimeServer.start();
		} catch (Throwable t) {
			throw new RuntimeException(exceptionToString(t));
		}
	}

}
