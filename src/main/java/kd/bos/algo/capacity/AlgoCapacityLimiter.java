package kd.bos.algo.capacity;

/**
 * Extension point that AlgoCapacityFactory looks up under the name "algoCapacity".
 */
public interface AlgoCapacityLimiter {

	/**
	 * 限流方法
	 *
	 * @param clusterName      集群名称
	 * @param appId            应用id
	 * @param useMultiWriter   是否使用批量写
	 * @param curRequestCount  当前用户的请求数
	 * @param allClientRequest 所有客户端的请求和
	 * @param resourceKey      资源Key
	 */
	void limit(String clusterName, String appId, boolean useMultiWriter, long curRequestCount, long allClientRequest, String resourceKey);

}
