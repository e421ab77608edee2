package com.minolin.tapsdk.models;

/**
 * Combines string hash codes into an accumulated integer.
 */
public abstract class HashCombiner {
	
	/**
	 * Combine hashCode of str with the accumulative integer passed
	 * Return the integer that represents that accumulation
	 */
	public static int combineHash(String str, int val, int base) {
		// Int arithmetic wraps silently on overflow; a null str throws NullPointerException.
		return (val + str.hashCode()) * base;
	}
}
