package com.tormelin.moboshort.util;

import android.os.CountDownTimer;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * Holds its owner weakly so a running timer does not keep the owner alive. After the owner is
 * collected, no subclass callback runs.
 */
public abstract class CountDownTimerGTX<T> extends CountDownTimer {
	public WeakReference<T> targetRef;

	public CountDownTimerGTX(T target, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		targetRef = new WeakReference<>(target);
	}

	public final void cancelTimer() {
		cancel();
	}

	/**
	 * Callback fired on regular interval.
	 *
	 * @param millisUntilFinished The amount of time until finished.
	 */
	@Override
	public final void onTick(long millisUntilFinished) {
		T target = targetRef.get();
		if (target == null) {
			// Stops further ticks once the owner is gone.
			cancelTimer();
			return;
		}
		onTargetTick(target, millisUntilFinished);
	}

	/**
	 * Callback fired on regular interval.
	 *
	 * @param target The timer owner
	 * @param millisUntilFinished The amount of time until finished.
	 */
	public abstract void onTargetTick(@NonNull T target, long millisUntilFinished);

	/**
	 * Callback fired when the time is up.
	 */
	@Override
	public final void onFinish() {
		T target = targetRef.get();
		if (target == null) {
			cancelTimer();
			return;
		}
		// Runs only while the owner is still reachable.
		onTargetFinish(target);
	}

	/**
	 * Callback fired when the time is up.
	 *
	 * @param target The timer owner
	 */
	public abstract void onTargetFinish(@NonNull T target);
}
