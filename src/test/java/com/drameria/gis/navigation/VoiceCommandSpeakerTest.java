/*
 * Drives the speaker singleton end to end. Before each test, setUp reloads the English voice pack,
 * sets a short pause, deletes the device files left by earlier runs and turns the speaker on;
 * tearDown turns it off. Each test speaks requests built by request and then checks the device
 * files with assertSpoken. That method waits for the expected count, checks that no extra file
 * appears, and compares each file with the clip's decoded PCM bytes. The timing checks use file
 * modification times and wall-clock intervals.
 */
package com.drameria.gis.navigation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests of VoiceCommandSpeaker, through the sound device's stand-in stubs/asound.conf, which
 * writes each clip played to its own file: target/voice.raw, target/voice.raw.0001, ...
 */
public class VoiceCommandSpeakerTest {
    private final VoiceCommandSpeaker speaker = VoiceCommandSpeaker.getInstance();

    @Before
    public void setUp() {
        VoiceCommandSpeaker.setVoiceResourceRootPath(VoiceCommandSpeaker.INTERNAL);
        VoiceCommandSpeaker.loadResource("/voice/en/config.txt");
        speaker.setPauseTime(100);
        // The files are numbered without gaps, so deletion stops at the first missing index.
        for (int i = 0; device(i).exists(); i++) {
            device(i).delete();
        }
        speaker.turnOn();
    }

    @After
    public void tearDown() {
        speaker.turnOff();
    }

    @Test
    public void loadsVoicePack() {
        Hashtable strings = VoiceCommandSpeaker.getCommandStrings();
        assertEquals(4, strings.size());
        assertEquals("turn_left.wav", strings.get(new Integer(5003)));
        assertEquals("head_south.wav", strings.get(new Integer(5054)));
        assertEquals("/voice/en/", VoiceCommandSpeaker.getBasePath());
    }

