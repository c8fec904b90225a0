package coil3.core;

/**
 * 资源 id 常量类，集中存放 coil 使用的资源 id。
 */

public final class R {

    /**
     * id 常量内部类。
     * <p>coil3_request_manager 用于标识请求管理相关的视图标签。</p>
     */
    public static final class id {
        /** 请求管理所用的资源 id */
        public static final int coil3_request_manager = 2131296498;

        // 私有构造，防止实例化
        private id() {
        }
    }

    // 私有构造，防止实例化 R
    private R() {
    }

}
