/*
 * Declares the MoErDuo music endpoints for Retrofit. It covers playlist and history reads by token
 * and the songs in one playlist. Two POSTs, both taking a MusicIDRequest body, record a play or
 * toggle a favourite. Each call is a cold Observable, sent once per subscription.
 */
package im.lepu.babamu.network

import im.lepu.babamu.bean.GetHistoryMusicListReturnInfo
import im.lepu.babamu.bean.IsFavoriteResp
import im.lepu.babamu.bean.Music
import im.lepu.babamu.bean.MusicIDRequest
import im.lepu.babamu.bean.PlayList

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface MoErDuoService {

    /**
     * 全部播放列表
     */
    @GET("moErDuo/getAllPlayList")
    fun getAllPlayList(@Query("token") token: String):
            Observable<Result<List<PlayList>>>

    /**
     * 首页播放列表，未登录时不传token
     */
    @GET("moErDuo/getPlayListInHome")
    fun getPlayListInHome(@Query("token") token: String? = null):
            Observable<Result<List<PlayList>>>

    /**
     * 歌曲播放历史
     */
    @GET("moErDuo/getHistoryMusicList")
    fun getHistoryMusicList(@Query("token") token: String):
            Observable<Result<List<GetHistoryMusicListReturnInfo>>>

    /**
     * 记录播放歌曲
     */
    @POST("moErDuo/playMusic")
    fun playMusic(@Body req: MusicIDRequest):
            Observable<Result<Any?>>

    /**
     * 歌曲是否已收藏
     */
    @GET("moErDuo/isMusicFavorited")
    fun isMusicFavorited(@Query("token") token: String,
                         @Query("musicId") musicId: Int):
            Observable<Result<IsFavoriteResp>>

    /**
     * 收藏或取消收藏歌曲，返回1为已收藏
     */
    @POST("moErDuo/favoriteMusic")
    fun favoriteMusic(@Body req: MusicIDRequest):
            Observable<Result<Int>>

    /**
     * 播放列表中的歌曲
     */
    @GET("moErDuo/getMusicInPlayList")
    fun getMusicInPlayList(@Query("token") token: String,
                           @Query("playListId") playListId: Int):
            Observable<Result<List<Music>>>
}
