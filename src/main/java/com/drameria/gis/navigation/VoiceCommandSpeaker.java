/*
 * Passes voice-command requests to one background player thread and holds the tables that map
 * command names to numeric codes and codes to strings from a config resource. The static block
 * fills commandCodes once, and loadResource reads the config text so that parseConfig can fill
 * commandStrings, keyed by the code of each name it finds. turnOn starts a thread over the player
 * object, speak publishes an argument array in pendingArgs and wakes the threads waiting on lock,
 * and turnOff sets stopped, drops pending arguments and wakes them again. All of this state is
 * static and reachable through the static getters, so the single instance and lock are the shared
 * coordination points.
 */
package com.drameria.gis.navigation;

import com.drameria.gisengine.aj;
import com.drameria.gisengine.ax;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Voice Command Player
 */
public final class VoiceCommandSpeaker {
    /**
     * Gap in ms between voice sequences; only setPauseTime changes it, clamping to 100..1500, and
     * the default 350 lies inside that range.
     */
    private static int pauseTime = 350;
    /**
     * Built during class initialization before the later static fields, such as both tables, are
     * assigned, because static initializers run in textual order.
     */
    private static final VoiceCommandSpeaker INSTANCE = new VoiceCommandSpeaker();
    /**
     * Compared case-insensitively with INTERNAL in loadResource; any other value makes
     * loadResource read nothing and leave commandStrings empty.
     */
    private static String voiceResourceRootPath = "/";
    public static final String INTERNAL = "/";
    public static final String VOICE_CONFIG_FILENAME = "config.txt";

    /**
     * Maps an Integer code to the string read from the config; cleared and refilled by each
     * loadResource and returned uncopied by getCommandStrings.
     */
    private static final Hashtable commandStrings = new Hashtable();
    /**
     * Maps a command name to its Integer code; filled once by the static block and afterwards only
     * read, by parseConfig.
     */
    private static final Hashtable commandCodes = new Hashtable();

    // Flag for whether player is running, or not (stopped)
    private static volatile boolean running = false;
    /**
     * Set by turnOff and cleared by turnOn before the new thread starts; volatile so isStopped
     * returns the latest value to any thread.
     */
    private static volatile boolean stopped = false;

    // Synchronization object, used by me and player
    private static final Object lock = new Object();

    // List of arguments to play, when notified 
    private static VoiceCommandArg[] pendingArgs = null;

    // Player parameters, which is called as separated thread
    private aj player = new aj(this, null);

    // Player Thread
    private Thread playerThread = new Thread(player, "VoiceCommandPlayerThread");

    /**
     * Directory prefix of the last internal config path, ending just before VOICE_CONFIG_FILENAME;
     * keeps its previous value when a path lacks that name.
     */
    private static String basePath = "";

