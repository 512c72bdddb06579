/*
 * Shows how far the invitation of a list of guests has got. When the view state is restored, it
 * reads the guests, mode, time range and recurrings, sends them through MainActivity.inviteGuests
 * and shows a spinning loader while the list stays hidden. The answer arrives in onGuestsInvited,
 * which hides the loader, passes each guest's status to GuestAdapter and sets the send button's
 * state. That state decides what the send button does: send again while NEUTRAL, move on while
 * NICE. GuestAdapter keeps the latest status for each email, so rows bound later show it, and it
 * rebinds rows already on screen when a status arrives.
 */
package io.nold.keychain.fragments;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import io.nold.log.LogHelper;
import io.nold.keychain.MainActivity;
import io.nold.keychain.R;
import io.nold.keychain.model.Contact;
import io.nold.keychain.helpers.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuestShareFragment extends BaseKeychainFragment implements View.OnClickListener {

    /**
     * Guests to invite, read in onViewStateRestored. The adapter's list is a view over this same
     * array, and the whole array is passed to inviteGuests.
     */
    private Contact[] guests;
    /**
     * mode, startTimestamp and endTimestamp are only read from the arguments or the saved state
     * and passed on to inviteGuests. The timestamps default to 0 and mode to an empty string.
     */
    private String mode;
    private long startTimestamp;
    private long endTimestamp;

    private TextView sendButton;
    private RecyclerView recyclerView;
    private ViewGroup emptyView;
    private GuestAdapter adapter;
    /**
     * A serializable list read under the "recurrings" key and passed to inviteGuests unchanged.
     * The default given when reading it is null.
     */
    private ArrayList<Bundle> recurrings;
    private LinearLayoutManager layoutManager;
    /**
     * Holds NEUTRAL or NICE. onGuestsInvited sets it, onClick reads it to choose between sending
     * again and moving on, and onSaveInstanceState saves it under "state".
     */
    private int state = 0;
    /**
     * Endless rotation of loadingImage, built once in onCreateView; showLoading starts it and
     * hideLoading clears it.
     */
    private RotateAnimation loadingAnimation;
    private ImageView loadingImage;
    private ViewGroup loadingView;
    private AppBarLayout appBar;
    private ImageView guestStepImage;
    private ViewGroup toolbarView;
    private TextView titleView, subtitleView , smallTitleView;
    private View toolbarBorder;

    @Override
    public void onDestroy() {
        super.onDestroy();
        getMainActivity().onEmptyHook();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Menu titles are localized through AppUtils after the base class has filled the menu.
        AppUtils.localizeFragmentMenu(this, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views were found in onCreateView, which runs first, so their texts can be set here.
        // The same string fills both the large and the small title, so the collapsed bar reads the
        // same as the expanded one.
        titleView.setText(AppUtils.getFragmentStringRes(this, R.string.inviting_guests, "label"));
        smallTitleView.setText(AppUtils.getFragmentStringRes(this, R.string.inviting_guests, "label"));
        subtitleView.setText(AppUtils.getFragmentStringRes(this, R.string.just_a_sec_inviting_guests, "label"));
        sendButton.setText(AppUtils.getFragmentStringRes(this, R.string.got_it_thanks, "label"));
    }


    @Override
    protected void onGuestsInvited(String deviceAddress, Bundle[] guestStatuses) {
        super.onGuestsInvited(deviceAddress, guestStatuses);
        // Called for a send that succeeds and also, with null statuses, from sendInvitations when
        // the send throws. Both paths end the loading state and show the send button that
        // onViewStateRestored hid.
        hideLoading();
        sendButton.setVisibility(View.VISIBLE);
        if (guestStatuses != null) {
            for (Bundle guestStatus : guestStatuses) {
                // Each status is stored by email and rebound into the rows on screen. The list is
                // INVISIBLE rather than GONE, so it has already been laid out and has visible
                // positions.
                adapter.refreshInvitations(guestStatus);
            }
            // From here on, a tap on the send button moves on instead of sending again.
            state = NICE;
            titleView.setText(AppUtils.getFragmentStringRes(this, R.string.looks_good, "Title"));
            smallTitleView.setText(AppUtils.getFragmentStringRes(this, R.string.looks_good, "Title"));
            subtitleView.setText(AppUtils.getFragmentStringRes(this, R.string.guests_invited, "Title"));
        }
        else {
            // No statuses: the invitations failed, so the red button sends them again.
            state = NEUTRAL;
            sendButton.setBackgroundResource(R.drawable.rect_red_rounded);
        }
        // The list stays INVISIBLE from onViewStateRestored until this first callback.
        recyclerView.setVisibility(View.VISIBLE);
    }

    // States of the send button
    private static final int NEUTRAL = 0;
    private static final int NICE = 2;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Done and edit are consumed here with no action, so the base class never sees them; all
        // other items fall through to it.
        switch (itemId) {
            case R.id.action_done:
            case R.id.action_edit:
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onFabPressed() {
        super.onFabPressed();
        // The fragment's saved state, including the send state, is handed to ContactsFragment
        // through showClass. A navigation failure is only printed, and this page stays.
        Bundle bundle = new Bundle();
        onSaveInstanceState(bundle);
        try {
            getPageNavigator().showClass(ContactsFragment.class, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLoading() {
        // Fades the overlay in over 300 ms while the icon spins; the alpha animation starts by
        // itself on the next frame.
        loadingView.animate().alpha(1f).setDuration(300);
        loadingImage.startAnimation(loadingAnimation);
    }


    private void hideLoading() {
        // Clearing the rotation sits in the end action, so the icon keeps spinning while the
        // overlay fades out and stops only once it is invisible.
        loadingView.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        loadingImage.clearAnimation();
                    }
                })
        .start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_list, container, false);

        recyclerView = AppUtils.findView(view, R.id.recyclerView);
        emptyView = AppUtils.findView(view, R.id.vgEmpty);
        sendButton = AppUtils.findView(view, R.id.tvSend);

        // A pivot at 0.5 of the view's own width and height turns the icon about its centre. It
        // makes one turn per 1000 ms, easing in and out on each turn, and repeats without end.
        loadingAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        loadingAnimation.setDuration(1000);
        loadingAnimation.setRepeatCount(ObjectAnimator.INFINITE);

        loadingImage = AppUtils.findView(view, R.id.ivLoading);
        loadingView = AppUtils.findView(view, R.id.vgLoading);


        appBar = AppUtils.findView(view, R.id.app_bar);
        toolbarView = AppUtils.findView(view, R.id.vgToolbar);
        titleView = AppUtils.findView(view, R.id.tvTitle);
        subtitleView = AppUtils.findView(view, R.id.tvSubtitle);
        smallTitleView = AppUtils.findView(view, R.id.tvTitleSmall);
        guestStepImage = AppUtils.findView(view, R.id.ivStepGuest);
        toolbarBorder = AppUtils.findView(view, R.id.vgToolbarBorder);

        // density converts the dp sizes below to pixels; for example, at density 2, 20 dp is 40
        // px.
        final Resources resources = getMainActivity().getResources();
        final float density = resources.getDisplayMetrics().density;

        // Fades the subtitle and shows the small title and border as the app bar collapses
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                // verticalOffset runs from 0 down to minus the total scroll range as the bar
                // collapses. Near the top the subtitle fades in a straight line: at density 2, an
                // offset of -20 px loses 20/40 = 0.5 of its opacity, leaving alpha 0.5. Past 33 dp
                // it is fully hidden.
                if (Math.abs(verticalOffset) < Math.round(33 * density)) {
                    float opacity = (float) Math.abs(verticalOffset) / Math.round(20 * density);
                    subtitleView.setAlpha(1f - opacity);
                } else {
                    subtitleView.setAlpha(0f);
                }

                // Over the last 10 dp of collapse, the toolbar's top padding shrinks from 20 dp by
                // the distance past minOffset, and the small title and border fade in. With
                // density 2 and a 200 px range, minOffset is 180: an offset of -190 gives 40 - 10
                // = 30 px, and full collapse gives 20 px.
                int minOffset = appBarLayout.getTotalScrollRange() - Math.round(10 *  density);
                if (Math.abs(verticalOffset) > minOffset) {
                    int padding = Math.round(20 * density) - (Math.abs(verticalOffset) - minOffset);
                    toolbarView.setPadding(Math.round(20 * density), padding, Math.round(20 * density), 0);
                    smallTitleView.animate().alpha(1f).setDuration(150);
                    toolbarBorder.animate().alpha(1f).setDuration(150);
                } else {
                    // Whenever the bar is open by more than that last 10 dp, the full 20 dp
                    // padding comes back and the small title and border are hidden.
                    toolbarView.setPadding(Math.round(20 * density), Math.round(20 * density), Math.round(20 * density), 0);
                    smallTitleView.animate().alpha(0f).setDuration(150);
                    toolbarBorder.animate().alpha(0f).setDuration(150);
                }
            }
        });


        return view;
    }

    @Override
    protected BaseKeychainFragment getSelf() {
        return this;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The list is built and its input read here, where both the arguments and the saved state
        // are available. This runs on every restore, so a new adapter replaces any earlier one.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Kept hidden until onGuestsInvited shows it, so rows appear only once statuses can be
        // applied.
        recyclerView.setVisibility(View.INVISIBLE);

        AppUtils.setClickListenerAll(this, sendButton);

        // Each value comes from the arguments or the saved state under the same key. guests must
        // be present in one of them, because a null array stops the copy below.
        mode = AppUtils.getString(getArguments(), savedInstanceState, "mode", "");
        startTimestamp = AppUtils.getLong(getArguments(), savedInstanceState, "start_ts", 0);
        endTimestamp = AppUtils.getLong(getArguments(), savedInstanceState, "end_ts", 0);
        Parcelable[] savedGuests = AppUtils.getParcelableArray(getArguments(), savedInstanceState, "guests", null);
        // Read back from a parcel, the array is a plain Parcelable[], so it is copied into a Contact[].
        guests = Arrays.copyOf(savedGuests, savedGuests.length, Contact[].class);
        recurrings = (ArrayList<Bundle>) AppUtils.getSerializable(getArguments(), savedInstanceState, "recurrings", null);

        // The adapter's list is backed by the guests array, so the Contact objects it changes are
        // the same ones later passed to inviteGuests.
        adapter = new GuestAdapter(getMainActivity(), Arrays.asList(guests));
        recyclerView.setAdapter(adapter);

        // The send state is restored from the saved state only and defaults to NEUTRAL. The button
        // stays GONE until onGuestsInvited answers.
        state = AppUtils.getInt(savedInstanceState, "state", NEUTRAL);
        sendButton.setVisibility(View.GONE);

        showLoading();

        // Runs on every restore, including when the fragment is created again with saved state.
        sendInvitations();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written under the same "state" key that onViewStateRestored reads back.
        outState.putInt("state", state);
    }

    @Override
    public void onClick(View view) {
        // Only the send button is registered with this listener. Its action depends on state, and
        // any other state value does nothing.
        switch (view.getId()) {
            case R.id.tvSend:
                switch (state) {
                    case NEUTRAL:
                        sendInvitations();
                        break;
                    case NICE:
                        navigateNext();
                        break;
                }
                break;
        }
    }

    private void sendInvitations() {
        try {
            // deviceAddress and relay come from the base fragment. A send that throws shows the
            // state of failed invitations, so the user can send them again.
            getMainActivity().inviteGuests(deviceAddress, relay, mode, startTimestamp, endTimestamp, guests, "", recurrings);
        } catch (Exception e) {
            e.printStackTrace();
            // Reuses the callback's failure path, so the loader hides and state becomes NEUTRAL,
            // just as when no statuses come back.
            onGuestsInvited(deviceAddress, null);
        }
    }

    private void navigateNext() {
        // As in onFabPressed, the saved state travels as the bundle passed to restoreCurrent.
        Bundle bundle = new Bundle();
        onSaveInstanceState(bundle);
        try {
            // restoreCurrent receives this page's own saved state. A failure is only printed, and
            // the page stays.
            getPageNavigator().restoreCurrent(bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds one row per guest, showing the name, the email, a status text and an icon for success
     * or error.
     */
    class GuestAdapter extends RecyclerView.Adapter {

        private final List<Contact> guests;
        // The last status of each guest by email, so a row bound later shows it too.
        private final Map<String, Bundle> statuses = new HashMap<>();

        public GuestAdapter(MainActivity mainActivity, List<Contact> guests) {
            // The list is kept as given, not copied, and its size fixes the row count.
            this.guests = guests;
        }

        public class GuestViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public TextView emailView, statusView;
            public ImageView photoView, statusIcon;
            public View itemView;
            /**
             * Looks up the row's child views once. refreshInvitations also builds a holder around
             * an existing row view this way.
             */
            public GuestViewHolder(View view) {
                super(view);
                itemView = view;
                nameView = AppUtils.findView(view, R.id.tvName);
                emailView = AppUtils.findView(view, R.id.tvEmail);
                statusView = AppUtils.findView(view, R.id.tvStatus);
                photoView = AppUtils.findView(view, R.id.ivPhoto);
                statusIcon = AppUtils.findView(view, R.id.ivStatus);
            }
        }

        /**
         * Set on every bound row; it logs each tap and ignores views without a tag.
         */
        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.logInfo(this.getClass(), "onClick");
                if (v == null || v.getTag() == null) {
                    return;
                }
                Object tag = v.getTag();

                if (tag != null) {
                    if (tag instanceof GuestViewHolder) {
                    }
                }
            }
        };

        private void refreshInvitations(Bundle guestStatus) {
            // The status is stored first so that rows bound later by onBindViewHolder show it too.
            // A second status for the same email replaces the first.
            statuses.put(guestStatus.getString("email"), guestStatus);
            // Only rows on screen are rebound here. With no row laid out, both positions are
            // RecyclerView.NO_POSITION (-1), so the loop runs once, finds no view and skips it.
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

            for(int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                View itemView = layoutManager.findViewByPosition(i);
                if (itemView == null) continue;
                // The tag is the Contact that bindGuest set, which ties the row view back to its
                // guest.
                Object tag = itemView.getTag();
                if (tag == null) continue;
                if (tag instanceof Contact) {
                    Contact guest = (Contact) tag;

                    String email = guestStatus.getString("email");

                    if (guest.getEmail().equals(email)) {
                        String code = guestStatus.getString("message");
                        String status = guestStatus.getString("status");
                        String invitationCode = guestStatus.getString("invitationCode");
                        // The message is also stored on the guest as its code. The row is rebound
                        // through a new holder built around the existing view, not through the
                        // adapter's change notification.
                        guest.setCode(code);
                        bindGuest(guest, new GuestViewHolder(itemView), status, code, invitationCode);
                    }
                }
            }
        }

        private void bindGuest(Contact guest, GuestViewHolder holder, String status, String code, String invitationCode) {

            // Tagging the row with its Contact lets refreshInvitations match it by email later.
            holder.itemView.setTag(guest);

            holder.nameView.setText(guest.getName());
            holder.emailView.setText(guest.getEmail());
            holder.statusView.setVisibility(View.VISIBLE);
            // The status text shows the message, or nothing when none has arrived.
            holder.statusView.setText(code != null ? code : "");

            // No status clears the icon. "success" in any letter case shows the green check, and
            // any other value shows the error icon tinted red.
            if (status == null) {
                holder.statusIcon.setImageBitmap(null);
            } else if ("success".equalsIgnoreCase(status)) {
                holder.statusIcon.setImageResource(R.drawable.ic_check_green);
                LogHelper.logInfo(this.getClass(), "invitation link received");
            } else {
                Drawable errorIcon = tintDrawable(getActivity(), R.drawable.ic_error_24dp, R.color.red_FE3824);
                holder.statusIcon.setImageDrawable(errorIcon);
            }

            holder.itemView.setClickable(true);
            holder.itemView.setLongClickable(true);
            holder.itemView.setOnClickListener(clickListener);
        }

        @Override
        public int getItemCount() {
            return guests.size();
        }

        /**
         * color is a colour resource, resolved first. The drawable is decoded into a new bitmap on
         * each call and tinted with SRC_IN, which keeps the bitmap's alpha and replaces its
         * colour, so transparent areas stay clear.
         */
        public Drawable tintDrawable(Context context, int drawable, int color) {
            int colorId = ContextCompat.getColor(context, color);
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawable);
            Drawable image = DrawableCompat.wrap(new BitmapDrawable(context.getResources(), bitmap));
            DrawableCompat.setTint(image, colorId);
            DrawableCompat.setTintMode(image, PorterDuff.Mode.SRC_IN);
            return image;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int type) {
            return createGuestViewHolder(group, type);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((GuestViewHolder) holder, position);
        }

        /**
         * Called for each position RecyclerView binds, including rows scrolled back into view.
         */
        public void bindHolder(GuestViewHolder holder, int position) {
            Contact guest = guests.get(position);
            // A row bound before its status arrives starts without an icon and with empty status
            // text; one bound later shows the status stored for its email.
            Bundle status = statuses.containsKey(guest.getEmail()) ? statuses.get(guest.getEmail()) : Bundle.EMPTY;
            bindGuest(guest, holder, status.getString("status"), status.getString("message"), status.getString("invitationCode"));
        }

        public GuestViewHolder createGuestViewHolder(ViewGroup group, int type) {
            // Inflated against the parent but not attached to it, since RecyclerView attaches rows
            // itself.
            View view = LayoutInflater.from(group.getContext()).inflate(R.layout.listitem_guest3, group, false);
            return new GuestViewHolder(view);
        }
    }
}
