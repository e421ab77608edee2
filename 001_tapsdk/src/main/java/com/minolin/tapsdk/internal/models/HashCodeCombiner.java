/*
 * Adds basePrime to the string's hash, then multiplies by finalPrime, wrapping on overflow.
 */
package com.minolin.tapsdk.internal.models;

public abstract class HashCodeCombiner {
    public static int combineHash(String value, int basePrime, int finalPrime) {
        return (value.hashCode() + basePrime) * finalPrime;
    }
}
