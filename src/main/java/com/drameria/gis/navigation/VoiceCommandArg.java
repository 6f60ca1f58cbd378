/*
 * Holds one command of a voice request. The player uses its code to look up a clip in the
 * speaker's command strings, and its optional flag to decide whether the request may be dropped.
 */
package com.drameria.gis.navigation;

/**
 * One command of a voice request
 */
public final class VoiceCommandArg {
    /**
     * One of VoiceCommandSpeaker's command codes, for example 5003 for TURN_LEFT.
     */
    private final int code;
    /**
     * An optional request is dropped while another one plays; its first element decides.
     */
    private final boolean optional;

    /**
     * Both fields are final, so an arg never changes after it is built.
     */
    public VoiceCommandArg(int code, boolean optional) {
        this.code = code;
        this.optional = optional;
    }

    public int getCode() {
        return code;
    }

    public boolean isOptional() {
        return optional;
    }
}
