package com.telrafen.agristar;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * HTTP data exchange with the storage controllers.
 */
public class DataExchange {

	/**
	 * Valid Interfaces
	 */
	public static final int DEVICE_DISCOVERY = 100;
	public static final int ESTABLISH_SESSION = 200;
	public static final int SYSTEM_MONITOR = 201;
	public static final int SENSOR_DATA = 202;

	/**
	 * URL Post Paths
	 */
	public static final String URL_PATH_POST_TELRAFEN = "/cgi/PostTelrafen.jsp";
	public static final String URL_PATH_USER_AUTH = "/cgi/PostDlr.jsp";

	/**
	 * URL path for clearing alarms
	 */
	public static final String URL_PATH_CLEAR_ALARMS = "/cgi/PostClearAlarms.jsp";

	/**
	 * Plenum Value selector
	 * 
	 */
	public enum PlenumValue {
		PLENUM_TEMP, PLENUM_HUMID;
	}

	/**
	 * Connectivity Information
	 */
	public static final int CONNECTION_TIMEOUT_BASE = 500;// (ms)
	public static final int CONNECTION_TIMEOUT_MULTIPLIER = CONNECTION_TIMEOUT_BASE * 2;// (ms)
	public static final int CONNECTION_TIMEOUT_OTHER = 5000;// (ms)
	public static final int READ_TIMEOUT = 5000;// (ms)
	public static final int CONNECTION_FAILURE_LIMIT = 3;// (count)

