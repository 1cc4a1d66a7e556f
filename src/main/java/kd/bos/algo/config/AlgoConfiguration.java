/*
 * Declares the algo engine's tunable settings as public static ConfigurationItem constants, each
 * built from a property key, a default value and a description, so other code reads a setting
 * through its constant (for example via getInt) rather than by key string. Every thread pool size
 * here is an ImmutableConfigurationItem, while most buffer, threshold and limit settings are
 * MutableConfigurationItem. Most defaults are literals, but three memory manager cell limits take
 * supplier lambdas that derive their default from other items. The temporary directory default is
 * read from a system property when the class initializes.
 */
package kd.bos.algo.config;

@SuppressWarnings("deprecation")
public class AlgoConfiguration {

	public static final ConfigurationItem<Integer> PARALLELINPUT_THREADPOOL_CORESIZE =
            new ImmutableConfigurationItem<>("algo.input.parallel.threadpool.coresize", 0, "Input threadpool(cached) core size.");

	public static final ConfigurationItem<Integer> PARALLELINPUT_THREADPOOL_MAXSIZE =
            new ImmutableConfigurationItem<>("algo.input.parallel.threadpool.maxsize", 1000, "Input threadpool(cached) max size.");
	
    public static final ConfigurationItem<Integer> PARALLELINPUT_PARRALLELISM =
            new ImmutableConfigurationItem<>("algo.input.parallel.parrallelism", 32, "Input parrel parrallelism.");
	
    public static final ConfigurationItem<Integer> PARALLELINPUT_BUFFERSIZE =
            new ImmutableConfigurationItem<>("algo.input.parallel.buffersize", 4000, "Input parrel buffersize.");
	
    public static final ConfigurationItem<Boolean> INPUT_RUNNABLE_WRAP =
            new MutableConfigurationItem<>("algo.input.runnable.wrap", true, "If input runnable should be runnable.");

	public static final ConfigurationItem<Integer> SORT_THREADPOOL_CORESIZE =
            new ImmutableConfigurationItem<>("algo.sort.threadpool.coresize", 3, "Sort threadpool(cached) core size.");

	public static final ConfigurationItem<Integer> SORT_THREADPOOL_MAXSIZE =
            new ImmutableConfigurationItem<>("algo.sort.threadpool.maxsize", 1000, "Sort threadpool(cached) max size.");
	
    public static final ConfigurationItem<Boolean> SORT_RUNNABLE_WRAP =
            new MutableConfigurationItem<>("algo.sort.runnable.wrap", true, "If sort runnable should be runnable.");

	/**
	 * Read together with SORTMERGE_BUFFER_NUMBER, the defaults give 3 buffers of 10000 rows, 30000
	 * buffered rows in total.
	 */
	public static final ConfigurationItem<Integer> SORTMERGE_BUFFER_SIZE =
            new MutableConfigurationItem<>("algo.sort.sortmerge.buffer.size", 10000, "Sort merge buffer size(row count).");

	public static final ConfigurationItem<Integer> SORTMERGE_BUFFER_NUMBER =
            new MutableConfigurationItem<>("algo.sort.sortmerge.buffer.number", 3, "Sort merge buffer number.");
	
	public static final ConfigurationItem<Integer> SORTMERGE_MERGE_THRESHOLD =
            new MutableConfigurationItem<>("algo.sort.sortmerge.merge.threshold", 100, "SortMerge merge threshold number.");
	
    public static final ConfigurationItem<Integer> SORTMERGE_MERGE_UNIT =
            new MutableConfigurationItem<>("algo.sort.sortmerge.merge.unit", 10, "SortMerge merge unit.");
	
    public static final ConfigurationItem<Integer> TOPBY_ORDERTOP_THRESHOLD =
            new MutableConfigurationItem<>("algo.sort.topby.ordertop.threshold", 100000, "TopBy use order-top threshold.");
	
    /**
     * The key keeps the spelling "treshold", so a property set under
     * "algo.join.nestloop.threshold" would not match this item.
     */
    public static final ConfigurationItem<Integer> JOIN_NESTLOOP_TRESHOLD =
            new MutableConfigurationItem<>("algo.join.nestloop.treshold", 150000, "Use IndexedNestLoop join operator when nest table size*fieldCount less then treshold value.");
	
