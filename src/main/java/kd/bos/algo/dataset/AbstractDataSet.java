/*
 * Abstract base for row datasets that are linked into a graph: each node records the input nodes
 * it reads from and the output nodes built on it, and its constructors link both sides and
 * register the node with its Environment. The transformation methods check that the node is still
 * open and wrap it in a new derived dataset, so a chain of calls builds the graph lazily. Rows are
 * pulled through a single iterator per node. When more than one consumer exists, rows are first
 * written into a Store so that each consumer gets its own iterator. A normal close only takes
 * effect once no outputs remain, and it then cascades to the inputs. The iterator handed out
 * carries a closer that calls autoClose.
 */
package kd.bos.algo.dataset;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.HashJoinDataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.SqlHint;
import kd.bos.algo.dataset.addfield.AddFieldDataSet;
import kd.bos.algo.dataset.addfield.AddFieldsDataSet;
import kd.bos.algo.dataset.addfield.AddNullFieldDataSet;
import kd.bos.algo.dataset.addfield.BalanceDataSet;
import kd.bos.algo.dataset.cache.CachedDataSetBuilder;
import kd.bos.algo.dataset.cache.CachedDataSetImpl;
import kd.bos.algo.dataset.cache.DataSetCacheMeta;
import kd.bos.algo.dataset.cache.DataSetCacheSpi;
import kd.bos.algo.dataset.cache.DataSetCacheSpiFactory;
import kd.bos.algo.dataset.filter.FilterDataSet;
import kd.bos.algo.dataset.groupby.GroupbyDataSetBuilder;
import kd.bos.algo.dataset.hashjoin.HashJoinDataSetBuilder;
import kd.bos.algo.dataset.join.JoinDataSetBuilder;
import kd.bos.algo.dataset.map.MapDataSet;
import kd.bos.algo.dataset.order.OrderDataSet;
import kd.bos.algo.dataset.order.TopOrderDataSet;
import kd.bos.algo.dataset.range.RangeDataSet;
import kd.bos.algo.dataset.range.TopDataSet;
import kd.bos.algo.dataset.reduce.ReduceGroupDataSet;
import kd.bos.algo.dataset.reduce.ReduceGroupWithCollectDataSet;
import kd.bos.algo.dataset.resolve.CheckAllClosedResolver;
import kd.bos.algo.dataset.resolve.Resolver;
import kd.bos.algo.dataset.select.DistinctDataSet;
import kd.bos.algo.dataset.select.RemoveFieldsDataSet;
import kd.bos.algo.dataset.select.SelectBuilder;
import kd.bos.algo.dataset.select.SelectBuilderWithDistinct;
import kd.bos.algo.dataset.split.byfilter.SplitByFilterDataSetBuilder;
import kd.bos.algo.dataset.split.bygroup.SplitByGroupDataSetBuilder;
import kd.bos.algo.dataset.sql.SqlDataSet;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.dataset.union.UnionDataSet;
import kd.bos.algo.dataset.union.UnionDataSetBatch;
import kd.bos.algo.dataset.updatefield.UpdateFieldDataSet;
import kd.bos.algo.env.Environment;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.util.AlgoUtil;
import kd.bos.algo.util.OutUtil;
import kd.bos.algo.util.resource.ResourceHolder;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.apache.log4j.Logger;

/**
 * 数据集抽象
 */
public abstract class AbstractDataSet extends ResourceHolder implements DataSet {

    /**
     * Logger is looked up for the runtime subclass; the close paths log failures here instead of
     * throwing them.
     */
    private Logger logger = Logger.getLogger(getClass());

    /**
     * Optional caller-set id; when it is null, getId falls back to the identity hash and toString
     * prints an empty id.
     */
    private String id;

    protected String name;

    protected Environment environment;

    /**
     * Set by close0 only after realClose succeeds, so a close whose realClose throws leaves this
     * false and a later close runs again.
     */
    protected boolean closed = false;

    /**
     * Marks a close triggered through autoClose. checkClosed uses it to give a more specific
     * message, and close0 resets it.
     */
    protected boolean autoClosed = false;

    /**
     * Cached result of createTargetRowMeta, filled lazily by getRowMeta.
     */
    protected RowMeta rowMeta;

    protected ArrayList<Listener> listeners = new ArrayList<Listener>();

