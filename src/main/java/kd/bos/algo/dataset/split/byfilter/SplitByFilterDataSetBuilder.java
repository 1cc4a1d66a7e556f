/*
 * Compiles every filter against the input meta, then makes a single pass over the input. Each row
 * is written into the memory store of every filter that returns TRUE, so one row can land in
 * several results. The input is closed in a finally block even if a filter throws. The stores are
 * then wrapped as datasets in filter order.
 */
package kd.bos.algo.dataset.split.byfilter;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.CopiedDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * Splits a dataset into one dataset a filter, holding the rows the filter takes; with
 * includeOthers a last dataset holds the rows no filter takes. The input is read once and closed.
 */
public class SplitByFilterDataSetBuilder {

	private AbstractDataSet ds;
	private String[] filterExprs;
	private boolean includeOthers;

	public SplitByFilterDataSetBuilder(AbstractDataSet ds, String[] filterExprs, boolean includeOthers) {
		this.ds = ds;
		this.filterExprs = filterExprs;
		this.includeOthers = includeOthers;
	}

	public DataSet[] split() {
		RowMeta meta = ds.getRowMeta();
		ExprParser parser = new ExprParser(meta);
		CompileContext context = new CompileContext(meta);
		Calc[] calcs = new Calc[filterExprs.length];
		for (int i = 0; i < calcs.length; i++) {
			calcs[i] = parser.parse(filterExprs[i]).compile(context);
		}
		// One store per filter, plus one trailing store for unmatched rows; e.g. two filters with
		// includeOthers give three stores, and the others store is index 2.
		Store[] stores = new Store[calcs.length + (includeOthers ? 1 : 0)];
		for (int i = 0; i < stores.length; i++) {
			stores[i] = StoreFactory.createDataSetBackStore(meta);
		}
		try {
			Iterator<Row> iter = ds.innerIterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				boolean taken = false;
				for (int i = 0; i < calcs.length; i++) {
					// Only Boolean.TRUE counts; a null or false result leaves the row out of that
					// filter's store.
					if (Boolean.TRUE.equals(calcs[i].execute(row, null))) {
						stores[i].write(row);
						taken = true;
					}
				}
				// A row taken by any filter never reaches the others store, whichever filter took
				// it.
				if (!taken && includeOthers) {
					stores[calcs.length].write(row);
				}
			}
		} finally {
			ds.close();
		}
		DataSet[] result = new DataSet[stores.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = new CopiedDataSet(ds.getEnvironment(), meta, stores[i]);
		}
		return result;
	}
}
