package org.ralvanix.di.ui.banner.core;

/**
 * Base of the data shown by one page of a banner; each banner's data class extends it.
 */
public class DiBannerMo {
}
