/*
 * Plays one decoded audio clip through a source line of a mixer, on the caller's thread, while
 * another thread may call a_2 to stop it early. play opens a line in the stream's own format and
 * copies the stream to it in 4096-byte pieces. It then drains or flushes, and closes the line and
 * the stream. The line and stopped fields are volatile because the playing thread and the stopping
 * thread share them. A clip can be played only once, since play always closes its stream.
 */
package com.drameria.gisengine;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * One voice clip, played through a SourceDataLine of the given mixer
 */
public final class VoiceClip {
    private final AudioInputStream stream;
    private final Mixer.Info mixer;
    // The line the clip is written to, null until it is opened
    private volatile SourceDataLine line = null;
    /**
     * This is volatile, so the playing thread sees a_2's stop request at its next piece.
     */
    private volatile boolean stopped = false;

    /**
     * Open the clip's stream
     * @param in the clip, a WAV file or another format that AudioSystem reads
     * @param mixer the mixer to play on, null for the system's default mixer
     */
    public VoiceClip(InputStream in, Mixer.Info mixer)
            throws UnsupportedAudioFileException, IOException {
        this.stream = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
        this.mixer = mixer;
    }

    /**
     * Play the clip to its end, or until a_2 stops it, then close the line and the clip
     */
    public void play() throws LineUnavailableException, IOException {
        try {
            AudioFormat format = stream.getFormat();
            line = AudioSystem.getSourceDataLine(format, mixer);
            line.open(format);
            try {
                line.start();
                byte[] piece = new byte[4096];
                int n;
                // stopped is tested before each read, so no new piece is read once a_2 has run. A
                // read that returns 0 or -1 also ends the loop.
                while (!stopped && (n = stream.read(piece)) > 0) {
                    line.write(piece, 0, n);
                }
                // After a stop, flush drops the bytes still queued so the sound ends at once.
                // Otherwise drain blocks until every written byte has been heard.
                if (stopped) {
                    line.flush();
                } else {
                    line.drain();
                }
            } finally {
                line.close();
            }
        } finally {
            stream.close();
        }
    }

    /**
     * Stop the clip: a write or drain under way returns, and the playing thread flushes and
     * closes the line
     */
    public void a_2() {
        stopped = true;
        // The field is read once into a local so the null check and the stop use the same line. If
        // play has not opened a line yet, the stopped flag alone makes its loop exit before any
        // write.
        SourceDataLine current = line;
        if (current != null) {
            current.stop();
        }
    }
}
