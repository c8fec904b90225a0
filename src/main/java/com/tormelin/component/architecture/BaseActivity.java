package com.tormelin.component.architecture;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.tormelin.component.systembar.SystemBar;

/**
 * Base activity of every screen: view models scoped to the activity and one system-bar controller
 * for its window.
 */
public class BaseActivity extends AppCompatActivity {
    private SystemBar systemBar;

    @NonNull
    public <T extends ViewModel> T getViewModel(@NonNull Class<T> modelClass) {
        return new ViewModelProvider(this).get(modelClass);
    }

    @NonNull
    public SystemBar getSystemBar() {
        if (systemBar == null) {
            systemBar = new SystemBar(this);
        }
        return systemBar;
    }
}
