package com.alrovik.ui.base;

import com.alrovik.databinding.ViewDataBinding;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/** Holds a bottom sheet's binding; Java for the same reason as {@link BindingFragment}. */
public abstract class BindingBottomSheetFragment<T extends ViewDataBinding> extends BottomSheetDialogFragment {

    /**
     * Null until the subclass sets it in onCreateView; nothing here clears it when the view goes.
     */
    private T viewDataBinding;

    public T getViewDataBinding() {
        return viewDataBinding;
    }

    protected void setViewDataBinding(T viewDataBinding) {
        this.viewDataBinding = viewDataBinding;
    }
}
