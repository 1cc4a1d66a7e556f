/*
 * Wraps a row iterator so that the closer runs when iteration is closed. hasNext and next pass
 * straight through to the wrapped iterator.
 */
package kd.bos.algo.dataset;

import java.io.Closeable;
import java.util.Iterator;

import kd.bos.algo.Row;

/**
 * Reads the rows of another iterator and closes the closer (a store, or a dataset's close) once
 * they end or the iterator is closed.
 */
public class AutoCloseIterator extends InnerRowIterator {

    private Iterator<Row> iter;

    public AutoCloseIterator(Closeable closer, Iterator<Row> iter) {
        this.iter = iter;
        setCloser(closer);
    }

    @Override
    public boolean _hasNext() {
        return iter.hasNext();
    }

    @Override
    public Row _next() {
        return iter.next();
    }

    @Override
    public void close() {
        // The inner iterator is closed first, then the closer, so the store it reads is released
        // only after its reader.
        if (iter instanceof InnerRowIterator) {
            ((InnerRowIterator) iter).close();
        }
        runCloser();
    }
}
