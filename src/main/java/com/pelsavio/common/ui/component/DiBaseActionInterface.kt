package com.pelsavio.common.ui.component

/**
 * Marks the app's base screens.
 */
interface DiBaseActionInterface
