/*
 * Play-mode codes stored by MoErDuoPreference.playMode and toggled by PlayListBottomSheet.
 */
@file:JvmName("PlayListBottomSheetKt")

package im.lepu.babamu.view.moerduo

const val PLAY_MODE_ONE = 1
const val PLAY_MODE_CYCLING = 2
