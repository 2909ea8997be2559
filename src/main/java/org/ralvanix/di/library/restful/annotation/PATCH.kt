/*
 * Runtime-retained function annotation; formPost comes first and defaults to false, so callers
 * pass value by name.
 */
package org.ralvanix.di.library.restful.annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PATCH(
    val formPost: Boolean = false,
    val value: String
)