    static {
        // Let's fill command codes table
        //Instruction Types
        //Action
        commandCodes.put("GO_STRAIGHT", new Integer(5001));
        // Codes also key commandStrings, so names sharing a code would share one string; the left
        // TAKE_n codes run 5061 to 5069 and the right ones 5071 to 5079.
        commandCodes.put("KEEP_LEFT", new Integer(5010));
        commandCodes.put("BEAR_LEFT", new Integer(5002));
        commandCodes.put("TURN_LEFT", new Integer(5003));
        commandCodes.put("SHARP_LEFT", new Integer(5004));
        commandCodes.put("TAKE_1_LEFT", new Integer(5061));
        commandCodes.put("TAKE_2_LEFT", new Integer(5062));
        commandCodes.put("TAKE_3_LEFT", new Integer(5063));
        commandCodes.put("TAKE_4_LEFT", new Integer(5064));
        commandCodes.put("TAKE_5_LEFT", new Integer(5065));
        commandCodes.put("TAKE_6_LEFT", new Integer(5066));
        commandCodes.put("TAKE_7_LEFT", new Integer(5067));
        commandCodes.put("TAKE_8_LEFT", new Integer(5068));
        commandCodes.put("TAKE_9_LEFT", new Integer(5069));
        commandCodes.put("MAKE_U_TURN", new Integer(5005));
        commandCodes.put("KEEP_RIGHT", new Integer(5011));
        commandCodes.put("BEAR_RIGHT", new Integer(5008));
        commandCodes.put("TURN_RIGHT", new Integer(5007));
        commandCodes.put("SHARP_RIGHT", new Integer(5006));
        commandCodes.put("TAKE_1_RIGHT", new Integer(5071));
        commandCodes.put("TAKE_2_RIGHT", new Integer(5072));
        commandCodes.put("TAKE_3_RIGHT", new Integer(5073));
        commandCodes.put("TAKE_4_RIGHT", new Integer(5074));
        commandCodes.put("TAKE_5_RIGHT", new Integer(5075));
        commandCodes.put("TAKE_6_RIGHT", new Integer(5076));
        commandCodes.put("TAKE_7_RIGHT", new Integer(5077));
        commandCodes.put("TAKE_8_RIGHT", new Integer(5078));
        commandCodes.put("TAKE_9_RIGHT", new Integer(5079));
        commandCodes.put("DESTINATION", new Integer(5018));
        commandCodes.put("DESTINATION_ON_THE_LEFT", new Integer(5080));
        commandCodes.put("DESTINATION_ON_THE_LEFT", new Integer(5080));
        commandCodes.put("DESTINATION_ON_THE_RIGHT", new Integer(5081));
        commandCodes.put("ROUNDABOUT_TAKE_1_EXIT", new Integer(5021));
        commandCodes.put("ROUNDABOUT_TAKE_2_EXIT", new Integer(5022));
        commandCodes.put("ROUNDABOUT_TAKE_3_EXIT", new Integer(5023));
        commandCodes.put("ROUNDABOUT_TAKE_4_EXIT", new Integer(5024));
        commandCodes.put("ROUNDABOUT_TAKE_5_EXIT", new Integer(5025));
        commandCodes.put("ROUNDABOUT_TAKE_6_EXIT", new Integer(5026));
        commandCodes.put("ROUNDABOUT_TAKE_7_EXIT", new Integer(5027));
        commandCodes.put("ROUNDABOUT_TAKE_8_EXIT", new Integer(5028));
        commandCodes.put("ROUNDABOUT_TAKE_9_EXIT", new Integer(5029));
        commandCodes.put("ENTER_MOTOWAY", new Integer(5040));
        commandCodes.put("ENTER_MOTOWAY_LEFT", new Integer(5041));
        commandCodes.put("ENTER_MOTOWAY_RIGHT", new Integer(5042));
        commandCodes.put("EXIT_MOTOWAY", new Integer(5043));
        commandCodes.put("EXIT_MOTOWAY_LEFT", new Integer(5044));
        commandCodes.put("EXIT_MOTOWAY_RIGHT", new Integer(5045));
        commandCodes.put("TURN_AROUND", new Integer(9999));

        //Direction
        commandCodes.put("HEAD_NORTH", new Integer(5050));
        commandCodes.put("HEAD_NORTHEAST", new Integer(5051));
        commandCodes.put("HEAD_EAST", new Integer(5052));
        commandCodes.put("HEAD_SOUTHEAST", new Integer(5053));
        commandCodes.put("HEAD_SOUTH", new Integer(5054));
        commandCodes.put("HEAD_SOUTHWEST", new Integer(5055));
        commandCodes.put("HEAD_WEST", new Integer(5056));
        commandCodes.put("HEAD_NORTHWEST", new Integer(5057));

        //Distances
        commandCodes.put("DISTANCE_050", new Integer(50));
        commandCodes.put("DISTANCE_100", new Integer(100));
        commandCodes.put("DISTANCE_150", new Integer(150));
        commandCodes.put("DISTANCE_200", new Integer(200));
        commandCodes.put("DISTANCE_250", new Integer(250));
        commandCodes.put("DISTANCE_300", new Integer(300));
        commandCodes.put("DISTANCE_400", new Integer(400));
        commandCodes.put("DISTANCE_500", new Integer(500));
        commandCodes.put("DISTANCE_600", new Integer(600));
        commandCodes.put("DISTANCE_700", new Integer(700));
        commandCodes.put("DISTANCE_800", new Integer(800));
        commandCodes.put("DISTANCE_900", new Integer(900));

        commandCodes.put("DISTANCE_1000", new Integer(1000));
        commandCodes.put("DISTANCE_1100", new Integer(1100));
        commandCodes.put("DISTANCE_1200", new Integer(1200));
        commandCodes.put("DISTANCE_1300", new Integer(1300));
        commandCodes.put("DISTANCE_1400", new Integer(1400));
        commandCodes.put("DISTANCE_1500", new Integer(1500));
        commandCodes.put("DISTANCE_1600", new Integer(1600));
        commandCodes.put("DISTANCE_1700", new Integer(1700));
        commandCodes.put("DISTANCE_1800", new Integer(1800));
        commandCodes.put("DISTANCE_1900", new Integer(1900));

        // Distance codes equal the distance written in the name, with a K suffix meaning
        // thousands: DISTANCE_015K maps to 15000.
        commandCodes.put("DISTANCE_002K", new Integer(2000));
        commandCodes.put("DISTANCE_003K", new Integer(3000));
        commandCodes.put("DISTANCE_004K", new Integer(4000));

        commandCodes.put("DISTANCE_005K", new Integer(5000));

        commandCodes.put("DISTANCE_006K", new Integer(6000));
        commandCodes.put("DISTANCE_007K", new Integer(7000));
        commandCodes.put("DISTANCE_008K", new Integer(8000));
        commandCodes.put("DISTANCE_009K", new Integer(9000));

        commandCodes.put("DISTANCE_010K", new Integer(10000));
        commandCodes.put("DISTANCE_015K", new Integer(15000));
        commandCodes.put("DISTANCE_020K", new Integer(20000));
        commandCodes.put("DISTANCE_025K", new Integer(25000));
        commandCodes.put("DISTANCE_030K", new Integer(30000));
        commandCodes.put("DISTANCE_035K", new Integer(35000));
        commandCodes.put("DISTANCE_040K", new Integer(40000));
        commandCodes.put("DISTANCE_045K", new Integer(45000));

        commandCodes.put("DISTANCE_050K", new Integer(50000));
        commandCodes.put("DISTANCE_055K", new Integer(55000));
        commandCodes.put("DISTANCE_060K", new Integer(60000));
        commandCodes.put("DISTANCE_065K", new Integer(65000));

        commandCodes.put("DISTANCE_070K", new Integer(70000));
        commandCodes.put("DISTANCE_075K", new Integer(75000));
        commandCodes.put("DISTANCE_080K", new Integer(80000));
        commandCodes.put("DISTANCE_085K", new Integer(85000));

        commandCodes.put("DISTANCE_090K", new Integer(90000));
        commandCodes.put("DISTANCE_095K", new Integer(95000));
        commandCodes.put("DISTANCE_100K", new Integer(100000));

        //Measure Units and other words
        commandCodes.put("METERS", new Integer(9001));
        commandCodes.put("KILOMETER", new Integer(9002));
        commandCodes.put("KILOMETERS", new Integer(9003));
        commandCodes.put("YARDS", new Integer(9004));
        commandCodes.put("MILE", new Integer(9005));
        commandCodes.put("MILES", new Integer(9006));
        commandCodes.put("AND_THEN", new Integer(9007));

        // Clock-position codes run 8001 to 8012, in step with the hour in the name.
        commandCodes.put("TARGET_AT_01_OCLOCK", new Integer(8001));
        commandCodes.put("TARGET_AT_02_OCLOCK", new Integer(8002));
        commandCodes.put("TARGET_AT_03_OCLOCK", new Integer(8003));
        commandCodes.put("TARGET_AT_04_OCLOCK", new Integer(8004));
        commandCodes.put("TARGET_AT_05_OCLOCK", new Integer(8005));
        commandCodes.put("TARGET_AT_06_OCLOCK", new Integer(8006));
        commandCodes.put("TARGET_AT_07_OCLOCK", new Integer(8007));
        commandCodes.put("TARGET_AT_08_OCLOCK", new Integer(8008));
        commandCodes.put("TARGET_AT_09_OCLOCK", new Integer(8009));
        commandCodes.put("TARGET_AT_10_OCLOCK", new Integer(8010));
        commandCodes.put("TARGET_AT_11_OCLOCK", new Integer(8011));
        commandCodes.put("TARGET_AT_12_OCLOCK", new Integer(8012));

        commandCodes.put("CLOSING_TARGET", new Integer(8020));
        commandCodes.put("AWAYFROM_TARGET", new Integer(8021));
        commandCodes.put("REACHED_TARGET", new Integer(8022));

    }

