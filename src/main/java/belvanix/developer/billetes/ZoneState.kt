package belvanix.developer.billetes

/**
 * Estado de una zona.
 */
enum class ZoneState { IDLE, DETECTED, VALID, INVALID }
