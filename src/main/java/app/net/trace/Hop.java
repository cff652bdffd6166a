/*
 * One traceroute hop: an address, a host name filled in after a reverse lookup, and a round-trip
 * time in milliseconds printed under the TTL label.
 */
package app.net.trace;

import app.util.MessageBuilder;

public class Hop {
	private String ip;
	private String hostName;
	private float rtt;

	public Hop(String hostName, String ip, float rtt) {
		this.hostName = hostName;
		this.ip = ip;
		this.rtt = rtt;
	}

	public String getIp() {
		return ip;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	@Override public String toString() {
		return MessageBuilder.of("HOST:").append(hostName).append(" IP:").append(ip).append(" TTL:").append(rtt).toString();
	}
}
