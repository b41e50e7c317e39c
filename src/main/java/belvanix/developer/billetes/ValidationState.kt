/*
 * Declares exactly three validation states, with IDLE first at ordinal 0.
 */
package belvanix.developer.billetes

enum class ValidationState { IDLE, VALID, INVALID }
