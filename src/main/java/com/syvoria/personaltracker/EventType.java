/*
 * Maps integer event codes to event kinds and to the string resources for their labels, so a
 * stored or received code can be turned back into a constant or a localized label. Several kinds
 * share one label, and the codes are not contiguous.
 */
package com.syvoria.personaltracker;

import android.content.Context;

public enum EventType {
    ALL(0, R.string.none),
    ROBBERY(1, R.string.panic),
    MAN_DOWN(2, R.string.man_down),
    SHAKE(3, R.string.panic),
    POSITION(4, R.string.position),
    GPS_ON(7, R.string.gps_on),
    GPS_OFF(8, R.string.gps_off),
    HW_BUTTON(11, R.string.panic),
    ROBBERY_FAST(12, R.string.panic),
    PHOTO(15, R.string.photo),
    BT_BUTTON(16, R.string.panic),
    BT_BUTTON_FAST(17, R.string.panic),
    BT_BUTTON_FALL_DETECTION(18, R.string.fall),
    PRESENCE_OK(19, R.string.presence_ok),
    PRESENCE_FAIL(20, R.string.presence_fail),
    IMMOBILITY(21, R.string.tit_event_immobility);


    private int code;
    private int labelResId;

    EventType(int code, int labelResId) {
        this.labelResId = labelResId;
        this.code = code;
    }

    /**
     * Searches all constants in order and returns null when none has the code, for example 5 or 6.
     */
    public static EventType fromCode(int code) {
        for (EventType e : EventType.values()) {
            if (e.getCode() == code) {
                return e;
            }
        }
        return null;
    }

    /**
     * Uses the same search as fromCode but resolves the label through the given context; an
     * unknown code gives null, not an exception.
     */
    static String getLabelForCode(Context context, int code) {
        for (EventType e : EventType.values()) {
            if (e.getCode() == code) {
                return context.getString(e.labelResId);
            }
        }
        return null;
    }

    public int getCode() {
        return this.code;
    }

    String getLabel(Context context) {
        return context.getString(labelResId);
    }


}
