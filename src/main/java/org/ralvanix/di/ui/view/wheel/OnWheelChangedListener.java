package org.ralvanix.di.ui.view.wheel;

/**
 * Told when the selected index of a {@link WheelView} changes.
 */
public interface OnWheelChangedListener {

    void onChanged(WheelView wheel, int oldIndex, int newIndex);
}
