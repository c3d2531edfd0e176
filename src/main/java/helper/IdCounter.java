package helper;

/**
 * Helper held by PttButtonReceiver; only its construction is used.
 */
public class IdCounter {
}
