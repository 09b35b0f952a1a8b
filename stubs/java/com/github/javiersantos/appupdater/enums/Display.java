/*
 * Stand-in for the AppUpdater library's Display enum.
 */
package com.github.javiersantos.appupdater.enums;

public enum Display {
    DIALOG, SNACKBAR, NOTIFICATION
}
