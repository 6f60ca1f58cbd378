/*
 * Command-line example. It loads the voice pack config named by the first argument and builds one
 * non-optional request from the remaining codes. It then turns the speaker on, speaks the request,
 * and sleeps before turning the speaker off, because the clips play on the player thread.
 */
package com.drameria.gis.navigation;

/**
 * Example: speak a request from a voice pack.
 * Usage: VoiceExample configPath code...
 * for example VoiceExample /voice/en/config.txt 5003 200 9001
 */
public final class VoiceExample {
    public static void main(String[] args) throws InterruptedException {
        VoiceCommandSpeaker.loadResource(args[0]);
        VoiceCommandArg[] request = new VoiceCommandArg[args.length - 1];
        for (int i = 0; i < request.length; i++) {
            request[i] = new VoiceCommandArg(Integer.parseInt(args[i + 1]), false);
        }
        VoiceCommandSpeaker speaker = VoiceCommandSpeaker.getInstance();
        speaker.turnOn();
        speaker.speak(request);
        // Time for the player to finish: about a second a clip, and the pauses between them
        Thread.sleep(request.length * 1000L + 500);
        speaker.turnOff();
    }
}
