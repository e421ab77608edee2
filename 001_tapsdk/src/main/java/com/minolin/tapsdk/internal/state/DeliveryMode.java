package com.minolin.tapsdk.internal.state;

/**
 * Only two constants; any switch over this handles both.
 */
public enum DeliveryMode {
    ERROR,
    LOG;
}
