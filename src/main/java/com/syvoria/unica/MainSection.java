/*
 * Four main sections as plain constants; their ordinals follow declaration order, starting with
 * HOME at 0.
 */
package com.syvoria.unica;

public enum MainSection {
    HOME,
    INSTALLATIONS,
    SETTINGS,
    ABOUT
}
