/*
 * Carries a message-only failure from loading or calling the rules bundle, such as a non-zero
 * bridge status.
 */
package xyz.brinotro.ouimot.rules

class RulesException(message: String) : Exception(message)
