/*
 * Runs on the speaker's player thread. It waits on the speaker's lock for a pending request, takes
 * it, and plays the request's clips one by one through VoiceClip, with pauses between them. A
 * request is left early when a_5 cancels it, when the speaker is stopped, or when a different
 * pending array appears. The taken field tells a new array from the one already taken, by
 * reference. The untimed wait in run depends on a notify of that lock to see a new request. The
 * static helpers let other code read the current clip or the playing flag, cancel, or set the
 * cancel flag.
 */
package com.drameria.gisengine;

import com.drameria.gis.navigation.VoiceCommandArg;
import com.drameria.gis.navigation.VoiceCommandSpeaker;

import java.io.InputStream;

import javax.sound.sampled.Mixer;

/**
 * Voice command player, run by VoiceCommandSpeaker on its player thread
 */
public final class aj implements Runnable {
    private final VoiceCommandSpeaker speaker;
    private final Mixer.Info mixer;

    // The sound now playing, null before the first
    private volatile VoiceClip sound = null;
    // Set by a_5 to leave the request now playing
    private volatile boolean cancelled = false;
    // True while a request is played
    private volatile boolean playing = false;
    // The last request taken from getPendingArgs(), read and written under the speaker's lock
    private VoiceCommandArg[] taken = null;

    /**
     * @param speaker the speaker whose requests are played
     * @param mixer the mixer to play on, null for the system's default mixer
     */
    public aj(VoiceCommandSpeaker speaker, Mixer.Info mixer) {
        this.speaker = speaker;
        this.mixer = mixer;
    }

    /**
     * Wait for each request and play it, until the speaker is stopped
     */
    public void run() {
        // The lock is read here, not when built: the speaker builds its player before its lock.
        Object lock = VoiceCommandSpeaker.getLock();
        while (true) {
            VoiceCommandArg[] args;
            synchronized (lock) {
                // Stop is tested first, so a stopped speaker never takes a request. A wakeup that
                // finds only the array already taken goes back to waiting.
                while (!VoiceCommandSpeaker.isStopped() && !hasNewRequest()) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the player thread for good, the same as a stop.
                        return;
                    }
                }
                if (VoiceCommandSpeaker.isStopped()) {
                    return;
                }
                // Storing the array in taken under the lock is what makes hasNewRequest false for
                // it afterwards, so the same request is not played twice.
                taken = VoiceCommandSpeaker.getPendingArgs();
                args = taken;
                playing = true;
            }
            try {
                play(args);
            } finally {
                // playing is cleared in finally, so a_6 reports false even if play ends with an
                // exception.
                playing = false;
            }
        }
    }

    /**
     * Play each arg's clip in order, with the pause time between two clips
     */
    private void play(VoiceCommandArg[] args) {
        boolean played = false;
        // mustLeave is tested before each clip, so a cancel, a stop or a newer request ends this
        // request between clips.
        for (int i = 0; i < args.length && !mustLeave(); i++) {
            Integer code = new Integer(args[i].getCode());
            String text = (String) VoiceCommandSpeaker.getCommandStrings().get(code);
            // A code with no text, or whose clip is missing or can't be played, is skipped.
            InputStream in = text == null ? null
                    : speaker.getClass().getResourceAsStream(VoiceCommandSpeaker.getBasePath() + text);
            if (in == null) {
                continue;
            }
            try {
                // A pause comes only between two clips that were actually played; a skipped code
                // causes neither a clip nor a pause. If the pause is cut short, the stream just
                // opened is closed and the request is left.
                if (played && !pause()) {
                    in.close();
                    return;
                }
                sound = new VoiceClip(in, mixer);
                // a_5 stops the sound it reads, so check again once this one can be read.
                if (!mustLeave()) {
                    played = true;
                    sound.play();
                }
            } catch (Exception e) {
                // skipped
            }
        }
    }

    /**
     * Wait for the pause time, or less when the request is left
     * @return false when the request is left
     */
    private boolean pause() throws InterruptedException {
        // Example: with a pause time of 100 and a current time of 1000, end is 1100. Each wait
        // gets only the milliseconds still left, so a notify that comes early re-waits just for
        // the rest.
        long end = System.currentTimeMillis() + VoiceCommandSpeaker.getPauseTime();
        synchronized (VoiceCommandSpeaker.getLock()) {
            long wait;
            // mustLeave locks the same object again, which Java monitors allow for the thread that
            // already holds the lock.
            while (!mustLeave() && (wait = end - System.currentTimeMillis()) > 0) {
                VoiceCommandSpeaker.getLock().wait(wait);
            }
        }
        return !mustLeave();
    }

    private boolean mustLeave() {
        synchronized (VoiceCommandSpeaker.getLock()) {
            return cancelled || VoiceCommandSpeaker.isStopped() || hasNewRequest();
        }
    }

    private boolean hasNewRequest() {
        VoiceCommandArg[] pending = VoiceCommandSpeaker.getPendingArgs();
        // Arrays are compared by identity, so a freshly handed array counts as new even if its
        // contents are equal. A null value means nothing is pending.
        return pending != null && pending != taken;
    }

    /**
     * @return the sound now playing, null before the first
     */
    public static VoiceClip a(aj player) {
        return player.sound;
    }

    /**
     * Cancel the request now playing and stop its sound
     */
    public static void a_5(aj player) {
        // cancelled is set before the clip is stopped, so play's next mustLeave check sees it and
        // does not start the following clip.
        player.cancelled = true;
        VoiceClip current = player.sound;
        if (current != null) {
            current.a_2();
        }
    }

    /**
     * @return true while the player is playing a request
     */
    public static boolean a_6(aj player) {
        return player.playing;
    }

    /**
     * Set the cancel flag; speak clears it as it hands over a new request
     */
    public static void a(aj player, boolean cancelled) {
        player.cancelled = cancelled;
    }
}
