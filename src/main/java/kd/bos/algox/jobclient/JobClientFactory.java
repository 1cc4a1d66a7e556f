/*
 * Holds one JobClientImpl, made when the class loads, and returns it to every caller.
 */
package kd.bos.algox.jobclient;

/**
 * Gives the one JobClient of the process.
 */
public class JobClientFactory {

	private static final JobClient client = new JobClientImpl();

	public static JobClient get() {
		return client;
	}
}
