package com.dorsafen.uk.jado.util;

/**
 * Utilities class for Java Api.
 */
public class CollectionUtil {
    
    /**
     * Check if a String s is an empty string, either null or length 0
     * @param s
     * @return true if the string is null or length is 0
     */
    public static boolean isEmpty(final String s) {
        // Returns true for null or a zero-length string; a string of spaces is not empty and
        // returns false.
        return (s == null || s.isEmpty());
    }
}
