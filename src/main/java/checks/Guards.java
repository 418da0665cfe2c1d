/*
 * Precondition checks: NullPointerException for a null value, IllegalStateException with the
 * message for a false condition.
 */
package checks;

public final class Guards {
    public static <T> T notNull(T value) {
        if (value == null) throw new NullPointerException("null reference");
        return value;
    }

    public static void check(String message, boolean condition) {
        if (!condition) throw new IllegalStateException(message);
    }
}
