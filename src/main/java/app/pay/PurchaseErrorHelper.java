/*
 * Passes a purchase error on to the listener after clearing the message or the exception as the
 * mask bits say. A non-null bridge argument makes the call throw before the listener is reached.
 */
package app.pay;

import com.tormelin.component.pay.google.OnPurchaseListener;

import org.jetbrains.annotations.Nullable;

public final class PurchaseErrorHelper {
    public static void onError(
        OnPurchaseListener target,
        int code,
        @Nullable String msg,
        @Nullable Throwable exception,
        int mask,
        @Nullable Object __bridge
    ) {
        if (__bridge != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onError");
        }
        // Set bits in the mask mark arguments left to their default (null).
        if ((mask & 0b10) != 0) {
            msg = null;
        }
        if ((mask & 0b100) != 0) {
            exception = null;
        }
        // With mask 0b110 both are cleared, so the listener gets only the code.
        target.onError(code, msg, exception);
    }
}
