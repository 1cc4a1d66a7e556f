package kd.bos.algo.sql.tree;

/**
 * Where a node starts in the parsed text, line and column counted from 1.
 */
public class NodeLocation {
	private int line;
	private int column;

	public NodeLocation(int line, int column) {
		this.line = line;
		this.column = column;
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}

	@Override
	public String toString() {
		return "line " + line + ", column " + column;
	}
}