    /**
     * Return a reference to the singleton voice command player
     * @return
     */
    public static VoiceCommandSpeaker getInstance() {
        // Returns the same object as getDefaultInstance.
        return INSTANCE;
    }

    /**
     * Start background thread in waiting state for pending commands
     */
    public void turnOn() {
        // A second call while running is set does nothing; only turnOff clears running.
        if (!running) {
            running = true;
            // A thread ended by turnOff can't be started again: wait for its end, start a new one.
            try {
                // On the first call the thread created with the field was never started, and join
                // on a thread that is not alive returns at once.
                playerThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the method still goes on to start the new thread.
                Thread.currentThread().interrupt();
            }
            // Cleared before start so the new thread does not see the stop flag left by the last
            // turnOff.
            stopped = false;
            playerThread = new Thread(player, "VoiceCommandPlayerThread");
            playerThread.start();
        }
    }

    /**
     * Stop background thread waiting commands
     */
    public void turnOff() {
        // stopped is set and pendingArgs dropped before the notify below, so a thread woken on
        // lock sees both values.
        stopped = true;
        pendingArgs = null;
        // Calls a_2 on whatever aj.a returns for the player, and only when that result is
        // non-null.
        if (aj.a(player) != null) {
            aj.a(player).a_2();
        }
        // notifyAll requires holding lock's monitor, or it throws IllegalMonitorStateException; it
        // wakes every thread waiting on lock.
        synchronized (lock) {
            lock.notifyAll();
        }
        // Cleared last, so a later turnOn joins the old thread before starting a new one.
        running = false;
    }

