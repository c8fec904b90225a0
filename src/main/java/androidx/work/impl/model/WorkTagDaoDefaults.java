package androidx.work.impl.model;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

//
// 职责: 将一个 workSpecId 与一组标签批量写入 WorkTag 表。
//

public final class WorkTagDaoDefaults {

    /**
     * 插入一组标签。
     * <p>
     * 直接转发到 {@link #insertTags(WorkTagDao, String, Set)}。
     * </p>
     *
     * @param workTagDao 标签 DAO。
     * @param workSpecId 目标工作项的 id。
     * @param tagSet     要写入的标签集合。
     */
    public static final void accessInsertTags(WorkTagDao workTagDao, String workSpecId, Set tagSet) {
        // Forwards its arguments unchanged, so both methods behave the same.
        insertTags(workTagDao, workSpecId, tagSet);
    }

    /**
     * 批量插入工作的多个标签。
     * <p>
     * 遍历 {@code tagSet}，为每个标签构造 {@link WorkTag} 并通过 {@link WorkTagDao#insert(WorkTag)} 持久化。
     * </p>
     *
     * @param workTagDao 标签 DAO。
     * @param workSpecId 目标工作项的 id。
     * @param tagSet     要写入的标签集合。
     */
    public static final void insertTags(WorkTagDao workTagDao, @NotNull String workSpecId, @NotNull Set tagSet) {
        // 遍历每个标签并逐条入库
        for (String tag : (Set<String>) tagSet) {
            // Writes one row per tag, and an empty set writes nothing. The set is cast without a
            // check, so a non-String element throws ClassCastException partway through, after
            // earlier tags are already inserted.
            workTagDao.insert(new WorkTag(tag, workSpecId));
        }
    }
}
