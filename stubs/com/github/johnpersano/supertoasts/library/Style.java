// Stand-in for SuperToasts 2.0 com.github.johnpersano.supertoasts.library.Style (the constants the app passes).
package com.github.johnpersano.supertoasts.library;

public class Style {

    public static final int TYPE_BUTTON = 2;

    public static final int DURATION_LONG = 3500;

    public static final int ANIMATIONS_POP = 4;

    public Style() {
    }
}
