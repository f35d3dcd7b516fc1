/*
 * Holds the app's custom C2D_MESSAGE permission name as a compile-time constant.
 */
package com.bralezo.videodownloader;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "com.bralezo.videodownloader.permission.C2D_MESSAGE";
  }
}
