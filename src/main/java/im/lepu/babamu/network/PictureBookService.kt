package im.lepu.babamu.network

import im.lepu.babamu.bean.DoneFollowReadReq
import im.lepu.babamu.bean.DoneFollowReadResp
import im.lepu.babamu.bean.DoneReadPictureBookReq
import im.lepu.babamu.bean.DoneTaskFollowReadReq
import im.lepu.babamu.bean.FavoritePictureBookReq
import im.lepu.babamu.bean.GetFavoritePictureBookListReturnInfo
import im.lepu.babamu.bean.HistoryPictureBookResp
import im.lepu.babamu.bean.LevelItem
import im.lepu.babamu.bean.MyPictureBook
import im.lepu.babamu.bean.PictureBookByLevel
import im.lepu.babamu.bean.PictureBookDetailResp
import im.lepu.babamu.bean.WordResp

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * doneTaskFollowRead is the one call here whose body is the bare DoneFollowReadResp, without the
 * Result wrapper.
 */
interface PictureBookService {

    /**
     * 我的绘本
     */
    @GET("pictureBook/getMyPictureBooks")
    fun getMyPictureBooks(@Query("token") token: String):
            Observable<Result<List<MyPictureBook>>>

    /**
     * 绘本级别列表
     */
    @GET("pictureBook/getLevelList")
    fun getLevelList(@Query("token") token: String,
                     @Query("type") type: String):
            Observable<Result<List<LevelItem>>>

    /**
     * 按级别获取绘本
     */
    @GET("pictureBook/getPictureBookByLevel")
    fun getPictureBookByLevel(@Query("token") token: String,
                              @Query("level") level: Int):
            Observable<Result<MutableList<PictureBookByLevel>>>

    /**
     * 绘本详情
     */
    @GET("pictureBook/getPictureBookDetail")
    fun getPictureBookDetail(@Query("token") token: String,
                             @Query("pictureBookId") pictureBookId: Int,
                             @Query("classId") classId: Int):
            Observable<Result<PictureBookDetailResp>>

    /**
     * 任务绘本详情
     */
    @GET("pictureBook/getTaskPictureBookDetail")
    fun getTaskPictureBookDetail(@Query("token") token: String,
                                 @Query("pictureBookId") pictureBookId: Int):
            Observable<Result<PictureBookDetailResp>>

    /**
     * 收藏或取消收藏绘本
     */
    @POST("pictureBook/favoritePictureBook")
    fun favoritePictureBook(@Body req: FavoritePictureBookReq):
            Observable<Result<Any?>>

    /**
     * 绘本页单词列表
     */
    @GET("pictureBook/getBookWords")
    fun getBookWords(@Query("token") token: String,
                     @Query("pageId") pageId: Int):
            Observable<Result<List<WordResp>>>

    /**
     * 绘本阅读历史
     */
    @GET("pictureBook/getHistoryPictureBooks")
    fun getHistoryPictureBooks(@Query("token") token: String):
            Observable<Result<List<HistoryPictureBookResp>>>

    /**
     * 收藏的绘本
     */
    @GET("pictureBook/getFavoritePictureBookList")
    fun getFavoritePictureBookList(@Query("token") token: String):
            Observable<Result<List<GetFavoritePictureBookListReturnInfo>>>

    /**
     * 作品未跟读的气泡数
     */
    @GET("pictureBook/getFollowReadCount")
    fun getFollowReadCount(@Query("token") token: String,
                           @Query("productId") productId: String):
            Observable<Result<Int>>

    /**
     * 跟读评分（星数）
     */
    @GET("pictureBook/getFollowReadScore")
    fun getFollowReadScore(@Query("token") token: String,
                           @Query("sourceRecording") sourceRecording: String,
                           @Query("recording") recording: String):
            Observable<Result<Int>>

    /**
     * 完成跟读
     */
    @POST("pictureBook/doneFollowRead")
    fun doneFollowRead(@Body req: DoneFollowReadReq):
            Observable<Result<DoneFollowReadResp>>

    /**
     * 读完绘本，返回奖励的巴巴币
     */
    @POST("pictureBook/doneReadPictureBook")
    fun doneReadPictureBook(@Body req: DoneReadPictureBookReq):
            Observable<Result<Int>>

    /**
     * 读完任务绘本，返回奖励的巴巴币
     */
    @POST("pictureBook/doneTaskReadPictureBook")
    fun doneTaskReadPictureBook(@Body req: DoneReadPictureBookReq):
            Observable<Result<Int>>

    /**
     * 完成任务绘本跟读
     */
    @POST("pictureBook/doneTaskFollowRead")
    fun doneTaskFollowRead(@Body req: DoneTaskFollowReadReq):
            Observable<DoneFollowReadResp>
}
