/*
 * Stand-in for the time picker library's RadialPickerLayout (not served in this form): only the
 * type that OnTimeSetListener names; the stand-in dialog passes no instance of it.
 */
package com.sleepbot.datetimepicker.time;

public final class RadialPickerLayout {
    private RadialPickerLayout() {
    }
}
