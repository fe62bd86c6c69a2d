package com.alrovik.ui.base;

import androidx.lifecycle.ViewModel;

import java.lang.ref.WeakReference;

/** Holds the screen's navigator; Java, so callers may write `navigator = x` or `setNavigator(x)`. */
public class BaseViewModel<N> extends ViewModel {

    /**
     * Weak, so the view model never keeps a destroyed screen alive; reads may yield null.
     */
    private WeakReference<N> navigator;

    public N getNavigator() {
        return navigator == null ? null : navigator.get();
    }

    public void setNavigator(N navigator) {
        this.navigator = new WeakReference<>(navigator);
    }
}
