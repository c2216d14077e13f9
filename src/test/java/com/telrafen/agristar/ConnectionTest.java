package com.telrafen.agristar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

	@After
	public void leaveTheApp() {
		Host.closeAll();
	}

	/** Wi-Fi with the phone at the given address and mask, each as its four octets. */
	private static void wifi(int[] address, int[] mask) {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		DhcpInfo dhcp = new DhcpInfo();
		for (int i = 0; i < 4; i++) {
			dhcp.ipAddress |= address[i] << (8 * i);
			dhcp.netmask |= mask[i] << (8 * i);
		}
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
	}

	private static StorageInformation refreshedStorage() throws Exception {
		StorageListActivity list = Host.openStorageList();
		// The list must have scheduled its data service; running it refreshes the rows before they
		// are read.
		assertTrue(Host.fireAlarm());
		ListView rows = (ListView) list.findViewById(R.id.storageListView);
		assertEquals("Bin A", Host.shown(rows.getChildAt(0)).split("\n")[0]);
		return (StorageInformation) rows.getAdapter().getItem(0);
	}

	@Test
	public void onWifiAStorageOnThePhonesSubnetIsReachedLocallyAndOthersRemotely() throws Exception {
		List<Integer> ports = Host.startControllers("0,00:aa:01,Bin A,pw1,4.1.2");
		Host.account("north", "pw1");
		Host.storage("Stored A", "00:aa:01", ports.get(0), "north", StorageInformation.UpdateType.ENABLED);
		wifi(new int[] {127, 0, 0, 5}, new int[] {255, 255, 255, 0});
		StorageInformation storage = refreshedStorage();
		assertEquals(StorageInformation.ConnectionType.LOCAL, storage.getConnType());
		assertEquals("127.0.0.1:" + ports.get(0), storage.getIpAddressPort());

		wifi(new int[] {10, 20, 30, 40}, new int[] {255, 255, 255, 0});
		assertEquals(StorageInformation.ConnectionType.REMOTE, refreshedStorage().getConnType());
	}

	@Test
	public void threeFailuresMoveLocalToRemoteAndRemoteToFailed() throws Exception {
		int closedPort;
		// Binding to port 0 takes a free port; closing the socket at once leaves a port that
		// refuses connections.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		StorageInformation storage = new StorageInformation("Bin A", "127.0.0.1", "127.0.0.1", "" + closedPort, "00:aa:01");
		storage.setConnType(StorageInformation.ConnectionType.LOCAL);
		// This lists the expected type after each of seven failed requests. Two failures keep
		// LOCAL and the third moves it to REMOTE. Three more failures move it to FAILED, where it
		// stays.
		StorageInformation.ConnectionType[] steps = {StorageInformation.ConnectionType.LOCAL,
				StorageInformation.ConnectionType.LOCAL, StorageInformation.ConnectionType.REMOTE,
				StorageInformation.ConnectionType.REMOTE, StorageInformation.ConnectionType.REMOTE,
				StorageInformation.ConnectionType.FAILED, StorageInformation.ConnectionType.FAILED};
		for (StorageInformation.ConnectionType step : steps) {
			DataExchange.requestSystemData(storage, storage.getSystemData(), DataExchange.SYSTEM_MONITOR);
			assertEquals(step, storage.getConnType());
		}
	}

	@Test
	public void subnetsCompareUnderTheMaskAndOnlyFourPartAddressesConvert() {
		assertTrue(Utility.isSameSubnet("192.168.1.20", "192.168.1.7", "255.255.255.0"));
		assertFalse(Utility.isSameSubnet("192.168.1.20", "192.168.2.7", "255.255.255.0"));
		assertArrayEquals(new int[] {10, 0, 0, 1}, Utility.convertIpStringToIntArray("10.0.0.1"));
		// Only four dotted numeric parts convert; three parts, or a non-number, give null.
		assertNull(Utility.convertIpStringToIntArray("10.0.1"));
		assertNull(Utility.convertIpStringToIntArray("10.x.0.1"));
		// A mistyped address is on no subnet, so the storage is reached remotely.
		assertFalse(Utility.isSameSubnet("10.x.0.1", "10.0.0.1", "255.0.0.0"));
		// A three-part address cannot be compared, so it counts as not on the subnet.
		assertFalse(Utility.isSameSubnet("192.168.1.20", "192.168.1", "255.255.255.0"));
	}
}
