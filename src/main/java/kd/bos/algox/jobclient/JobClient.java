package kd.bos.algox.jobclient;

import java.util.concurrent.TimeUnit;

import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.CancelTimeoutException;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.algox.core.JobContext;

/**
 * JobClient<br>
 * - 屏蔽集群差异，不管Job在何处执行，API 都是一样的<br>
 * - 作为client，只需要知道如何把任务提交给server，不关心server上面是怎么执行的
 */

public interface JobClient {

	/**
	 * 同步提交算法
	 * 
	 * @param job, 算法执行信息
	 * @param submitTimeout, 提交时长
	 * @param runningTimeout, 运行时长
	 * @param runningTimeUnit, 运行时间单位
	 * @throws RunningTimeoutException,CommitTimeoutException
	 */

	public void commit(JobContext job, int submitTimeout, int runningTimeout, TimeUnit runningTimeUnit)
			throws CommitTimeoutException, RunningTimeoutException;

	/**
	 * 异步提交算法
	 * 
	 * @param job, 算法执行信息
	 * @param commitTimeout, 提交时长
	 * @param runningTimeout, 运行时长
	 * @param runningTimeUnit, 运行时间单位
	 * @param cb, 异步执行后的回调函数
	 */
	public String asyncCommit(JobContext job, int commitTimeout, int runningTimeout, TimeUnit runningTimeUnit,
			AlgoXCallBack cb);

	/**
	 * 获取当前任务进度
	 * 
	 * @param jobId
	 */
	public int getJobProgress(final String jobId);

	/**
	 * 判断任务是否存在
	 * 
	 * @param jobId
	 */
	public boolean checkJobExists(final String jobId);

	/**
	 * 
	 * 同步提交
	 * 
	 * @param job
	 * @param submitTimeout
	 * @param runningTimeout
	 * @param runningTimeUnit
	 * @throws RunningTimeoutException,CommitTimeoutException
	 */
	public void commitAutoCancel(JobContext job, int submitTimeout, int runningTimeout, TimeUnit runningTimeUnit)
			throws CommitTimeoutException, RunningTimeoutException;

	/**
	 * 
	 * 异步提交
	 * 
	 * @param job
	 * @param submitTimeout
	 * @param runningTimeout
	 * @param runningTimeUnit
	 * @param cb
	 */
	String asyncCommitAutoCancel(JobContext job, int submitTimeout, int runningTimeout, TimeUnit runningTimeUnit,
			AlgoXCallBack cb);

	/**
	 * 取消某个任务
	 * 
	 * @param job
	 * @param jobId
	 * @param timeout
	 * @param runningTimeUnit
	 * @throws CancelTimeoutException
	 */
	public void cancel(final JobContext job, final String jobId, int timeout, TimeUnit runningTimeUnit)
			throws CancelTimeoutException;
}