	/**
	 * The description names two accepted values, smart and memory. HASHJOIN_MAXMEMROWCOUNT below
	 * is described as taking effect only under smart.
	 */
	public static final ConfigurationItem<String> HASHJOIN_POLICY =
            new MutableConfigurationItem<>("algo.hashjoin.policy", "smart", "hashjoin policy, smart or memory.");
	
	public static final ConfigurationItem<Integer> HASHJOIN_MAXMEMROWCOUNT =
            new MutableConfigurationItem<>("algo.hashjoin.maxMemRowCount", 50000, "Hash join max memory row count when using smart policy.");
	
	public static final ConfigurationItem<Integer> GROUPBY_HASH_TRESHOLD =
            new MutableConfigurationItem<>("algo.groupby.hash.treshold", 10000, "use hash groupby operator where hash size less then treshold value.");

	/**
	 * Besides capping global heap cache rows, this value feeds the default of
	 * MM_LIMIT_GLOBALMAXCELLS and, through it, the thread and collection cell limits.
	 */
	public static final ConfigurationItem<Integer> HEAPCACHE_MAXROWS_GLOBAL =
            new MutableConfigurationItem<>("algo.heapcache.globalMaxRows", 400000, "Heap cache max rows for global.");
	
	public static final ConfigurationItem<Integer> HEAPCACHE_MAXROWS_SORT =
            new MutableConfigurationItem<>("algo.heapcache.sortMaxRows", 500000, "Heap cache max rows for sort.");
	
	public static final ConfigurationItem<Integer> HEAPCACHE_MAXROWS_MERGEJOIN =
            new MutableConfigurationItem<>("algo.heapcache.mergejoinMaxRows", 500000, "Heap cache max rows for mergejoin.");

	public static final ConfigurationItem<Boolean> MM_ENABLE =
            new MutableConfigurationItem<>("algo.mm.enable", true, "MemoryManager enable.");
	
	/**
	 * The default is a supplier rather than a literal, computed from HEAPCACHE_MAXROWS_GLOBAL
	 * through getInt. With that item at its default of 400000, this gives 400000 * 25 = 10,000,000
	 * cells. The product uses int arithmetic, so a global row setting above 85,899,345 would
	 * overflow.
	 */
	public static final ConfigurationItem<Integer> MM_LIMIT_GLOBALMAXCELLS =
            new MutableConfigurationItem<>("algo.mm.limit.globalMaxCells", () -> HEAPCACHE_MAXROWS_GLOBAL.getInt()*25, "MemoryManager global max cells limit.");
	
	/**
	 * Derived from the global cell limit through its supplier: 10,000,000 / 2 = 5,000,000 at
	 * defaults. Integer division drops any remainder, so an odd global value such as 7 gives 3.
	 */
	public static final ConfigurationItem<Integer> MM_LIMIT_THREADMAXCELLS =
            new MutableConfigurationItem<>("algo.mm.limit.threadMaxCells", () -> AlgoConfiguration.MM_LIMIT_GLOBALMAXCELLS.getInt() / 2, "MemoryManager thread max cells limit.");
	
	/**
	 * Also derived from the global cell limit: 10,000,000 / 5 = 2,000,000 at defaults, using
	 * integer division.
	 */
	public static final ConfigurationItem<Integer> COLLECTION_GLOBALMAXCELLS =
            new MutableConfigurationItem<>("algo.collection.globalMaxCells", () -> AlgoConfiguration.MM_LIMIT_GLOBALMAXCELLS.getInt() / 5, "MemoryManager global max cells limit for collection.");
	
	/**
	 * Unlike the three limits above, this default and the map limit below are literals and do not
	 * follow HEAPCACHE_MAXROWS_GLOBAL.
	 */
	public static final ConfigurationItem<Integer> MM_LIMIT_STANDALONEMAXCELLS =
            new MutableConfigurationItem<>("algo.mm.limit.standaloneMaxCells", 100000, "MemoryManager cache max cells per standalone store.");
	
	public static final ConfigurationItem<Integer> MM_LIMIT_MAPMAXCELLS =
            new MutableConfigurationItem<>("algo.mm.limit.mapMaxCells", 2000000, "MemoryManager map index(used by hashjoin,groupby,nestloop join) max cells limit.");
	
	/**
	 * At defaults one block of 1,000,000 cells (next item) equals 1000 quotes of 1000 cells. The
	 * quote size is immutable while the block size is mutable.
	 */
	public static final ConfigurationItem<Integer> MM_ALLOCATE_ONEQUOTECELLS =
            new ImmutableConfigurationItem<>("algo.mm.allocate.oneQuoteCells", 1000, "MemoryManger allocate cells per quote.");
	
