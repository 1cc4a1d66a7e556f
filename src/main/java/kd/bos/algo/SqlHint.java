package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

/**
 * Hints for executeSql. The default asks for nothing.
 */
@SdkPublic
public class SqlHint {

	public static final SqlHint DEFAULT = new SqlHint();
}
