/*
 * Reports whether an int is an ASCII control code: below 32, or 127.
 */
package app.update;

import java.util.function.IntPredicate;

/** Matches ASCII control characters. */
public final class ControlCharFilter implements IntPredicate {
    @Override public final boolean test(int value) { return value < 32 || value == 127; }
}
