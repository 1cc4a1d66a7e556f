/*
 * Turns configured cell limits into quote counts, where one quote is MM_ALLOCATE_ONEQUOTECELLS
 * cells, and sizes rows per quote or block from a row's field count. Separately, a static counter
 * tracks cells held by collection data sets across all threads and reports the running total to
 * the capacity limiter.
 */
package kd.bos.algo.dataset.store.mm;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.RowMeta;
import kd.bos.algo.capacity.AlgoCapacityFactory;
import kd.bos.algo.capacity.AlgoCapacityLimiter;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.store.mm.allocator.AtomicQuoteValue;

public class QuoteCalculator {

    private static AtomicLong globalCollectionCells = new AtomicLong(0);

    public int getGlobalMaxQuote() {
        // Example: a global limit of 1,000,000 cells with 10,000 cells per quote gives 100 quotes;
        // integer division drops any remainder.
        return AlgoConfiguration.MM_LIMIT_GLOBALMAXCELLS.getInt() / AlgoConfiguration.MM_ALLOCATE_ONEQUOTECELLS.getInt();
    }

    public int getThreadMaxQuote() {
        return AlgoConfiguration.MM_LIMIT_THREADMAXCELLS.getInt() / AlgoConfiguration.MM_ALLOCATE_ONEQUOTECELLS.getInt();
    }

    public int getBackStoreMaxQuote() {
        // Half of the per-thread quotes, e.g. 100 thread quotes give 50 for back stores.
        return (AlgoConfiguration.MM_LIMIT_THREADMAXCELLS.getInt() / AlgoConfiguration.MM_ALLOCATE_ONEQUOTECELLS.getInt()) / 2;
    }

    public int getStandaloneStoreMaxQuote() {
        return (AlgoConfiguration.MM_LIMIT_STANDALONEMAXCELLS.getInt() / AlgoConfiguration.MM_ALLOCATE_ONEQUOTECELLS.getInt()) / 2;
    }

    public int calcQuote(int cells) {
        return cells / AlgoConfiguration.MM_ALLOCATE_ONEQUOTECELLS.getInt();
    }

    public int globalAvailable(AtomicQuoteValue globalQuote) {
        // Quotes still free globally, the global maximum less those already recorded in
        // globalQuote.
        return AlgoConfiguration.MM_LIMIT_GLOBALMAXCELLS.getInt() / AlgoConfiguration.MM_ALLOCATE_ONEQUOTECELLS.getInt() - globalQuote.getValue();
    }

    public int calcOneQuoteRows(int fieldCount) {
        if (fieldCount == 0)
            fieldCount = 1;//hack empty input.

        // Example: 10,000 cells per quote and 30 fields give 333 rows; a row wider than a quote
        // still gets 1.
        int rows = AlgoConfiguration.MM_ALLOCATE_ONEQUOTECELLS.getInt() / fieldCount;
        if (rows < 1) rows = 1;
        return rows;
    }

    public int calcOneQuoteRows(RowMeta meta) {
        return calcOneQuoteRows(meta.getFieldCount());
    }

    public int calcBlockRows(RowMeta meta) {
        int fieldCount = meta.getFieldCount();
        if (fieldCount == 0)
            fieldCount = 1;//hack empty input.
        return AlgoConfiguration.MM_ALLOCATE_ONEBLOCKCELLS.getInt() / fieldCount;
    }

    public boolean isHuge(RowMeta rowMeta) {
        return rowMeta.getFieldCount() >= AlgoConfiguration.MM_ALLOCATE_HUBEROWFIELDS.getInt();
    }

    /**
     * Does nothing when the OOM option is off or cells is zero; a negative argument lowers the
     * shared total.
     */
    public static void addAndGetCells(long cells){
        if(!AlgoConfiguration.OOM_OPT_ENABLE.getBoolean()){
            return;
        }
        if(cells==0){
            return;
        }
        long globalCells = globalCollectionCells.addAndGet(cells);
        int maxSize = AlgoConfiguration.COLLECTION_GLOBALMAXCELLS.getInt();
        AlgoCapacityLimiter algoCapacity = AlgoCapacityFactory.getAlgoCapacity();
        // Without a limiter the total is still updated but not checked.
        if(algoCapacity != null){
            algoCapacity.limit("collectionDataSetLimit","collectionDataSetLimit", AlgoConfiguration.OOM_OPT_ENABLE.getBoolean(),maxSize, globalCells,String.format("CollectionDataSet or CollectionInput exceed allow max cells."
                            + "maxSize:%s,globalCells:%s",
                    maxSize, globalCells));
        }
        // 计数为负时恢复为0
        if(globalCells<0){
            globalCollectionCells.addAndGet(-globalCells);
        }
    }
}
