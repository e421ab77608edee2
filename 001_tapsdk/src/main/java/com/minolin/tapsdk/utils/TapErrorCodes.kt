/*
 * Defines the SDK's error catalogue, where each constant pairs a numeric code with a fixed English
 * description, grouped by thousands range as the section comments show. A caller picks a constant
 * and calls errorMessage to get one display string combining both, e.g. NO_CONTENT yields "[Error
 * code 2001] There is no content available for this placement".
 */
package com.minolin.tapsdk.utils

/**
 * Both properties are set once per constant and are read-only, so code and description cannot
 * drift apart at runtime.
 */
enum class TapErrorCodes(val code: Int, val description: String) {
    // 1xxx
    INVALID_API_TOKEN(1000, "Invalid API token"),
    MISSING_USER_IDENTIFIER(1001, "Missing user identifier"),
    SERVICE_UNAVAILABLE(1002, "Service unavailable"),
    MISSING_HEADER(1003, "Missing header"),
    NETWORK_TIMEOUT(1004, "Network timeout"),
    NETWORK_ERROR(1005, "Unknown network error"),
    JAVASCRIPT_EXECUTION_ERROR(1006, "Javascript execution error"),
    APP_UNAVAILABLE(1007, "App unavailable"),
    NO_INTERNET_CONNECTION(1008, "No internet connection"),

    // 2xxx
    INVALID_TAG(2000, "Missing required tag"),
    NO_CONTENT(2001, "There is no content available for this placement"),

    // 3xxx
    MISSING_ATTRIBUTE(3000, "Missing attribute"),
    /**
     * The landscape and portrait constants mirror each other, so an orientation-specific failure
     * can be told apart by code alone, 3001 versus 3002.
     */
    MISSING_LANDSCAPE_ORIENTATION(3001, "No configuration for landscape orientation while attempting to show in landscape"),
    MISSING_PORTRAIT_ORIENTATION(3002, "No configuration for portrait orientation while attempting to show in portrait"),

    // 4xxx
    INVALID_REWARD_IDENTIFIER(4000, "Invalid reward identifier"),

    // 6xxx
    NOT_INITIALIZED(6000, "Not initialized"),
    /**
     * Distinct from INVALID_API_TOKEN (1000) by its description: this one means no token at all,
     * while 1000 means a token that is not valid.
     */
    MISSING_API_TOKEN(6001, "Missing API token"),
    UNABLE_TO_PRESENT_UI(6002, "Unable to present UI"),
    UNABLE_TO_CREATE_UI(6003, "Unable to create UI"),
    UNABLE_TO_DECODE(6004, "Unable to decode TRError JSON"),
    REWARD_DELEGATE_ERROR(6005, "Reward delegate was de-allocated or not set"),
    BAD_CUSTOM_PARAMS(6006, "Bad or missing custom parameters"),
    MISSING_APPLICATION_CONTEXT(6007, "Missing application context"),
    MISSING_PLACEMENT_TAG(6008, "Missing placement tag"),
    MISSING_CONTENT_CALLBACK(6009, "Missing content callback"),
    SDK_NOT_READY(6010, "SDK not ready"),
    UNABLE_TO_CONVERT_USER_ATTRIBUTES(6011, "Unable to convert user attributes"),
    INVALID_SURVEY_ID_FOR_PLACEMENT(6012, "Invalid survey Id for placement"),
    NO_SURVEYS_FOR_PLACEMENT(6013, "No surveys for placement"),
    QUICK_QUESTION_DELEGATE_ERROR(6014, "Quick Questions data delegate was deallocated or not set"),
    INVALID_BOOST_TAG(6015, "Invalid boost tag"),
    TOO_MANY_REQUESTS(6016, "Too many requests"),
    PLACEMENT_DETAILS_MISSING(6017, "Placement details missing"),

    // 10xxx
    INVALID_NOTIFICATION_COMMAND(10000, "Invalid notification command"),
    NOTIFICATION_MISSING_PLACEMENT_TAG(10001, "Notification missing placementTag while command is showContent"),
    /**
     * The semicolon ending this constant is required in Kotlin before the enum can declare
     * errorMessage below.
     */
    MISSING_NOTIFICATION_TIME(10002, "Notification missing scheduledDate and timeDelta, cannot schedule");

    // Returns display string such as: "[Error code 1000] Invalid API token"
    fun errorMessage(): String = "[${"Error code"} ${code}] $description"
}
