/*
 * Collects the string keys under which algox client, master, worker, network, krpc, input and
 * region settings are named; the class holds only constants and reads no values itself. Every key
 * begins with algox. followed by a dotted path, and the nested Local class repeats a subset of
 * master, worker and akka keys for local mode. DEFAULT_REGION is the one member that is a value
 * rather than a key, and ALGORITHM_LARGE_RECORD_HANDLER_DEFAULT_VALUE is the one non-final field.
 */
package kd.bos.algox;

public class ConfigKeys {
  /** client invoke mode **/
  public static final String CLIENT_INVOKEMODE = "algox.client.invokemode";
  public static final String CLIENT_JOB_PARALLELISM = "algox.client.job.parallelism";
  /**
   * The final segment is camelCase, and keys are matched as exact strings, so lookups must use
   * this constant rather than retyping it.
   */
  public static final String CLIENT_JOB_DETAIL_TIMEOUT = "algox.client.job.getDetailTimeout";

  /**
   * Master是否开启
   */
  public static final String MASTER_ENABLE = "algox.master.enable";

  /**
   * Worker是否开启
   */
  public static final String WORKER_ENABLE = "algox.worker.enable";

  /**
   * 集群ID
   */
  public static final String CLUSTERID = "algox.cluster.name";

  /**
   * 集群的zookeeper配置
   */
  public static final String ZOOKEEPER = "algox.cluster.zookeeper";

  /** 集群的zkRootPath **/
  public static final String ZKROOTPATH = "algox.cluster.zkRootPath";

  /**
   * 集群存储目录
   */
  public static final String STORAGEDIR = "algox.cluster.storageDir";

  /** algox ha type */
  public static final String ALGOX_HA_TYPE = "algox.ha.type";

  /** redis url */
  public static final String REDIS = "algox.cluster.redis.url";

  /** 是否忽略未找到的任务leader */
  public static final String IGNORELOSTJOBLEADER = "algox.cluster.ignoreLostJobLeader";
  /**
   * akka类型
   */
  public static final String AKKA_TYPE = "algox.akka.type";

  /**
   * 单个Akka消息接收的最大字节
   */
  public static final String AKKA_FRAMESIZE = "algox.akka.framesize";

  /**
   * akka消息接收buffer pool的大小
   */
  public static final String AKKA_BUFFER_POOL_SIZE = "algox.akka.bufferPoolSize";

  /**
   * Master端口
   */
  public static final String MASTERPORT = "algox.master.port";

  /**
   * Master web端口
   */
  public static final String MASTERWEBPORT = "algox.master.webport";

  /**
   * Master 内存
   */
  public static final String MASTERMEMORY = "algox.master.memory";

  /**
   * Worker内存
   */
  public static final String WORKERMEMORY = "algox.worker.memory";

  /**
   * Worker线程数
   */
  public static final String WORKERSLOTS = "algox.worker.threads";

  /** master job store cache count */
  public static final String MASTERJOBSTORE_CACHECOUNT = "algox.master.jobstore.cacheCount";
  /**
   * Companion keys to the cache count above, for the job store's cache size and expire time.
   */
  public static final String MASTERJOBSTORE_CACHESIZE = "algox.master.jobstore.cacheSize";
  public static final String MASTERJOBSTORE_EXPIRETIME = "algox.master.jobstore.expireTime";

  public static final String IO_TMP_DIRS = "algox.io.tmp.dirs";


  /**
   * 是否禁止调用System.exit方法终止整个JVM进程。
   */
  public static final String DISABLESYSTEMEXIT = "algox.disableSystemExit";

  /**
   * 内存比例
   */
  public static final String WORKER_NETWORK_MEMORY_FRACTION =
      "algox.worker.network.memory.fraction";

  /**
   * 最小内存
   */
  public static final String WORKER_NETWORK_MEMORY_MIN = "algox.worker.network.memory.min";

  /**
   * 最大内存
   */
  public static final String WORKER_NETWORK_MEMORY_MAX = "algox.worker.network.memory.max";

  /**
   * 网络连接心跳检测间隔。
   */
  public static final String NETWORK_HEARTBEAT_INTERVAL = "algox.network.heartbeat.interval";

  /**
   * 网络连接心跳检测超时。
   */
  public static final String NETWORK_HEARTBEAT_TIMEOUT = "algox.network.heartbeat.timeout";

  /**
   * 网络请求超时时间的配置。
   */
  public static final String NETWORK_REQUEST_TIMEOUT = "algox.network.request.timeout";

  /**
   * 网络读取超时配置。
   */
  public static final String NETWORK_RPC_READ_TIMEOUT = "algox.network.rpc.read.timeout";

