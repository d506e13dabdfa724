package com.elvalia.crossstitch.config.market

import android.text.TextUtils
import java.io.Serializable

/**
 * Holds data about the sale campaign.
 */
class Campaign : Serializable {

    /**
     * Campaign name.
     */
    var name: String = ""

    /**
     * Read only by toString; it has no public accessor.
     */
    private var link: String = ""

    /**
     * Thumbnail to represent the campaign.
     */
    var imageUrl: String = ""

    /**
     * Link button action.
     */
    var buttonLink: String = ""

    /**
     * Link button text visible on the screen.
     */
    var buttonText: String = ""

    /**
     * Text inside the sales banner.
     */
    var saleText: String = ""

    /**
     * End date of the campaign.
     */
    var endDate: String = ""

    /**
     * Start date of the campaign.
     */
    var startDate: String = ""

    /**
     * Interval in hours, -1 when not set.
     */
    var intervalHour: Double = -1.0

    /**
     * Checks this campaign item is valid or not.
     *
     * @return true if this campaign has no name or no thumbnail, otherwise false.
     */
    val isIncomplete: Boolean
        get() = TextUtils.isEmpty(name) || TextUtils.isEmpty(imageUrl)

    /**
     * Meant for logging. It leaves out imageUrl, the button and sale text and intervalHour. A
     * Campaign with nothing assigned prints empty values and reports isIncomplete as true.
     */
    override fun toString(): String {
        return "name $name link $link startTime $startDate endTime $endDate"
    }
}