    /**
     * The single iterator this dataset hands out. It is reused until it reports hasItered, after
     * which any second iteration is refused.
     */
    private InnerRowIterator currentIterator = null;

    /**
     * Datasets this node reads from; filled by the constructor and emptied on close or detach.
     */
    private List<AbstractDataSet> inputs = new ArrayList<AbstractDataSet>();

    /**
     * Datasets built on top of this one; their count decides whether rows must be buffered into a
     * store and whether close may proceed.
     */
    private List<AbstractDataSet> outputs = new ArrayList<AbstractDataSet>();

    /**
     * Memoised isEmpty result; null means it has not been computed yet.
     */
    private Boolean empty = null;
    /**
     * Buffered rows. When it is non-null, innerIterator reads from it instead of calling
     * createIterator, so several consumers can each scan all rows.
     */
    protected Store store;
    /**
     * Iteration timeout in seconds; values of zero or below disable it. timeoutEndTS holds the
     * resulting absolute deadline in milliseconds.
     */
    protected int timeout = -1;
    protected long timeoutEndTS = -1;

    /**
     * Thread that constructed this dataset, compared against the calling thread in the
     * cross-thread checks and cleared on close; volatile so other threads see the update.
     */
    private volatile Long ownThreadId;
    /**
     * Passed to the cross-thread check; once it is true, later checks are skipped, so a dataset is
     * reported at most once through this flag.
     */
    private AtomicBoolean hasBeenReported = new AtomicBoolean();

    protected AbstractDataSet(String name, Environment env) {
        this(name, env, (List<AbstractDataSet>) null);
    }

    /**
     * Store-backed source: because store is set, innerIterator serves rows from it instead of from
     * createIterator.
     */
    protected AbstractDataSet(String name, Environment env, Store store) {
        this(name, env, (List<AbstractDataSet>) null);
        this.store = store;
    }

    /**
     * A single-child node inherits the child's environment.
     */
    protected AbstractDataSet(String name, AbstractDataSet child) {
        this(name, child.getEnvironment(), child);
    }

    protected AbstractDataSet(String name, Environment environment, AbstractDataSet child) {
        this(name, environment, Lists.<AbstractDataSet>newArrayList(child));
    }

    /**
     * Order matters here: inputs are checked for cross-thread use and the thread context is
     * validated before anything is linked, so a rejected construction leaves the inputs' output
     * lists untouched.
     */
    protected AbstractDataSet(String name, Environment environment, List<AbstractDataSet> inputs) {
        if(inputs != null && inputs.size() > 0){
            for (AbstractDataSet dataSet : inputs) {
                if(!dataSet.hasBeenReported.get()){
                    AlgoUtil.checkCrossThreadAccessDataSet(dataSet.ownThreadId, Thread.currentThread().getId(), dataSet.hasBeenReported);
                }
            }
        }
        checkThreadContext();
        this.name = name;
        this.environment = environment;
        if (inputs != null)
            for (AbstractDataSet node : inputs) {
                // Registering as an output raises the child's output count, which later makes the
                // child buffer into a store or refuse direct iteration.
                node.addOutput(this);
                this.inputs.add(node);
            }
        environment.registerDataSet(this);
        // The owning thread is recorded last, from the thread that ran the constructor.
        ownThreadId = Thread.currentThread().getId();
    }

    /**
     * The check is on when the property is unset or exactly "true"; any other value turns it off.
     */
    private void checkThreadContext(){
        String str = System.getProperty("bos.checkThreadContext");
        if((str == null || "true".equals(str)) && !ManagedThreadFeature.isManaged()){
            throw new AlgoException("Algo dataset must run in managed thread to avoid memory leak, please use ThreadPools.");
        }
    }

    public Store getStore() {
        return store;
    }

    /**
     * 返回依赖这个节点的节点列表
     */
    public List<AbstractDataSet> getOutputs() {
        // Returns an immutable snapshot, so later addOutput or removeOutput calls are not
        // reflected in it.
        return ImmutableList.copyOf(outputs);
    }

    /**
     * 返回这个节点的依赖数据集合
     */
    public List<AbstractDataSet> getInputs() {
        return ImmutableList.copyOf(inputs);
    }

    /**
     * Plain indexed access; an out-of-range index throws IndexOutOfBoundsException.
     */
    public AbstractDataSet getOutput(int index) {
        return outputs.get(index);
    }

