/*
 * A column of a row: an alias plus a DataType. RowMeta indexes the alias case-insensitively, and
 * toString gives the alias followed by the type name, which RowMeta.toString uses in its messages.
 */
package kd.bos.algo;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * A named, typed column of a RowMeta.
 */
@SdkPublic
public class Field implements Serializable {

	private static final long serialVersionUID = -4286345437418962385L;

	private String alias;
	private DataType dataType;

	public Field(String alias, DataType dataType) {
		this.alias = alias;
		this.dataType = dataType;
	}

	public String getAlias() {
		return alias;
	}

	public DataType getDataType() {
		return dataType;
	}

	@Override
	public String toString() {
		return alias + " " + dataType.getName();
	}
}
