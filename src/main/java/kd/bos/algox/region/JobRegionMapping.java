/*
 * Resolves a job's cluster region from system properties on each call, through one shared
 * stateless instance.
 */
package kd.bos.algox.region;

import kd.bos.algox.ConfigKeys;

/**
 * Maps a job to the cluster region it runs in. ConfigKeys.JOB_MAPPING_CLUSTER_REGION holds
 * "key=clusterRegion" pairs, comma-separated, where a key is a job name or a job region; the job
 * name is looked up first. A job without a region of its own that no pair maps runs in
 * ConfigKeys.CLUSTER_REGION. The settings are read on every call.
 */
public class JobRegionMapping {

	private static final JobRegionMapping instance = new JobRegionMapping();

	public static JobRegionMapping get() {
		return instance;
	}

	/**
	 * @return the cluster region, or null when nothing maps the job
	 */
	public String mappingClusterRegion(String jobName, String jobRegion) {
		String mapping = System.getProperty(ConfigKeys.JOB_MAPPING_CLUSTER_REGION, "");
		String byRegion = null;
		for (String pair : mapping.split(",")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String key = pair.substring(0, eq).trim();
				String clusterRegion = pair.substring(eq + 1).trim();
				// A job-name match wins at once, even over a region pair earlier in the list;
				// among region pairs, the last match wins.
				if (key.equals(jobName)) {
					return clusterRegion;
				}
				if (key.equals(jobRegion)) {
					byRegion = clusterRegion;
				}
			}
		}
		// With "j1=r1,east=r2", (j1, any region) gives r1, (j2, east) gives r2, (j2, west) gives
		// null, and (j2, null) falls back to CLUSTER_REGION.
		if (byRegion != null || jobRegion != null) {
			return byRegion;
		}
		return System.getProperty(ConfigKeys.CLUSTER_REGION);
	}
}
