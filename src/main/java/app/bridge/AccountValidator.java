/*
 * Accepts only a positive base-ten account number without leading zeros that fits in a long, and
 * throws SecurityException with output_account_required for anything else.
 */
package app.bridge;

public abstract class AccountValidator {
    public static void validateAccount(String account) {
        if (!account.matches("[1-9][0-9]{0,18}")) throw new SecurityException("output_account_required");
        try {
            if (Long.parseLong(account) < 1L) throw new NumberFormatException();
        } catch (NumberFormatException invalid) {
            throw new SecurityException("output_account_required");
        }
    }
}
