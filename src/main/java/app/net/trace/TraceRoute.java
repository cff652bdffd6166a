/*
 * Builds a traceroute by running the system ping with a rising TTL, one ping per AsyncTask, and
 * hands the hop list's string form to a listener. trace resets the state and starts at TTL 1 with
 * a cap of 30. Each PingTask pings in the background and appends a parsed Hop. Then, on the main
 * thread, it either starts the next task or reports. The outer ttl, target and lastRtt are shared
 * between the background and result steps.
 */
package app.net.trace;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import app.util.MessageBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class TraceRoute {
	public interface TraceListener {
		void onResult(String route);
	}

	private TraceListener listener;
	private ArrayList<Hop> hops = new ArrayList<Hop>();
	private int ttl = 1;
	/**
	 * Destination IP read from the first ping's header; a last hop equal to it means arrival.
	 */
	private String target;
	/**
	 * Milliseconds from exec to the last reply line naming a sender; 0 if none.
	 */
	private float lastRtt;

	public void trace(String host, TraceListener l) {
		this.listener = l;
		hops.clear();
		ttl = 1;
		new PingTask(30, host).execute();
	}

	private class PingTask extends AsyncTask<String, String, String> {
		// maximum ttl; the current one is TraceRoute.this.ttl
		private int ttl;
		private String host;

		public PingTask(int ttl, String host) {
			this.ttl = ttl;
			this.host = host;
		}

		private String ping(String targetHost) throws IOException {
			String execDataString = "";
			String pingCmd = "ping -c 1 -w 4 -t %d ";
			pingCmd = String.format(Locale.ENGLISH, pingCmd, TraceRoute.this.ttl);
			// the host is passed as one argument so it cannot add options
			String[] pingArgs = pingCmd.trim().split(" ");
			String[] command = Arrays.copyOf(pingArgs, pingArgs.length + 1);
			command[pingArgs.length] = String.valueOf(targetHost);
			long now = System.nanoTime();
			lastRtt = 0;
			Process process = Runtime.getRuntime().exec(command);

			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;

			while ((line = bufferedReader.readLine()) != null) {
				execDataString += line + "\n";
				if (line.contains("From") || line.contains("from")) {
					// Elapsed time including process start, not the figure ping prints.
					lastRtt = (float) (System.nanoTime() - now) / 1000000;
				}
			}
			process.destroy();
			if (execDataString.equals("")) {
				// Caught in doInBackground, leaving data empty, so onPostExecute ends the trace.
				throw new IllegalArgumentException();
			}
			if (TraceRoute.this.ttl == 1) {
				String targetIp = "";
				if (execDataString.contains("PING")) {
					// The header names the resolved address in its first parentheses, as in PING
					// host (a.b.c.d).
					targetIp = execDataString.substring(execDataString.indexOf("(") + 1, execDataString.indexOf(")"));
				}
				target = targetIp;
			}
			return execDataString;
		}

		/**
		 * With a From line, the text after From and a space, e.g. From a.b.c.d: icmp_seq=1 Time to
		 * live exceeded gives a.b.c.d; otherwise the first parenthesised text, the header's
		 * target.
		 */
		private String parseHop(String data) {
			String ip = "";
			if (data.contains("From")) {
				ip = data.substring(data.indexOf("From") + 5);
				if (ip.contains("(")) {
					ip = ip.substring(ip.indexOf("(") + 1, ip.indexOf(")"));
				} else {
					ip = ip.substring(0, ip.indexOf("\n"));
					ip = ip.substring(0, ip.contains(":") ? ip.indexOf(":") : ip.indexOf(" "));
				}
			} else {
				ip = data.substring(data.indexOf("(") + 1, data.indexOf(")"));
			}
			return ip;
		}

		@Override protected void onPostExecute(String data) {
			if (TextUtils.isEmpty(data)) {
				// the ping failed: the route so far goes to the listener
				if (listener != null) {
					listener.onResult(hops.toString());
				}
				return;
			}

			try {

				// Continuation requires a non-null last hop with an address; otherwise the trace
				// stops and reports the route so far.
				if (hops.size() >= 1 && hops.get(hops.size() - 1) != null && hops.get(hops.size() - 1).getIp() != null) {
					if (hops.get(hops.size() - 1).getIp().equals(target)) {
						// target reached: ping once more with the maximum ttl before reporting
						if (TraceRoute.this.ttl < this.ttl) {
							// Drops the arrival hop and re-pings at the cap so the final hop
							// carries ping's own time; e.g. arrival at TTL 8 re-pings at 30, then
							// reports.
							TraceRoute.this.ttl = this.ttl;
							hops.remove(hops.size() - 1);
							new PingTask(this.ttl, host).execute();
						} else {
							if (listener != null) {
								listener.onResult(hops.toString());
							}
						}
					} else {
						// After the maximum ttl is reached without arriving, the route so far is
						// reported.
						if (TraceRoute.this.ttl < this.ttl) {
							TraceRoute.this.ttl++;
							new PingTask(this.ttl, host).execute();
						} else if (listener != null) {
							listener.onResult(hops.toString());
						}
					}
				} else if (listener != null) {
					listener.onResult(hops.toString());
				}

			} catch (Exception e) {
				Log.e("TraceRoute", MessageBuilder.of("onPostExecute: e = ").append(e.toString()).toString());
			}
			super.onPostExecute(data);
		}

		@Override protected String doInBackground(String... params) {
			String data = "";
			Hop hop = null;
			try {
				data = ping(host);
				if (data.contains("100%") && !data.contains("exceed")) {
					String ip = parseHop(data);
					hop = new Hop("", ip, lastRtt);
				} else {
					String hostName = "";
					String ip = parseHop(data);
					float rtt = lastRtt;
					// Only the ping at the cap reads time=, e.g. time=12.3 ms gives 12.3; a
					// missing figure makes parseFloat throw and hop stays null.
					if (TraceRoute.this.ttl == this.ttl) {
						String rttStr = "";
						if (data.contains("time=")) {
							rttStr = data.substring(data.indexOf("time=") + 5);
							rttStr = rttStr.substring(0, rttStr.indexOf(" "));
						}
						rtt = Float.parseFloat(rttStr);
					}
					hop = new Hop(hostName, ip, rtt);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// When hop is null this throws and is logged, and null is still appended, which
				// onPostExecute treats as the end.
				hop.setHostName(InetAddress.getByName(hop.getIp()).getHostName());
			} catch (Exception e) {
				e.printStackTrace();
			}
			hops.add(hop);
			return data;
		}

	}
}
