/*
 * Polls a TCP port on the given host until a connection succeeds, and throws IllegalStateException
 * once the time budget runs out.
 */
package net.ixralia.network.utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

public class NetworkHelper {
	private final String host;

	public NetworkHelper(String host) {
		this.host = host;
	}

	public void waitForListeningPort(int port, long timeout, TimeUnit unit) {
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		// Comparing the difference with zero, not the two nanoTime values, keeps the check correct
		// if the counter wraps.
		while (System.nanoTime() - deadline < 0) {
			try (Socket socket = new Socket()) {
				// Each attempt may block up to 1000 ms, so the loop can run about a second past
				// the deadline.
				socket.connect(new InetSocketAddress(host, port), 1000);
				return;
			} catch (IOException e) {
				// A failed attempt waits 100 ms before retrying.
				LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(100));
			}
		}
		throw new IllegalStateException(host + ":" + port + " not listening within " + timeout + " " + unit);
	}
}
