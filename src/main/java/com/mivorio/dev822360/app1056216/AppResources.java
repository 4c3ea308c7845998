package com.mivorio.dev822360.app1056216;

/**
 * The app's resources under the names its views read them by.
 */
public final class AppResources {
    public static final class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
