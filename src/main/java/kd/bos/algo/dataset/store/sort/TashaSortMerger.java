/*
 * Sorts rows from one or more input iterators with a pipeline of background threads: a reader
 * fills fixed-size in-memory buffers, a sorter sorts each filled buffer, and a spiller either
 * hands the buffers back as the result or writes each sorted buffer to a spill file and merges the
 * files. Buffers move between the stages through blocking queues, and shared identity markers
 * signal the first overflow and the end of input. Callers pass each source to writeInput, then
 * call writeEof, then getIterator once, and close to release buffers and spill files. The first
 * failure in any stage is stored and rethrown from writeInput, writeEof, getRowCount or
 * getIterator when they see it.
 */
package kd.bos.algo.dataset.store.sort;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.dataset.Iterators;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.spill.SpillWriter;
import kd.bos.algo.dataset.store.spill.SpillWriterFactory;
import kd.bos.algo.exception.AlgoExceedAllowMaxRows4SortException;
import kd.bos.algo.exception.AlgoTimeOutException;
import kd.bos.algo.util.AlgoUtil;

public class TashaSortMerger {

	/**
	 * Holds queued input iterators and the EOF marker; its capacity is bufferCount, so writeInput
	 * waits while the reader is behind.
	 */
	private final BlockingQueue<InputElement> inputQueue;

	/**
	 * Buffers free to be filled; it starts with the whole pool and gets each buffer back after its
	 * rows are spilled and it is reset.
	 */
	private final BlockingQueue<BufferElement> emptyQueue;

	/**
	 * Filled buffers plus the spill and EOF markers, in the order the reader produced them,
	 * waiting for the sorter.
	 */
	private final BlockingQueue<BufferElement> sortQueue = new LinkedBlockingQueue<>();

	/**
	 * Sorted buffers and the forwarded markers, consumed by the spiller.
	 */
	private final BlockingQueue<BufferElement> spillQueue = new LinkedBlockingQueue<>();

	/**
	 * Set by the reader when the first buffer fills, so the spill marker is queued only once.
	 */
	private boolean startSpill = false;

	private RowOrderComparator comparator = null;
	private RowMeta rowMeta;

	private boolean threadStarted = false;

	/**
	 * Set by the reader after it has queued EOF; getRowCount waits for it.
	 */
	private boolean readFinished;
	/**
	 * Counts every row read, including null rows that are skipped and not buffered.
	 */
	private int rowCount = 0;
	private final Object rowCountLock = new Object();
	private int bufferMaxRowCount;

	private final TashaSortBuffer[] sortBuffers;

	/**
	 * Deadline in epoch milliseconds, compared with System.currentTimeMillis; any value not above
	 * zero turns the timeout checks off.
	 */
	private long timeoutEndTS = -1;

	public TashaSortMerger(RowMeta rowMeta,int[] orderIndexes, boolean[] desces,
			int bufferCount, int bufferMaxRowCount) {

		// No collation locales are given, so the comparator receives null for them.
		this(rowMeta, new RowOrderComparator(orderIndexes, desces, null), bufferCount, bufferMaxRowCount);
	}

	public TashaSortMerger(RowMeta rowMeta,int[] orderIndexes, boolean[] desces,
			Locale[] collatorLocales, int bufferCount, int bufferMaxRowCount) {

		this(rowMeta, new RowOrderComparator(orderIndexes, desces, collatorLocales),
				bufferCount, bufferMaxRowCount);
	}

	public TashaSortMerger(RowMeta rowMeta,OrderItem[] orderItems, int bufferCount, int bufferMaxRowCount) {
		this(rowMeta,new RowOrderComparator(rowMeta,orderItems),bufferCount,bufferMaxRowCount);
	}

	public TashaSortMerger(RowMeta rowMeta,OrderItem[] orderItems, int bufferCount, int bufferMaxRowCount, long timeoutEndTS) {
		this(rowMeta,new RowOrderComparator(rowMeta,orderItems),bufferCount,bufferMaxRowCount,timeoutEndTS);
	}

