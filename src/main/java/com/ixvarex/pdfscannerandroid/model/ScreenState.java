/*
 * The modes a screen can be in; only NONE, SEARCHING and SELECT exist.
 */
package com.ixvarex.pdfscannerandroid.model;

public enum ScreenState {
    NONE, SEARCHING, SELECT
}
