package androidx.work.impl;

import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecKt;

import kotlin.jvm.JvmOverloads;
import kotlin.jvm.JvmStatic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

//
// 职责: 提供用于管理 StartStopToken 集合的静态工具方法，基于 WorkSpec 创建/查询/移除启动–停止令牌。
//

public final class StartStopTokensDefaults {

    /**
     * 创建新的 StartStopTokens 实例。
     *
     * @param flag 传给 {@code create} 的标志位。
     * @return 新建的 StartStopTokens 容器。
     */
    @JvmStatic
    @JvmOverloads
    @NotNull
    public static final StartStopTokens create(boolean flag) {
        // Both factory overloads pass straight to StartStopTokens.Companion.create, and the flag
        // is forwarded unchanged.
        return StartStopTokens.Companion.create(flag);
    }

    /**
     * 创建默认设置的 StartStopTokens 实例。
     *
     * @return 新建的 StartStopTokens 容器。
     */
    @JvmStatic
    @JvmOverloads
    @NotNull
    public static final StartStopTokens create() {
        return StartStopTokens.Companion.create();
    }

    /**
     * 根据 WorkSpec 获取对应的 StartStopToken。
     * <p>
     * 内部依赖 {@link WorkSpecKt#generationalId(WorkSpec)} 计算 id。
     * </p>
     *
     * @param tokens  令牌容器。
     * @param spec    工作规范。
     * @return 对应的 StartStopToken。
     */
    @NotNull
    public static final StartStopToken tokenFor(StartStopTokens tokens, @NotNull WorkSpec spec) {
        // Lookup and removal both key on generationalId(spec), so a token is found or removed only
        // by a spec that yields the same id.
        return tokens.tokenFor(WorkSpecKt.generationalId(spec));
    }

    /**
     * 根据 WorkSpec 移除对应的 StartStopToken。
     * <p>
     * 内部依赖 {@link WorkSpecKt#generationalId(WorkSpec)} 计算 id。
     * </p>
     *
     * @param tokens 令牌容器。
     * @param spec   工作规范。
     * @return 被移除的令牌；可能为 null。
     */
    @Nullable
    public static final StartStopToken remove(StartStopTokens tokens, @NotNull WorkSpec spec) {
        // Returns null when no token is held under this id, so callers must handle null.
        return tokens.remove(WorkSpecKt.generationalId(spec));
    }
}
