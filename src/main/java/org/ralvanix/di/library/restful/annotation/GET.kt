/*
 * Runtime-retained string annotation allowed on functions and, unlike the other method annotations
 * here, on property getters.
 */
package org.ralvanix.di.library.restful.annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
annotation class GET(
    val value: String
)
