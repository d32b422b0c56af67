/*
 * Watches system settings and reports the music stream volume, converted by a VolumeListener, to a
 * VolumeTarget whenever the converted value differs from the last one reported. register reads and
 * reports the current volume before subscribing, so the target gets an initial value. unregister
 * stops the callbacks.
 */
package welrenex;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

public final class VolumeObserver extends ContentObserver {
    private final Context context;
    private final VolumeTarget listener;
    private final AudioManager audioManager;
    private final VolumeListener volumeSource;
    private float lastVolume;

    public VolumeObserver(Handler handler, Context context, VolumeListener volumeSource, VolumeTarget listener) {
        super(handler);
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.volumeSource = volumeSource;
        this.listener = listener;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        final float volume = readVolume();
        // Any system setting change triggers onChange, so the equality check drops changes that
        // leave the volume as it was. Example: a stored 0.5 and a new 0.5 send nothing.
        if (isChanged(volume)) {
            lastVolume = volume;
            notifyChange();
        }
    }

    public void register() {
        // Reports even when the value matches the previous reading, so every registration gives
        // the target a starting value.
        lastVolume = readVolume();
        notifyChange();
        // Passing true also watches URIs below the system settings URI.
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this);
    }

    public void unregister() {
        context.getContentResolver().unregisterContentObserver(this);
    }

    private float readVolume() {
        final int currentUserVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        final int maxUserVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return volumeSource.toVolume(currentUserVolume, maxUserVolume);
    }

    private boolean isChanged(float currentVolume) {
        return !(currentVolume == lastVolume);
    }

    private void notifyChange() {
        listener.onVolumeChanged(lastVolume);
    }
}
