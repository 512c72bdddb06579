// Stand-in for RecyclerView-MultiSelect (com.bignerdranch.android:recyclerview-multiselect), whose
// only served version is built on the old support library: an androidx ViewHolder that registers
// with its MultiSelector, which sets its activated state on selection changes and when its view
// is attached (i.e. after a bind).
package com.bignerdranch.android.multiselector;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class MultiSelectorBindingHolder extends RecyclerView.ViewHolder implements SelectableHolder {

    public MultiSelectorBindingHolder(View itemView, MultiSelector multiSelector) {
        super(itemView);
        multiSelector.bindHolder(this);
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                multiSelector.refreshHolder(MultiSelectorBindingHolder.this);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    @Override
    public abstract void setSelectable(boolean selectable);

    @Override
    public abstract void setActivated(boolean activated);
}
