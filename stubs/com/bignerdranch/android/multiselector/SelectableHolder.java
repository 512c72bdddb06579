// Stand-in for RecyclerView-MultiSelect (com.bignerdranch.android:recyclerview-multiselect), whose
// only served version is built on the old support library: a row that a MultiSelector can select.
package com.bignerdranch.android.multiselector;

public interface SelectableHolder {

    void setSelectable(boolean selectable);

    /** Called by the selector with the row's selection state. */
    void setActivated(boolean activated);

    /** Implemented by RecyclerView.ViewHolder. */
    int getBindingAdapterPosition();

    /** Implemented by RecyclerView.ViewHolder. */
    long getItemId();
}
