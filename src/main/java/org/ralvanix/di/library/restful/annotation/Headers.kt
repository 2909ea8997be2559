/*
 * Runtime-retained function annotation taking any number of strings, including none, as a vararg
 * array.
 */
package org.ralvanix.di.library.restful.annotation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Headers(vararg val value: String)
