/*
 * Static entry points with no side effects: each void method returns at once, openVideo returns an
 * empty string and getLastStateMap returns a new empty map on every call, so callers can invoke
 * them in any order.
 */
package com.meltavik.lingoalcoach;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

public class Adobe {
  static public String openVideo(JSONObject video, int duration) {
    return "";
  }
  static public void mediaPlay(String name, int offset) {
  }
  static public void mediaStop(String name, int duration) {
  }
  static public void mediaClose(String name) {
  }
  static public void trackAction(String name, HashMap<String, Object> info) {
  }
  static public void trackState(String name, String data, String type) {
  }
  static public HashMap<String, Object> getLastStateMap() { return new HashMap<String, Object>(); }

  static public void init(Context context) {
  }
  static public void onResume(Activity activity) {
  }
  static public void onPause() {
  }
}
