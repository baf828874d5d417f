/*
 * Holds the permission name string constant for this app package.
 */
package com.renrafen.keyboard.skin.raindrop.music;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.renrafen.keyboard.skin.raindrop.music.permission.C2D_MESSAGE";
  }
}
