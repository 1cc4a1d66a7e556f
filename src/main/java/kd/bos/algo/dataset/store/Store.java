/*
 * A closeable row container with one RowMeta: rows are written in, read back by iterator, and
 * copied or shared as isCopyable reports.
 */
package kd.bos.algo.dataset.store;

import java.io.Closeable;
import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public interface Store extends Closeable{
	Iterator<Row> getRowIterator();
	
	void write(Iterator<Row> rows);
	
	/**
	 * Drops the deadline, so stores that don't override this ignore timeoutEndTS.
	 */
	default void write(Iterator<Row> rows,long timeoutEndTS) {
		write(rows);
	}
	void write(Row row);
	
	Store copy();
	
	@Override
	void close();

	RowMeta getRowMeta();
	
	int size();
	/**
	 * true，这是一个存储不依赖当前任务环境的独立实例
	 * false，这是一个存储依赖于当前任务环境（如文件目录）的非独立实例
	 * */
	boolean isStandalone();
	
	/**
	 * true, copy()返回一个新实例；
	 * false, copy()返回自身；
	 * */
	boolean isCopyable();
}
