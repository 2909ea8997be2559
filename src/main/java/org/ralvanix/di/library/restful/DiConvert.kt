/*
 * DiRestful passes it the response body text, which is empty when there is none, and the T of
 * DiCall<T>.
 */
package org.ralvanix.di.library.restful

import java.lang.reflect.Type

/**
 * Turns the raw response text into a DiResponse whose data has the given type.
 */
interface DiConvert {
    fun <T> convert(rawData: String, dataType: Type): DiResponse<T>
}