    /**
     * Set pause interval length between voice sequences (in ms, 100-1500)
     * @param ptime
     */
    public void setPauseTime(int ptime) {
        // Clamps to 100..1500: 50 becomes 100, 2000 becomes 1500 and 700 stays 700.
        VoiceCommandSpeaker.pauseTime = ptime;
        if (VoiceCommandSpeaker.pauseTime < 100)
            VoiceCommandSpeaker.pauseTime = 100;
        if (VoiceCommandSpeaker.pauseTime > 1500)
            VoiceCommandSpeaker.pauseTime = 1500;
    }

    /**
     * Please send a request to speak
     *
     * @param args VoiceCommandArg[]
     */
    public void speak(VoiceCommandArg[] args) {
        // args must be non-null and hold at least one element, because args[0] is read; only the
        // first element's isOptional chooses the branch.
        boolean needNotification = false;
        if (!args[0].isOptional()) {
            //if not optional arguments then we need stop previous command
            aj.a_5(player);
            needNotification = true;
        } else {
            //if optional, then check if currently no playing sequences (main is finished)
            if (!aj.a_6(player)) {
                // When aj.a_6 returns true for the player, the optional args are dropped and
                // nothing is published.
                needNotification = true;
            }
        }
        // Let's notify playback thread
        if (needNotification) synchronized (lock) {
            // The flag change, the new pendingArgs and the wake-up happen together under lock;
            // pendingArgs holds a single array, so a later speak replaces one not yet taken
            // instead of queueing behind it.
            aj.a(player, false);
            VoiceCommandSpeaker.pendingArgs = args;
            lock.notifyAll();
        }
    }

    /**
     * Set the root path of the voice resources
     * @param resourcePath
     */
    public static void setVoiceResourceRootPath(String resourcePath) {
        // Locks INSTANCE, the same monitor that loadResource holds, so the root path cannot change
        // while a load is running.
        synchronized (INSTANCE) {
            voiceResourceRootPath = resourcePath;
        }
    }

