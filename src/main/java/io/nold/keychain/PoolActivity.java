/*
 * Presents a hold-to-open screen for one door key, whose values are restored from the launching
 * intent or from saved state under the same four bundle keys. Pressing the green button grows it
 * over 400 ms and then opens the key; releasing shrinks it back and then closes the key. Dragging
 * shifts the button and the key image in opposite directions. Device notifications on one
 * characteristic update the battery text, a ready device key for the same MAC ends the screen, and
 * resuming while the device is not connected ends it too, while pausing stops waiting and
 * disconnects the key.
 */
package io.nold.keychain;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.engine.GlideException;

import io.nold.ble.KeyId;
import io.nold.keychain.helpers.AppUtils;

public class PoolActivity extends KeychainBaseActivity {

    /**
     * Bundle keys shared by the restore in onCreate and by onSaveInstanceState; renaming one on
     * only one side loses that value after recreation.
     */
    private final static String STATE_KEY = "key_id";
    private final static String STATE_CLOSED = "closed";
    private final static String STATE_NAME = "name";
    private final static String STATE_IMAGE = "image";

    private TextView subtitleView;
    private KeyId key;
    /**
     * Last closed value from a notification, or -1 when the notification lacks it, which leaves
     * the battery view as it was.
     */
    private int closedState;
    private ViewGroup rootView;
    private ViewGroup batteryLowView;
    private ImageView greenButton;
    private TextView titleView;
    private ViewGroup buttonView;
    private String doorName;
    private String imageUrl;
    private ImageView keyImage;
    private ImageView closeButton;

    /**
     * Maps 0 to the hold hint with the warning hidden, and 1 to the low-battery text with the
     * warning at 0.68 alpha; any other value, such as the -1 default, changes nothing.
     */
    private void showBatteryState(int closed) {
        switch (closed) {
            case 0:
                subtitleView.setText(R.string.tap_and_hold);
                batteryLowView.animate().alpha(0.0f);
                break;
            case 1:
                subtitleView.setText(R.string.pool_low_battery);
                batteryLowView.animate().alpha(0.68f);
                break;
        }
    }



