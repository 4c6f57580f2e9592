package com.meltavik.lingoalcoach;

import android.content.Context;

import org.json.JSONObject;

/**
 * Every method is empty, so calls from elsewhere compile and run but record nothing.
 */
public class Comscore {

    /**
     * comscore - initialize
     */
    public static void init(Context appContext) {
    }

    /**
     * comscore - open video
     */
    public static void openVideo(final JSONObject data) {
    }

    /**
     * comscore - notify play
     */
    public static void notifyPlay(final long position) {
    }

    /**
     * comscore - notify pause
     */
    public static void notifyPause(final long position) {
    }

    /**
     * comscore - notify end
     */
    public static void notifyEnd() {
    }
}
