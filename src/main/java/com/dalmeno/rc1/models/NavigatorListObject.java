/*
 * Wraps one route Instruction for a list row. Distance and time are formatted once, through
 * AppService, when the object is built. Text and sign are read from the instruction on each call.
 * A later change to the instruction's length or time therefore does not reach the stored strings.
 */
package com.dalmeno.rc1.models;

import android.app.Activity;

import com.dalmeno.domain.Instruction;
import com.dalmeno.rc1.utils.AppService;

/**
 * One row of a route's instruction list: the instruction with its distance and time as shown.
 */
public class NavigatorListObject {
    private final Instruction instruction;
    private final String distance;
    private final String time;

    /**
     * The instruction must not be null, because the constructor reads its length and time at once.
     */
    public NavigatorListObject(Instruction instruction, Activity context) {
        this.instruction = instruction;
        this.distance = AppService.getDistanceForListView(instruction.getLength(), context);
        this.time = AppService.getTimeForNavigator(instruction.getTime(), context);
    }

    public Instruction getInstruction() {
        return instruction;
    }

    public String getText() {
        return instruction.getText();
    }

    public String getDistance() {
        return distance;
    }

    public String getTime() {
        return time;
    }

    public int getSign() {
        return instruction.getSign();
    }

    @Override
    public String toString() {
        // Built from the getters and the stored strings, so it shows exactly what the row
        // displays.
        return "NavigatorListObject [sign=" + getSign() + ", text=" + getText() + ", distance=" + distance + ", time=" + time + "]";
    }
}