    /**
     * Errors from openKey are printed and swallowed, so a failed unlock gives no feedback on this
     * screen.
     */
    private void unlockDoor() {
        try {
            this.openKey(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void lockDoor() {
        try {
            this.closeKey(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDeviceKeyReady(KeyId key, final String deviceKey) {
        super.onDeviceKeyReady(key, deviceKey);

        // we got our key
        if (!TextUtils.isEmpty(deviceKey) && key != null && deviceKey.equalsIgnoreCase(key.getMacAddress())) {
            this.finish();
        }
    }

    @Override
    public void onCommandDone(Bundle notification, String deviceAddress, int batchType, final String deviceName, int commandType, int rssi) {
        super.onCommandDone(notification, deviceAddress, batchType, deviceName, commandType, rssi);

        try {
            String characteristicUuid = AppUtils.getString(notification, "characteristic_uuid", null);

            // Comparing from the constant keeps a missing UUID, read as null, from throwing, and
            // only this characteristic's value reaches the battery view.
            if ("4e6f0103-6c64-4f70-656e-446576696365".equals(characteristicUuid)) {
                closedState = AppUtils.getInt(notification, "closed", -1);
                this.showBatteryState(closedState);

            } else if ("4e6f0104-6c64-4f70-656e-446576696365".equals(characteristicUuid)) {
                AppUtils.getInt(notification, "closed", -1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pool);

        rootView = (ViewGroup) findViewById(R.id.root);
        subtitleView = (TextView) findViewById(R.id.tvSubtitle);
        titleView = (TextView) findViewById(R.id.tvTitle);
        batteryLowView = (ViewGroup) findViewById(R.id.vgBatteryLow);
        closeButton = (ImageView) findViewById(R.id.ivClose);
        keyImage = (ImageView) findViewById(R.id.ivKey);

        Bundle extras = AppUtils.getExtras(getIntent());
        key = (KeyId) AppUtils.getParcelable(extras, savedInstanceState, STATE_KEY, null);
        // Defaults to 0, so a fresh launch without a closed extra starts with the hold hint.
        closedState = AppUtils.getInt(extras, savedInstanceState, STATE_CLOSED, 0);
        doorName = AppUtils.getString(extras, savedInstanceState, STATE_NAME, "");
        imageUrl = AppUtils.getString(extras, savedInstanceState, STATE_IMAGE, "");

        titleView.setText(doorName);

        buttonView = (ViewGroup) findViewById(R.id.vgButton);
        greenButton = (ImageView) findViewById(R.id.ivButtonGreen);
        greenButton.setOnTouchListener(new View.OnTouchListener() {

            float xInit;
            float yInit;
            // Screen size is read once, when the listener is created.
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            float xCenter = screenWidth / 2;
            float yCenter = screenHeight / 2;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The unlock runs only when the 400 ms grow to full size completes. ACTION_UP (or
                // ACTION_CANCEL, when the system takes the gesture away) cancels the running
                // animation first, and a cancelled animation does not run its end action, so
                // releasing before 400 ms never unlocks.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Raw screen coordinates anchor the drag offsets computed on ACTION_MOVE.
                    xInit = event.getRawX();
                    yInit = event.getRawY();

                    v.animate().scaleX(1f).setDuration(400).start();
                    // The unlock is attached to the scaleY animation only; both axes share the 400
                    // ms duration, so they end together.
                    v.animate().scaleY(1f).setDuration(400).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            unlockDoor();
                        }
                    }).start();

                    keyImage.animate().scaleX(1.1f).setDuration(400).start();
                    keyImage.animate().scaleY(1.1f).setDuration(400).start();

                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.animate().cancel();

                    v.animate().scaleX(0.38f).setDuration(400).start();
                    // The lock runs only once the 400 ms shrink to 0.38 completes.
                    v.animate().scaleY(0.38f).setDuration(400).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            lockDoor();
                        }
                    }).start();

                    keyImage.animate().scaleX(1.2f).setDuration(400).start();
                    keyImage.animate().scaleY(1.2f).setDuration(400).start();
                    // Returns the button to its resting place after a drag.
                    buttonView.animate().translationX(0).translationY(0).setDuration(400).start();

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Dragging 100 px right and 50 px down moves the key image by -10 and -5 and
                    // the button by +20 and +10. The button thus trails the finger at a fifth
                    // while the image moves the other way at a tenth, and a zero duration applies
                    // each step at once.
                    keyImage.animate().translationX((xInit - event.getRawX())/10).translationY((yInit - event.getRawY())/10).setDuration(0).start();
                    buttonView.animate().translationX((xInit - event.getRawX()) * -1 / 5).translationY((yInit - event.getRawY()) * -1 / 5).setDuration(0).start();
                } else {
                    // Actions other than down, up, cancel and move are left unconsumed.
                    return false;
                }
                // Consuming down, up, cancel and move keeps the rest of the gesture routed to this
                // view.
                return true;
            }
        });

        closeButton.setOnClickListener(backClickListener);

        showBatteryState(closedState);

        if (!imageUrl.isEmpty()) {

            // The bitmap is loaded without a view target through submit, and the listener draws it
            // into keyImage itself.
            com.bumptech.glide.Glide.with(this).asBitmap().load(imageUrl)
                    .listener(new com.bumptech.glide.request.RequestListener<Bitmap>() {
                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {

                            // Blurs the bitmap with radius 5 under a dark overlay of alpha 160 and
                            // fades it in over 400 ms, then scales the image to 1.2, the same
                            // resting size the release path returns to.
                            jp.wasabeef.blurry.Blurry.with(PoolActivity.this).radius(5).color(Color.argb(160, 0, 0, 0)).animate(400).from(resource).into(keyImage);
                            keyImage.animate().scaleX(1.2f).setDuration(400).start();
                            keyImage.animate().scaleY(1.2f).setDuration(400).start();

                            // Returning false lets Glide finish its own handling of the result.
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            // A failed load leaves the key image as the layout set it.
                            return false;
                        }
                    })
                    .submit();
        }
    }

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PoolActivity.this.onBackPressed();
        }
    };

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Runs on every pause, including the one before finish, and exceptions are printed
            // only.
            stopWaitingAndDisconnect(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Keeps the button square at 68% of the screen width; for example, a width of 1080 px
        // gives 734 px after the cast truncates 734.4. Because this runs on each resume, a width
        // change between pauses is picked up.
        buttonView.getLayoutParams().height = (int) (screenWidth * 0.68);
        buttonView.getLayoutParams().width = (int) (screenWidth * 0.68);

        closeButton.setOnClickListener(backClickListener);

        // leave when the key's device is no longer connected (GATT state 2)
        if (key != null && App.getInstance().getDeviceManager().getConnectionState(key.getMacAddress()) != 2) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written under the same keys onCreate reads, so a recreated activity keeps its key,
        // closed state, name and image.
        outState.putParcelable(STATE_KEY, key);
        outState.putInt(STATE_CLOSED, closedState);
        outState.putString(STATE_NAME, doorName);
        outState.putString(STATE_IMAGE, imageUrl);
    }
}
