/*
 * Exception that records the cell count reached and the allowed maximum, and toString appends both
 * after the message.
 */
package kd.bos.algo.exception;

import kd.bos.algo.AlgoException;
import kd.sdk.annotation.SdkPublic;

/**
 * 可迭代对象超出允许最大单元格数.
 */
@SdkPublic
public class AlgoExceedCollectionAllowMaxCellsException extends AlgoException {
    private long currentCellsCount;
    private long maxCellsCount;

    /**
     * With this constructor and the message-only one, both counts stay 0, and toString shows them
     * as 0.
     */
    public AlgoExceedCollectionAllowMaxCellsException() {
        super();
    }

    public AlgoExceedCollectionAllowMaxCellsException(String message, long currentCellsCount, long maxCellsCount) {
        super(message);
        this.currentCellsCount = currentCellsCount;
        this.maxCellsCount = maxCellsCount;
    }

    public AlgoExceedCollectionAllowMaxCellsException(String message) {
        super(message);
    }

    @Override
    public String toString() {
        // For example, message "too big", maximum 100 and current 150 give "too big[allow max
        // cells: 100,currentCellsCount:150]".
        return super.getMessage() + "[allow max cells: " + this.maxCellsCount + ",currentCellsCount:"
                + this.currentCellsCount + "]";
    }
}
