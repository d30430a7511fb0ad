/*
 * Tags an image name with the docker.version system property, defaulting to latest.
 */
package net.ixralia.testcontainers.service;

public class BmDockerVersion {

	public static String image(String repoImage) {
		return repoImage + ":" + System.getProperty("docker.version", "latest");
	}
}
