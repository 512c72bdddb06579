// Stand-in for RecyclerView-MultiSelect (com.bignerdranch.android:recyclerview-multiselect), whose
// only served version is built on the old support library: keeps the selected adapter positions
// and sets the activated state of its live holders whenever the selection changes.
package com.bignerdranch.android.multiselector;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class MultiSelector {

    private final TreeSet<Integer> selectedPositions = new TreeSet<>();
    private final List<WeakReference<SelectableHolder>> holders = new ArrayList<>();
    private boolean selectable;

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelected(int position, long id) {
        return selectedPositions.contains(position);
    }

    public void setSelected(int position, long id, boolean isSelected) {
        if (isSelected) {
            selectedPositions.add(position);
        } else {
            selectedPositions.remove(position);
        }
        refreshHolders();
    }

    /** The selected adapter positions in ascending order. */
    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(selectedPositions);
    }

    /**
     * Toggles the holder's position. Returns false, changing nothing, when this selector is not
     * selectable or the holder has no position.
     */
    public boolean tapSelection(SelectableHolder holder) {
        int position = holder.getBindingAdapterPosition();
        if (!selectable || position == RecyclerView.NO_POSITION) {
            return false;
        }
        long id = holder.getItemId();
        setSelected(position, id, !isSelected(position, id));
        return true;
    }

    void clearSelections() {
        selectedPositions.clear();
    }

    void bindHolder(SelectableHolder holder) {
        holders.add(new WeakReference<>(holder));
    }

    void refreshHolder(SelectableHolder holder) {
        int position = holder.getBindingAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            holder.setActivated(isSelected(position, holder.getItemId()));
        }
    }

    private void refreshHolders() {
        Iterator<WeakReference<SelectableHolder>> it = holders.iterator();
        while (it.hasNext()) {
            SelectableHolder holder = it.next().get();
            if (holder == null) {
                it.remove();
            } else {
                refreshHolder(holder);
            }
        }
    }
}
