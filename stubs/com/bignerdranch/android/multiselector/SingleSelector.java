// Stand-in for RecyclerView-MultiSelect (com.bignerdranch.android:recyclerview-multiselect), whose
// only served version is built on the old support library: a MultiSelector that keeps at most one
// position selected; selecting a position deselects the previous one.
package com.bignerdranch.android.multiselector;

public class SingleSelector extends MultiSelector {

    @Override
    public void setSelected(int position, long id, boolean isSelected) {
        if (isSelected) {
            clearSelections();
        }
        super.setSelected(position, id, isSelected);
    }
}