    public AbstractDataSet getInput(int index) {
        return inputs.get(index);
    }


    /**
     * 增加一个依赖节点
     */
    public void addOutput(AbstractDataSet dataSet) {
        outputs.add(dataSet);
    }

    /**
     * 删除一个依赖节点
     */
    public void removeOutput(AbstractDataSet dataSet) {
        outputs.remove(dataSet);
    }

    public void removeInput(AbstractDataSet dataSet) {
        inputs.remove(dataSet);
    }

    public void clearInputs() {
        inputs.clear();
    }

    /**
     * Each input first drops this node from its outputs, so that when close is requested the
     * input's output count may have reached zero and its close can actually proceed.
     */
    public void detachInputs(boolean close) {
        for (int i = 0; i < inputs.size(); i++) {
            inputs.get(i).removeOutput(this);
            if (close) {
                inputs.get(i).close();
            }
        }
        inputs.clear();
    }

    public int getOutputCount() {
        return outputs.size();
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public final RowMeta getRowMeta() {
        // Memoised: createTargetRowMeta runs once unless it returns null.
        if (rowMeta == null) {
            rowMeta = createTargetRowMeta();
        }
        return rowMeta;
    }

    protected abstract RowMeta createTargetRowMeta();

    /**
     * Public entry point. It returns the pending iterator if one is not yet consumed, refuses to
     * iterate while a non-copy dataset depends on this one, starts the timeout clock, and attaches
     * the auto-close hook.
     */
    @Override
    public final InnerRowIterator iterator() {
        if (currentIterator != null) {
            if (currentIterator.hasItered())
                throw AlgoException.create("DataSet has bean iterated, can't iterated twice, detail: %s", this.toString());
            return currentIterator;
        }
        // Copies made through copy() in its lazy mode are subtracted from the count. Any remaining
        // output that is not a CopiedDataSet2, for example a filter built on this node, owns the
        // rows, so direct iteration is refused.
        if (getOutputCount() - copyChildCount > 0){
            for(AbstractDataSet output:outputs){
                if(!(output instanceof CopiedDataSet2)) {
                    throw AlgoException.create("Can't not iterator dataset: %s, which has been used in another dataset: %s.",
                            this.toString(), this.outputs.get(0).toString());
                }
            }
        }
        // The seconds value becomes an absolute deadline, e.g. a timeout of 30 gives now + 30000
        // ms, and setTimeoutEndTS pushes it to the inputs.
        if (timeout > 0){
            setTimeoutEndTS(System.currentTimeMillis() + timeout * 1000L);
        }
        // This may return a store-backed iterator when rows were buffered.
        currentIterator = innerIterator();
        if (currentIterator instanceof AutoCloseIterator) {
            return currentIterator;
        }
        if (currentIterator instanceof InnerRowIterator) {
            currentIterator.setCloser(() -> autoClose());
        } else {
            // An iterator that is not an InnerRowIterator is wrapped so that reaching its end
            // still runs autoClose.
            currentIterator = new AutoCloseIterator(() -> autoClose(), currentIterator);
        }
        return currentIterator;
    }

    /**
     * Called by derived datasets and by count and cache. With at most one output and no lazy
     * copies, the pending iterator is reused. Otherwise the rows are buffered: for example, two
     * datasets built on the same source give an output count of 2, so ensureStore runs and each
     * call returns a fresh iterator over the store.
     */
    public final InnerRowIterator innerIterator() {
        if(!hasBeenReported.get()){
            AlgoUtil.checkCrossThreadAccessDataSet(ownThreadId, Thread.currentThread().getId(), hasBeenReported);
        }
        if (currentIterator != null) {
            if (currentIterator.hasItered())
                throw AlgoException.create("DataSet has bean iterated, can't iterate twice, detail: %s", this.toString());
            if (getOutputCount() <= 1 && copyChildCount == 0)
                return currentIterator;
        }
        if (getOutputCount() > 1 || copyChildCount > 0) {
            ensureStore();
        }
        // The store path does not set currentIterator, so every consumer gets an independent scan.
        if (store != null)
            return InnerRowIterator.wrapper(store.getRowIterator());
        currentIterator = createIterator();
        if (currentIterator instanceof AutoCloseIterator) {
            return currentIterator;
        }
        if (currentIterator instanceof InnerRowIterator) {
            currentIterator.setCloser(() -> autoClose());
        }
        return currentIterator;
    }

    /**
     * Materialises the rows into a store exactly once; a later call does nothing while a store
     * exists.
     */
    public void ensureStore() {
        if (store == null) {
            if (currentIterator != null) {
                // Auto-close is switched off on the pending iterator before it is drained into the
                // store, because draining reaches its end; the iterator is then discarded.
                currentIterator.setAutoClose(false);
                createStore(currentIterator);
                currentIterator = null;
            } else {
                InnerRowIterator iter = createIterator();
                createStore(iter);
            }
        }
    }

    /**
     * The new store is fully written before the old one is closed. If the write throws, the new
     * store is closed and the old store stays in place.
     */
    protected void createStore(Iterator<Row> iter) {
        Store oldStore = store;
        // The new store is shaped by getRowMeta, which may create the row meta lazily at this
        // point.
        Store newStore = StoreFactory.createDataSetBackStore(getRowMeta());
        try {
            newStore.write(iter);
        } catch (RuntimeException e) {
            newStore.close();
            throw e;
        }
        if (oldStore != null) {
            oldStore.close();
        }
        store = newStore;

    }

    /**
     * Lazily obtains the iterator through iterator(), so hasNext, next and isEmpty on the dataset
     * itself follow the same single-consumer rules.
     */
    private InnerRowIterator getCurrentIterator() {
        if (currentIterator == null)
            currentIterator = iterator();
        return currentIterator;
    }

    @Override
    public boolean hasNext() {
        return getCurrentIterator().hasNext();
    }

    /**
     * 数据集是否是空的？
     */
    @Override
    public boolean isEmpty() {
        // Once computed, the cached value is returned even after the dataset has been closed,
        // since checkClosed is only reached on the first call.
        if (empty != null)
            return empty;
        checkClosed();
        empty = getCurrentIterator().isEmpty();
        return empty;
    }

    @Override
    public Row next() {
        return getCurrentIterator().next();
    }

    /**
     * 实现类的创建数据集的迭代器
     */
    protected abstract InnerRowIterator createIterator();

    @Override
    public JoinDataSet join(DataSet rightDataSet) {
        return join(rightDataSet, JoinType.INNER);
    }

    @Override
    public HashTable toHashTable(String keyField) {
        checkClosed();
        return environment.toHashTable(this, keyField);
    }

    /**
     * This node is removed from the child's outputs before the child is closed, so that the
     * child's non-forced close sees one fewer dependent.
     */
    private void closeInputs() {
        for (AbstractDataSet child : inputs) {
            child.removeOutput(this);
            if (shouldCloseChild()) {
                child.close();
            }
        }
    }

    /**
     * Hook for subclasses that must leave their inputs open when they close.
     */
    protected boolean shouldCloseChild() {
        return true;
    }

    /**
     * Any Throwable from closing is logged and swallowed, so callers never see a close failure.
     */
    @Override
    public void close() {
        try {
            close0(false);
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
        }
    }

    public void forceClose() {
        try {
            close0(true);
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
        }
    }

    /**
     * A non-forced close does nothing while outputs remain. For example, a source with one filter
     * built on it stays open until the filter closes and removes itself from the source's outputs.
     */
    private void close0(boolean force) {
        if (closed)
            return;
        int parentSize = this.getOutputCount();
        if (force || parentSize == 0) {
            for (Listener l : listeners) {
                l.beforeClosed();
            }
            // Teardown order: unregister, realClose, mark closed, close the store, close and
            // unlink the inputs, close the iterator, release held resources, then clear the owner
            // thread.
            try {
                environment.unregisterDataSet(this);
                realClose();
                closed = true;
                autoClosed = false;
                if (store != null) {
                    try {
                        // A store failure is logged so that the inputs and the iterator are still
                        // released.
                        store.close();
                    } catch (Throwable t) {
                        logger.error(t.getMessage(), t);
                    }
                }
                closeInputs();
                clearInputs();
                if (currentIterator != null)
                    currentIterator.close();
                closeAllResources();
                ownThreadId = null;
            } finally {
                // afterClosed runs in finally even if a teardown step throws, and each listener's
                // failure is logged separately so the other listeners still run.
                for (Listener l : listeners) {
                    try {
                        l.afterClosed();
                    } catch (Throwable t) {
                        logger.error(t.getMessage(), t);
                    }
                }
            }
        }
    }

    @Override
    public DataSet select(String... exprs) {
        checkClosed();
        // Like the other transformations, this checks the dataset is open and returns a new node
        // whose constructor links this dataset as its input, so no rows are read yet.
        return SelectBuilder.build(this, exprs);
    }

    @Override
    public DataSet select(boolean isDistinct, String... exprs) {
        if (!isDistinct) {
            // The non-distinct case delegates to the plain select.
            return select(exprs);
        } else {
            checkClosed();
            return SelectBuilderWithDistinct.build(this, exprs);
        }
    }

    @Override
    public DataSet select(String expr) {
        checkClosed();
        return SelectBuilder.build(this, expr);
    }

    @Override
    public DataSet addBalanceField(String expr, String alias) {
        checkClosed();
        return new BalanceDataSet(this, expr, alias);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        checkClosed();
        return new AddFieldDataSet(this, expr, alias);
    }

    @Override
    public DataSet addFields(String[] exprs, String[] aliases) {
        checkClosed();
        return new AddFieldsDataSet(this, exprs, aliases);
    }

    @Override
    public DataSet updateFields(String[] fields, String[] exprs) {
        checkClosed();
        return new UpdateFieldDataSet(this, fields, exprs);
    }

    @Override
    public DataSet addNullField(String alias) {
        checkClosed();
        return new AddNullFieldDataSet(this, alias);
    }

    @Override
    public DataSet addNullField(String... aliases){
        checkClosed();
        return new AddNullFieldDataSet(this, aliases);
    }

    @Override
    public DataSet removeFields(String... fieldNames) {
        checkClosed();
        return new RemoveFieldsDataSet(this, fieldNames);
    }

    public DataSet filter(Expr expr) {
        checkClosed();
        return new FilterDataSet(this, expr);
    }

    @Override
    public DataSet filter(String expr) {
        // The expression form delegates with a null parameter map.
        return filter(expr, null);
    }

    @Override
    public DataSet filter(FilterFunction func) {
        checkClosed();
        return new FilterDataSet(this, func);
    }

    @Override
    public DataSet filter(String expr, Map<String, Object> params) {
        checkClosed();
        return new FilterDataSet(this, expr, params);
    }

    @Override
    public HashJoinDataSet hashJoin(HashTable hashTable, String leftJoinKeyField, String[] hashTableSelectFields) {
        checkClosed();
        // This overload does not include left rows without a match (includeNoExist is false).
        return new HashJoinDataSetBuilder(this, hashTable, leftJoinKeyField, hashTableSelectFields, false);
    }

    @Override
    public HashJoinDataSet hashJoin(HashTable hashTable, String leftJoinKeyField,
            String[] hashTableSelectFields, boolean includeNoExist) {
        checkClosed();
        return new HashJoinDataSetBuilder(this, hashTable, leftJoinKeyField, hashTableSelectFields, includeNoExist);
    }

    @Override
    public GroupbyDataSet groupBy() {
        checkClosed();
        // A null group-field array is passed for grouping without keys.
        return new GroupbyDataSetBuilder(this, null);
    }

    @Override
    public GroupbyDataSet groupBy(String[] groupFields) {
        checkClosed();
        return new GroupbyDataSetBuilder(this, groupFields);
    }

    @Override
    public GroupbyDataSet groupBy(String[] groupFields,boolean[] orderByDescs) {
        checkClosed();
        return new GroupbyDataSetBuilder(this, groupFields,orderByDescs);
    }

    @Override
    public DataSet[] splitByGroup(String[] groupFields) {
        checkClosed();
        return new SplitByGroupDataSetBuilder(this,  groupFields).split();
    }

    @Override
    public DataSet[] splitByFilter(String[] filterExprs, boolean includeOthers) {
        checkClosed();
        return new SplitByFilterDataSetBuilder(this, filterExprs, includeOthers).split();
    }

    @Override
    public DataSet orderBy(String[] exprs) {
        checkClosed();
        return new OrderDataSet(this, exprs);
    }

    @Override
    public JoinDataSet join(DataSet rightDataSet, JoinType type) {
        return join(rightDataSet, type, new JoinHint());
    }

    @Override
    public JoinDataSet join(DataSet rightDataSet, JoinHint hint) {
        return join(rightDataSet, JoinType.INNER, hint);
    }

    @Override
    public JoinDataSet join(DataSet rightDataSet, JoinType type, JoinHint hint) {
        checkClosed();
        // A null hint is replaced by a default JoinHint. The right side must be an AbstractDataSet
        // or the cast throws ClassCastException.
        if (hint == null)
            hint = new JoinHint();
        return new JoinDataSetBuilder(this, (AbstractDataSet) rightDataSet, type, hint);
    }

    @Override
    public DataSet union(DataSet dataSet) {
        checkClosed();
        return new UnionDataSet(this, (AbstractDataSet) dataSet);
    }

    @Override
    public DataSet union(DataSet... dataSets) {
        checkClosed();
        return new UnionDataSetBatch(this, dataSets);
    }

    @Override
    public DataSet top(int length) {
        checkClosed();
        // Negative lengths are rejected and zero is accepted; start is passed through without a
        // check here.
        if (length < 0) {
            throw new AlgoException("Illegal length %d", length);
        }
        return new TopDataSet(this, length);
    }

    @Override
    public DataSet range(int start, int length) {
        checkClosed();
        if (length < 0) {
            throw new AlgoException("Illegal length %d", length);
        }
        return new RangeDataSet(this, start, length);
    }

    /**
     * Chooses the copy strategy in copy(): false buffers into a store and copies it, true returns
     * a lazy CopiedDataSet2 child.
     */
    private boolean useNewCopy = false;
    /**
     * Number of CopiedDataSet2 children. iterator() subtracts it from the output count, and
     * innerIterator forces a store whenever it is above zero.
     */
    private int copyChildCount = 0;
    @Override
    public final DataSet copy() {
        if(!hasBeenReported.get()){
            AlgoUtil.checkCrossThreadAccessDataSet(ownThreadId, Thread.currentThread().getId(), hasBeenReported);
        }
        checkClosed();
        if (currentIterator != null && currentIterator.hasItered()) {
            throw AlgoException.create("DataSet has bean iterated, can't copy, detail: %s", this.toString());
        }
        if (store != null) {
            // An existing store is duplicated, so the copy gets its own store and scans
            // independently of this dataset.
            Store copyStore = store.copy();
            return new CopiedDataSet(environment, getRowMeta(), copyStore);
        }
        if(!useNewCopy) {
            // The store is materialised first. From then on this dataset's own innerIterator also
            // reads from the store, so both the original and the copy see all rows.
            ensureStore();
            Store copyStore = store.copy();
            return new CopiedDataSet(environment, getRowMeta(), copyStore);
        }else{
            // The lazy copy is counted so that later iteration of this dataset buffers through a
            // store.
            copyChildCount++;
            return new CopiedDataSet2(this);
        }

    }

    /**
     * getCopyStore and getStore are not same instance.
     */
    public Store getCopyStore() {
        // Forces buffering, so calling this on an unbuffered dataset consumes its source rows into
        // the store.
        ensureStore();
        return store.copy();
    }

    public abstract void realClose();

    public boolean isClosed() {
        return closed;
    }

    /**
     * autoClosed is checked first because autoClose sets it even when the underlying close was
     * deferred by remaining outputs, so use is still rejected in that case.
     */
    public void checkClosed() {
        if (autoClosed) {
            throw new AlgoException("%s has been auto closed because iterator cursor over.", this.toString());
        }
        if (closed)
            throw new AlgoException("%s has been closed.", this.toString());
    }

    @Override
    public DataSet executeSql(final String sql) {
        return executeSql(sql,SqlHint.DEFAULT);
    }

    @Override
    public DataSet executeSql(final String sql,SqlHint hint) {
        checkClosed();
        return new SqlDataSet(this, sql, hint);
    }

    @Override
    public int count(String field, boolean distinct) {
        checkClosed();
        // count drains this dataset's iterator, so the dataset cannot be iterated again
        // afterwards.
        Iterator<Row> iter = innerIterator();
        // Null values are skipped in both branches. For field values 1, null, 1, 2, the distinct
        // count is 2 (kept in a HashSet) and the plain count is 3.
        if (distinct) {
            HashSet<Object> unique = new HashSet<Object>();
            while (iter.hasNext()) {
                Row row = iter.next();
                Object o = row.get(field);
                if (o != null) {
                    unique.add(o);
                }
            }
            return unique.size();
        } else {
            int count = 0;
            while (iter.hasNext()) {
                Row row = iter.next();
                Object o = row.get(field);
                if (o != null) {
                    count++;
                }
            }
            return count;
        }
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        checkClosed();
        TraceSpan span = Tracer.create("DataSet", "cache");
        try(TraceSpan t = span) {
            DataSetCacheSpi spi = DataSetCacheSpiFactory.getSpi();
            // All rows are streamed into the cache SPI. The span records this dataset's tag and
            // the saved row count, and the dataset is then closed, so only the returned cached
            // view remains usable.
            DataSetCacheMeta meta = spi.save(getRowMeta(), innerIterator(),hint);
            span.addTag("type", getSpanTag(), true);
            span.addTag("size", String.valueOf(meta.getRowCount()), true);
            close();
            return new CachedDataSetImpl(meta);
        }
    }

    @Override
    public CachedDataSet.Builder cacheBuilder(CacheHint hint){
        // Builds a cache builder from the row meta and span tag only; no rows are read here.
        return new CachedDataSetBuilder(getRowMeta(),hint,getSpanTag());
    }

    @Override
    public void print(boolean copy){
        // With copy=true, the rows printed come from a copy, which still buffers this dataset into
        // a store. The header always uses this dataset's row meta.
        DataSet ds = copy ? copy() : this;
        RowMeta rowMeta = getRowMeta();
        int cols = rowMeta.getFieldCount();
        for(int i=0; i < cols; i++){
            OutUtil.getSystemOut().print(rowMeta.getFieldAlias(i) + "\t");
        }
        OutUtil.getSystemOut().println();
        Iterator<Row> iter = ds.iterator();
        while (iter.hasNext()){
            Row row = iter.next();
            for(int i=0; i < cols; i++){
                Object obj = row.get(i);
                // Values are tab-separated, and a null field prints as "null".
                OutUtil.getSystemOut().print(obj+ "\t");
            }
            OutUtil.getSystemOut().println();
        }
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Resolvers run in order, each one receiving the dataset returned by the previous resolver.
     */
    public AbstractDataSet resolve(Resolver... resolvers) {
        AbstractDataSet dataSet = this;
        for (Resolver resolver : resolvers) {
            dataSet = resolver.resolve(dataSet);
        }
        return dataSet;
    }

    public void checkAllClosed() {
        resolve(new CheckAllClosedResolver());
    }

    //自动关闭，关闭后标记为已自动关闭
    protected void autoClose() {
        // The flag is set after close returns, even when close0 did nothing because outputs
        // remain.
        close();
        autoClosed = true;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The trace span tag defaults to the dataset name; it is used by cache and cacheBuilder.
     */
    public String getSpanTag() {
        return name;
    }

    @Override
    public void setId(String id){
        this.id = id;
    }

    public String getId(){
        // Without a set id, the identity hash is computed on each call and is not stored.
        return id != null ? id : String.valueOf(System.identityHashCode(this));
    }

    @Override
    public String toString() {
        // Formatting calls getRowMeta, which may trigger createTargetRowMeta.
        return String.format("DataSet '%s[%s]',%s", getName(), id != null ? id : "", getRowMeta() == null ? "": getRowMeta().toString());
    }

    @Override
    public DataSet map(MapFunction fun) {
        checkClosed();
        return new MapDataSet(this, fun);
    }

    @Override
    public DataSet reduceGroup(ReduceGroupFunction fun) {
        checkClosed();
        return new ReduceGroupDataSet(this, fun);
    }

    @Override
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector fun) {
        checkClosed();
        return new ReduceGroupWithCollectDataSet(this, fun);
    }

    @Override
    public DataSet distinct() {
        checkClosed();
        return new DistinctDataSet(this);
    }

    @Override
    public DataSet topBy(int top, String[] orderBy) {
        checkClosed();
        return new TopOrderDataSet(this, top, orderBy);
    }

    @Override
    public void setIterateTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * The same absolute deadline is pushed recursively through the whole input tree.
     */
    protected void setTimeoutEndTS(long timeoutEndTS){
        this.timeoutEndTS = timeoutEndTS;
        for (AbstractDataSet input : inputs) {
            input.setTimeoutEndTS(timeoutEndTS);
        }
    }
}