	public static final ConfigurationItem<Integer> MM_ALLOCATE_ONEBLOCKCELLS =
            new MutableConfigurationItem<>("algo.mm.allocate.oneBlockCells", 1000000, "MemoryManger allocate cells per block.");
	
	public static final ConfigurationItem<Integer> MM_ALLOCATE_HUBEROWFIELDS =
            new ImmutableConfigurationItem<>("algo.mm.allocate.hugeRowFields", 200, "MemoryManger quote huge row fields.");

	public static final ConfigurationItem<Integer> MM_SPILL_ASYNC_THREADPOOL_SIZE =
            new ImmutableConfigurationItem<>("algo.mm.spill.async.threadpool.size", 2, "MemoryManager async spill threadpool size.");

	public static final ConfigurationItem<Integer> MM_SPILL_ASYNC_QUEUESIZE =
            new ImmutableConfigurationItem<>("algo.mm.spill.async.queuesize", 2, "MemoryManager async spill threadpool size.");

	public static final ConfigurationItem<Integer> MEMORY_BUFFER_PAGESIZE =
            new MutableConfigurationItem<>("algo.memory.buffer.pagesize", 16384, "Memory buffer page size, default 16k.");

	/**
	 * 8388608 is 8 × 1024 × 1024, which is 512 pages of the default 16384 (16 × 1024).
	 */
	public static final ConfigurationItem<Integer> MEMORY_SORT_BUFFER_SIZE =
            new MutableConfigurationItem<>("algo.memory.sort.buffer.size", 8388608, "Memory buffer size for sort.");

	/**
	 * 65536 is 64 × 1024, four pages of the default 16384.
	 */
	public static final ConfigurationItem<Integer> MEMORY_SPILL_BUFFER_SIZE =
            new MutableConfigurationItem<>("algo.memory.spill.buffer.size", 65536, "Memory buffer size for spill.");

	public static final ConfigurationItem<Integer> MEMORY_SPILL_ASYN_MAXINSTANCE =
            new MutableConfigurationItem<>("algo.memory.spill.asyn.maxinstance", 4096, "AsynSpill max instances.");

	/**
	 * Same default as the sort buffer, 8388608 = 8 × 1024 × 1024.
	 */
	public static final ConfigurationItem<Integer> MEMORY_JOIN_BUFFER_SIZE =
            new MutableConfigurationItem<>("algo.memory.join.buffer.size", 8388608, "Memory buffer size for join.");

	// Olap 线程池
	public static final ConfigurationItem<Integer> OLAP_THREADPOOL_CORESIZE =
			new ImmutableConfigurationItem<>("algo.olap.threadpool.coresize", 2, "Olap threadpool(cached) core size.");

	public static final ConfigurationItem<Integer> OLAP_THREADPOOL_MAXSIZE =
			new ImmutableConfigurationItem<>("algo.olap.threadpool.maxsize", 16, "Olap threadpool(cached) max size.");

	public static final ConfigurationItem<Boolean> INPUT_ASYNC =
            new MutableConfigurationItem<>("algo.input.async", Boolean.TRUE, "Execute input in async thread.");
	
	public static final ConfigurationItem<Boolean> SMART_UNION =
            new MutableConfigurationItem<>("algo.union.smart", Boolean.TRUE, "Conbine multiple unions together.");
	
	/**
	 * The default is built once, when the class initializes, by appending "/algo" to the
	 * java.io.tmpdir system property. A tmpdir of /tmp yields /tmp/algo, and later changes to that
	 * property do not alter this default.
	 */
	public static final ConfigurationItem<String> IO_TMP_DIRS =
            new MutableConfigurationItem<>("algo.io.tmp.dirs", System.getProperty("java.io.tmpdir") + "/algo", "algo/algox io tmp dirs.");

	/**
	 * 文件压缩算法(normal/gzip)
	 */
	public static final ConfigurationItem<String> IO_TMP_DIRS_COMPRESS =
            new MutableConfigurationItem<>("algo.io.dirs.compress", "normal", "use gzip compress the file");
	
	public static final ConfigurationItem<Integer> DATASET_FETCHSIZE =
            new MutableConfigurationItem<>("algo.dataset.fetchsize", 1000, "dataset fetch size");
	
