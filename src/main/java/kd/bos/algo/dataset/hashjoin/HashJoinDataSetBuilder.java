package kd.bos.algo.dataset.hashjoin;

import com.google.common.collect.Iterators;

import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.HashJoinDataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;

/**
 * Joins each row of a dataset with the hash table row of its key: the dataset's fields, then the
 * selected hash table fields. Without includeNoExist a row with no hash table row is dropped,
 * with it the selected fields are null.
 */
public class HashJoinDataSetBuilder implements HashJoinDataSet {

	private AbstractDataSet ds;
	private HashTable hashTable;
	private String leftKey;
	private String[] selectFields;
	private boolean includeNoExist;

	public HashJoinDataSetBuilder(AbstractDataSet ds, HashTable hashTable, String leftKey, String[] selectFields,
			boolean includeNoExist) {
		this.ds = ds;
		this.hashTable = hashTable;
		this.leftKey = leftKey;
		this.selectFields = selectFields;
		this.includeNoExist = includeNoExist;
	}

	@Override
	public DataSet finish() {
		return new HashJoinResultDataSet();
	}

	private class HashJoinResultDataSet extends AbstractDataSet {

		private int keyIndex = ds.getRowMeta().checkFieldIndex(leftKey);
		private int[] selectIndexes = new int[selectFields.length];

		HashJoinResultDataSet() {
			super("HashJoin", ds);
			RowMeta hashMeta = hashTable.getRowMeta();
			for (int i = 0; i < selectIndexes.length; i++) {
				selectIndexes[i] = hashMeta.checkFieldIndex(selectFields[i]);
			}
		}

		@Override
		protected RowMeta createTargetRowMeta() {
			RowMeta leftMeta = ds.getRowMeta();
			RowMeta hashMeta = hashTable.getRowMeta();
			int leftCount = leftMeta.getFieldCount();
			Field[] fields = new Field[leftCount + selectIndexes.length];
			for (int i = 0; i < leftCount; i++) {
				fields[i] = leftMeta.getField(i);
			}
			for (int i = 0; i < selectIndexes.length; i++) {
				fields[leftCount + i] = hashMeta.getField(selectIndexes[i]);
			}
			return new RowMeta(fields);
		}

		@Override
		protected InnerRowIterator createIterator() {
			InnerRowIterator iter = ds.innerIterator();
			RowMeta rowMeta = getRowMeta();
			int leftCount = ds.getRowMeta().getFieldCount();
			// A left row with no hash table row is null here, and dropped, without includeNoExist.
			return InnerRowIterator.wrapper(Iterators.filter(Iterators.transform(iter, left -> {
				Row hashRow = hashTable.get(left.get(keyIndex));
				if (hashRow == null && !includeNoExist) {
					return null;
				}
				Object[] values = new Object[rowMeta.getFieldCount()];
				for (int i = 0; i < leftCount; i++) {
					values[i] = left.get(i);
				}
				for (int i = 0; hashRow != null && i < selectIndexes.length; i++) {
					values[leftCount + i] = hashRow.get(selectIndexes[i]);
				}
				return RowFactory.createRow(rowMeta, values);
			}), Objects::nonNull));
		}

		@Override
		public void realClose() {
		}
	}
}
