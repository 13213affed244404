package io.valnevo.filedownloader;

public final class Utilities {

    /**
     * A string of only whitespace counts as non-empty.
     */
    public static boolean isNullOrEmpty(final String value) {
        return value == null || value.isEmpty();
    }

}
