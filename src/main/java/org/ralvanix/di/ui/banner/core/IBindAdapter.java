/*
 * Callback through which DiBannerAdapter fills each freshly inflated banner page from its data
 * item and position.
 */
package org.ralvanix.di.ui.banner.core;

/**
 * Fills one banner page with its data.
 */
public interface IBindAdapter {

    void onBind(DiBannerAdapter.HiBannerViewHolder viewHolder, DiBannerMo mo, int position);
}