	public TashaSortMerger(RowMeta rowMeta,RowOrderComparator comparator, int bufferCount, int bufferMaxRowCount) {
		// -1 means no deadline, so initThread picks the plain spill runnable.
		this(rowMeta,comparator,bufferCount,bufferMaxRowCount,-1l);
	}

	public TashaSortMerger(RowMeta rowMeta,RowOrderComparator comparator, int bufferCount, int bufferMaxRowCount, long timeoutEndTS) {
		this.rowMeta = rowMeta;
		this.bufferMaxRowCount = bufferMaxRowCount;
		// LinkedBlockingQueue rejects a capacity below one, so bufferCount must be at least 1.
		this.inputQueue = new LinkedBlockingQueue<>(bufferCount);
		this.emptyQueue = new LinkedBlockingQueue<>(bufferCount);
		this.sortBuffers = new TashaSortBuffer[bufferCount];
		// The whole buffer pool is created here, each buffer limited to bufferMaxRowCount rows, so
		// memory use is bounded by bufferCount buffers.
		for (int i = 0; i < bufferCount; i++) {
			TashaSortBuffer buffer = new TashaSortBuffer(rowMeta,comparator,bufferMaxRowCount);
			this.emptyQueue.add(new BufferElement(buffer));
			this.sortBuffers[i] = buffer;
		}
		this.comparator = comparator;
		this.timeoutEndTS = timeoutEndTS;
	}

	/**
	 * Queues one input, retrying the bounded offer every second so a stored stage failure is
	 * rethrown instead of waiting forever on a full queue; after close the input is dropped. The
	 * first call starts the threads with one sorter and one spiller.
	 */
	public void writeInput(Iterator<Row> input) {
		try {
			while (!closed) {
				if (inputQueue.offer(new InputElement(input), 1, TimeUnit.SECONDS)) {
					break;
				}else {
					if (resultException != null) {
						wrapException(resultException);
					}
				}
			}
		} catch (InterruptedException e) {
			// The input is not queued, so the caller is told rather than given a sort without it.
			Thread.currentThread().interrupt();
			throw new AlgoException(e);
		}
		if (!threadStarted) {
			initThread(1, 1);
			threadStarted = true;
		}
	}

	/**
	 * Queues the end marker unless a result or failure already exists; the reader ends only after
	 * taking it, so getIterator waits until this is called.
	 */
	public void writeEof() {
		if (result == null && resultException == null) {
			try {
				while (!closed) {
					if (inputQueue.offer(EOF_INPUT, 1, TimeUnit.SECONDS)) {
						break;
					}else {
						if (resultException != null) {
							wrapException(resultException);
						}
					}
				}
			} catch (InterruptedException e) {
				// Without EOF the reader never ends, so the caller is told rather than left waiting.
				Thread.currentThread().interrupt();
				throw new AlgoException(e);
			}
		}
	}

	/**
	 * Polls every 5 ms until the reader is done or a stage fails, then returns the count;
	 * interrupts during the wait are discarded and the wait goes on.
	 */
	public int getRowCount() {
		while (!readFinished && resultException == null) {
			synchronized (rowCountLock) {
				try {
					rowCountLock.wait(5);
				} catch (InterruptedException e) {
					AlgoUtil.discard(e);
				}
			}
		}
		if (resultException != null) {
			wrapException(resultException);
		}
		return rowCount;
	}

	/**
	 * Blocks until an input is queued, retrying after interrupts; returns null for the EOF marker,
	 * which ends the reader loop.
	 */
	private Iterator<Row> takeInput() {
		while (true) {
			try {
				InputElement element = inputQueue.take();
				if (element == null) {
					continue;
				}
				if (element == EOF_INPUT) {
					return null;
				}
				return element.iter;
			} catch (InterruptedException e) {
				AlgoUtil.discard(e);
			}
		}
	}

