/*
 * Declares a one-method event that takes a value of type T and returns a value of the same type.
 */
package org.ralvanix.di.hybrid.core.event

interface IEvent<T> {
    open fun execute(params: T): T
}
