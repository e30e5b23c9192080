/*
 * Empty abstract class with no members or behavior of its own.
 */
package com.teltezo.app;

public abstract class PrayerBase {
}
