/*
 * Runs a Docker image from BmDockerVersion as a Testcontainers container that exposes the given
 * ports, is never reused and copies its output to standard error. When ports are given, startup
 * waits until each port listens on the container's bridge-network IP, which inspectAddress reads
 * from Docker inspect data.
 */
package net.ixralia.testcontainers.service.containers;

import com.github.dockerjava.api.command.InspectContainerResponse;

import java.util.concurrent.TimeUnit;

import net.ixralia.network.utils.NetworkHelper;
import net.ixralia.testcontainers.service.BmDockerVersion;

import org.testcontainers.containers.GenericContainer;
import org.testcontainers.containers.output.BaseConsumer;
import org.testcontainers.containers.output.OutputFrame;
import org.testcontainers.containers.wait.strategy.AbstractWaitStrategy;

public class BmGenericContainer extends GenericContainer<BmGenericContainer> {
	/**
	 * Prints each frame's text without adding a newline.
	 */
	private static class LogConsumer extends BaseConsumer<LogConsumer> {

		@Override
		public void accept(OutputFrame outputFrame) {
			System.err.print(outputFrame.getUtf8String());
		}

	}

	public BmGenericContainer(String repoImage, int... ports) {
		super(BmDockerVersion.image(repoImage));
		for (int p : ports) {
			addExposedPort(p);
		}
		withReuse(false);
		withLogConsumer(new LogConsumer());
		if (ports.length > 0) {
			// ready once every exposed port accepts connections on the bridge address
			this.waitingFor(new AbstractWaitStrategy() {

				@Override
				protected void waitUntilReady() {
					// Ports are checked one after another, each with its own 120-second limit, so
					// two ports can take up to 240 seconds.
					for (int port : ports) {
						NetworkHelper helper = new NetworkHelper(inspectAddress());
						System.err.println("Waiting for " + inspectAddress() + ":" + port);
						helper.waitForListeningPort(port, 120, TimeUnit.SECONDS);
					}
				}

			});
		}
	}

	/**
	 * Fails with a NullPointerException if the container has no network named "bridge", because
	 * the map lookup then returns null.
	 */
	public String inspectAddress() {
		InspectContainerResponse ic = getContainerInfo();
		return ic.getNetworkSettings().getNetworks().get("bridge").getIpAddress();
	}

	/**
	 * Restarts through the Docker API under the same container id, so no wait strategy runs
	 * afterwards.
	 */
	public void restart() {
		getDockerClient().restartContainerCmd(getContainerId()).exec();
	}
}
