/*
 * Runtime-retained annotation for value parameters, holding one string value read through
 * reflection.
 */
package org.ralvanix.di.library.restful.annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class FiledArray(
    val value: String
)
