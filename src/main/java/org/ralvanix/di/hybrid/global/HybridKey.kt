/*
 * Declares two fixed key constants for the hybrid global package.
 */
package org.ralvanix.di.hybrid.global

enum class HybridKey {
    KEY_USER_AGENT,
    KEY_JAVASCRIPT_INTERFACE
}