	/**
	 * Sets closed so every stage loop exits, drops queued buffers, and closes the buffers and the
	 * spill files of all three levels; errors from closing a writer are ignored.
	 */
	public void close() {
		closed = true;
		emptyQueue.clear();
		sortQueue.clear();
		spillQueue.clear();
		for(TashaSortBuffer buffer : sortBuffers) {
			buffer.close();
		}

		writers0.forEach(writer->{
			try {
				writer.close();
			}catch(Throwable t) {
			}
		});

		writers1.forEach(writer->{
			try {
				writer.close();
			}catch(Throwable t) {
			}
		});

		writers2.forEach(writer->{
			try {
				writer.close();
			}catch(Throwable t) {
			}
		});

	}


	/**
	 * Submits the reader, sortParallel sorters and spillParallel spillers to the pool; the timeout
	 * spiller is chosen only when timeoutEndTS is positive.
	 */
	private void initThread(int sortParallel,int spillParallel) {
		ExceptionHandler<IOException> exceptionHandler = new ExceptionHandler<IOException>() {
			@Override
			public void handleException(IOException exception) {
				// Failures after close, including ones the close itself causes in other stages,
				// are not recorded.
				if(closed) {
					return;
				}
				// Records the failure first, then closes, which makes the other stages stop.
				setResultException(exception);
				close();
			}
		};
		Runnable runnable = new ReadingRunnable(exceptionHandler,"Algo-SortMerger-Read");
		SortThreadPools.execute(runnable);
		for(int i = 0 ; i < sortParallel ; i++) {
			runnable = new SortRunnable(exceptionHandler,"Algo-SortMerger-Sort");
			SortThreadPools.execute(runnable);
		}
		for(int i = 0 ; i < spillParallel ; i++) {
			if(this.timeoutEndTS > 0) {
				runnable = new TimeoutSpillRunnable(exceptionHandler,"Algo-SortMerger-TimeoutSpill");
			}else {
				runnable = new SpillRunnable(exceptionHandler,"Algo-SortMerger-Spill");
			}
			SortThreadPools.execute(runnable);
		}
	}

	// marker telling the spill thread that buffers no longer fit in memory and must be spilled
	private static BufferElement SPILL_ELEMENT = new BufferElement();
	/**
	 * Shared markers compared by identity: EOF_ELEMENT ends the sorter and the spiller, EOF_INPUT
	 * ends the reader.
	 */
	private static BufferElement EOF_ELEMENT = new BufferElement();
	private static InputElement EOF_INPUT = new InputElement(null);
	/**
	 * Set by the spiller: one in-memory buffer, a merge of several, an empty iterable, or a merge
	 * of spill files.
	 */
	private Iterable<Row> result;
	private Exception resultException;

	/**
	 * Wraps a buffer so it can move through the queues; the no-argument form is used only for the
	 * two markers.
	 */
	private static class BufferElement {
		private TashaSortBuffer buffer;

		BufferElement() {
		}

		BufferElement(TashaSortBuffer buffer) {
			this.buffer = buffer;
		}
	}

	private static class InputElement {
		private Iterator<Row> iter;

		InputElement(Iterator<Row> iter) {
			this.iter = iter;
		}
	}

	private class ReadingRunnable extends RunnableBase{

		protected ReadingRunnable(ExceptionHandler<IOException> exceptionHandler, String name) {
			super(exceptionHandler, name);
		}

