package io.nold.keychain;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.size.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;

/**
 * The phone's camera, a stand-in: Robolectric has no camera or GL surface, so CameraView's engine never
 * opens. This shadow of CameraView keeps no engine: open() only asks for the permissions as the view does,
 * close() and destroy() have nothing to release, and takePicture(), with the camera allowed, hands the
 * view's listeners, through the view's own dispatch, a picture: a small JPEG of a plain grey bitmap made
 * now. Tests and the start shell name it in their @Config.
 */
@Implements(CameraView.class)
public class CameraStandIn extends ShadowViewGroup {
    private static final int WIDTH = 64;
    private static final int HEIGHT = 48;
    @RealObject
    private CameraView view;

    @Implementation
    protected void open() {
        ReflectionHelpers.callInstanceMethod(view, "checkPermissions", ClassParameter.from(Audio.class, view.getAudio()));
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected void destroy() {
    }

    @Implementation
    protected void takePicture() {
        if (view.getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        PictureResult.Stub picture = ReflectionHelpers.callConstructor(PictureResult.Stub.class);
        picture.data = jpeg.toByteArray();
        picture.size = new Size(WIDTH, HEIGHT);
        picture.format = PictureFormat.JPEG;
        picture.facing = Facing.BACK;
        Object callbacks = ReflectionHelpers.getField(view, "mCameraCallbacks");
        ReflectionHelpers.callInstanceMethod(callbacks, "dispatchOnPictureTaken",
                ClassParameter.from(PictureResult.Stub.class, picture));
    }
}
