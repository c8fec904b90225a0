package com.airbnb.lottie.animation.keyframe;

import com.airbnb.lottie.model.DocumentData;
import com.airbnb.lottie.value.Keyframe;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.LottieValueCallback;

import java.util.List;

/** 文本（Document）关键帧驱动，支持通过 {@link LottieValueCallback} 动态改写文本内容。 */
public class TextKeyframeAnimation extends KeyframeAnimation<DocumentData> {

    public TextKeyframeAnimation(List<Keyframe<DocumentData>> keyframes) {
        super(keyframes);
    }

    /** 设置文本回调，允许在运行时返回自定义文本。 */
    public void Wwwwwwwwwwwwwwwwww(final LottieValueCallback<String> callback) {
        // Both objects are created once per callback registration and reused on every frame. The
        // returned DocumentData is the same mutable instance each time, so a value kept across
        // frames will change.
        final LottieFrameInfo frameInfo = new LottieFrameInfo();
        final DocumentData documentData = new DocumentData();
        super.Wwwwwwwwwwwwwwwwwwwww(new LottieValueCallback<DocumentData>() {
            @Override public DocumentData Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(LottieFrameInfo<DocumentData> keyframeInfo) {
                frameInfo.Wwwwwwwwwwwwwwwwwwwwwwwwwww(
                        keyframeInfo.Wwwwwwwwwwwwwwwwwwwwwwwwwwwww(),
                        keyframeInfo.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(),
                        keyframeInfo.Wwwwwwwwwwwwwwwwwwwwwwwwwwww().Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww,
                        keyframeInfo.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww().Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww,
                        keyframeInfo.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(),
                        keyframeInfo.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(),
                        keyframeInfo.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwww());

                // Only the text comes from the user callback, and every other field is copied from
                // the chosen keyframe value.
                String text = (String) callback.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(frameInfo);
                // Styling comes from one of the two keyframe values, depending on whether progress
                // is exactly 1f. Nothing between them is blended.
                DocumentData value = keyframeInfo.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww() == 1f
                                     ? keyframeInfo.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww()
                                     : keyframeInfo.Wwwwwwwwwwwwwwwwwwwwwwwwwwww();
                documentData.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(text, value.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww,
                        value.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww, value.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwww,
                        value.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwww,
                        value.Wwwwwwwwwwwwwwwwwwwwwwwwwwwww, value.Wwwwwwwwwwwwwwwwwwwwwwwwwwww,
                        value.Wwwwwwwwwwwwwwwwwwwwwwwwwww, value.Wwwwwwwwwwwwwwwwwwwwwwwwww,
                        value.Wwwwwwwwwwwwwwwwwwwwwwwww,
                        value.Wwwwwwwwwwwwwwwwwwwwwwww, value.Wwwwwwwwwwwwwwwwwwwwwww,
                        value.Wwwwwwwwwwwwwwwwwwwwww);
                return documentData;
            }
        });
    }

    /**
     * When a value callback is set, it decides the result. A null frame field is passed as
     * Float.MAX_VALUE, and a null second value falls back to the first. Without a callback, the
     * second value is used only at progress exactly 1 and only if it is non-null.
     */
    @Override public DocumentData Wwwwwwwwwwwwwwwwwwwwwwwwww(Keyframe<DocumentData> keyframe, float keyframeProgress) {
        if (Wwwwwwwwwwwwwwwwwwwwwwwwwwwwww != null) {
            return Wwwwwwwwwwwwwwwwwwwwwwwwwwwwww.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(
                    keyframe.Wwwwwwwwwwwwwwwwwwwwwwwwwwww, keyframe.Wwwwwwwwwwwwwwwwwwwwwwwwwww != null
                                                            ? keyframe.Wwwwwwwwwwwwwwwwwwwwwwwwwww : Float.MAX_VALUE,
                    keyframe.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww, keyframe.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww != null
                                                                 ? keyframe.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww
                                                                 : keyframe.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww, keyframeProgress,
                    Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(), Wwwwwwwwwwwwwwwwwwwwwwwwwwwww());
        } else if (keyframeProgress == 1 && keyframe.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww != null) {
            return keyframe.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww;
        } else {
            return keyframe.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww;
        }

    }
}
