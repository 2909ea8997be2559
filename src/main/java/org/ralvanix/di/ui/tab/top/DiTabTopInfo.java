package org.ralvanix.di.ui.tab.top;

/**
 * One tab of a {@link DiTabTopLayout}: its name and the colours of its text when not selected and
 * when selected.
 *
 * @param <Color> the colour type, an int colour for example
 */
public class DiTabTopInfo<Color> {

    public final String name;
    public final Color defaultColor;
    public final Color tintColor;

    public DiTabTopInfo(String name, Color defaultColor, Color tintColor) {
        this.name = name;
        this.defaultColor = defaultColor;
        this.tintColor = tintColor;
    }
}
