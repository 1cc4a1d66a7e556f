/*
 * A dataset over a Store that already holds the copied rows. Each read wraps the store's row
 * iterator, and the row meta is the one passed in, not one derived from the store.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.env.Environment;

/**
 * A copy of a dataset: it reads the copied store, which closes with it.
 */
public class CopiedDataSet extends AbstractDataSet {

    private RowMeta meta;

    public CopiedDataSet(Environment env, RowMeta rowMeta, Store store) {
        super("Copied", env, store);
        this.meta = rowMeta;
    }

    @Override
    protected RowMeta createTargetRowMeta() {
        return meta;
    }

    @Override
    protected InnerRowIterator createIterator() {
        return InnerRowIterator.wrapper(store.getRowIterator());
    }

    /**
     * Nothing of its own to release beyond what the base class holds.
     */
    @Override
    public void realClose() {
    }
}
