// Stand-in for Unity, the host that loads this plug-in: only what the plug-in calls. Not packaged.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
  public static Activity currentActivity;

  public static final List<String> messages = new ArrayList<>();

  /**
   * Kept here; Unity delivers it.
   */
  public static void UnitySendMessage(String gameObject, String methodName, String message) {
    String line = gameObject + "." + methodName + ": " + message;
    messages.add(line);
    System.out.println(line);
  }
}
