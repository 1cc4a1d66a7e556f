/*
 * Wraps one or more inputs as a job source and registers itself with the job's context when it is
 * constructed.
 */
package kd.bos.algox.core;

import kd.bos.algo.Input;
import kd.bos.algox.DataSetX;

/**
 * A source of a job: its inputs, added to the job's context.
 */
public class DataSourceX implements DataSetX {

	private final Input[] inputs;

	public DataSourceX(JobContext context, Input input) {
		this(context, new Input[] { input });
	}

	public DataSourceX(JobContext context, Input[] inputs) {
		this.inputs = inputs;
		// Registering here is how JobContext.getSources comes to see every source made for the
		// job.
		context.addSource(this);
	}

	public Input[] getInputs() {
		return inputs;
	}
}
