/*
 * Two-valued result of a membership check.
 */
package kd.bos.algo.util;

/**
 * Whether a key was seen before.
 */
public enum ResultEnum {
  EXISTS, NOT_EXISTS
}
