/*
 * Lets the user photograph a key, then either continues the add-key flow or updates an existing
 * key's image. The camera is bound to the view lifecycle in onCreateView, opened on resume, closed
 * on pause and destroyed with the view. Next triggers takePicture. The listener registered in
 * onViewCreated turns the result into a bitmap, writes it to a JPEG temp file and to a Base64
 * string, then saves it or navigates depending on the workflow. Skip goes to
 * ActivateDeviceFragment without an image. The workflow and deviceName read in onViewStateRestored
 * set the button labels and the name passed along.
 */
package io.nold.keychain.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.otaliastudios.cameraview.BitmapCallback;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import io.nold.keychain.R;
import io.nold.keychain.helpers.AppUtils;
import io.nold.keychain.helpers.DeviceDatabaseHelper;
import io.nold.log.LogHelper;

public class SetDevicePhotoFragment extends BaseKeychainFragment implements View.OnClickListener {
    String photoPath;
    private CameraView cameraView;
    private TextView skipButton;
    private TextView nextButton;
    private ImageView guestStepImage;
    private ImageView closeImage;
    private Bitmap bitmap = null;
    private String deviceName;
    private String deviceImage;

    private boolean isOwner;

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The name typed on the previous screen is looked up under device_name; the arguments, the
        // saved state and the current field are all passed to AppUtils.getString.
        deviceName = AppUtils.getString(getArguments(), savedInstanceState, "device_name", deviceName);

        LogHelper.logInfo(SetDevicePhotoFragment.class, "onViewStateRestored mCurrentPhotoPath: %s", photoPath);

        // When only a key's photo is being changed, the button is relabeled Save and Skip is
        // hidden. This runs after onViewCreated set the take-photo label, so the Save text
        // replaces it.
        if ("workflow_set_photo".equals(this.getWorkflow())) {
            final String saveText = AppUtils.getFragmentStringRes(this, R.string.btn_Save,
                    "Save button text");

            nextButton.setText(saveText);
            skipButton.setVisibility(View.GONE);
        }
        if (bitmap != null) {

        }

        nextButton.setEnabled(true);
        // Listeners are attached only after the views and labels are set up.
        AppUtils.setClickListenerAll(SetDevicePhotoFragment.this, skipButton, nextButton, guestStepImage, closeImage);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera is held only while the fragment is resumed; onPause releases it.
        cameraView.open();
    }

    @Override
    public void onPause() {
        super.onPause();
        cameraView.close();
    }

    private void skipPhoto() {
        try {
            Bundle bundle = new Bundle();
            this.saveState(bundle);
            // device_image is set to null so the activation step receives a key with no photo.
            bundle.putString("device_name", deviceName);
            bundle.putString("device_image", null);

            this.getPageNavigator().resetPage(KeychainFragment.class, ActivateDeviceFragment.class, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nextButton.setText(AppUtils.getFragmentStringRes(this, R.string.take_photo, "Title"));
        skipButton.setText(AppUtils.getFragmentStringRes(this, R.string.skip, "Title"));

        // In the set-photo workflow, is_owner decides whether the image goes through the main
        // activity or into the local device database.
        isOwner = AppUtils.getBoolean(getArguments(), savedInstanceState, "is_owner", false);

        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(@NonNull PictureResult result) {
                super.onPictureTaken(result);

                // The bundle is built before the bitmap is decoded, using the base state and the
                // name known at capture time.
                final Bundle imageBundle = new Bundle();
                SetDevicePhotoFragment.this.saveState(imageBundle);
                imageBundle.putString("device_name", deviceName);

                // toBitmap decodes asynchronously and delivers the result to onBitmapReady.
                result.toBitmap(new BitmapCallback() {
                    @Override
                    public void onBitmapReady(@NonNull Bitmap b) {
                        try {
                            final File externalFilesDir = getMainActivity().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                            // The timestamp prefix plus createTempFile's generated part gives a
                            // unique .jpg name in the app's external Documents directory.
                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                            String imageFileName = "JPEG_" + timeStamp + "_";
                            final File file = File.createTempFile(
                                    imageFileName,  /* prefix */
                                    ".jpg",         /* suffix */
                                    externalFilesDir      /* directory */
                            );

                            FileOutputStream stream = new FileOutputStream(file);
                            // The bitmap is compressed twice at quality 80: once into the file,
                            // and once in memory for the Base64 string.
                            b.compress(Bitmap.CompressFormat.JPEG, 80, stream);

                            stream.close();

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            b.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                            byte[] byteArray = baos.toByteArray();

                            final String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);

                            // deviceImage is filled only while it is still empty, so a later
                            // capture on the same fragment keeps the first encoded image.
                            if (TextUtils.isEmpty(deviceImage)) {
                                deviceImage = encodedImage;
                            }

                            // Later steps receive the file path, not the Base64 data.
                            imageBundle.putString("device_image", file.getAbsolutePath());
                            if ("workflow_set_photo".equals(workflow)) {

                                if (isOwner) {
                                    getMainActivity().updateDeviceImage(deviceAddress, relay, deviceImage);

                                } else {
                                    final DeviceDatabaseHelper deviceDatabaseHelper = new DeviceDatabaseHelper(getContext());
                                    deviceDatabaseHelper.updateDeviceImageBySerial(deviceAddress, relay, "file://" + file.getAbsolutePath());
                                    deviceDatabaseHelper.close();
                                }
                                // After saving, the current page is reshown with the image bundle.
                                getPageNavigator().showCurrentPage(imageBundle, true);
                            } else {
                                // Outside that workflow, the flow moves on to
                                // ActivateDeviceFragment, with SearchDevicesFragment passed to
                                // resetPage as an extra class.
                                SetDevicePhotoFragment.this.getPageNavigator().resetPage(KeychainFragment.class, ActivateDeviceFragment.class, imageBundle, SearchDevicesFragment.class);
                            }
                        } catch (Exception e) {
                            // A failure while writing, encoding, saving or navigating is only
                            // printed.
                            e.printStackTrace();
                        }

                    }
                });
            }
        });
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_device_photo, container, false);

        skipButton = AppUtils.findView(view, R.id.tvSkip);
        nextButton = AppUtils.findView(view, R.id.tvNext);
        cameraView = AppUtils.findView(view, R.id.cameraView);
        guestStepImage = AppUtils.findView(view, R.id.ivStepGuest);
        closeImage = AppUtils.findView(view, R.id.ivClose);

        // Binding to the view's lifecycle owner ties CameraView to the view lifecycle, alongside
        // the explicit open, close and destroy calls.
        cameraView.setLifecycleOwner(getViewLifecycleOwner());

        return view;
    }

    @Override
    protected BaseKeychainFragment getSelf() {
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvSkip: {
                skipPhoto();
                break;
            }
            case R.id.tvNext: {
                // Next only starts the capture; all result handling happens in the CameraListener
                // set up in onViewCreated.
                cameraView.takePicture();
                break;
            }
            case R.id.ivStepGuest: {
                try {
                    Bundle bundle = new Bundle();
                    this.saveState(bundle);
                    this.getPageNavigator().showCurrentPage(bundle, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.ivClose: {
                try {
                    Bundle bundle = new Bundle();
                    this.saveState(bundle);
                    this.getPageNavigator().resetPage(KeychainFragment.class, KeychainFragment.class, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the camera together with the view.
        cameraView.destroy();
    }
}
