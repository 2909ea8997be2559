/*
 * A serializable series entry of name, type and icon, held in ProductCategory's seriesList.
 */
package com.pelsavio.xfj.device.model

import java.io.Serializable

data class ProductSeries(
    val seriesName: String,
    val seriesType: String,
    val seriesIcon: String
):Serializable
