/*
 * Drives text layers by keyframe. Without a value callback, each frame shows the start document
 * until progress reaches exactly 1, then the end document. With a string callback, the callback
 * supplies only the text, and every other style field still comes from the current keyframe's
 * document.
 */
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
    public void setStringValueCallback(final LottieValueCallback<String> callback) {
        // Both objects are created once per installed callback and mutated on every frame. Each
        // call therefore returns the same DocumentData instance with new contents, so a caller
        // that keeps a returned value will see it change on the next frame.
        final LottieFrameInfo frameInfo = new LottieFrameInfo();
        final DocumentData documentData = new DocumentData();
        super.setValueCallback(new LottieValueCallback<DocumentData>() {
            @Override public DocumentData getValue(LottieFrameInfo<DocumentData> keyframeInfo) {
                // Rebuilds the frame info with text strings instead of whole documents, so the
                // string callback sees the start and end text plus the three progress values.
                frameInfo.set(
                        keyframeInfo.getStartFrame(),
                        keyframeInfo.getEndFrame(),
                        keyframeInfo.getStartValue().text,
                        keyframeInfo.getEndValue().text,
                        keyframeInfo.getLinearKeyframeProgress(),
                        keyframeInfo.getInterpolatedKeyframeProgress(),
                        keyframeInfo.getOverallProgress());

                String text = (String) callback.getValue(frameInfo);
                // Style is taken from the end document only when interpolated progress equals
                // exactly 1f; at 0.99 the start document's font, size and colors are still used.
                DocumentData value = keyframeInfo.getInterpolatedKeyframeProgress() == 1f
                                     ? keyframeInfo.getEndValue()
                                     : keyframeInfo.getStartValue();
                documentData.set(text, value.fontName,
                        value.size, value.justification,
                        value.tracking,
                        value.lineHeight, value.baselineShift,
                        value.color, value.strokeColor,
                        value.strokeWidth,
                        value.strokeOverFill, value.boxPosition,
                        value.boxSize);
                return documentData;
            }
        });
    }

    /**
     * With a callback, a missing end frame is passed as Float.MAX_VALUE and a missing end value
     * falls back to the start value, so the callback never receives null ends.
     */
    @Override public DocumentData getValue(Keyframe<DocumentData> keyframe, float keyframeProgress) {
        if (valueCallback != null) {
            return valueCallback.getValueInternal(
                    keyframe.startFrame, keyframe.endFrame != null
                                                            ? keyframe.endFrame : Float.MAX_VALUE,
                    keyframe.startValue, keyframe.endValue != null
                                                                 ? keyframe.endValue
                                                                 : keyframe.startValue, keyframeProgress,
                    getInterpolatedCurrentKeyframeProgress(), getProgress());
        } else if (keyframeProgress == 1 && keyframe.endValue != null) {
            // Text documents do not blend, so without a callback the value jumps: keyframe
            // progress 0.5 gives startValue, 1 gives endValue, and a null endValue keeps
            // startValue even at 1.
            return keyframe.endValue;
        } else {
            return keyframe.startValue;
        }

    }
}
