/*
 * Empty final class with no members or behaviour of its own.
 */
package com.minolin.tapsdk.internal.models;

public final class PlacementCustomParametersCompanion {}
