/*
 * Subclasses supply _hasNext() and _next(), and hasNext() and next() wrap them. A cached answer
 * keeps repeated hasNext() calls from advancing the source, and the closer runs the first time the
 * source reports no rows. next() always consults hasNext() before reading. wrapper() adapts any
 * plain row iterator and returns an InnerRowIterator unchanged.
 */
package kd.bos.algo.dataset;

import java.io.Closeable;
import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;

/**
 * The iterator every dataset hands out. It keeps the deadline for the sources and sorts that check
 * it, runs its closer once when the rows end (unless auto close is off) and remembers whether
 * next() was called.
 */
public abstract class InnerRowIterator implements Iterator<Row> {

    /**
     * -1 until setTimeoutEndTS is called; this class only stores it, and it is protected so
     * subclasses can read it.
     */
    protected long timeoutEndTS = -1;

    private Closeable closer;
    private boolean autoClose = true;
    /**
     * Makes runCloser() run the closer at most once, however often the end is seen.
     */
    private boolean closerRun = false;
    private boolean itered = false;
    /** The answer of _hasNext() until next() is called, so asking twice does not skip a row. */
    private Boolean hasNextCache;

    public abstract boolean _hasNext();

    public abstract Row _next();

    @Override
    public boolean hasNext() {
        if (hasNextCache != null) {
            return hasNextCache;
        }
        boolean has = _hasNext();
        hasNextCache = has;
        // Only a false answer closes, and only on the first call, because later calls return the
        // cache before reaching here.
        if (!has && autoClose) {
            runCloser();
        }
        return has;
    }

    @Override
    public Row next() {
        if (hasNextCache == null) {
            // Moves a cursor such as a result set's, which _next() only reads.
            hasNext();
        }
        itered = true;
        // Cleared before _next() so the following hasNext() asks the source again.
        hasNextCache = null;
        return _next();
    }

    public boolean hasItered() {
        return itered;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public void setCloser(Closeable closer) {
        this.closer = closer;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    public void setTimeoutEndTS(long timeoutEndTS) {
        this.timeoutEndTS = timeoutEndTS;
    }

    protected void runCloser() {
        if (closer != null && !closerRun) {
            // Set before close() so a closer that throws is not called a second time.
            closerRun = true;
            try {
                closer.close();
            } catch (Exception e) {
                throw new AlgoException(e);
            }
        }
    }

    public void close() {
    }

    /**
     * Anything that is not already an InnerRowIterator gets an adapter with no closer and a
     * timeout of -1, so running its closer does nothing.
     */
    public static InnerRowIterator wrapper(Iterator<Row> iter) {
        if (iter instanceof InnerRowIterator) {
            return (InnerRowIterator) iter;
        }
        return new InnerRowIterator() {
            @Override
            public boolean _hasNext() {
                return iter.hasNext();
            }

            @Override
            public Row _next() {
                return iter.next();
            }
        };
    }
}
