/*
 * awaitStarted hands off to awaitStartedSuspendImpl, which returns Unit.INSTANCE rather than the
 * coroutine suspension marker, so a suspending caller resumes at once; the other calls return
 * without touching the delegate.
 */
package coil3.request;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

//
// 职责: {@link RequestDelegate} 各默认方法的静态实现，均为空操作或立即完成。
//
public final class RequestDelegateDefaults {

    public static Object awaitStartedSuspendImpl(RequestDelegate delegate, Continuation<? super Unit> continuation) {
        // 无需等待，立即完成
        return Unit.INSTANCE;
    }

    public static void assertActive(RequestDelegate delegate) {
    }

    public static void start(RequestDelegate delegate) {
    }

    @Nullable
    public static Object awaitStarted(RequestDelegate delegate, @NotNull Continuation continuation) {
        // The untyped Continuation passes straight through and is never resumed or stored.
        return awaitStartedSuspendImpl(delegate, continuation);
    }

    public static void complete(RequestDelegate delegate) {
    }
}
