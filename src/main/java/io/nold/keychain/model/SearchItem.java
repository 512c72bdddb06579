/*
 * A titled entry with an optional detail, a selected flag and a visible flag, matched against
 * free-text search queries. matches treats the query as space-separated terms checked against
 * title and subtitle. Selection and visibility are changed by callers and play no part in
 * matching.
 */
package io.nold.keychain.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import io.nold.keychain.helpers.AppUtils;

public class SearchItem implements Parcelable {
    protected String title;
    protected String subtitle;
    protected String detail;
    private boolean selected;
    private boolean visible;

    public SearchItem(String title, String subtitle) {
        this(title, subtitle, null);
    }

    /**
     * New items start unselected and visible.
     */
    public SearchItem(String title, String subtitle, @Nullable String detail) {
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
        this.selected = false;
        this.visible = true;
    }

    public String getTitle() {
        return title;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Checks lower-cased terms in order: the first term found in the subtitle returns true at
     * once, the first found in neither returns false, and one found only in the title moves on.
     * With title "Front Door" and subtitle "Main Garage", "door garage" and "garage xyz" both give
     * true, while "door back" gives false. An empty or all-space query gives true, and a null
     * title or subtitle throws NullPointerException.
     */
    public boolean matches(String query) {

        // Splitting on a single space yields empty terms wherever spaces repeat; those are
        // skipped.
        for (String term : query.split(" ")) {
            if (TextUtils.isEmpty(term))
                continue;

            term = term.toLowerCase();

            final boolean titleMatch = title.toLowerCase().contains(term);
            final boolean subtitleMatch = subtitle.toLowerCase().contains(term);

            if (subtitleMatch)
                return true;

            if (!titleMatch)
                return false;
        }

        return true;
    }

    @Nullable
    public String getDetail() {
        return detail;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Flips the flag rather than setting it, so two calls restore the original state.
     */
    public void toggleVisible() {
        this.visible = !this.visible;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeString(this.detail);
        dest.writeInt(AppUtils.toInt(this.selected));
    }


    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact readContact(Parcel _source) {
            return new Contact(_source);
        }

        public Contact[] newContactArray(int _size) {
            return new Contact[_size];
        }

        @Override
        public Contact createFromParcel(Parcel _source) {
            return readContact(_source);
        }

        @Override
        public Contact[] newArray(int _size) {
            return newContactArray(_size);
        }
    };
}
