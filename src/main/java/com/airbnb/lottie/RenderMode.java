package com.airbnb.lottie;

//
// 枚举: RenderMode
// 职责: 定义 Lottie 渲染的模式（自动/硬件/软件），并提供根据环境与层级数决定是否使用软件渲染的辅助判断。
//
public enum RenderMode {
    AUTOMATIC,
    HARDWARE,
    SOFTWARE;

    /**
     * 根据当前渲染模式、API 版本、布尔条件与数量度量，判断是否使用软件渲染。
     * <p>
     * 判据规则：
     * <ul>
     *   <li><b>HARDWARE</b>：始终不使用软件渲染（返回 {@code false}）。</li>
     *   <li><b>SOFTWARE</b>：始终使用软件渲染（返回 {@code true}）。</li>
     *   <li><b>AUTOMATIC</b>：
     *     <ul>
     *       <li>若 {@code preferSoftware=true} 且 {@code apiLevel&lt;28} → 软件渲染；</li>
     *       <li>{@code length} 若 &gt; 4 → 软件渲染；</li>
     *       <li>{@code apiLevel &lt;= 25} → 软件渲染；</li>
     *       <li>其他情况 → 硬件渲染。</li>
     *     </ul>
     *   </li>
     * </ul>
     *
     * @param preferSoftware 调用方传入的布尔条件，在低于 28 的 API 等级下触发软件渲染。
     * @param apiLevel       Android API 等级（如 {@code Build.VERSION.SDK_INT}）。
     * @param length         数量/复杂度度量，大于 4 时使用软件渲染。
     * @return true 表示使用软件渲染；false 表示使用硬件渲染。
     */
    public boolean useSoftwareRendering(int apiLevel, boolean preferSoftware, int length) {
        // 复杂度或低版本场景下优先软件渲染
        switch (this) {
            case SOFTWARE:
                return true;
            case HARDWARE:
                return false;
            default:
                // Any one of the three conditions selects software rendering. For example,
                // apiLevel 27, preferSoftware false and length 3 give hardware, because 27 > 25.
                // With preferSoftware true, apiLevel 26 gives software, because 26 < 28.
                return (preferSoftware && apiLevel < 28) || (length > 4) || (apiLevel <= 25);
        }

    }
}
