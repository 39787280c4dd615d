/*
 * Stores the two given Points themselves rather than copies, so changing either Point later also
 * moves the line.
 */
package com.dalvitro.iruvc.utils;

import android.graphics.Point;

/**
 * A line sample between two points of the frame, both ends included.
 */
public class Line {
    public Point start;
    public Point end;

    public Line(Point start, Point end) {
        this.start = start;
        this.end = end;
    }
}