	/**
	 * Convert an input stream into a single string, closing the stream. A read error
	 * is thrown on, so that a partial reply is not taken as whole.
	 */
	private static String convertStreamToString(InputStream is) throws IOException {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	/**
	 * Request data from a specific controller. Establishes and authorizes a
	 * session first where needed. This is a GET command.
	 */
	public static void requestSystemData(StorageInformation iStorage,
			DataParser iDataParser, int iDataOrigin) {

		/**
		 * Connection timeout, used as it is for device discovery.
		 */
		int timeout = CONNECTION_TIMEOUT_OTHER;

		try {

			/**
			 * Increment the number of fails this has... It will be cleared
			 * only upon a successful read. This prevents infinite timeouts...
			 */
			iStorage.incrementFailures();

			/**
			 * Verify that it hasn't failed enough to stop trying this
			 * connection.
			 */
			if ((iStorage.getConnType() != StorageInformation.ConnectionType.FAILED)
					&& (iStorage.getFailures() <= CONNECTION_FAILURE_LIMIT)) {

				/**
				 * Anything but device discovery needs an authorized session.
				 */
				if (iDataOrigin != DEVICE_DISCOVERY) {

					/**
					 * On the first attempt, we will have to establish the
					 * session.
					 */
					if (iStorage.getSessionId() == -1) {

						/**
						 * Perform GET for a session
						 */
						httpGet(iStorage, iStorage, ESTABLISH_SESSION, timeout);
					}

					/**
					 * With a valid session id, authorize the session with the
					 * account's passcode. Do NOT do if already authorized.
					 */
					if ((iStorage.getSessionId() != -1)
							&& (iStorage.getAuthorizationLevel() < 0)
							&& (iStorage.getName().equals("") == false)) {

						/**
						 * Extract the password from the account to send along
						 * to validate.
						 */
						AccountSetupActivity.AccountInformation acctInfo = AccountSetupActivity.accountList
								.get(iStorage.getAccountName());

						/**
						 * Login query parameters.
						 */
						String query = "dlr=login&dlr1=" + URLEncoder.encode(acctInfo.getPassword(), "UTF-8")
								+ "&dlr2=0&dlr3=0";

						/**
						 * Perform the POST for the Session Login
						 */
						httpPost(iStorage, iStorage, URL_PATH_USER_AUTH, query);

						/**
						 * Note: The authorizationLevel will be checked below.
						 * If it works, it goes. If not, it flags this as a
						 * failed attempt.
						 */
					}

					/**
					 * Scale the connection timeout with the failures so far.
					 */
					timeout = iStorage.getFailures() * CONNECTION_TIMEOUT_MULTIPLIER
							+ CONNECTION_TIMEOUT_BASE;
				}

				/**
				 * Request the system information - only if the session is
				 * authorized, OR when requesting device discovery.
				 */
				if ((iStorage.getAuthorizationLevel() >= 0)
						|| (iDataOrigin == DEVICE_DISCOVERY)) {
					if (httpGet(iStorage, iDataParser, iDataOrigin, timeout)) {
						/**
						 * Success, reset the failure counts.
						 */
						iStorage.clearFailures();
					}
				}

				/**
				 * Too many failures: fall back from a local to a remote
				 * connection, or give the connection up.
				 */
				if (iStorage.getFailures() >= CONNECTION_FAILURE_LIMIT) {

					if (iStorage.getConnType() == StorageInformation.ConnectionType.LOCAL) {

						/**************************************************************
						 ****** Transition from an IP-Address (local) connection
						 */
						iStorage.setConnType(StorageInformation.ConnectionType.REMOTE);
						iStorage.clearFailures();
					} else {

						/**************************************************************
						 ******* Transition from a remote connection
						 */

						/**
						 * Device just isn't responding at all. Mark the
						 * connection as failed and initialize it.
						 */
						iStorage.setConnType(StorageInformation.ConnectionType.FAILED);
						iStorage.initializeConnection();
					}
				}
			}
		} catch (Exception ex) {
			/**
			 * Final catch all in case we really miss something...
			 */
			ex.printStackTrace();

			/**
			 * Count the error as a failure.
			 */
			iStorage.incrementFailures();
		}
	}

	public static boolean httpGet(StorageInformation iStorage,
			DataParser iDataParser, int iDataOrigin, int iTimeout) {

		boolean bResult = false;
		long start = 0;
		String AppVer = "Android_v" + StorageListActivity.packageInfo.versionName;

		try {
			/**
			 * The URL string.
			 */
			URL url;
			if (iDataOrigin == ESTABLISH_SESSION) {
				url = new URL("http://" + iStorage.getIpAddressPort()
						+ "/get/TelrafenMobile.jsp" + "?RequestID=" + iDataOrigin
					+	"&version=" + AppVer);
			} else {
				url = new URL("http://" + iStorage.getIpAddressPort()
						+ "/get/TelrafenMobile.jsp?" + "SessionID="
						+ iStorage.getSessionId() + "&RequestID=" + iDataOrigin
						+ "&RequestType=" + iStorage.getRequestType());
			}

			/**
			 * Open up a connection; only HTTP connections are handled.
			 */
			URLConnection urlConnex = url.openConnection();
			if (urlConnex instanceof HttpURLConnection) {

				HttpURLConnection connection = (HttpURLConnection) urlConnex;
				/**
				 * Set configurations for the http header.
				 */
				connection.setReadTimeout(READ_TIMEOUT);
				connection.setConnectTimeout(iTimeout); // time-out for the connect
				connection.setRequestMethod("GET");
				connection.setUseCaches(false);
				connection.setDoInput(true);

				/**
				 * Issue the request and time the connect.
				 */
				start = System.currentTimeMillis();
				connection.connect();
				long end = System.currentTimeMillis();
				iStorage.setConnectionTime(end - start);

				switch (connection.getResponseCode()) {

				case HttpURLConnection.HTTP_OK:

					InputStream inStream = connection.getInputStream();
					if (inStream != null) {
						/**
						 * Read and parse the input stream. A FULL request
						 * becomes INCREMENTAL if the parse succeeded.
						 */
						if (iDataParser
								.parse(convertStreamToString(inStream))) {
							iStorage.setRequestType(StorageInformation.RequestType.INCREMENTAL);
						} else {
							iStorage.setRequestType(StorageInformation.RequestType.FULL);
						}

						/**
						 * Close the stream, finally close it off.
						 */
						inStream.close();
					}
					break;
				}

				/**
				 * Release the connection.
				 */
				connection.disconnect();
			}

			/**
			 * The request went through without an exception.
			 */
			bResult = true;
		} catch (Exception ex) {

			/**
			 * Record the elapsed time even when the request fails.
			 */
			long end = System.currentTimeMillis();
			iStorage.setConnectionTime(end - start);
			ex.printStackTrace();
		}

		return bResult;
	}

	public static boolean httpPost(StorageInformation iStorage,
			DataParser iDataParser, String iURLpath, String iQuery) {

		boolean bResult = false;

		/**
		 * Append SessionID Param always at end...
		 */
		String query = iQuery + "&" + "SessionID="
				+ Integer.toString(iStorage.getSessionId());

		try {
			/**
			 * The URL string.
			 */
			URL url = new URL("http://" + iStorage.getIpAddressPort() + iURLpath);

			/**
			 * Open up a connection; only HTTP connections are handled.
			 */
			URLConnection urlConnex = url.openConnection();
			if (urlConnex instanceof HttpURLConnection) {

				HttpURLConnection connection = (HttpURLConnection) urlConnex;
				/**
				 * Set configurations for the http header.
				 */
				connection.setReadTimeout(READ_TIMEOUT);
				connection.setConnectTimeout(CONNECTION_TIMEOUT_OTHER); // time-out for
																// the connect
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				connection.setRequestProperty("Content-Length",
						Integer.toString(query.length()));
				connection.setRequestProperty("Content-Language", "en-US");
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.setDoOutput(true);

				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.writeBytes(query);
				wr.flush();
				wr.close();

				switch (connection.getResponseCode()) {

				case HttpURLConnection.HTTP_OK:

					InputStream inStream = connection.getInputStream();
					if (inStream != null) {
						/**
						 * Parse the response.
						 */
						iDataParser.parse(convertStreamToString(inStream));

						/**
						 * Close the stream.
						 */
						inStream.close();
					}
					break;
				}

				/**
				 * Release the connection.
				 */
				connection.disconnect();
			}

			/**
			 * The request went through without an exception.
			 */
			bResult = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bResult;
	}
}
