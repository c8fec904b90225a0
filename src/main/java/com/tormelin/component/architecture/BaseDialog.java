/*
 * Base for plain dialogs owned by a fragment activity; subclasses give only a layout id and may
 * override the two optional hooks around content creation.
 */
package com.tormelin.component.architecture;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

/**
 * Plain dialog of an activity: {@link #beforeOnCreateView()}, then the content view from
 * {@link #getContentViewResId()}, then {@link #onViewCreated(Bundle)}.
 */
public abstract class BaseDialog extends Dialog {

    public BaseDialog(FragmentActivity activity) {
        super(activity);
    }

    protected void beforeOnCreateView() {
    }

    @LayoutRes
    protected abstract int getContentViewResId();

    protected void onViewCreated(@Nullable Bundle savedInstanceState) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so window features requested here still take effect.
        beforeOnCreateView();
        setContentView(getContentViewResId());
        // Gets onCreate's saved state, which may be null.
        onViewCreated(savedInstanceState);
    }
}
