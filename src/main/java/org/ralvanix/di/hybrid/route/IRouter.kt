/*
 * Declares the routing contract: loading a URL and moving on to another container, with each call
 * returning a Boolean.
 */
package org.ralvanix.di.hybrid.route

import org.ralvanix.di.hybrid.IWebContainer

interface IRouter {

    fun load(url: String): Boolean

    fun nextContainer(next: IWebContainer): Boolean
}
