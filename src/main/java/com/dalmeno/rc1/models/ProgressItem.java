/*
 * Immutable pair of an integer color and a float percentage, with toString rendering both as
 * bracketed text.
 */
package com.dalmeno.rc1.models;

public class ProgressItem {
    public final int color;
    public final float percentage;

    public ProgressItem(final int color, final float percentage) {
        this.color = color;
        this.percentage = percentage;
    }

    @Override
    public String toString() {
        // For example, color 5 and percentage 0.5 print as "[color: 5, percentage: 0.5]".
        return "[color: " + color + ", percentage: " + percentage + "]";
    }
}
