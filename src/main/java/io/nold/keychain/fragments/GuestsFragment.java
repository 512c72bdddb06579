/*
 * Shows the guests of one device relay and opens a guest's details when its row is tapped.
 * onViewStateRestored hides the list, asks MainActivity to refresh guests for the deviceAddress
 * and relay fields, and starts a spinning loader. The result comes back through
 * onGuestListRefreshed, which rebuilds the adapter, sets the subtitle from the guest count and
 * fades the loader out. A tap on a row goes through itemOnClickListener to loadGuest. loadGuest
 * resolves the device id from the local database and runs LoadGuestTask, which fetches the guest
 * from the API and then navigates or shows an error.
 */
package io.nold.keychain.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import io.nold.keychain.MainActivity;
import io.nold.keychain.R;
import io.nold.keychain.helpers.AppUtils;
import io.nold.keychain.helpers.DeviceDatabaseHelper;
import io.nold.keychain.helpers.NoldApiClient;
import io.nold.keychain.model.Contact;
import io.nold.log.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class GuestsFragment extends BaseKeychainFragment implements View.OnClickListener {
        /**
         * Shared by every guest row. It depends on bindGuest storing the holder as the row's tag.
         * The spacer row has a null tag, so a tap on it does nothing.
         */
        final
        private View.OnClickListener itemOnClickListener = new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                LogHelper.logInfo(getClass(),"onClick");
                if (v != null &&  v.getTag() != null) {
                    Object tag = v.getTag();
                    if (tag != null && tag instanceof GuestAdapter.GuestViewHolder) {
                        GuestAdapter.GuestViewHolder vh = ((GuestAdapter.GuestViewHolder)tag);
                        Contact user = vh.getGuest();
                        // The device and relay come from the fragment's current fields, not from
                        // the row, so every row targets the same device relay.
                        loadGuest(user, deviceAddress, relay);
                    }
                }
            }
        };
    private ImageView loadingIcon;
    private RotateAnimation rotateAnimation;
    private RecyclerView recyclerView;
    private GuestAdapter adapter;
    /**
     * Only the most recent guest request is kept: loadGuest passes the previous task to
     * AppUtils.cancelTask before replacing it.
     */
    private LoadGuestTask loadTask;

    @Override
    protected BaseKeychainFragment getSelf() {
        return this;
    }
    /**
     * The relay is sent as a String because every AsyncTask parameter here is a String.
     * doInBackground parses it back with Integer.parseInt.
     */
    private void loadGuest(Contact guest, String deviceAddress, int relay){
        DeviceDatabaseHelper db = new DeviceDatabaseHelper(getActivity());
        // deviceAddress is used as the serial to look up the device id that the API call needs.
        String deviceId = db.getDeviceIdBySerial(deviceAddress);
        db.close();
        AppUtils.cancelTask(loadTask);
        loadTask = new LoadGuestTask();
        loadTask.execute(guest.getUid(), deviceId, String.valueOf(relay));
    }

    private TextView addButton;
    private AppBarLayout appBar;
    private ViewGroup vgToolbar;

    /**
     * Fetches one guest off the main thread. The exception field is written in doInBackground and
     * read in onPostExecute, and AsyncTask makes background writes visible to the post-execute
     * callback.
     */
    class LoadGuestTask extends AsyncTask<String, Void, Contact> {
        private Exception exception;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared before each run so onPostExecute never sees an error from an earlier run.
            exception = null;
        }
        @Override
        protected Contact doInBackground(String ... args){
            // The argument order is uid, device id, relay, and it must match the execute call in
            // loadGuest.
            String uid = args[0];
            String deviceId = args[1];
            String relayStr = args[2];
            NoldApiClient apiClient = new NoldApiClient();
            try {
                return apiClient.getGuest(uid, deviceId, Integer.parseInt(relayStr));
            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
            }
            // Reached only after a caught exception. onPostExecute then takes the error branch.
            return null;
        }
        @Override
        protected void onPostExecute(Contact result){
            super.onPostExecute(result);

            // A null result with no exception also takes the error branch, in which case
            // describeError receives null.
            if(exception == null && result != null){
                Bundle args = new Bundle();
                // saveState copies the fragment's state into the bundle so GuestDetailFragment
                // receives it along with the fetched guest under the "guest" key.
                saveState(args);
                args.putParcelable("guest", result);
                try{
                    getPageNavigator().showClass(GuestDetailFragment.class, args);

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            else{
                String errorMsg = NoldApiClient.describeError(exception);
                getMainActivity().showErrorMessage(errorMsg);
            }

        }
    }

    /**
     * The rotation is stopped only after the 300 ms fade ends, so the icon keeps spinning while it
     * is still visible.
     */
    private void hideLoading() {
        loadingContainer.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        loadingIcon.clearAnimation();
                    }
                })
                .start();
    }

    /**
     * Fades the loader back in over 300 ms and restarts the endless rotation that hideLoading
     * clears.
     */
    private void showLoading(){
        loadingContainer.animate()
                .alpha(1.0f)
                .setDuration(300);
        loadingIcon.startAnimation(rotateAnimation);
    }

    private ViewGroup loadingContainer;
    @Override
    protected void onGuestListRefreshed(String deviceAddress, int relay, Contact[] guests) {
        super.onGuestListRefreshed(deviceAddress, relay, guests);
        List<Contact> list = new ArrayList<Contact>();
        if(guests != null){
            for(Contact item : guests){
                list.add(item);
            }
        }
        // trailing empty row, rendered invisible by the adapter
        list.add(null);


        LogHelper.logInfo(this.getClass(), "onGuestListRefreshed: "+list.size());

        // A new adapter is built on every refresh rather than updating the old one, so any earlier
        // list is fully replaced.
        this.adapter = new GuestAdapter(getMainActivity(), list);
        recyclerView.setAdapter(this.adapter);
        if(list.size() > 1){
            AppUtils.setVisibilityAll(View.VISIBLE, recyclerView);
            if(list.size() == 2){
                String text = AppUtils.getFragmentStringRes(this, R.string.guests_subtitle_one_guest, "title");
                subtitleView.setText(text);
            }
            else{
                // The spacer is subtracted so the count covers real guests only.
                String text = String.format(getString(R.string.guests_subtitle_multiple_guests),list.size()-1);
                subtitleView.setText(text);
            }
        }
        else{
            String text = AppUtils.getFragmentStringRes(this, R.string.guests_subtitle_no_guest, "title");
            subtitleView.setText(text);
            AppUtils.setVisibilityAll(View.GONE, recyclerView);
        }
        // Runs on every branch, so the loader is hidden whether or not guests were found.
        hideLoading();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getMainActivity().onEmptyHook();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Menu item titles are replaced with localized strings.
        AppUtils.localizeFragmentMenu(this, menu);
    }

    private LinearLayoutManager layoutManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_guests, container, false);
        recyclerView = AppUtils.findView(view, R.id.recyclerView);
        loadingIcon = AppUtils.findView(view, R.id.ivLoading);
        loadingContainer = AppUtils.findView(view, R.id.vgLoading);
        addButton = AppUtils.findView(view, R.id.tvDo);
        appBar = AppUtils.findView(view, R.id.app_bar);
        vgToolbar = AppUtils.findView(view, R.id.vgToolbar);
        tvTitle = AppUtils.findView(view, R.id.tvTitle);
        subtitleView = AppUtils.findView(view, R.id.tvSubtitle);
        tvSmallTitle = AppUtils.findView(view, R.id.tvTitleSmall);
        ivStepGuest = AppUtils.findView(view, R.id.ivStepGuest);
        vgToolbarBorder =  AppUtils.findView(view, R.id.vgToolbarBorder);
        // Screen density converts the dp constants below into pixels.
        final float density = getMainActivity().getResources().getDisplayMetrics().density;

        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                int hiddenPos = Math.round(density * 33);
                int toolbarPadding = Math.round(density * 20);
                if(Math.abs(i) < hiddenPos){
                    int adjust = Math.round(density * 20);
                    float factor = (float)Math.abs(i) / (float)adjust;
                    subtitleView.setAlpha(1.0f-factor);
                }
                else{
                    subtitleView.setAlpha(0.0f);
                }

                int scrollRange = appBarLayout.getTotalScrollRange();
                int collapseMargin = Math.round(density * 10);

                // This covers the last 10 dp before full collapse. Example at density 2 with
                // scrollRange 200: the threshold is 180, so |i| = 190 gives newOffset 10 and top
                // padding 40 - 10 = 30. At |i| = 200 the top padding is 20. The small title and
                // the border fade in over 150 ms.
                if(Math.abs(i) > (scrollRange - collapseMargin)){
                    int threshold = (scrollRange -collapseMargin);
                    int newOffset = Math.abs(i) - threshold;
                    int padding = toolbarPadding-newOffset;
                    vgToolbar.setPadding(toolbarPadding, padding, toolbarPadding, 0);
                    tvSmallTitle.animate().alpha(1.0f).setDuration(150);
                    vgToolbarBorder.animate().alpha(1.0f).setDuration(150);
                }
                else{
                    // Outside the collapse zone the full top padding returns and the small title
                    // and border fade out.
                    vgToolbar.setPadding(toolbarPadding, toolbarPadding, toolbarPadding, 0);
                    tvSmallTitle.animate().alpha(0.0f).setDuration(150);
                    vgToolbarBorder.animate().alpha(0.0f).setDuration(150);
                }

            }
        });

        // Turns about the icon's centre, one second per turn, and repeats until hideLoading calls
        // clearAnimation.
        rotateAnimation = new RotateAnimation(0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        return view;
    }
    private View vgToolbarBorder;
    private TextView tvTitle;
    private TextView subtitleView;
    private TextView tvSmallTitle;
    private ImageView ivStepGuest;

    @Override
    public void onViewStateRestored(Bundle savedInstanceState){
        super.onViewStateRestored(savedInstanceState);
        // All list setup and the refresh request live here, so they run again whenever the view
        // state is restored. The list stays hidden until onGuestListRefreshed reveals it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setVisibility(View.INVISIBLE);
        AppUtils.setVisibilityAll(View.GONE, recyclerView);
        getMainActivity().refreshGuestsAt(deviceAddress, relay, 0);
        // If the settings hold no name for this device relay, the title is set to an empty string.
        String deviceName = getSettings().getDeviceName(deviceAddress, relay, "");
        tvTitle.setText(deviceName);
        // Both the add button and ivStepGuest are handled by this fragment's onClick.
        AppUtils.setClickListenerAll(this, addButton, ivStepGuest);
        showLoading();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvSmallTitle.setText(AppUtils.getFragmentStringRes(this, R.string.title_guests_manager, "title"));
        // This loading text stays until onGuestListRefreshed replaces it with a guest-count
        // subtitle.
        subtitleView.setText(AppUtils.getFragmentStringRes(this, R.string.just_a_sec_loading_your_guest_list, "title"));
        addButton.setText(AppUtils.getFragmentStringRes(this, R.string.add_new_guests, "title"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Done and edit are consumed here without any action.
            case R.id.action_done:
            case R.id.action_edit:{
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
       switch(v.getId()){
           // Opens ContactsFragment, carrying the fragment state, to add new guests.
           case R.id.tvDo:{
               Bundle args = new Bundle();
               saveState(args);
               try {
                   getPageNavigator().showClass(ContactsFragment.class, args);
               } catch (Exception e) {
                   e.printStackTrace();
               }
           }break;
           // Shows the current page again with the saved state. Navigation failures are only
           // printed.
           case R.id.ivStepGuest:{
               try {
                   Bundle args = new Bundle();
                   saveState(args);
                   getPageNavigator().showCurrentPage(args, true);
               } catch (Exception e) {
                   e.printStackTrace();
               }
           }break;
       }
    }

    /**
     * Keeps a reference to the list it is given, whose last entry is the null spacer. Row count
     * equals list size, spacer included.
     */
    class GuestAdapter extends RecyclerView.Adapter<GuestAdapter.GuestViewHolder> {
        private final List<Contact> guests;

        public class GuestViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public TextView emailView;
            public TextView statusView;
            public View itemView;
            public ImageView photoView;
            /**
             * Set on each bind and read by itemOnClickListener to know which guest was tapped.
             */
            private Contact guest;

            public GuestViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                nameView = AppUtils.findView(itemView, R.id.tvName);
                emailView = AppUtils.findView(itemView, R.id.tvEmail);
                statusView = AppUtils.findView(itemView, R.id.tvStatus);
                photoView = AppUtils.findView(itemView, R.id.ivPhoto);
            }
            public Contact getGuest() {
                return guest;
            }

            public void setGuest(Contact guest) {
                this.guest = guest;
            }
        }

        public GuestAdapter(MainActivity mainActivity, List<Contact> guests) {
            this.guests = guests;
        }



        @Override
        public int getItemCount() {
            return this.guests.size();
        }

        @Override
        public GuestViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // There is one row layout, so the view type argument is not used.
            return inflateGuestItem(viewGroup, i);
        }
        public GuestViewHolder inflateGuestItem(ViewGroup parent, int viewType){
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_guest2, parent, false);

            return new GuestViewHolder(v);
        }

        @Override
        public void onBindViewHolder(GuestViewHolder viewHolder, int i) {
            bindGuest(viewHolder, i);
        }
        public void bindGuest(GuestViewHolder holder, int index)
        {
            // A null entry is the trailing spacer row: it is made invisible and its tag is cleared,
            // so a tap on it opens no guest. A guest row is made visible again, since holders are
            // reused for both.
            Contact guest = guests.get(index);
            if(guest != null)
            {
                holder.itemView.setAlpha(1f);
                holder.setGuest(guest);
                holder.itemView.setTag(holder);

                holder.nameView.setText(guest.getName());
                holder.emailView.setText(guest.getEmail()+" "+guest.getPhone());
                // An avatar is requested only when its URL is non-empty. Glide loads it
                // circle-cropped with a cross-fade.
                if(!guest.getAvatar().isEmpty()){
                    com.bumptech.glide.Glide.with(getActivity())
                            .load(guest.getAvatar())
                            .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                            .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                            .into(holder.photoView);
                }
                // The status label is hidden for loaded guests and shown for the rest. In the
                // shown branch its text is left as the layout or an earlier bind set it.
                if(guest.isLoaded()){
                    holder.statusView.setVisibility(View.GONE);
                    holder.statusView.setText("");
                }
                else{
                    holder.statusView.setVisibility(View.VISIBLE);

                }

                // Click handling is set on every bind because holders are reused between rows.
                holder.itemView.setClickable(true);
                holder.itemView.setLongClickable(true);
                holder.itemView.setOnClickListener(itemOnClickListener);
            }
            else{
                holder.itemView.setAlpha(0.0f);
                holder.itemView.setTag(null);
            }

        }

    }
}
