/*
 * Wraps a JDBC ResultSet as a forward-only data set, turning the cursor's current position into a
 * row through a row meta that is either supplied or read from the result set. Iteration advances
 * the cursor in _hasNext and reads the current position in _next. realClose closes the result set
 * and then the statement that produced it.
 */
package kd.bos.algo.dataset.streamsource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.env.Environment;
import kd.bos.algo.exception.AlgoTimeOutException;

public class ResultSetDataSet extends AbstractDataSet {

	private ResultSet rs;

	public ResultSetDataSet(Environment env, ResultSet rs) {
		super("ResultSet",env);
		this.rs = rs;
		rowMeta = initRowMeta(rs);
	}

	public ResultSetDataSet(Environment env, ResultSet rs, RowMeta rowMeta) {
		super("ResultSet", env);
		this.rs = rs;
		this.rowMeta = rowMeta;
	}
	private RowMeta initRowMeta(ResultSet rs) {
		return RowMeta.fromResultSet(rs);
	}
	@Override
	protected RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	protected InnerRowIterator createIterator() {
		// With a deadline set, each _hasNext checks the clock before advancing; past the deadline
		// it closes the result set and throws a timeout exception rather than returning false.
		if (timeoutEndTS > 0L) {
			InnerRowIterator innerRowIterator = new InnerRowIterator() {
				@Override
				public boolean _hasNext() {
					if (System.currentTimeMillis() > timeoutEndTS) {
						try {
							rs.close();
						} catch (Exception e) {
						}
						throw new AlgoTimeOutException("DataSet iterate time out!");
					}
					try {
						return rs.next();
					} catch (SQLException e) {
						// SQL errors from advancing the cursor are rethrown unchecked as
						// AlgoException, wrapping the cause.
						throw new AlgoException(e);
					}
				}

				@Override
				public Row _next() {
					return RowFactory.createRow(rowMeta, rs);
				}

				@Override
				public void remove() {

				}
			};
			innerRowIterator.setTimeoutEndTS(timeoutEndTS);
			return innerRowIterator;
		}
		return new InnerRowIterator() {
			@Override
			public boolean _hasNext() {
				try {
					return rs.next();
				} catch (SQLException e) {
					throw new AlgoException(e);
				}
			}

			@Override
			public Row _next() {
				return RowFactory.createRow(rowMeta, rs);
			}

			@Override
			public void remove() {

			}
		};
	}

	@Override
	public void realClose() {
		if (rs != null) {
			try {
				// The statement is fetched before the result set is closed, because JDBC lets
				// getStatement throw on a closed result set; each close has its own try so a
				// failure in one does not skip the other.
				Statement stmt = rs.getStatement();
				try {
					rs.close();
					rs = null;
				} catch (Throwable e) {
				}
				try {
					stmt.close();
				} catch (Throwable e) {
				}
			} catch (Throwable e) {
			}
		}
	}
}
