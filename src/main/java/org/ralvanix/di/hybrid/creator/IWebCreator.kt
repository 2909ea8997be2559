/*
 * Produces a T in either a default or a PDF-viewing variant, and either one may return null.
 */
package org.ralvanix.di.hybrid.creator

interface IWebCreator<out T> {
    fun createDefault(): T?
    fun createPDFWebView(): T?
}
