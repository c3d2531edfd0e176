/*
 * Keeps one ToneGenerator for the player's lifetime, so each countdown tick only starts a tone on
 * it.
 */
package app.data;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays the short beep of the countdown ticks on the alarm stream.
 */
public class TonePlayer {
    private final ToneGenerator tone;

    public TonePlayer(Context context) {
        // MAX_VOLUME is the generator's full volume, scaled by the alarm stream's own level.
        tone = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
    }

    /**
     * A 150 ms beep; it does not wait for the tone to end.
     */
    public void playBeep() {
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }
}
