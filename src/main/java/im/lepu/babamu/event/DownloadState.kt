/*
 * Two possible download outcomes; MPDownloadEvent pairs one of them with a Music.
 */
package im.lepu.babamu.event

//下载状态

enum class DownloadState{
    SUCCESS,
    FAILED
}
