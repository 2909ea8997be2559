/*
 * A serializable category with icon, name and type, holding its nested ProductSeries entries.
 */
package com.pelsavio.xfj.device.model

import java.io.Serializable

data class ProductCategory(
    val categoryIcon: String,
    val categoryName: String,
    val categoryType: String,
    val seriesList: List<ProductSeries>
):Serializable
