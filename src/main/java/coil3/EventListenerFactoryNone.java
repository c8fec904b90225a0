package coil3;

import coil3.request.ImageRequest;

//
// 职责: 静态工具，为请求返回默认的 {@link EventListener} 实例。
//

public final class EventListenerFactoryNone {

    /**
     * The request is ignored, and every request gets the same shared listener.
     */
    public static final EventListener create(ImageRequest request) {
        return EventListener.NONE;
    }
}
