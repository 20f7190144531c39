/*
 * Converts between stored values and zero-based ordinals: a value v maps to v - 1, and
 * getStateValues(n) lists 1 through n. validateState rejects 0 by throwing a NullPointerException
 * (throw null), and every ordinal method checks through it; all the other methods delegate to
 * getStateOrdinal.
 */
package common;

/** Unboxed enum values are ordinal + 1; 0 stands for null. */
public final class StateMapper {

    public static int[] getStateValues(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }

    public static void validateState(int value) {
        if (value == 0) {
            throw null;
        }
    }

    public static int getStateOrdinal(int value) {
        validateState(value);
        return value - 1;
    }

    public static int getStateCode(int value) {
        return getStateOrdinal(value);
    }

    public static int mapState(int value) {
        return getStateOrdinal(value);
    }

    public static int indexOf(int value) {
        return getStateOrdinal(value);
    }

    public static int ordinal(int value) {
        return getStateOrdinal(value);
    }
}
