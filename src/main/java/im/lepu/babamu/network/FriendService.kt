/*
 * Declares the friend and contact endpoints as a Retrofit interface. Reads are GET calls that send
 * the token as a query parameter. Changes are POST calls whose request object, carrying its own
 * token, becomes the body. Every method returns an RxJava Observable that does nothing until
 * subscribed and makes a fresh request for each subscription, emitting the server's reply wrapped
 * in Result. The Result<Any?> calls carry no typed data.
 */
package im.lepu.babamu.network

import im.lepu.babamu.bean.AcceptFriendReq
import im.lepu.babamu.bean.AddressListResp
import im.lepu.babamu.bean.BlackReq
import im.lepu.babamu.bean.CheckByMobilePhoneResp
import im.lepu.babamu.bean.CheckFriendsReq
import im.lepu.babamu.bean.GetBlackUserListReturnInfo
import im.lepu.babamu.bean.MakeFriendReq
import im.lepu.babamu.bean.NewFriendResp
import im.lepu.babamu.bean.PhoneContactsBaBaMuInfo
import im.lepu.babamu.bean.RemoveFriendReq
import im.lepu.babamu.bean.SetNeedVerifyWhenAddMeReq
import im.lepu.babamu.bean.SetNoteNameReq

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit builds the implementation from these annotations. The paths have no leading slash, so
 * they resolve under the path of the base URL the Retrofit instance was given; a leading slash
 * would resolve them from the host root instead. isHaveNewFriend answers with a bare Int flag.
 * addBlackUser and removeBlackUser take the same BlackReq type and differ only by path.
 */
interface FriendService {

    /**
     * 通讯录：老师、好友和群
     */
    @GET("friend/getAddressList")
    fun getAddressList(@Query("token") token: String):
            Observable<Result<AddressListResp>>

    /**
     * 是否有新的好友申请，1有 0没有
     */
    @GET("friend/isHaveNewFriend")
    fun isHaveNewFriend(@Query("token") token: String):
            Observable<Result<Int>>

    /**
     * 新的朋友列表
     */
    @GET("friend/getNewFriendList")
    fun getNewFriendList(@Query("token") token: String):
            Observable<Result<NewFriendResp>>

    /**
     * 通过好友申请
     */
    @POST("friend/acceptFriend")
    fun acceptFriend(@Body req: AcceptFriendReq):
            Observable<Result<Any?>>

    /**
     * 申请加好友
     */
    @POST("friend/makeFriend")
    fun makeFriend(@Body req: MakeFriendReq):
            Observable<Result<Any?>>

    /**
     * 删除好友
     */
    @POST("friend/removeFriend")
    fun removeFriend(@Body req: RemoveFriendReq):
            Observable<Result<Any?>>

    /**
     * 设置好友备注名
     */
    @POST("friend/setNoteName")
    fun setNoteName(@Body req: SetNoteNameReq):
            Observable<Result<Any?>>

    /**
     * 根据手机号查找用户
     */
    @GET("friend/checkFriendByMobilePhone")
    fun checkFriendByMobilePhone(@Query("token") token: String,
                                 @Query("mobilePhone") mobilePhone: String):
            Observable<Result<CheckByMobilePhoneResp>>

    /**
     * 查询手机通讯录里的号码，按请求的顺序返回
     */
    @POST("friend/checkFriends")
    fun checkFriends(@Body req: CheckFriendsReq):
            Observable<Result<List<PhoneContactsBaBaMuInfo>>>

    /**
     * 设置加我为好友时是否需要验证
     */
    @POST("friend/setNeedVerifyWhenAddMe")
    fun setNeedVerifyWhenAddMe(@Body req: SetNeedVerifyWhenAddMeReq):
            Observable<Result<Any?>>

    /**
     * 加入黑名单
     */
    @POST("friend/addBlackUser")
    fun addBlackUser(@Body req: BlackReq):
            Observable<Result<Any?>>

    /**
     * 移出黑名单
     */
    @POST("friend/removeBlackUser")
    fun removeBlackUser(@Body req: BlackReq):
            Observable<Result<Any?>>

    /**
     * 黑名单列表
     */
    @GET("friend/getBlackUserList")
    fun getBlackUserList(@Query("token") token: String):
            Observable<Result<GetBlackUserListReturnInfo>>
}