		@Override
		protected void go() {
			// element and buffer live across inputs, so a partly filled buffer keeps collecting
			// rows from the next input.
			BufferElement element = null;
			TashaSortBuffer buffer = null;
			// Holds the row a full buffer rejected, so it is written first into the next buffer
			// instead of being lost.
			Row failedRow = null;
			while (!closed) {
				Iterator<Row> input = takeInput();
				if (input == null) {
					break;
				}
				while (!closed) {

					// Waits for a free buffer in 100 ms steps so close is noticed; while every
					// buffer is with the sorter or spiller, reading pauses here.
					while (!closed && buffer == null) {
						try {
							element = emptyQueue.poll(100, TimeUnit.MILLISECONDS);
							if (element == null) {
								continue;
							}
							buffer = element.buffer;
							if (failedRow != null) {
								buffer.addRow(failedRow);
								failedRow = null;
							}
							break;
						} catch (InterruptedException e) {
							continue;
						}
					}
					boolean fullBuffer = false;
					while (!closed && input.hasNext()) {
						Row row = input.next();
						// The count is raised before the null check, so null rows are counted but
						// never stored.
						rowCount++;
						if (buffer == null || row == null) {
							continue;
						}
						if (!buffer.addRow(row)) {
							failedRow = row;
							fullBuffer = true;
							break;
						}
					}
					// The input ran out before the buffer filled: go back for the next input and
					// keep the same buffer.
					if (!fullBuffer) {
						break;
					}
					sortQueue.add(element);
					element = null;
					buffer = null;
					// Once one buffer is full the rows cannot fit in a single buffer, so the spill
					// marker follows the first full buffer and switches the spiller to writing
					// files.
					if (!startSpill) {
						startSpill = true;
						sortQueue.add(SPILL_ELEMENT);
					}
				}
			}
			// The last, partly filled buffer is queued before EOF so its rows reach the result.
			if (element != null) {
				sortQueue.add(element);
			}
			sortQueue.add(EOF_ELEMENT);
			// Set before notifying so the woken getRowCount sees its loop condition end.
			readFinished = true;
			synchronized (rowCountLock) {
				rowCountLock.notifyAll();
			}
		}

	}

	private class SortRunnable extends RunnableBase{

		protected SortRunnable(ExceptionHandler<IOException> exceptionHandler, String name) {
			super(exceptionHandler, name);
		}

		@Override
		protected void go() {
			while (!closed) {
				while (!closed) {
					try {
						BufferElement element = sortQueue.poll(100, TimeUnit.MILLISECONDS);
						if (element == null) {
							continue;
						}
						// The spill marker is forwarded unsorted and keeps its place after the
						// buffers queued before it.
						if (element == SPILL_ELEMENT) {
							spillQueue.add(element);
							break;
						}
						// EOF is forwarded and ends the sorter; every buffer queued before it has
						// already been sorted and passed on.
						if (element == EOF_ELEMENT) {
							spillQueue.add(element);
							end();
							return;
						}
						element.buffer.doSort();
						spillQueue.add(element);
					} catch (InterruptedException e) {
					}
				}
			}
			// Reached only after close, since the EOF path returns above.
			spillQueue.add(EOF_ELEMENT);
		}

		private void end() {

		}
	}

	private class TimeoutSpillRunnable extends RunnableBase{

		protected TimeoutSpillRunnable(ExceptionHandler<IOException> exceptionHandler, String name) {
			super(exceptionHandler, name);
		}