    @Test
    public void loadsWholeConfigFromStreamThatGivesItInPieces() throws Exception {
        // Jar and network streams may give fewer bytes to a read than the resource holds.
        ClassLoader loader = new URLClassLoader(new URL[] {
                VoiceCommandSpeaker.class.getProtectionDomain().getCodeSource().getLocation()}, null) {
            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(VoiceCommandSpeakerTest.class.getResourceAsStream("/" + name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 10));
                    }
                };
            }
        };
        Class speakerClass = loader.loadClass(VoiceCommandSpeaker.class.getName());
        speakerClass.getMethod("loadResource", String.class).invoke(null, "/voice/en/config.txt");
        // Equal tables show that loading kept reading to the end instead of stopping after the
        // first short read.
        assertEquals(VoiceCommandSpeaker.getCommandStrings(),
                speakerClass.getMethod("getCommandStrings").invoke(null));
    }

    @Test
    public void configKeepsOnlyKnownNamesWithOneText() {
        VoiceCommandSpeaker.loadResource("/voice/rules/config.txt");
        Hashtable strings = VoiceCommandSpeaker.getCommandStrings();
        assertEquals(1, strings.size());
        assertEquals("turn_left.wav", strings.get(new Integer(5003)));
    }

    @Test
    public void missingConfigThrowsAndOtherRootEmptiesTable() {
        try {
            VoiceCommandSpeaker.loadResource("/voice/none/config.txt");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("resource load error", e.getMessage());
        }
        // The test expects that a root other than INTERNAL leaves the table empty for the same
        // path, and throws no exception.
        VoiceCommandSpeaker.setVoiceResourceRootPath("/sdcard/voice/");
        VoiceCommandSpeaker.loadResource("/voice/en/config.txt");
        assertTrue(VoiceCommandSpeaker.getCommandStrings().isEmpty());
    }

    @Test
    public void speaksEachClipInOrder() throws Exception {
        speaker.speak(request(false, new int[] {5003, 200, 9001}));
        assertSpoken(new String[] {"turn_left.wav", "two_hundred.wav", "meters.wav"});
    }

    @Test
    public void optionalIsDroppedWhilePlayingAndNonOptionalInterrupts() throws Exception {
        speaker.speak(request(false, new int[] {5003, 200}));
        // waitFor(0) returns once the first clip's file exists. The optional request below
        // therefore arrives while the first request is playing, and it is expected to be dropped.
        waitFor(0);
        speaker.speak(request(true, new int[] {9001}));
        assertSpoken(new String[] {"turn_left.wav", "two_hundred.wav"});
        // Sent after assertSpoken has let the first request finish, the same optional request now
        // plays.
        speaker.speak(request(true, new int[] {9001}));
        assertSpoken(new String[] {"turn_left.wav", "two_hundred.wav", "meters.wav"});

        speaker.speak(request(false, new int[] {5003, 200}));
        // Index 3 is the first clip of the second non-optional request. The new request arrives
        // during that clip, so two_hundred.wav of this request is never played.
        waitFor(3);
        long start = System.currentTimeMillis();
        speaker.speak(request(false, new int[] {5054}));
        waitFor(4);
        // The stand-in holds a clip for about 500 ms: the interrupted one is not waited for.
        assertTrue(System.currentTimeMillis() - start < 400);
        assertSpoken(new String[] {"turn_left.wav", "two_hundred.wav", "meters.wav",
                "turn_left.wav", "head_south.wav"});
    }

    @Test
    public void pausesBetweenClips() throws Exception {
        speaker.setPauseTime(5000);
        speaker.speak(request(false, new int[] {5003, 9001}));
        assertSpoken(new String[] {"turn_left.wav", "meters.wav"});
        // About 500 ms of the stand-in's clip and the pause, kept at 1500 ms
        long gap = device(1).lastModified() - device(0).lastModified();
        assertTrue("gap " + gap, gap >= 1500 && gap < 3000);
    }

    @Test
    public void pauseTimeIsKeptWithin100To1500() {
        speaker.setPauseTime(50);
        // Values below 100 are raised to 100; 700 lies inside the range and is kept.
        assertEquals(100, VoiceCommandSpeaker.getPauseTime());
        speaker.setPauseTime(700);
        assertEquals(700, VoiceCommandSpeaker.getPauseTime());
    }

    @Test
    public void turnOffStopsAtOnceAndTurnOnPlaysAgain() throws Exception {
        speaker.speak(request(false, new int[] {5003, 9001}));
        waitFor(0);
        // The extra slots allow for threads started between activeCount and enumerate. The player
        // thread is found by its name.
        Thread[] threads = new Thread[Thread.activeCount() + 8];
        Thread player = null;
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
            if (threads[i].getName().equals("VoiceCommandPlayerThread")) {
                player = threads[i];
            }
        }
        speaker.turnOff();
        // A 300 ms join, shorter than one clip, shows that turnOff stops the clip under way
        // instead of letting it finish.
        player.join(300);
        assertFalse(player.isAlive());
        assertSpoken(new String[] {"turn_left.wav"});

        speaker.turnOn();
        speaker.speak(request(false, new int[] {5054}));
        assertSpoken(new String[] {"turn_left.wav", "head_south.wav"});
    }

    private static VoiceCommandArg[] request(boolean optional, int[] codes) {
        VoiceCommandArg[] args = new VoiceCommandArg[codes.length];
        for (int i = 0; i < codes.length; i++) {
            args[i] = new VoiceCommandArg(codes[i], optional);
        }
        return args;
    }

    private static File device(int i) {
        // Index 0 is target/voice.raw; other indexes get a zero-padded four-digit suffix. For
        // example, 3 gives "10003", and substring(1) turns that into "0003".
        return new File(i == 0 ? "target/voice.raw" : "target/voice.raw." + (10000 + i + "").substring(1));
    }

    private static void waitFor(int i) throws InterruptedException {
        // Polls every 10 ms for at most 1000 tries, about 10 seconds, and returns silently on
        // timeout; the assertions that follow catch a missing file.
        for (int t = 0; t < 1000 && !device(i).exists(); t++) {
            Thread.sleep(10);
        }
    }

    /**
     * Check that the device got these clips and no more, each in full.
     */
    private static void assertSpoken(String[] clips) throws Exception {
        waitFor(clips.length - 1);
        // The 1000 ms sleep gives a late extra clip time to appear before the check that index
        // clips.length is absent.
        Thread.sleep(1000);
        assertFalse("nothing more is spoken", device(clips.length).exists());
        for (int i = 0; i < clips.length; i++) {
            AudioInputStream in = AudioSystem.getAudioInputStream(
                    VoiceCommandSpeakerTest.class.getResource("/voice/en/" + clips[i]));
            // Frame length times frame size is the clip's PCM byte count without its file header,
            // and the device file is compared against exactly those bytes.
            byte[] pcm = new byte[(int) in.getFrameLength() * in.getFormat().getFrameSize()];
            new DataInputStream(in).readFully(pcm);
            in.close();
            assertArrayEquals(clips[i], pcm, Files.readAllBytes(device(i).toPath()));
        }
    }
}