  /**
   * 网络连接超时配置。
   */
  public static final String NETWORK_RPC_CONNECTION_TIMEOUT = "algox.network.rpc.connection.timeout";

  /**
   * 申请LocalBufferPool的超时配置，单位秒。
   */
  public static final String NETWORK_LOCAL_BUFFER_REQUEST_TIMEOUT =
      "algox.runtime.network.bufferPool.requestTimeoutSecond";

  /**
   * 内存段大小。
   */
  public static final String WORKER_NETWORK_MEMORY_SEGMENT_SIZE = "algox.worker.memory.segment-size";

  /**
   * 是否使用堆外内存。
   */
  public static final String WORKER_NETWORK_MEMORY_OFFHEAP = "algox.worker.network.memory.off-heap";

  /**
   * 网络内存配置。
   */
  public static final String WORKER_NETWORK_MEMORY = "algox.worker.network.memory";

  /**
   * web页面的刷新间隔
   */
  public static final String WEB_REFRESH_INTERVAL = "algox.web.refresh.interval";

  /**
   * Bare key with no component segment after the prefix.
   */
  public static final String CONFIG = "algox.config";

  /** job region **/
  public static final String CLUSTER_REGION = "algox.cluster.region";
  /**
   * A region value, not a key: the name used for the default region, unlike every neighbour, which
   * names a setting.
   */
  public static final String DEFAULT_REGION = "default";
  /**
   * Key for the mapping from jobs to cluster regions, separate from CLUSTER_REGION.
   */
  public static final String JOB_MAPPING_CLUSTER_REGION = "algox.region.jobMappingClusterRegion";
  
  /** 本地模式配置 */
  public static final String LOCAL_CONFIG = "algox.local.config";
  
  /**
   * Three keys for the input semaphore share the algox.input.semaphore prefix: count, enable
   * switch and timeout.
   */
  public static final String KEY_SEMAPHORE_COUNT = "algox.input.semaphore.count";
  public static final String KEY_SEMAPHORE_ENABLE = "algox.input.semaphore.enable";
  public static final String KEY_SEMAPHORE_TIMEOUT = "algox.input.semaphore.timeout";
  
  /**
   * Sits beside the semaphore keys under algox.input and names the DataSetInput cache timeout.
   */
  public static final String DATASETINPUT_CACHE_TIMEOUT = "algox.input.dataSetInputCache.timeout";

  /** 默认开启对大记录的处理 */
  public static final String KEY_ALGORITHM_LARGE_RECORD_HANDLER = "algox.algorithm.largeRecordHandler";
  /**
   * Not final, unlike every other field here, so assigning it changes the default seen by all
   * later readers in the JVM.
   */
  public static boolean ALGORITHM_LARGE_RECORD_HANDLER_DEFAULT_VALUE = true;

  /** krpc dispatcher is shared thread. **/
  public static final String KRPC_DISPATCHER_SHARED_THREAD = "algox.krpc.dispatcher.isSharedThread";
  /** krpc dispatcher thread count. **/
  public static final String KRPC_DISPATCHER_THREAD_COUNT = "algox.krpc.dispatcher.threadCount";
  /** krpc transport is shared thread. **/
  public static final String KRPC_TRANSPORT_SHARED_THREAD = "algox.krpc.transport.isSharedThread";
  /** krpc transport thread count. **/
  public static final String KRPC_TRANSPORT_THREAD_COUNT = "algox.krpc.transport.threadCount";
  /** krpc transport thread count in krpc client side. **/
  public static final String KRPC_TRANSPORT_CLIENT_THREAD_COUNT = "algox.krpc.transport.clientThreadCount";

  /** db output use DBPrepared **/
  public static final String DB_OUTPUT_USE_DBPREPARED = "algox.output.dbOutputUseDBPrepared";

  /**
   * Local-mode counterparts of outer keys, each inserting local after the algox prefix, e.g.
   * MASTERPORT algox.master.port becomes algox.local.master.port; there is no local cache-count
   * key.
   */
  public static class Local {
    public static final String MASTERPORT = "algox.local.master.port";
    public static final String MASTERWEBPORT = "algox.local.master.webport";
    public static final String MASTERMEMORY = "algox.local.master.memory";
    public static final String WORKERMEMORY = "algox.local.worker.memory";
    public static final String WORKERSLOTS = "algox.local.worker.threads";
    public static final String MASTERJOBSTORE_CACHESIZE = "algox.local.master.jobstore.cacheSize";
    public static final String MASTERJOBSTORE_EXPIRETIME = "algox.local.master.jobstore.expireTime";
    public static final String AKKA_FRAMESIZE = "algox.local.akka.framesize";
  }
}
