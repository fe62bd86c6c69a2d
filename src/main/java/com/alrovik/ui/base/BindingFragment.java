package com.alrovik.ui.base;

import androidx.fragment.app.Fragment;

import com.alrovik.databinding.ViewDataBinding;

/**
 * Holds a screen's binding. Java, so that screens may read `viewDataBinding` or
 * `getViewDataBinding()` alike (also through Hilt's generated Java bases).
 */
public abstract class BindingFragment<T extends ViewDataBinding> extends Fragment {

    /**
     * Null until set in onCreateView; nothing here resets it, so it keeps the last view's binding.
     */
    private T viewDataBinding;

    public T getViewDataBinding() {
        return viewDataBinding;
    }

    protected void setViewDataBinding(T viewDataBinding) {
        this.viewDataBinding = viewDataBinding;
    }
}
