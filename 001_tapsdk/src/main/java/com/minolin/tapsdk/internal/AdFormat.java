/*
 * Ad formats, each paired with its lowercase string in value.
 */
package com.minolin.tapsdk.internal;

public enum AdFormat {
    NONE("none"),
    INTERSTITIAL("interstitial"),
    SURVEY_WALL("survey_wall");

    public final String value;
    AdFormat(String value ){
        this.value = value;
    }
}