		@Override
		protected void go() throws IOException {
			// Phase one collects sorted buffers until the spill marker or EOF; phase two runs only
			// after the spill marker and writes buffers to files.
			Queue<BufferElement> cache = new ArrayDeque<>();
			boolean cacheOnly = false;
			while (!closed) {
				if (!isRunning()) {
					return;
				}
				BufferElement element;
				try {
					element = spillQueue.poll(100, TimeUnit.MILLISECONDS);
					if(element == null) {
						continue;
					}
					// AlgoTimeOutException thrown here is wrapped by run into an IOException,
					// stored by the handler, and unwrapped by wrapException for the caller.
					if(timeoutEndTS>0 && (System.currentTimeMillis() >= timeoutEndTS)) {
						throw new AlgoTimeOutException("DataSet sort time out!");
					}
				} catch (InterruptedException iex) {
					throw new IOException("The spilling thread was interrupted.", iex);
				}
				if (element == SPILL_ELEMENT) {
					break;
				}
				if (element == EOF_ELEMENT) {
					cacheOnly = true;
					break;
				}
				cache.add(element);
			}
			if (closed || !isRunning()) {
				return;
			}
			// EOF came before the spill marker, so all rows are still in memory and no file is
			// written; several buffers are merged by the comparator.
			if (cacheOnly) {
				if (cache.isEmpty()) {
					setResult(Iterators.emptyable);
				}else if (cache.size() == 1) {
					setResult(cache.poll().buffer);
				}else {
					ArrayList<Iterable<Row>> iterables = new ArrayList<>();
					for (BufferElement ele : cache) {
						iterables.add(ele.buffer);
					}
					setResult(new MergeIterable(iterables, comparator, true));
				}
				return;
			}
			while (!closed) {
				BufferElement element;
				try {
					// Cached buffers are spilled before new ones are taken from the queue, so
					// their buffers go back to the reader first.
					element = takeNext(cache);
					if(timeoutEndTS>0 && (System.currentTimeMillis() >= timeoutEndTS)) {
						throw new AlgoTimeOutException("DataSet sort time out!");
					}
				} catch (InterruptedException iex) {
					if (isRunning()) {
						continue;
					}
					return;
				}
				if (closed || !isRunning()) {
					return;
				}
				if (element == EOF_ELEMENT) {
					break;
				}
				spillWrite(rowMeta,element);
				// The reset buffer goes back to the reader, which may be waiting for one.
				emptyQueue.add(element);
			}
			// The result merges the spill files of all three levels.
			ArrayList<Iterable<Row>> iterables = new ArrayList<>();
			iterables.addAll(writers0);
			iterables.addAll(writers1);
			iterables.addAll(writers2);
			setResult(new MergeIterable(iterables, comparator, true));
		}

		private BufferElement takeNext(Queue<BufferElement> cache) throws InterruptedException {
			return cache.isEmpty() ? spillQueue.take() : cache.poll();
		}

	}

	private class SpillRunnable extends RunnableBase{

		protected SpillRunnable(ExceptionHandler<IOException> exceptionHandler, String name) {
			super(exceptionHandler, name);
		}

		@Override
		protected void go() throws IOException {
			// Same two phases as the timeout spiller, without deadline checks in its own loops.
			Queue<BufferElement> cache = new ArrayDeque<>();
			boolean cacheOnly = false;
			while (!closed) {
				if (!isRunning()) {
					return;
				}
				BufferElement element;
				try {
					element = spillQueue.poll(100, TimeUnit.MILLISECONDS);
					if(element == null) {
						continue;
					}
				} catch (InterruptedException iex) {
					throw new IOException("The spilling thread was interrupted.");
				}
				if (element == SPILL_ELEMENT) {
					break;
				}
				if (element == EOF_ELEMENT) {
					cacheOnly = true;
					break;
				}
				cache.add(element);
			}
			if (closed || !isRunning()) {
				return;
			}
			if (cacheOnly) {
				if (cache.isEmpty()) {
					setResult(Iterators.emptyable);
				}else if (cache.size() == 1) {
					setResult(cache.poll().buffer);
				}else {
					ArrayList<Iterable<Row>> iterables = new ArrayList<>();
					for (BufferElement ele : cache) {
						iterables.add(ele.buffer);
					}
					setResult(new MergeIterable(iterables, comparator, true));
				}
				return;
			}
			while (!closed) {
				BufferElement element;
				try {
					element = takeNext(cache);
				} catch (InterruptedException iex) {
					if (isRunning()) {
						continue;
					}
					return;
				}
				if (closed || !isRunning()) {
					return;
				}
				if (element == EOF_ELEMENT) {
					break;
				}
				spillWrite(rowMeta,element);
				emptyQueue.add(element);
			}
			ArrayList<Iterable<Row>> iterables = new ArrayList<>();
			iterables.addAll(writers0);
			iterables.addAll(writers1);
			iterables.addAll(writers2);
			setResult(new MergeIterable(iterables, comparator, true));
		}

