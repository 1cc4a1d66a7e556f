/*
 * Stand-in for the platform's thread lifecycle hook: told when a managed thread starts and ends a
 * task (see ThreadPools).
 */
package kd.bos.thread;

public interface ThreadLifeCycleListener {

	void start();

	void end();
}
