/*
 * Marks each row as the first or a repeat occurrence of its group-plus-distinct values, so a
 * caller can count distinct values per group. executeImpl joins the group values and the
 * normalized distinct values with backticks into one key and looks it up in a trie shared by all
 * rows. A key that is not found is inserted while the trie holds fewer than the configured
 * maximum. Once the trie is full, new keys are still reported NOT_EXISTS but are not remembered.
 */
package kd.bos.algo.sql.tree.calc;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.algo.RowFeature;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.util.ResultEnum;
import kd.bos.algo.util.trie.TrieTree;

public class CountDistinctCalc extends Calc {
	private int[] groupFieldIndices;
	private int[] distinctFieldIndices;
	private TrieTree tree;
	private SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private int maxSize;

	public CountDistinctCalc(Expr expr, int[] groupFieldIndices, int[] distinctFieldIndices) {
		super(expr);
		this.maxSize = AlgoConfiguration.COUNTDISTINCT_TRIE_MAXSIZE.getInt();
		this.groupFieldIndices = groupFieldIndices;
		this.distinctFieldIndices = distinctFieldIndices;
		this.tree = new TrieTree();
	}
	@Override
	protected Object executeImpl(RowFeature row1, RowFeature row2) {
		StringBuilder sb = new StringBuilder();
		for (int i : groupFieldIndices) {
			sb.append(row1.get(i)).append("`");
		}
		for (int i : distinctFieldIndices) {
			sb.append(getKey(row1.get(i))).append("`");
		}
		
		String s = sb.toString();
		if (!tree.search(s)) {
			// The cap is checked before inserting. With maxSize 3 and three keys stored, a fourth
			// key returns NOT_EXISTS on every row, because it is never added.
			if (tree.size() < maxSize) {
				tree.insert(s);
			}
			return ResultEnum.NOT_EXISTS;
		}
		return ResultEnum.EXISTS;
	}
	
	private Object getKey(Object object) {
		if (object instanceof BigDecimal) {
			BigDecimal v = (BigDecimal) object;
			// Normalizing makes equal amounts give one key: 1.50 and 1.5 both become "1.5", and
			// 1E+2 becomes "100".
			return v.stripTrailingZeros().toPlainString();
		}else if (object instanceof Timestamp)
			return sdf.format((Timestamp) object);
		else if (object instanceof Date) 
			return sdf.format((Date) object);
		// Timestamp is a subclass of Date, and both format to whole seconds. Two times in the same
		// second therefore share a key.
		return object;
	}
	
	public long getTrieTreeSize() {
		return tree.size();
	}
	
	public int[] getDistinctFieldIndices() {
		return distinctFieldIndices;
	}
}
