/*
 * Enumerates three motion modes: disabled, angle and shake.
 */
package app.data;

public enum MotionMode {
    MD_DISABLED,
    MD_ANGLE,
    MD_SHAKE
}
