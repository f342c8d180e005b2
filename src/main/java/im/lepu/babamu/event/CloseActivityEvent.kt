/*
 * Immutable event holding one className string; it has no other state or behaviour.
 */
package im.lepu.babamu.event

class CloseActivityEvent(val className: String)
