/*
 * Tests the port-polling timeout, and starting, logging and restarting a container from a locally
 * built image.
 */
package net.ixralia.testcontainers.service.containers;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import net.ixralia.network.utils.NetworkHelper;
import net.ixralia.testcontainers.service.BmDockerVersion;

import org.junit.Test;
import org.testcontainers.images.builder.ImageFromDockerfile;

public class BmGenericContainerTest {

	@Test(expected = IllegalStateException.class)
	public void waitForListeningPortThrowsAfterTimeout() {
		// Nothing should listen on loopback port 1, so polling uses up its one-second budget and
		// throws.
		new NetworkHelper("127.0.0.1").waitForListeningPort(1, 1, TimeUnit.SECONDS);
	}

	@Test
	public void startsAtDockerVersionWaitsLogsAndRestarts() throws Exception {
		// Checked before the property is set, so the default tag applies.
		assertEquals("ixralia/busybox:latest", BmDockerVersion.image("ixralia/busybox"));
		System.setProperty("docker.version", "5");
		// Busybox serves as /bin/sh, and the image prints started, sleeps two seconds, then serves
		// HTTP on 8080.
		new ImageFromDockerfile("ixralia/busybox:5", false).withFileFromFile("sh", new File("/bin/busybox"))
				.withFileFromString("Dockerfile", "FROM scratch\nCOPY sh /bin/\nCMD echo started;sleep 2;httpd -f -p 8080")
				.get();
		PrintStream stderr = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// Captures stderr so the test can look for the container's started output.
		System.setErr(new PrintStream(err));
		try (BmGenericContainer c = new BmGenericContainer("ixralia/busybox", 8080)) {
			c.start();
			new Socket(c.inspectAddress(), 8080).close();
			String startedAt = c.getContainerInfo().getState().getStartedAt();
			c.restart();
			// A changed start time, read fresh from Docker, shows the container really restarted.
			assertNotEquals(startedAt, c.getDockerClient().inspectContainerCmd(c.getContainerId()).exec().getState().getStartedAt());
			// The two-second sleep delays the server, so the port is polled.
			new NetworkHelper(c.inspectAddress()).waitForListeningPort(8080, 30, TimeUnit.SECONDS);
			assertTrue(err.toString().contains("started"));
		} finally {
			System.setErr(stderr);
		}
	}
}
