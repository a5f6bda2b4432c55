/*
 * Beeps briefly through one shared ToneGenerator when the config's debug flag is on, and logs the
 * cue name at debug level. debug is synchronized, so concurrent cues create the generator only
 * once.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Short sound cues for debugging in the field, only when the config's debug is on.
 */
public class TSMediaPlayer {
    private static final TSMediaPlayer instance = new TSMediaPlayer();
    private ToneGenerator toneGenerator;

    public static TSMediaPlayer getInstance() {
        return instance;
    }

    public synchronized void debug(Context context, String sound) {
        if (!TSConfig.getInstance(context).getDebug()) {
            return;
        }
        // Created lazily on the first cue, so no audio resource is held while debug stays off.
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        TSLog.logger.debug("Sound cue: " + sound);
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }
}
