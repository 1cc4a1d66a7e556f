/*
 * A second copy form that keeps no store of its own: it takes its source's row meta and reads
 * through the source's innerIterator(). Because it is made with the source as parent, it stays
 * attached to the source.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.RowMeta;

/**
 * A copy that stays an output of its source and reads the source's store through
 * source.innerIterator().
 */
public class CopiedDataSet2 extends AbstractDataSet {

    private AbstractDataSet source;

    public CopiedDataSet2(AbstractDataSet source) {
        super("Copied", source);
        this.source = source;
    }

    @Override
    protected RowMeta createTargetRowMeta() {
        return source.getRowMeta();
    }

    @Override
    protected InnerRowIterator createIterator() {
        return source.innerIterator();
    }

    @Override
    public void realClose() {
    }
}
