/*
 * Like PATCH and PUT, but formPost defaults to true, so it is on unless set false.
 */
package org.ralvanix.di.library.restful.annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class POST(
    val formPost: Boolean = true,
    val value: String
)