		private BufferElement takeNext(Queue<BufferElement> cache) throws InterruptedException {
			return cache.isEmpty() ? spillQueue.take() : cache.poll();
		}

	}

	/**
	 * Spill files by merge level: level 0 has one file per spilled buffer, each higher level holds
	 * files merged from the level below.
	 */
	private ArrayList<SpillWriter> writers0 = new ArrayList<>();
	private ArrayList<SpillWriter> writers1 = new ArrayList<>();
	private ArrayList<SpillWriter> writers2 = new ArrayList<>();

	/**
	 * Writes the sorted buffer to a new level-0 file and resets the buffer, then merges a level
	 * into the next once it reaches the configured threshold.
	 */
	private void spillWrite(RowMeta rowMeta, BufferElement element) {
		SpillWriter writer = SpillWriterFactory.createSpill(rowMeta);
		writers0.add(writer);
		writer.writeRowIter(element.buffer.iterator());
		if(timeoutEndTS>0 && (System.currentTimeMillis() >= timeoutEndTS)) {
			throw new AlgoTimeOutException("DataSet sort time out!");
		}
		element.buffer.reset();
		int threshold = AlgoConfiguration.SORTMERGE_MERGE_THRESHOLD.getInt();
		int unit = AlgoConfiguration.SORTMERGE_MERGE_UNIT.getInt();
		// Example with threshold 4 and unit 2: the fourth level-0 file turns level 0 into 2
		// level-1 files and level 0 starts empty; when level 1 reaches 4 files they become 2
		// level-2 files.
		if (writers0.size() >= threshold) {
			mergeWriters(writers0,writers1,unit);
			writers0 = new ArrayList<>();
			if (writers1.size() >= threshold) {
				mergeWriters(writers1,writers2,unit);
				writers1 = new ArrayList<>();
				if (writers2.size() > threshold) {
					// The limit is threshold times unit times unit times bufferMaxRowCount; with
					// 4, 2 and 1000 that is 16000 rows.
					long maxRows = 1l * threshold * unit * unit * bufferMaxRowCount;
					throw new AlgoExceedAllowMaxRows4SortException("Too many rows to sort, more than "+maxRows+" rows.", (int)maxRows);
				}
			}
		}
	}

	/**
	 * Merges consecutive groups of unit files into one new file each and closes the merged
	 * sources; 5 files with unit 2 form groups of 2, 2 and 1, giving 3 files.
	 */
	private void mergeWriters(ArrayList<SpillWriter> fromWriters,ArrayList<SpillWriter> toWriters ,int unit) {
		ArrayList<Iterable<Row>> iterables = new ArrayList<>();
		for (int i = 0; i < fromWriters.size(); i++) {
			// Flushes the group built so far before adding the file that starts the next group.
			if (i > 0 && i % unit == 0) {
				SpillWriter writer = SpillWriterFactory.createSpill(rowMeta);
				toWriters.add(writer);
				writer.writeRowIter(new MergeIterable(iterables, comparator, true).iterator());
				for(Iterable<Row> sw : iterables) {
					((SpillWriter)sw).close();
				}
				iterables.clear();
			}
			iterables.add(fromWriters.get(i));
		}
		if (iterables.size() > 0) {
			SpillWriter writer = SpillWriterFactory.createSpill(rowMeta);
			toWriters.add(writer);
			writer.writeRowIter(new MergeIterable(iterables, comparator, true).iterator());
			for(Iterable<Row> sw : iterables) {
				((SpillWriter)sw).close();
			}
		}
		if(timeoutEndTS>0 && (System.currentTimeMillis() >= timeoutEndTS)) {
			throw new AlgoTimeOutException("DataSet sort time out!");
		}
	}

