/*
 * Declares the only route key constant, URL.
 */
package org.ralvanix.di.hybrid.route

enum class RouteKeys {

    URL
}
