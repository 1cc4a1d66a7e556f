/*
 * Mutable holder of a job's settings. It is filled by the setters and by each DataSourceX
 * registering itself, then read by the job client when it submits.
 */
package kd.bos.algox.core;

import java.util.ArrayList;
import java.util.List;

/**
 * What a JobSession submits: the job's name, title and cluster region, and the sources that its
 * DataSetX views were built from.
 */
public class JobContext {

	private String jobName;
	private String title;
	private String region;
	/**
	 * Jobs may run in the local model until disableLocalModel is called; after that, JobClientImpl
	 * refuses to submit the job through a local cluster client.
	 */
	private boolean localModel = true;
	private final List<DataSourceX> sources = new ArrayList<>();

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	/**
	 * The job may then not run in the local model.
	 */
	public void disableLocalModel() {
		localModel = false;
	}

	public boolean isLocalModel() {
		return localModel;
	}

	/**
	 * Package-private and called from DataSourceX's constructor; getSources returns this live
	 * list, not a copy.
	 */
	void addSource(DataSourceX source) {
		sources.add(source);
	}

	public List<DataSourceX> getSources() {
		return sources;
	}
}