	private Object resultLock = new Object();

	/**
	 * A result arriving after a failure is dropped, so the failure is what getIterator reports.
	 */
	private void setResult(Iterable<Row> result) {
		synchronized (resultLock) {
			if (resultException == null) {
				this.result = result;
				resultLock.notifyAll();
			}
		}
	}

	/**
	 * Only the first failure is kept and waiters are woken.
	 */
	private void setResultException(Exception exception) {
		synchronized (resultLock) {
			if (resultException == null) {
				resultException = exception;
				resultLock.notifyAll();
			}
		}
	}

	private boolean iterated = false;

	/**
	 * Waits in 200 ms steps for the spiller's result or a failure; iterated is set only on
	 * success, so after a failure a repeated call throws the same error again.
	 */
	public Iterator<Row> getIterator() throws InterruptedException {
		if (iterated) {
			throw new AlgoException("Can't get Iterator twice.");
		}
		synchronized (resultLock) {
			while (result == null && resultException == null) {
				resultLock.wait(200);
			}
			if (resultException != null) {
				wrapException(resultException);
				return null;
			}
			iterated = true;
			return result.iterator();
		}
	}

	private boolean closed;

	protected abstract class RunnableBase implements Runnable, Thread.UncaughtExceptionHandler {

		private final ExceptionHandler<IOException> exceptionHandler;
		private volatile boolean alive;
		private String name;

		protected RunnableBase(ExceptionHandler<IOException> exceptionHandler, String name) {
			this.name = name;
			this.exceptionHandler = exceptionHandler;
			this.alive = true;
		}

		@Override
		public void run() {
			// Renames the thread with the stage name and start time while go runs and restores the
			// old name afterwards.
			String oldName = Thread.currentThread().getName();
			try {
				Thread.currentThread().setName(this.name+"/time:"+System.currentTimeMillis());
				Thread.currentThread().setUncaughtExceptionHandler(this);

				go();
			} catch (Throwable t) {
				internalHandleException(
						new IOException("Thread '" + this.name + "' terminated due to an exception: " + t.getMessage(), t));
			} finally {
				if (oldName != null) {
					Thread.currentThread().setName(oldName);
				}
				Thread.currentThread().setUncaughtExceptionHandler(null);
			}
		}

		protected abstract void go() throws IOException;

		public boolean isRunning() {
			return this.alive;
		}

		public void shutdown() {
			this.alive = false;
		}

		protected final void internalHandleException(IOException ioex) {
			// Nothing is reported after shutdown; errors thrown by the handler itself are
			// swallowed.
			if (!isRunning()) {
				return;
			}
			if (this.exceptionHandler != null) {
				try {
					this.exceptionHandler.handleException(ioex);
				} catch (Throwable t) {
				}
			}
		}

		@Override
		public void uncaughtException(Thread t, Throwable e) {
			internalHandleException(new IOException(
					"Thread '" + t.getName() + "' terminated due to an uncaught exception: " + e.getMessage(), e));
		}

	}

	/**
	 * Always throws: row-limit and timeout errors are taken from the wrapping IOException's cause
	 * and rethrown as they are, anything else becomes an AlgoException.
	 */
	private void wrapException(Exception resultException) {
		Throwable cause = resultException.getCause();
		if(cause instanceof AlgoExceedAllowMaxRows4SortException){
			throw (AlgoExceedAllowMaxRows4SortException)cause;
		}else if(cause instanceof AlgoTimeOutException) {
			throw (AlgoTimeOutException)cause;
		}else {
			throw new AlgoException("Sort exception: " + resultException.getMessage(), resultException);
		}
	}

	private interface ExceptionHandler<E extends Throwable> {
		public void handleException(E exception);
	}

}