	public static final ConfigurationItem<Integer> SPLIT_BYGROUP_MAXSIZE =
            new MutableConfigurationItem<>("algo.split.bygroup.maxsize", 10000, "split bygroup maxsize");
	
	public static final ConfigurationItem<Integer> SPLIT_BYFILTER_MAXSIZE =
            new MutableConfigurationItem<>("algo.split.byfilter.maxsize", 1000, "split byfilter maxsize");
	
	/**
	 * 500_000 is 500000; the underscore only groups digits.
	 */
	public static final ConfigurationItem<Integer> COUNTDISTINCT_TRIE_MAXSIZE =
            new MutableConfigurationItem<>("algo.countdistinct.trie.maxsize", 500_000, "countdistinct trie maxsize");
	
	/**
	 * This is a String item, so which policy names are accepted beyond the default "limited_first"
	 * is decided by the code that reads it, not checked here.
	 */
	public static final ConfigurationItem<String> COUNTDISTINCT_POLICY =
            new MutableConfigurationItem<>("algo.countdistinct.policy", "limited_first", "countdistinct policy");

	public static final ConfigurationItem<Integer> IO_PARALLEL =
			new MutableConfigurationItem<>("algo.io.parallel", 2, "IO write/read parallel.");

	/**
	 * join优化开关
	 */
	public static final ConfigurationItem<Boolean> JOIN_OPT_ENABLE=
			new MutableConfigurationItem<>("algo.join.opt.enable",Boolean.FALSE,"algo join opt enable");
	//dataset缓存相关
	public static final ConfigurationItem<Integer> DATASETCACHE_MAXROWS =
            new MutableConfigurationItem<>("algo.datasetcache.maxrows", 15000000, "DataSet cache allow max rows.");

	/**
	 * At defaults the spill row cap of 50,000,000 is more than three times the cache row cap of
	 * 15,000,000 set just above.
	 */
	public static final ConfigurationItem<Integer> DATASET_SPILL_MAXROWS =
			new MutableConfigurationItem<>("algo.dataset.spill.maxrows", 50000000, "DataSet allowed max rows for spilling to disk.");

	/**
	 * 3600 * 1000L evaluates to 3,600,000. The L suffix makes the product a long so it boxes to
	 * Long, the item's type, where an int product would box to Integer.
	 */
	public static final ConfigurationItem<Long> DATASETCACHE_TIMEOUT =
            new MutableConfigurationItem<>("algo.datasetcache.timeout", 3600 * 1000L, "DataSet cache timeout.");
	
	public static final ConfigurationItem<String> DATASETCACHE_SERIALIZE_TYPE =
            new MutableConfigurationItem<>("algo.datasetcache.serialize.type", "row", "DataSet cache serialize type.");
	
	public static final ConfigurationItem<Integer> DATASETCACHE_PAGESIZE =
            new MutableConfigurationItem<>("algo.datasetcache.pagesize", 5000, "DataSet cache page size.");
	
	/**
	 * The per-thread dataset limit of 5000 is half the global 10000 below. Both are literals, so
	 * changing one leaves the other unchanged, unlike the derived cell limits.
	 */
	public static final ConfigurationItem<Integer> THREAD_MAX_DATASETCOUNT =
            new MutableConfigurationItem<>("algo.limit.threadMaxDatasetCount", 5000, "current thread dataset max count");
	
	public static final ConfigurationItem<Integer> GLOBAL_MAX_DATASETCOUNT =
            new MutableConfigurationItem<>("algo.limit.globalMaxDatasetCount", 10000, "global dataset max count");
	/**
	 * OOM优化开关
	 */
	public static final ConfigurationItem<Boolean> OOM_OPT_ENABLE=
			new MutableConfigurationItem<>("algo.oom.opt.enable",Boolean.FALSE,"OOM optimize enable");
	
	/**
	 * 是否开测DataSet不能跨线程使用限制
	 */
	public static final ConfigurationItem<Boolean> CROSS_THREAD_CHECK=
            new MutableConfigurationItem<>("algo.dataset.crossthread.check", Boolean.FALSE, "Cross-thread access to the dataset is not allowed");
	
	public static final ConfigurationItem<Integer> DATASETCACHE_RETRY_COUNT = 
    		new MutableConfigurationItem<>("algo.datasetcache.retrycount", 3, "DataSetCache retry count.");
	
	public static final ConfigurationItem<Boolean> LOG_ENABLE =
            new MutableConfigurationItem<>("algo.log.enable", Boolean.TRUE, "Log enable.");
}
