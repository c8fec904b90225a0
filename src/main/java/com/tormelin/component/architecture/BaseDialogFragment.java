/*
 * Base for dialog fragments that inflates the subclass's layout as the dialog's view and looks up
 * view models at fragment or activity scope.
 */
package com.tormelin.component.architecture;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Dialog fragment whose content view is inflated from {@link #getLayoutResId()}.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    @LayoutRes
    public abstract int getLayoutResId();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // False leaves attaching the view to the fragment framework; the container only supplies
        // layout params.
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @NonNull
    public <T extends ViewModel> T getViewModel(@NonNull Class<T> modelClass) {
        // The same class gives the same instance for this fragment's lifetime.
        return new ViewModelProvider(this).get(modelClass);
    }

    @NonNull
    public <T extends ViewModel> T getActivityViewModel(@NonNull Class<T> modelClass) {
        // Throws IllegalStateException when the fragment is detached; the model is shared with the
        // activity and its other fragments.
        return new ViewModelProvider(requireActivity()).get(modelClass);
    }
}
