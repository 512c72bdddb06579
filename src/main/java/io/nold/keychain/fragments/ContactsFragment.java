/*
 * Lets the user pick invitation guests from a list of selected and recently used guests, searched
 * together with address-book e-mail entries, and passes the chosen ones on as Contact objects.
 * onCreateView binds views, onViewCreated fills texts, and onViewStateRestored builds the
 * GuestAdapter from saved lists and starts the loads, so later callbacks rely on that order. A
 * guest refresh fills the unselected rows and guestCache, a granted contacts permission fills
 * phoneContacts in the background, and each edit of the search box runs a GuestSearchTask over
 * both. Tapping a result moves it into the selected rows; submitting opens ShareAccessFragment
 * with them.
 */
package io.nold.keychain.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.nold.keychain.R;
import io.nold.keychain.helpers.AppUtils;
import io.nold.keychain.model.Contact;
import io.nold.keychain.model.SearchItem;
import io.nold.log.LogHelper;

/**
 * One onClick switches on view id for every button registered in onCreateView and
 * onViewStateRestored, and the fragment watches its own search box through the TextWatcher
 * methods.
 */
public class ContactsFragment extends BaseKeychainFragment implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Copy of the guests from the last non-null guest refresh; GuestSearchTask.showResults adds
     * the entries that match the current search text to the phone-contact results.
     */
    private ArrayList<SearchItem> guestCache;

    private RecyclerView guestList;
    private RecyclerView searchResultList;
    private GuestAdapter guestAdapter;
    /**
     * The latest search; afterTextChanged hands it to AppUtils.cancelTask before replacing it, so
     * the field holds one task at a time.
     */
    private GuestSearchTask searchTask;
    /**
     * The latest address-book load; every place that starts a new one first hands the old one to
     * AppUtils.cancelTask.
     */
    private LoadPhoneContactsTask contactsLoadTask;
    /**
     * Entries from the last load that returned at least one row; null until then, in which case
     * searches find no phone contacts. Written in onPostExecute and read in onPreExecute, both on
     * the main thread.
     */
    private List<SearchItem> phoneContacts;

    private EditText searchBox;
    private ImageView addGuestButton;
    private ImageView addGuestButton2;
    private ImageView clearSearchButton;

    private TextView doButton;

    private ImageView stepKeyIcon;
    private TextView selectedCountText;

    private ViewGroup addGuestPanel;

    private TextView deniedTitle;
    private TextView deniedSubtitle;
    private TextView addGuestTitle;

    private TextView allowButton;

    /**
     * Restored from arguments or saved state in onViewStateRestored and written back in
     * onSaveInstanceState so it survives recreation.
     */
    private String source;

    private AppBarLayout appBar;
    private ViewGroup toolbarContainer;
    private ImageView backButton;
    private TextView titleText;

    /**
     * Case-insensitive title order shared by the selected rows, the unselected rows after a
     * removal, and the merged search results.
     */
    private Comparator<? super SearchItem> guestComparator;

    /**
     * The comparator compares titles with case ignored, so "alice" and "Bob" sort as alice, then
     * Bob.
     */
    public ContactsFragment() {
        guestComparator = new Comparator<SearchItem>() {
            @Override
            public int compare(SearchItem lhs, SearchItem rhs) {
                return compareItems(lhs, rhs);
            }

            private int compareItems(SearchItem lhs, SearchItem rhs) {
                return lhs.getTitle().compareToIgnoreCase( rhs.getTitle());
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The phone contact load reads the host activity, which is gone once the screen is left.
        AppUtils.cancelTask(contactsLoadTask);
    }

    /**
     * Menu titles are localized through AppUtils after the base class has filled the menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        AppUtils.localizeFragmentMenu(this, menu);
    }

    /**
     * Carries the fragment's saved state plus the current search text under "text" to
     * AddGuestFragment; a navigation exception is printed and swallowed, leaving this screen
     * shown.
     */
    private void openAddGuest() {
        Bundle args = new Bundle();
        saveState(args);
        args.putString("text", searchBox.getText().toString());

        try {
            getPageNavigator().showClass(AddGuestFragment.class, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null guest array leaves both the cache and the list unchanged. Each guest becomes an item
     * with an empty detail, so its row shows the placeholder photo. The items are appended to the
     * adapter's unselected rows rather than replacing them, while guestCache is replaced by a
     * fresh copy.
     */
    @Override
    protected void onGuestListRefreshed(String deviceAddress, int relay, Contact[] guests) {
        super.onGuestListRefreshed(deviceAddress, relay, guests);

        if (guests != null) {
            List<SearchItem> guestList = new ArrayList<>();
            for (Contact g : guests) {
                guestList.add(new SearchItem(g.getName(), g.getEmail(), ""));
            }
            guestCache = new ArrayList<>(guestList);
            guestAdapter.setUnselectedGuests(guestList);
        }
    }

    /**
     * The next action submits the same way as the bottom Continue button; other items fall through
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_next:
                submitGuests();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String query = s.toString();

        // The running search is passed to AppUtils.cancelTask before a new one starts, so each
        // edit searches the full current text with a fresh task.
        AppUtils.cancelTask(searchTask);

        // The guest list stays visible in this branch; GuestSearchTask.showResults hides it once
        // the results or the add-guest panel are ready.
        if (!TextUtils.isEmpty(query)) {

            AppUtils.setVisibilityAll(View.VISIBLE, clearSearchButton);
            AppUtils.setVisibilityAll(View.GONE, addGuestButton);
            AppUtils.setVisibilityAll(View.GONE, doButton);

            searchTask = new GuestSearchTask();
            searchTask.execute(query);

        } else {
            // Emptying the text, by typing or through ivClearSearch, restores the list view and
            // hides the search widgets; no task is started.
            AppUtils.setVisibilityAll(View.VISIBLE, guestList, addGuestButton, doButton);
            AppUtils.setVisibilityAll(View.GONE, searchResultList, clearSearchButton, addGuestPanel);
        }
    }

    /**
     * Runs after onCreateView, so every text view used here is already bound. Each text comes from
     * AppUtils.getFragmentStringRes with a resource default and a description string.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleText.setText(AppUtils.getFragmentStringRes(this, R.string.who_to_invite, "Title"));
        doButton.setText(AppUtils.getFragmentStringRes(this, R.string.btn_Continue, "bottom button"));
        searchBox.setHint(AppUtils.getFragmentStringRes(this, R.string.hint_Type_contact_name, "hint edittext"));

        deniedTitle.setText(AppUtils.getFragmentStringRes(this, R.string.lbl_Use_address_book, "label"));
        deniedSubtitle.setText(AppUtils.getFragmentStringRes(this, R.string.cnt_read_contacts_desc, "label"));
        allowButton.setText(AppUtils.getFragmentStringRes(this, R.string.btn_allow, "button"));

        addGuestTitle.setText(AppUtils.getFragmentStringRes(this, R.string.cnt_add_guest, "content"));
    }

    /**
     * Only binds views and listeners; guestList gets its adapter later, in onViewStateRestored,
     * once the saved lists are known.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_contacts_v2, container, false);
        doButton = AppUtils.findView(root, R.id.tvDo);
        guestList = AppUtils.findView(root, R.id.rvBaseList);
        searchResultList = AppUtils.findView(root, R.id.rvSearchList);
        addGuestPanel = AppUtils.findView(root, R.id.vgAddGuest);
        addGuestTitle = AppUtils.findView(root,  R.id.tvAddGuestTitle);
        addGuestButton2 = AppUtils.findView(root, R.id.ivAddGuest2);

        searchBox = AppUtils.findView(root, R.id.etSearchBox);
        addGuestButton = AppUtils.findView(root, R.id.ivAddGuest);
        clearSearchButton = AppUtils.findView(root, R.id.ivClearSearch);
        deniedTitle = AppUtils.findView(root, R.id.tvDeniedTitle);
        deniedSubtitle = AppUtils.findView(root, R.id.tvDeniedSubtitle);
        allowButton = AppUtils.findView(root, R.id.tvAllow);

        LinearLayoutManager guestLayoutManager = new LinearLayoutManager(getActivity());
        guestList.setLayoutManager(guestLayoutManager);

        LinearLayoutManager searchLayoutManager = new LinearLayoutManager(getActivity());
        searchResultList.setLayoutManager(searchLayoutManager);

        // The fragment itself is the watcher, so every change of the search box reaches
        // afterTextChanged.
        searchBox.addTextChangedListener(this);

        // All of these route to onClick by view id; backButton is registered separately in
        // onViewStateRestored.
        AppUtils.setClickListenerAll(this,
                allowButton, addGuestButton, clearSearchButton, doButton, addGuestButton2);

        appBar = AppUtils.findView(root, R.id.app_bar);
        toolbarContainer = AppUtils.findView(root, R.id.vgToolbar);
        backButton = AppUtils.findView(root, R.id.ivBack);
        selectedCountText = AppUtils.findView(root, R.id.tvSelectedGuestCount);
        stepKeyIcon = AppUtils.findView(root, R.id.ivStepKey);
        titleText = AppUtils.findView(root, R.id.tvTitle);

        // Shrinks the toolbar's top padding during the last 30px of the collapse
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                int scrollRange = appBarLayout.getTotalScrollRange();
                int threshold = scrollRange - 30;
                int topPadding;

                // Example: a total range of 200 gives a threshold of 170; an offset of -185 gives
                // an overshoot of 15 and a top padding of 25, and the full collapse at -200 gives
                // 10. Left and right padding stay at 40 throughout.
                if (Math.abs(verticalOffset) > threshold) {
                    int overshoot = Math.abs(verticalOffset) - threshold;
                    topPadding = 40 - overshoot;
                    toolbarContainer.setPadding(40, topPadding, 40, 0);
                } else {
                    topPadding = 40;
                    toolbarContainer.setPadding(40, topPadding, 40, 0);
                }
            }
        });

        return root;
    }

    @Override
    protected BaseKeychainFragment getSelf() {
        return this;
    }

    /**
     * Only a grant starts a load; a denial changes nothing here. The previous load is handed to
     * AppUtils.cancelTask first so the field keeps a single task.
     */
    @Override
    protected void onReadContactsPermission(boolean granted) {
        super.onReadContactsPermission(granted);

        if (granted) {
            AppUtils.cancelTask(contactsLoadTask);
            contactsLoadTask = new LoadPhoneContactsTask();
            contactsLoadTask.execute();
        }
    }

    /**
     * Reached from the allow button and from a tap on the contacts access row when permission is
     * missing.
     */
    private void requestContactsPermission() {
        // shouldShowRequestPermissionRationale is true when the user has declined before without
        // choosing not to be asked again; then a dialog explains the request and its positive
        // button asks again. Otherwise the system prompt appears directly.
        boolean permissionDenied = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS);

        if (permissionDenied) {
            String title = AppUtils.getFragmentStringRes(this, R.string.title_Permission_not_granted, "Contacts read permission denied dialog title");
            String text = AppUtils.getFragmentStringRes(this, R.string.cnt_read_contacts_desc, "Contacts read permission question message");
            String positive = AppUtils.getFragmentStringRes(this, R.string.btn_TRY_AGAIN, "Try again Dialog button");

            new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                    .setTitle(title)
                    .setMessage(text)
                    .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same request code as the direct request below, so both paths report
                            // the result under one code.
                            ActivityCompat.requestPermissions(getActivity(), new String[] {
                                            Manifest.permission.READ_CONTACTS
                                    },
                                    163);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{
                            Manifest.permission.READ_CONTACTS
                    },
                    163);
        }
    }

    /**
     * Checked against the host activity each time; used before loading contacts, when binding the
     * access row and when that row is tapped.
     */
    boolean hasContactsPermission() {
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds guestAdapter, so anything that touches it (onGuestListRefreshed, updateSelectionUi,
     * onSaveInstanceState, the search result taps) depends on this having run. The "guests" array
     * may come from arguments or saved state and defaults to an empty list.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        Contact[] extraGuests = (Contact[]) AppUtils.getParcelableArray(getArguments(), savedInstanceState, "guests", null);
        List<Contact> extraGuestList;
        if (extraGuests == null) {
            extraGuestList = new ArrayList<>();
        } else {
            extraGuestList = Arrays.asList(extraGuests);
        }

        // The "toplist" and "bottomlist" keys must match those written in onSaveInstanceState().
        ArrayList<SearchItem> unselectedList = (ArrayList<SearchItem>) AppUtils.getSerializable(savedInstanceState, "bottomlist", new ArrayList<>());
        ArrayList<SearchItem> selectedList = (ArrayList<SearchItem>) AppUtils.getSerializable(savedInstanceState, "toplist", new ArrayList<>());

        // When both name and email arguments are non-empty, the new guest is marked selected,
        // which makes a tap on its row toggle inclusion instead of moving it back to the
        // unselected rows.
        String name = AppUtils.getString(getArguments(), "name", null);
        String email = AppUtils.getString(getArguments(), "email", null);
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(email)) {
            SearchItem newGuest = new SearchItem(name, email);
            newGuest.setSelected(true);

            selectedList.add(newGuest);
            Collections.sort(selectedList, guestComparator);

            // Setting empty text fires afterTextChanged with an empty query, which resets the list
            // and search widgets.
            searchBox.setText("");
        }

        // The selected list is passed as is, while the unselected list is copied, so later
        // additions to the adapter's unselected rows leave unselectedList unchanged.
        guestAdapter = new GuestAdapter(getActivity(), selectedList, new ArrayList<>(unselectedList));
        guestList.setAdapter(guestAdapter);

        source = AppUtils.getString(getArguments(), savedInstanceState, "source", "");

        // With permission already granted the address book loads now; otherwise loading waits for
        // onReadContactsPermission.
        if (hasContactsPermission()) {
            AppUtils.cancelTask(contactsLoadTask);
            contactsLoadTask = new LoadPhoneContactsTask();
            contactsLoadTask.execute();
        }

        guestList.setVisibility(View.VISIBLE);

        // A refresh is requested only when neither saved list has rows, as on a first visit, using
        // the inherited deviceAddress and relay.
        if (selectedList.size() <= 0 && unselectedList.size() <= 0) {
            getMainActivity().refreshGuests(deviceAddress, relay, 0);
        }

        AppUtils.setClickListenerAll(this, backButton);
    }

    /**
     * Lists are copied into ArrayLists so they can be stored as Serializable under the keys
     * onViewStateRestored reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("source", source);
        outState.putSerializable("toplist", new ArrayList<>(guestAdapter.getSelectedGuests()));
        outState.putSerializable("bottomlist", new ArrayList<>(guestAdapter.getUnselectedGuests()));
    }

    /**
     * A selected row is sent unless its item is marked selected and has been toggled invisible.
     * Example: three selected rows, one of them an argument-added guest toggled off, send two
     * Contacts. With none to send it only logs and stays on this screen.
     */
    void submitGuests() {
        List<SearchItem> selected = guestAdapter.getSelectedGuests();
        List<Contact> contacts = new ArrayList<>();
        for (SearchItem s : selected) {
            if (!s.isSelected()) {
                contacts.add(new Contact(s.getTitle(), s.getSubtitle()));
            } else if (s.isVisible()) {
                contacts.add(new Contact(s.getTitle(), s.getSubtitle()));
            }
        }

        if (contacts.size() > 0) {
            Contact[] contactArray = contacts.toArray(new Contact[contacts.size()]);
            Bundle args = new Bundle();
            saveState(args);
            // ShareAccessFragment receives the saved state plus the Contact array under "guests";
            // a navigation exception is printed and swallowed.
            args.putParcelableArray("guests", contactArray);

            try {
                getPageNavigator().showClass(ShareAccessFragment.class, args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            LogHelper.logInfo(getClass(), "no guest");
        }
    }

    /**
     * Returning false leaves editor actions to the default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }

    /**
     * Applies the same inclusion rule as submitGuests to the same list, so the count shown matches
     * what Continue would send at that moment, and Continue is disabled at zero.
     */
    private void updateSelectionUi() {
        List<SearchItem> selected = guestAdapter.getSelectedGuests();
        List<Contact> contacts = new ArrayList<>();
        for (SearchItem s : selected) {
            if (!s.isSelected()) {
                contacts.add(new Contact(s.getTitle(), s.getSubtitle()));
            } else if (s.isVisible()) {
                contacts.add(new Contact(s.getTitle(), s.getSubtitle()));
            }
        }

        doButton.setEnabled(contacts.size() > 0);

        if (contacts.size() > 0) {
            selectedCountText.setText("" + contacts.size());
            stepKeyIcon.setImageResource(R.drawable.ic_icon_invite_key_on);
        } else {
            selectedCountText.setText("0");
            stepKeyIcon.setImageResource(R.drawable.ic_icon_invite_key_off);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Hides the keyboard when the screen stops so it is not left open over the next page.
     */
    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard(searchBox);
    }

    /**
     * The cases cover only the views registered in onCreateView and onViewStateRestored; any other
     * id does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvDo: {
                submitGuests();
                break;
            }

            case R.id.tvAllow: {
                requestContactsPermission();
                break;
            }

            case R.id.ivAddGuest:
            case R.id.ivAddGuest2: {
                openAddGuest();
                break;
            }

            // Emptying the text makes afterTextChanged restore the guest list.
            case R.id.ivClearSearch: {
                searchBox.setText("");
                break;
            }

            // Back saves the current state into a bundle and hands it to showCurrentPage; a
            // failure is printed and the screen stays.
            case R.id.ivBack: {
                try {
                    Bundle b = new Bundle();
                    saveState(b);
                    getPageNavigator().showCurrentPage(b, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads every address-book e-mail row on a background thread and delivers one SearchItem per
     * distinct address to phoneContacts on the main thread; doInBackground and onPostExecute only
     * delegate to loadContacts and onContactsLoaded.
     */
    private class LoadPhoneContactsTask extends AsyncTask<Void, Void, List<SearchItem>> {

        /**
         * Queries the e-mail data table, walks the cursor once and closes it before returning the
         * list.
         */
        protected List<SearchItem> loadContacts(Void... voids) {
            ArrayList<SearchItem> searchItems = new ArrayList<>();
            Set<String> seenEmails = new HashSet<>();

            Activity activity = getActivity();
            ContentResolver resolver = activity.getContentResolver();
            Uri contentUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

            // Names without an @ sort first (key 1), names containing one second (key 2), then by
            // name, then by address ignoring case. Because the first row for an address wins
            // below, an address shared by two contacts keeps the entry whose name has no @.
            String sortOrder = "CASE WHEN " +
                    ContactsContract.Contacts.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " +
                    ContactsContract.Contacts.DISPLAY_NAME + ", " +
                    ContactsContract.CommonDataKinds.Email.DATA + " COLLATE NOCASE";

            // Drops rows whose address column is the empty string.
            String filter = ContactsContract.CommonDataKinds.Email.DATA1 + " NOT LIKE ''";

            // Only column 1 (display name) and column 3 (address) are read below, so this order
            // fixes those indexes.
            String[] projection = { ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Email.PHOTO_ID,
                    ContactsContract.CommonDataKinds.Email.DATA1,
                    ContactsContract.Data.CONTACT_ID,
                    };

            Cursor c = resolver.query(contentUri, projection,
                    filter,
                    null,
                    sortOrder);

            if (c.moveToFirst()) {

                do {
                    String displayName = c.getString(1);
                    String email = c.getString(3);
                    // one entry per e-mail address, case-insensitive
                    if (seenEmails.add(email.toLowerCase())) {
                        // Detail is empty, so phone-contact rows show the placeholder photo.
                        searchItems.add(new SearchItem(displayName, email, ""));
                    }
                } while (c.moveToNext());
            }

            c.close();

            return searchItems;
        }

        /**
         * An empty result keeps whatever phoneContacts held before; a non-empty one replaces it
         * and shows a short toast. Exceptions are printed, not rethrown.
         */
        protected void onContactsLoaded(List<SearchItem> results) {
            super.onPostExecute(results);

            try {
                if (results.size() > 0) {
                    phoneContacts = results;

                    Toast.makeText(getActivity(), "Phone contacts loaded", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<SearchItem> doInBackground(Void... voids) {
            return loadContacts(voids);
        }

        @Override
        protected void onPostExecute(List<SearchItem> contacts) {
            onContactsLoaded(contacts);
        }
    }

    /**
     * Filters a snapshot of the phone contacts on a background thread, then merges matching cached
     * guests and swaps the visible list on the main thread.
     */
    private class GuestSearchTask extends AsyncTask<String, Void, List<SearchItem>> {
        /**
         * Set in onPreExecute from phoneContacts and only read by the background search.
         */
        private List<SearchItem> guests;

        @Override
        protected List<SearchItem> doInBackground(String... queries) {
            return searchGuests(queries);
        }

        protected List<SearchItem> searchGuests(String... queries) {
            // With no query argument there is nothing to match and null is returned.
            if (queries == null || queries.length <= 0) {
                return null;
            }

            // Only the first query is used; afterTextChanged passes exactly one.
            String query = queries[0];
            List<SearchItem> filteredGuests = new ArrayList<>();

            // guests is null when no address-book load has delivered yet, which gives an empty
            // result.
            if (guests != null) {
                for (SearchItem g : guests) {
                    if (g.matches(query)) {
                        filteredGuests.add(g);
                    }
                }
            }

            return filteredGuests;
        }

        @Override
        protected void onPostExecute(List<SearchItem> results) {
            showResults(results);
        }

        /**
         * Cached guests are added only when the phone search matched at least one entry; with no
         * phone matches the add-guest panel shows instead, even if cached guests would match. The
         * cache is matched against the search box text at delivery time rather than the task's
         * query.
         */
        protected void showResults(List<SearchItem> results) {
            super.onPostExecute(results);

            if (results.size() > 0) {
                ArrayList<SearchItem> entries = new ArrayList<>();

                if (results != null) {
                    entries.addAll(results);
                }

                // The cached guests that match the query are appended, then everything is sorted
                // by title.
                if (guestCache != null) {
                    for (SearchItem g : guestCache) {
                        if (g.matches(searchBox.getText().toString())) entries.add(g);
                    }
                }

                Collections.sort(entries, guestComparator);

                // A fresh adapter is built for every result set, bound to the merged, sorted
                // entries.
                SearchResultAdapter adapter = new SearchResultAdapter(getMainActivity(), entries);
                searchResultList.setAdapter(adapter);

                AppUtils.setVisibilityAll(View.VISIBLE, searchResultList);
                AppUtils.setVisibilityAll(View.GONE, guestList, addGuestPanel);
            } else {
                AppUtils.setVisibilityAll(View.VISIBLE, addGuestPanel);
                AppUtils.setVisibilityAll(View.GONE, guestList, searchResultList);
            }
        }

        /**
         * Reads phoneContacts on the main thread before the background work starts, so a load
         * finishing mid-search does not change the list being searched.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            guests = phoneContacts;
        }
    }

    /**
     * Shows one row per search entry; a tap moves the entry into the guest adapter's selected rows
     * and returns to the guest list.
     */
    class SearchResultAdapter extends RecyclerView.Adapter {

        private final List<SearchItem> guests;

        /**
         * Rows carry their ResultHolder as tag, set in bindResult; a tap on a view without such a
         * tag only hides the keyboard.
         */
        private final View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogHelper.logInfo(getClass(), "onClick");
                hideKeyboard(searchBox);
                if (v != null && v.getTag() != null) {
                    Object tag = v.getTag();

                    if (tag != null && tag instanceof ResultHolder) {
                        ResultHolder holder = (ResultHolder) tag;
                        SearchItem item = holder.item;
                        LogHelper.logInfo(getClass(), "onClick tapSelection");
                        selectGuest(item, item.getSubtitle());
                    }
                }
            }
        };

        public SearchResultAdapter(Activity activity, List<SearchItem> guests) {
            this.guests = guests;
        }

        /**
         * Clearing the box fires afterTextChanged, which already shows the guest list and hides
         * the results; the explicit visibility calls repeat that. addToSelected removes the item
         * from the unselected rows when List.remove finds it there and sorts it into the selected
         * rows.
         */
        private void selectGuest(SearchItem item, String email) {
            searchBox.setText("");
            guestAdapter.addToSelected(item);

            searchResultList.setVisibility(View.GONE);
            guestList.setVisibility(View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return guests.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createResultHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ResultHolder item = (ResultHolder) holder;
            bindResult(item, position);
        }

        /**
         * The photo view's tag records what it shows, a URL or "default", so rebinding a recycled
         * row with the same URL returns early without reloading, and an empty detail skips
         * resetting a row already showing the placeholder.
         */
        public void bindResult(ResultHolder holder, int position) {

            SearchItem item = guests.get(position);
            holder.item = item;
            holder.root.setTag(holder);
            holder.name.setText(item.getTitle());
            holder.email.setText(item.getSubtitle());

            holder.root.setClickable(true);
            holder.root.setLongClickable(true);
            holder.root.setOnClickListener(clickListener);

            String photoUrl = holder.item.getDetail();
            if (!TextUtils.isEmpty(photoUrl)) {
                if (photoUrl.equals(holder.photo.getTag())) {
                    return;
                } else {
                    try {
                        Bitmap bitmap = AppUtils.loadThumbnail(getActivity(), photoUrl, 100, 100);
                        if (bitmap != null) {
                            RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(getResources(),
                                    bitmap);
                            // For a 100x100 bitmap the radius is 50, which rounds it to a circle;
                            // a null bitmap or an IOException falls back to the placeholder tagged
                            // "default".
                            rounded.setCornerRadius(Math.max(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
                            rounded.setAntiAlias(true);

                            holder.photo.setImageDrawable(rounded);
                            holder.photo.setTag(photoUrl);
                        } else {
                            holder.photo.setImageResource(R.drawable.ph_contact_list);
                            holder.photo.setTag("default");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        holder.photo.setImageResource(R.drawable.ph_contact_list);
                        holder.photo.setTag("default");
                    }
                }
            } else {
                if (!"default".equals(holder.photo.getTag())) {
                    holder.photo.setImageResource(R.drawable.ph_contact_list);
                    holder.photo.setTag("default");
                }
            }
        }

        public ResultHolder createResultHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_guest_v2, parent, false);
            return new ResultHolder(v);
        }

        public class ResultHolder extends RecyclerView.ViewHolder {

            public TextView name;
            public TextView email;
            public ImageView photo;
            public View indicator;
            public View root;
            public SearchItem item;

            public ResultHolder(View root) {
                super(root);

                this.root = root;
                this.name = AppUtils.findView(root, R.id.tvName);
                this.email = AppUtils.findView(root, R.id.tvEmail);
                this.photo = AppUtils.findView(root, R.id.ivPhoto);
                this.indicator = AppUtils.findView(root, R.id.vSelectIndicator);
            }
        }
    }

    /**
     * Lays out the selected and unselected lists around three fixed rows; each move between lists
     * re-sorts the target list, calls notifyDataSetChanged and refreshes the count through
     * updateSelectionUi.
     */
    class GuestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Kept sorted by title after each addToSelected; removals keep the remaining order.
         */
        private final List<SearchItem> selectedGuests;
        private final List<SearchItem> unselectedGuests;

        private final Activity activity;

        /**
         * Rows tag themselves with their holder during binding, and the holder class decides the
         * action. A selected row whose item is not marked selected moves back to the unselected
         * rows; one marked selected, added through the name and email arguments, flips visibility
         * and has its indicator and alpha updated in place without a rebind.
         */
        private final View.OnClickListener rowClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogHelper.logInfo(getClass(), "onClick");
                hideKeyboard(searchBox);
                if (v != null && v.getTag() != null) {
                    Object tag = v.getTag();

                    if (tag != null && tag instanceof SelectedGuestHolder) {
                        SelectedGuestHolder holder = (SelectedGuestHolder) tag;
                        SearchItem item = holder.item;
                        if (!item.isSelected()) {
                            LogHelper.logDebug(getClass(), "setSelected %s %b", holder.email.getText(), false);
                            removeFromSelected(item);
                            LogHelper.logDebug(getClass(), "setSelected %s %b", holder.email.getText(), false);
                        } else {
                            item.toggleVisible();
                            int color = item.isSelected() && !item.isVisible() ? R.drawable.indicator_excluded : R.drawable.indicator_included;
                            holder.indicator.setBackgroundResource(color);

                            float alpha = item.isSelected() && !item.isVisible() ? .6f : 1f;
                            holder.root.setAlpha(alpha);

                            updateSelectionUi();
                        }
                    } else if (tag != null && tag instanceof GuestHolder) {
                        GuestHolder holder = (GuestHolder) tag;
                        SearchItem item = holder.item;
                        addToSelected(item);
                    } else if (tag != null && tag instanceof RequestAccessHolder) {
                        // Asks only when permission is still missing; with it granted the tap does
                        // nothing.
                        if (!hasContactsPermission()) {
                            requestContactsPermission();
                        }
                    }
                }
            }
        };

        public GuestAdapter(Activity activity, List<SearchItem> selected, List<SearchItem> unselected) {
            this.activity = activity;
            this.selectedGuests = selected;
            this.unselectedGuests = unselected;
        }

        // Rows: top header, selected guests, contacts access row, "Recently used" header, unselected guests
        private SearchItem getGuestAt(int position) {
            // With S selected guests, positions 1 to S map to selected index position-1 and
            // positions from S+3 to unselected index position-S-3; for S=2, position 5 is
            // unselected index 0. Any other position yields a blank item instead of throwing.
            if (position >= 1 && position <= selectedGuests.size()) {
                return selectedGuests.get(position - 1);
            } else {
                int pos2 = position - selectedGuests.size() - 3;

                if (pos2 >= 0 && pos2 < unselectedGuests.size()) {
                    return unselectedGuests.get(pos2);
                } else {
                    return new SearchItem("", "", "");
                }
            }
        }

        private boolean isTopHeader(int pos) {
            return pos == 0;
        }

        private boolean isRequestAccessRow(int pos) {
            return selectedGuests.size() + 1 == pos;
        }

        private boolean isRecentHeader(int position) {
            return selectedGuests.size() + 2 == position;
        }

        /**
         * Example: 2 selected and 3 unselected give 8 rows: 0 top header, 1 and 2 selected, 3
         * access row, 4 Recently used header, 5 to 7 unselected.
         */
        @Override
        public int getItemCount() {
            return selectedGuests.size() + unselectedGuests.size() + 3;
        }

        /**
         * The checks run in this order so the fixed rows win; what is left below S+3 is a selected
         * guest (type 3) and everything after is an unselected guest (type 5). Type 1 is never
         * returned.
         */
        @Override
        public int getItemViewType(int position) {
            if (isTopHeader(position)) {
                return 0;
            }

            if (isRequestAccessRow(position)) {
                // Position S+1 is the contacts access row (type 4), not a header layout.
                return 4;
            }

            if (isRecentHeader(position)) {
                return 2;
            }

            if (position < selectedGuests.size() + 3) {
                return 3;
            }

            return 5;
        }

        /**
         * Types 0 and 2 share one header layout: 0 hides its title at creation and 2 shows the
         * localized Recently used label. Types 3 and 5 share the guest row layout and differ only
         * in holder class, which onBindViewHolder and the click listener use to choose behavior.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_guest_header_choosed, parent, false);
                TextView title = AppUtils.findView(v, R.id.tvHeaderTitle);
                title.setVisibility(View.GONE);
                return new SelectedHeaderHolder(v);
            } else if (viewType == 2) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_guest_header_choosed, parent, false);
                TextView title = AppUtils.findView(v, R.id.tvHeaderTitle);
                title.setText(AppUtils.getStringOrDefault(activity, "Recently used", "list separator label"));
                title.setVisibility(View.VISIBLE);
                return new HeaderHolder(v);
            } else if (viewType == 4) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_guest_request_contacts, parent, false);
                ImageView icon = AppUtils.findView(v, R.id.ivIcon);
                TextView hint = AppUtils.findView(v, R.id.tvHint);
                TextView giveAccess = AppUtils.findView(v, R.id.tvGiveAccess);
                return new RequestAccessHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_guest_v2, parent, false);

                if (viewType == 3) {
                    return new SelectedGuestHolder(v);
                }
                return new GuestHolder(v);
            }

        }

        /**
         * Dispatches on holder class, not position; getGuestAt maps the position to the item for
         * guest rows.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof SelectedGuestHolder) {
                SelectedGuestHolder item = (SelectedGuestHolder) holder;
                SearchItem guest = getGuestAt(position);
                LogHelper.logInfo(getClass(), "guest %s is %s", guest.getTitle(), "ViewHolder");
                item.item = guest;
                item.root.setTag(item);
                item.name.setText(guest.getTitle());
                item.email.setText(guest.getSubtitle());

                item.root.setClickable(true);
                item.root.setLongClickable(true);
                item.root.setOnClickListener(rowClickListener);

                // Same photo tag scheme as SearchResultAdapter.bindResult, so an unchanged URL
                // skips the thumbnail load.
                String photoUrl = item.item.getDetail();
                if (!TextUtils.isEmpty(photoUrl)) {
                    if (!photoUrl.equals(item.photo.getTag())) {
                        try {
                            Bitmap bitmap = AppUtils.loadThumbnail(getActivity(), photoUrl, 100, 100);
                            if (bitmap != null) {
                                RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(getResources(),
                                        bitmap);
                                rounded.setCornerRadius(Math.max(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
                                rounded.setAntiAlias(true);

                                item.photo.setImageDrawable(rounded);
                                item.photo.setTag(photoUrl);
                            } else {
                                item.photo.setImageResource(R.drawable.ph_contact_list);
                                item.photo.setTag("default");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            item.photo.setImageResource(R.drawable.ph_contact_list);
                            item.photo.setTag("default");
                        }
                    }
                } else {
                    if (!"default".equals(item.photo.getTag())) {
                        item.photo.setImageResource(R.drawable.ph_contact_list);
                        item.photo.setTag("default");
                    }
                }

                // An item marked selected but toggled invisible gets the excluded indicator and
                // 0.6 alpha; every other selected row is drawn included at full alpha, matching
                // the rule submitGuests sends by.
                int color = !item.item.isSelected() || item.item.isVisible() ? R.drawable.indicator_included : R.drawable.indicator_excluded;
                item.indicator.setBackgroundResource(color);
                float alpha = item.item.isSelected() && !item.item.isVisible() ? .6f : 1f;
                item.root.setAlpha(alpha);
                if (!item.item.isSelected()) {
                    LogHelper.logDebug(getClass(), "setSelected %d %b", position, true);
                }
                // Called on every bind, so the count and Continue state refresh whenever the list
                // redraws.
                updateSelectionUi();

            } else if (holder instanceof GuestHolder) {
                GuestHolder item = (GuestHolder) holder;
                SearchItem guest = getGuestAt(position);
                LogHelper.logInfo(getClass(), "guest %s is %s", guest.getTitle(), "ViewHolder2");
                item.item = guest;
                item.root.setTag(item);
                item.name.setText(guest.getTitle());
                item.email.setText(guest.getSubtitle());

                item.root.setClickable(true);
                item.root.setLongClickable(true);
                item.root.setOnClickListener(rowClickListener);

                String photoUrl = item.item.getDetail();
                if (!TextUtils.isEmpty(photoUrl)) {
                    if (!photoUrl.equals(item.photo.getTag())) {
                        try {
                            Bitmap bitmap = AppUtils.loadThumbnail(getActivity(), photoUrl, 100, 100);
                            if (bitmap != null) {
                                RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(getResources(),
                                        bitmap);
                                rounded.setCornerRadius(Math.max(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
                                rounded.setAntiAlias(true);

                                item.photo.setImageDrawable(rounded);
                                item.photo.setTag(photoUrl);
                            } else {
                                item.photo.setImageResource(R.drawable.ph_contact_list);
                                item.photo.setTag("default");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            item.photo.setImageResource(R.drawable.ph_contact_list);
                            item.photo.setTag("default");
                        }
                    }
                } else {
                    if (!"default".equals(item.photo.getTag())) {
                        item.photo.setImageResource(R.drawable.ph_contact_list);
                        item.photo.setTag("default");
                    }
                }

                // Unselected rows always show the excluded indicator at full alpha, whatever state
                // a recycled view had.
                int color = R.drawable.indicator_excluded;
                item.indicator.setBackgroundResource(color);
                item.root.setAlpha(1f);

                LogHelper.logDebug(getClass(), "setSelected %d %b", position, false);
                updateSelectionUi();
            } else if (holder instanceof RequestAccessHolder) {
                RequestAccessHolder item = (RequestAccessHolder) holder;

                // With permission granted the row shows only a hint and blanks the give-access
                // text; it still takes taps, which then do nothing.
                if (hasContactsPermission()) {
                    item.hint.setText(R.string.your_contacts_will_appear_if);
                    item.giveAccess.setText("");
                } else {
                    item.hint.setText(AppUtils.getStringOrDefault(activity, getString(R.string.it_should_be_easier_to_choose_from_contacts), "list separator label"));
                    item.giveAccess.setText(AppUtils.getStringOrDefault(activity, getString(R.string.give_access_to_contacts), "list separator label"));
                }

                item.root.setTag(item);
                item.root.setOnClickListener(rowClickListener);
            } else if (holder instanceof SelectedHeaderHolder) {
                SelectedHeaderHolder item = (SelectedHeaderHolder) holder;
                // The title text is chosen from the selected count, but it is hidden when no
                // guests are selected.
                item.title.setText(AppUtils.getStringOrDefault(activity, getString(selectedGuests.size() <= 0 ? R.string.no_one_selected : R.string.selected), "list separator label"));
                item.root.setOnClickListener(rowClickListener);
                if (selectedGuests.size() <= 0) {
                    item.title.setVisibility(View.GONE);
                } else {
                    item.title.setVisibility(View.VISIBLE);
                }
            } else if (holder instanceof HeaderHolder) {
                HeaderHolder item = (HeaderHolder) holder;
                // Header rows get the shared listener without a tag, so a tap on one only hides
                // the keyboard.
                item.root.setOnClickListener(rowClickListener);
            }
        }

        class RequestAccessHolder extends RecyclerView.ViewHolder {

            private final View root;
            private final ImageView icon;
            private final TextView hint;
            private final TextView giveAccess;
            public RequestAccessHolder(View root) {
                super(root);

                this.root = root;
                this.icon = AppUtils.findView(root, R.id.ivIcon);
                this.hint = AppUtils.findView(this.root, R.id.tvHint);
                this.giveAccess = AppUtils.findView(this.root, R.id.tvGiveAccess);
            }
        }

        class HeaderHolder extends RecyclerView.ViewHolder {

            private final View root;
            private final TextView title;

            public HeaderHolder(View root) {
                super(root);

                this.root = root;
                this.title = AppUtils.findView(root, R.id.tvHeaderTitle);
            }
        }

        class SelectedHeaderHolder extends RecyclerView.ViewHolder {

            private final View root;
            private final TextView title;

            public SelectedHeaderHolder(View root) {
                super(root);

                this.root = root;
                this.title = AppUtils.findView(root, R.id.tvHeaderTitle);
            }
        }

        /**
         * Same views as GuestHolder; the separate class lets binding and clicks tell selected rows
         * from unselected ones.
         */
        public class SelectedGuestHolder extends RecyclerView.ViewHolder {

            public TextView name;
            public TextView email;
            public ImageView photo;
            public View indicator;
            public View root;
            public SearchItem item;

            public SelectedGuestHolder(View root) {
                super(root);

                this.root = root;
                this.name = AppUtils.findView(root, R.id.tvName);
                this.email = AppUtils.findView(root, R.id.tvEmail);
                this.photo = AppUtils.findView(root, R.id.ivPhoto);
                this.indicator = AppUtils.findView(root, R.id.vSelectIndicator);
            }
        }

        /**
         * Holder for unselected rows; a tap moves its item into the selected rows.
         */
        public class GuestHolder extends RecyclerView.ViewHolder {

            public TextView name;
            public TextView email;
            public ImageView photo;
            public View indicator;
            public View root;
            public SearchItem item;

            public GuestHolder(View root) {
                super(root);

                this.root = root;
                this.name = AppUtils.findView(root, R.id.tvName);
                this.email = AppUtils.findView(root, R.id.tvEmail);
                this.photo = AppUtils.findView(root, R.id.ivPhoto);
                this.indicator = AppUtils.findView(root, R.id.vSelectIndicator);
            }
        }

        /**
         * Moves an item into the selected rows, keeping them sorted by title; the unselected rows
         * keep their order. An item not found in unselectedGuests, such as a phone-contact search
         * result, is still added.
         */
        void addToSelected(SearchItem item) {
            unselectedGuests.remove(item);
            selectedGuests.add(item);
            Collections.sort(selectedGuests, guestComparator);

            notifyDataSetChanged();
            updateSelectionUi();
        }

        /**
         * Appends rather than replaces and does not sort, so new rows follow any existing ones in
         * the caller's order.
         */
        public void setUnselectedGuests(List<SearchItem> guestList) {
            unselectedGuests.addAll(guestList);
            notifyDataSetChanged();
        }

        /**
         * Appends the item to the unselected rows and re-sorts them by title, so a removed guest
         * lands in title order among them.
         */
        void removeFromSelected(SearchItem item) {
            selectedGuests.remove(item);
            unselectedGuests.add(item);
            Collections.sort(unselectedGuests, guestComparator);

            notifyDataSetChanged();
            updateSelectionUi();
        }

        public List<SearchItem> getSelectedGuests() {
            // Returns the live list, not a copy. onSaveInstanceState() copies it before saving.
            return selectedGuests;
        }

        /**
         * Live list like getSelectedGuests; onSaveInstanceState copies it before saving.
         */
        public List<SearchItem> getUnselectedGuests() {
            return unselectedGuests;
        }
    }
}
