/*
 * Base fragment offering view models at fragment or activity scope and a system-bar controller
 * that is shared with the host when the host allows it.
 */
package com.tormelin.component.architecture;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.tormelin.component.systembar.SystemBar;

/**
 * Base fragment: view models scoped to the fragment or shared with the host activity, and the
 * host window's system-bar controller.
 */
public abstract class BaseFragment extends Fragment {

    @NonNull
    public <T extends ViewModel> T getViewModel(@NonNull Class<T> modelClass) {
        return new ViewModelProvider(this).get(modelClass);
    }

    @NonNull
    public <T extends ViewModel> T getActivityViewModel(@NonNull Class<T> modelClass) {
        return new ViewModelProvider(requireActivity()).get(modelClass);
    }

    @NonNull
    public SystemBar getSystemBar() {
        FragmentActivity activity = requireActivity();
        // A BaseActivity host caches one controller, so all its fragments share that instance.
        if (activity instanceof BaseActivity) {
            return ((BaseActivity) activity).getSystemBar();
        }
        // Any other host gets a new, uncached controller on each call.
        return new SystemBar(activity);
    }
}