    /**
     * Load voice command resources
     * @param configPath
     */
    public static void loadResource(String configPath) {
        synchronized (INSTANCE) {
            InputStream stream = null;
            String resource = "";
            int pos = 0;
            try {
                // Only the internal root opens a stream; for any other root nothing is read, and
                // the table is just cleared.
                if (voiceResourceRootPath.equalsIgnoreCase(INTERNAL)) {
                    // getResourceAsStream resolves configPath against this class; a missing
                    // resource yields null, the read below then throws, and the catch turns that
                    // into IllegalArgumentException.
                    stream = VoiceCommandSpeaker.INSTANCE.getClass().getResourceAsStream(configPath);
                    pos = configPath.indexOf(VOICE_CONFIG_FILENAME);
                    if (pos >= 0) {
                        // Example: "/voice/en/config.txt" gives basePath "/voice/en/".
                        basePath = configPath.substring(0, pos);
                    }
                    // A read may give fewer bytes than the stream holds, so read to its end.
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] piece = new byte[1024];
                    int n;
                    // read returns -1 at end of stream, which ends the loop; a read into this
                    // non-empty buffer returns at least one byte otherwise.
                    while ((n = stream.read(piece)) > 0) {
                        data.write(piece, 0, n);
                    }
                    // Bytes are decoded with the platform default charset.
                    resource = new String(data.toByteArray());
                }
                // Cleared only after the whole stream was read, so a read failure leaves the
                // previous table intact.
                commandStrings.clear();
                parseConfig(resource);
            } catch (Exception e) {
                // Any failure, including a null stream, is rethrown as IllegalArgumentException
                // carrying only this fixed message.
                throw new IllegalArgumentException("resource load error");
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ex) {
                        // A close failure throws from finally, which replaces any exception
                        // already thrown by the try or catch.
                        throw new IllegalArgumentException("resource load error:" + ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Carriage returns and newlines become spaces, so line breaks and spaces both separate entries
     * and no value can contain a space. A non-blank token counts only if ax.a with ':' returns
     * exactly two elements, a known name and a non-empty value: if it returns {"TURN_LEFT","abc"},
     * then "abc" is stored under 5003. Other tokens are skipped, and a later entry for the same
     * name overwrites an earlier one.
     */
    private static void parseConfig(String resource) {
        if (resource.length() > 0) {
            resource = resource.replace('\r', ' ');
            resource = resource.replace('\n', ' ');
            String[] tokens = ax.a(resource, ' ');
            for (int i = 0; i < tokens.length; i++) {
                String token = tokens[i].trim();
                // Only non empty strings
                if (token.length() > 0) {
                    String[] pair = ax.a(token, ':');
                    if (pair.length == 2) {
                        String cmdName = pair[0].trim();
                        String cmdStr = pair[1].trim();
                        if (cmdStr.length() > 0) {
                            Integer code = (Integer) commandCodes.get(cmdName);
                            if (code != null) {
                                commandStrings.put(code, cmdStr);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Private, so INSTANCE remains the only object of this class.
     */
    private VoiceCommandSpeaker() {
    }

    public static boolean isStopped() {
        return stopped;
    }

    /**
     * Threads waiting on this object are woken both by speak and by turnOff.
     */
    public static Object getLock() {
        return lock;
    }

    /**
     * Read without locking; speak writes the array while holding lock, so a reader that also holds
     * lock sees the latest array.
     */
    public static VoiceCommandArg[] getPendingArgs() {
        return pendingArgs;
    }

    /**
     * Returns the live table, not a copy; loadResource clears and refills this same object.
     */
    public static Hashtable getCommandStrings() {
        return commandStrings;
    }

    public static String getVoiceResourceRootPath() {
        return voiceResourceRootPath;
    }

    /**
     * Set only by loadResource on the internal root.
     */
    public static String getBasePath() {
        return basePath;
    }

    /**
     * Always in 100..1500 after any setPauseTime call.
     */
    public static int getPauseTime() {
        return pauseTime;
    }

    /**
     * Returns the same object as getInstance.
     */
    public static VoiceCommandSpeaker getDefaultInstance() {
        return INSTANCE;
    }
}
