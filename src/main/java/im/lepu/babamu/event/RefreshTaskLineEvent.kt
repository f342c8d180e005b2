/*
 * Marker event with no fields or members, so only its type carries meaning.
 */
package im.lepu.babamu.event

class RefreshTaskLineEvent {
}
