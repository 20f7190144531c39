/*
 * Holds a single shared integer constant, DEFAULT_VALUE, fixed at zero.
 */
package view;

public final class LayoutConstants {
    public static final int DEFAULT_VALUE = 0;
}
