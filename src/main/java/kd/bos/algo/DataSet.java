/*
 * The contract of the engine's row streams. A dataset is both Iterable and an Iterator of its
 * rows, and it is AutoCloseable, so try-with-resources closes it. Operators take expressions as
 * strings, such as "upper(dept) as dept" or "salary desc", or they take function objects. groupBy,
 * join and hashJoin return builders that need finish() before they give a dataset. A consumed
 * dataset cannot be read again; copy() is the way to read rows twice.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * A stream of rows of one RowMeta. A dataset is read once; each operator returns a new dataset that
 * reads this one.
 */
@SdkPublic
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

	RowMeta getRowMeta();

	@Override
	Iterator<Row> iterator();

	@Override
	boolean hasNext();

	@Override
	Row next();

	boolean isEmpty();

	String getName();

	void setId(String id);

	@Override
	void close();

	/**
	 * Each expression may end in "as alias", which names the result field.
	 */
	DataSet select(String... exprs);

	DataSet select(boolean isDistinct, String... exprs);

	DataSet select(String expr);

	DataSet addField(String expr, String alias);

	DataSet addFields(String[] exprs, String[] aliases);

	DataSet addNullField(String alias);

	DataSet addNullField(String... aliases);

	DataSet addBalanceField(String expr, String alias);

	DataSet updateFields(String[] fields, String[] exprs);

	DataSet removeFields(String... fieldNames);

	DataSet filter(String expr);

	/**
	 * The names in the expression that are not fields of the row meta may be taken from params.
	 */
	DataSet filter(String expr, Map<String, Object> params);

	DataSet filter(FilterFunction func);

	DataSet map(MapFunction fun);

	DataSet reduceGroup(ReduceGroupFunction fun);

	DataSet reduceGroup(ReduceGroupFunctionWithCollector fun);

	DataSet distinct();

	GroupbyDataSet groupBy();

	/**
	 * Nothing runs until finish() is called on the returned builder.
	 */
	GroupbyDataSet groupBy(String[] groupFields);

	GroupbyDataSet groupBy(String[] groupFields, boolean[] orderByDescs);

	DataSet[] splitByGroup(String[] groupFields);

	/**
	 * includeOthers adds one more dataset for the rows that match none of the expressions.
	 */
	DataSet[] splitByFilter(String[] filterExprs, boolean includeOthers);

	DataSet orderBy(String[] exprs);

	DataSet topBy(int top, String[] orderBy);

	DataSet top(int length);

	DataSet range(int start, int length);

	DataSet union(DataSet dataSet);

	DataSet union(DataSet... dataSets);

	JoinDataSet join(DataSet rightDataSet);

	/**
	 * on() and select() pick the keys and the fields, and finish() builds the result.
	 */
	JoinDataSet join(DataSet rightDataSet, JoinType type);

	JoinDataSet join(DataSet rightDataSet, JoinHint hint);

	JoinDataSet join(DataSet rightDataSet, JoinType type, JoinHint hint);

	HashTable toHashTable(String keyField);

	HashJoinDataSet hashJoin(HashTable hashTable, String leftJoinKeyField, String[] hashTableSelectFields);

	HashJoinDataSet hashJoin(HashTable hashTable, String leftJoinKeyField, String[] hashTableSelectFields,
			boolean includeNoExist);

	DataSet copy();

	DataSet executeSql(String sql);

	DataSet executeSql(String sql, SqlHint hint);

	int count(String field, boolean distinct);

	/**
	 * Reads this dataset into the cache storage; the returned handle must be closed to free that
	 * storage.
	 */
	CachedDataSet cache(CacheHint hint);

	CachedDataSet.Builder cacheBuilder(CacheHint hint);

	/**
	 * The example passes false and closes the dataset right after, since printing consumes the
	 * rows.
	 */
	void print(boolean copy);

	void addListener(Listener listener);

	void setIterateTimeout(int timeout);

	/**
	 * Told before and after the dataset closes.
	 */
	interface Listener {
		void beforeClosed();

		void afterClosed();
	}
}
