/*
 * Enumerates four tracking modes; the enum defines no behaviour itself.
 */
package app.data;

public enum TrackingMode {
    TR_NEVER,
    TR_STANDBY,
    TR_ONLY_ALARM,
    TR_DEF_POSITION
}
