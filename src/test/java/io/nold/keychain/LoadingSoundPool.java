package io.nold.keychain;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.HashSet;
import java.util.Set;

/**
 * Robolectric's SoundPool, but as the platform behaves: a load completes a moment later (the
 * OnLoadCompleteListener is called on the main looper) and play() starts only a loaded sample,
 * returning 0 for any other.
 */
@Implements(SoundPool.class)
public class LoadingSoundPool extends ShadowSoundPool {
    private final Set<Integer> loaded = new HashSet<>();

    @Implementation
    protected int load(Context context, int resId, int priority) {
        int id = super.load(context, resId, priority);
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded.add(id);
            notifyResourceLoaded(resId, true);
        });
        return id;
    }

    @Implementation
    protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerId) {
        return loaded.contains(soundId) ? super._play(soundId, left, right, priority, loop, rate, playerId) : 0;
    }
}
