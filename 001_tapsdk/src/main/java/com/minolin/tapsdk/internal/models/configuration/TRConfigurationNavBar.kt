package com.minolin.tapsdk.internal.models.configuration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Navigation bar configuration
 * 
 * All fields are optional and default to null when absent.
 */
@Serializable
data class TRConfigurationNavBar(
    /**
     * Visibility setting for the navigation bar
     */
    val show: Int? = null,
    
    /**
     * Background color of the navigation bar
     */
    @SerialName("background_color")
    val backgroundColor: String? = null,
    
    /**
     * Title text of the navigation bar
     */
    val title: String? = null,
    
    /**
     * Configuration for the close navigation item
     */
    @SerialName("close_nav_item")
    val closeNavItem: CloseNavItem? = null,
    
    /**
     * Configuration for the abandon navigation item
     */
    @SerialName("abandon_nav_item")
    val abandonNavItem: AbandonNavItem? = null,
    
    /**
     * Configuration for the refresh navigation item
     */
    @SerialName("refresh_nav_item")
    val refreshNavItem: RefreshNavItem? = null
)
