/*
 * Stand-in for the AppUpdater library's UpdateFrom enum.
 */
package com.github.javiersantos.appupdater.enums;

public enum UpdateFrom {
    GOOGLE_PLAY, JSON
}
