/*
 * Declares the Retrofit endpoints for account and profile work: login, registration, password
 * changes, user lookups, logout, fetching a fresh IM token and managing the saved new-word list.
 * Write operations POST a request body, while lookups send the token and ids as query parameters.
 * Most methods return an RxJava Observable that sends the request when subscribed.
 * getUserInfoByUserId and getOtherUserInfoReturnCall instead return a Retrofit Call, which the
 * caller runs with execute, which blocks, or with enqueue.
 */
package im.lepu.babamu.network

import im.lepu.babamu.bean.DeleteNewWordReq
import im.lepu.babamu.bean.GetMyNewWordsReturnInfo
import im.lepu.babamu.bean.GetNewImTokenReq
import im.lepu.babamu.bean.GetNewImTokenReturnInfo
import im.lepu.babamu.bean.LoginReq
import im.lepu.babamu.bean.LogoutReq
import im.lepu.babamu.bean.MarkNewWordReq
import im.lepu.babamu.bean.ModifyPasswordReq
import im.lepu.babamu.bean.ModifyUserInfoReq
import im.lepu.babamu.bean.OtherUserInfo
import im.lepu.babamu.bean.RegisterReq
import im.lepu.babamu.bean.ResetPasswordReq
import im.lepu.babamu.bean.UserInfo

import io.reactivex.Observable

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * getUserInfoByToken and getUserInfoByUserId share the user/getUserInfo path and differ only in
 * which parameter is required. Retrofit leaves out a query parameter whose value is null, so a
 * defaulted argument that is not given never appears in the URL.
 */
interface UserService {

    /**
     * 用户登陆
     */
    @POST("user/login")
    fun login(@Body req: LoginReq):
            Observable<Result<UserInfo>>

    /**
     * 用户注册
     */
    @POST("user/register")
    fun register(@Body req: RegisterReq):
            Observable<Result<Any>>

    /**
     * 重置密码
     */
    @POST("user/resetPassword")
    fun resetPassword(@Body req: ResetPasswordReq):
            Observable<Result<Any>>

    /**
     * 根据token获取用户信息
     */
    @GET("user/getUserInfo")
    fun getUserInfoByToken(@Query("token") token: String,
                           @Query("userId") userId: String? = null):
            Observable<Result<UserInfo>>

    /**
     * 根据userId获取用户信息
     */
    @GET("user/getUserInfo")
    fun getUserInfoByUserId(@Query("userId") userId: String,
                            @Query("token") token: String? = null):
            Call<Result<UserInfo>>

    /**
     * 修改用户信息
     */
    @POST("user/modifyUserInfo")
    fun modifyUserInfo(@Body req: ModifyUserInfoReq):
            Observable<Result<Any>>

    /**
     * 修改用户密码
     */
    @POST("user/modifyPassword")
    fun modifyPassword(@Body req: ModifyPasswordReq):
            Observable<Result<Any>>

    /**
     * 其他用户信息
     */
    @GET("user/getOtherUserInfo")
    fun getOtherUserInfo(@Query("token") token: String,
                         @Query("userId") userId: String):
            Observable<Result<OtherUserInfo>>

    /**
     * This is the same request as getOtherUserInfo, but it returns a Call for code that needs a
     * synchronous execute or its own callback instead of an Observable.
     */
    @GET("user/getOtherUserInfo")
    fun getOtherUserInfoReturnCall(@Query("token") token: String,
                         @Query("userId") userId: String):
            Call<Result<OtherUserInfo>>

    /**
     * 退出登录
     */
    @POST("user/logout")
    fun logout(@Body req: LogoutReq):
            Observable<Result<Any>>

    /**
     * 获取新IM的token
     */
    @POST("user/getNewImToken")
    fun getNewImToken(@Body req: GetNewImTokenReq):
            Observable<Result<GetNewImTokenReturnInfo>>

    /**
     * 我的单词列表
     */
    @GET("user/getMyNewWords")
    fun getMyNewWords(@Query("token") token: String):
            Observable<Result<List<GetMyNewWordsReturnInfo>>>

    /**
     * 标记新单词
     */
    @POST("user/markNewWord")
    fun markNewWord(@Body req: MarkNewWordReq):
            Observable<Result<Any>>

    /**
     * 删除单词
     */
    @POST("user/deleteNewWord")
    fun deleteNewWord(@Body req: DeleteNewWordReq):
            Observable<Result<Any>>


}
