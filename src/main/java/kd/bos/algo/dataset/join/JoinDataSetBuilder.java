package kd.bos.algo.dataset.join;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.dataset.AbstractDataSet;

/**
 * Collects the join keys and the selected expressions of both sides; finish() builds the join
 * dataset of the join type.
 */
public class JoinDataSetBuilder implements JoinDataSet {

	private AbstractDataSet leftDataSet;
	private AbstractDataSet rightDataSet;
	private JoinType joinType;
	private JoinHint joinHint;
	private List<String> leftJoinFields = new ArrayList<String>();
	private List<String> rightJoinFields = new ArrayList<String>();
	private String[] leftFields;
	private String[] rightFields;

	public JoinDataSetBuilder(AbstractDataSet leftDataSet, AbstractDataSet rightDataSet, JoinType joinType, JoinHint joinHint) {
		this.leftDataSet = leftDataSet;
		this.rightDataSet = rightDataSet;
		this.joinType = joinType;
		this.joinHint = joinHint;
	}

	@Override
	public JoinDataSet on(String leftField, String rightField) {
		leftJoinFields.add(leftField);
		rightJoinFields.add(rightField);
		return this;
	}

	@Override
	public JoinDataSet select(String[] leftExprs, String[] rightExprs) {
		this.leftFields = leftExprs;
		this.rightFields = rightExprs;
		return this;
	}

	@Override
	public DataSet finish() {
		switch (joinType) {
		case INNER:
			return new InnerJoinDataSet(leftDataSet, rightDataSet, this);
		case CROSS:
			return new JvmCrossJoinDataSet(leftDataSet, rightDataSet, this);
		default:
			return new NotInnerJoinDataSet(leftDataSet, rightDataSet, this);
		}
	}

	public JoinHint getJoinHint() {
		return joinHint;
	}

	public JoinType getJoinType() {
		return joinType;
	}

	public String[] getLeftFields() {
		return leftFields;
	}

	public String[] getRightFields() {
		return rightFields;
	}

	List<String> getLeftJoinFields() {
		return leftJoinFields;
	}

	List<String> getRightJoinFields() {
		return rightJoinFields;
	}
}
