/*
 * Runtime-retained function annotation pairing a string value with formPost, which defaults to
 * false as in PATCH.
 */
package org.ralvanix.di.library.restful.annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PUT(
    val formPost: Boolean = false,
    val value: String
)
