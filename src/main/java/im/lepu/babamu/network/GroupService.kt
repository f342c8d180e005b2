/*
 * Declares the group endpoints for Retrofit: one GET that looks up a group's detail by token and
 * groupId, and two POSTs whose request objects become the request body.
 */
package im.lepu.babamu.network

import im.lepu.babamu.bean.GroupDetail
import im.lepu.babamu.bean.SetGroupNoticeReq
import im.lepu.babamu.bean.SetNickNameInGroupReq

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Each call returns a cold Observable, so nothing is sent until a caller subscribes, and each
 * subscription sends again.
 */
interface GroupService {

    /**
     * 群详情
     */
    @GET("group/getGroupDetail")
    fun getGroupDetail(@Query("token") token: String,
                       @Query("groupId") groupId: String):
            Observable<Result<GroupDetail>>

    /**
     * 发布群公告
     */
    @POST("group/sendGroupNotice")
    fun sendGroupNotice(@Body req: SetGroupNoticeReq):
            Observable<Result<Any?>>

    /**
     * 设置我在群里的昵称
     */
    @POST("group/setMyNickNameInGroup")
    fun setMyNickNameInGroup(@Body req: SetNickNameInGroupReq):
            Observable<Result<Any?>>
}
