package kd.bos.algo.dataset.join;

/**
 * Whose unmatched rows a not-inner join keeps: the outer side's, the inner side's, or both.
 */
public enum NotInnerType {
	Outter, Inner, Both
}
