/*
 * Finds UPnP devices by sending one SSDP M-SEARCH over UDP and collecting the LOCATION header of
 * each reply until the timeout runs out. It then fetches each location over HTTP and pulls four
 * XML fields from the description with a regex. Locations are kept in a set in first-seen order,
 * so a device that answers twice is fetched once. The target host and port come from address().
 */
package org.symelix.upnp;

import com.garlerel.homeye.CHttpUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The smallest SSDP search: one M-SEARCH, then each answering device's description is read.
 */
public class UPnPDiscover {
	/**
	 * Captures a tag name and its text up to the next '<'; if a field repeats in a description,
	 * put keeps its last value.
	 */
	static final Pattern FIELD = Pattern.compile("<(friendlyName|modelName|serialNumber|UDN)>([^<]*)</");

	/** The SSDP address searched; the system property homeye.upnp.address points it elsewhere. */
	static String address() {
		return System.getProperty("homeye.upnp.address", "239.255.255.250:1900");
	}

	/**
	 * Searches for st and returns, for each device that answered within timeoutMs, the fields of
	 * its description (friendlyName, modelName, serialNumber, UDN) with its "location".
	 */
	public static List<Map<String, String>> discover(String st, int timeoutMs) throws IOException {
		// Expects "host:port"; a value without a colon makes a[1] throw
		// ArrayIndexOutOfBoundsException.
		String[] a = address().split(":");
		String msg = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: " + st + "\r\n\r\n";
		Set<String> locations = new LinkedHashSet<String>();
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.send(new DatagramPacket(msg.getBytes("UTF-8"), msg.length(), new InetSocketAddress(a[0], Integer.parseInt(a[1]))));
			long end = System.currentTimeMillis() + timeoutMs;
			byte[] buf = new byte[2048];
			while (System.currentTimeMillis() < end) {
				// Recomputed on each pass so the whole wait stays within timeoutMs; max(1, ...)
				// avoids 0, which setSoTimeout treats as waiting forever.
				socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(p);
				} catch (SocketTimeoutException e) {
					// If no reply comes within the remaining time, the search ends early.
					break;
				}
				// The header name is matched case-insensitively, and the value after the colon is
				// trimmed.
				for (String line : new String(p.getData(), 0, p.getLength(), "UTF-8").split("\r\n"))
					if (line.toUpperCase().startsWith("LOCATION:"))
						locations.add(line.substring("LOCATION:".length()).trim());
			}
		} finally {
			socket.close();
		}
		List<Map<String, String>> devices = new ArrayList<Map<String, String>>();
		for (String location : locations) {
			Map<String, String> d = new LinkedHashMap<String, String>();
			d.put("location", location);
			// Descriptions are fetched one after another once the socket is closed, so these reads
			// do not count against timeoutMs.
			String description = CHttpUtil.HttpGetRequest(location, null, null);
			LogUtils.getLogger().fine("UPnP description " + location + ": " + description);
			Matcher m = FIELD.matcher(description);
			while (m.find())
				d.put(m.group(1), m.group(2).trim());
			devices.add(d);
		}
		return devices;
	}
}
