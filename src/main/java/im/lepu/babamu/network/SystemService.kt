/*
 * Declares Retrofit endpoints for system-level calls: home page data, feedback, banner ads,
 * verification codes, service phone and terms, the service agreement and update checks. Each
 * method returns a cold RxJava Observable of Result, so no request is sent until it is subscribed.
 * Callers then branch on the Result's returnValue.
 */
package im.lepu.babamu.network

import im.lepu.babamu.bean.FeedbackReq
import im.lepu.babamu.bean.GetBannerAdReturnInfo
import im.lepu.babamu.bean.GetHomepageDataReturnInfo
import im.lepu.babamu.bean.GetServiceAgreementReturnInfo
import im.lepu.babamu.bean.GetcheckForUpdateInfo
import im.lepu.babamu.bean.SendVerificationCodeReq
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Paths have no leading slash, so they append to the ServiceManager base URL path. Retrofit omits
 * query parameters whose value is null, so getHomepageData's default null token sends no token at
 * all. haveDownloadedFiles is always sent, as 0 by default. For Result<Any?> endpoints, Gson
 * decides the data shape.
 */
interface SystemService {
    /**
     * 获取首页数据
     */
    @GET("system/getHomepageData")
    fun getHomepageData(@Query("token") token: String? = null, @Query("haveDownloadedFiles") haveDownloadedFiles: Int = 0): Observable<Result<GetHomepageDataReturnInfo>>

    /**
     * 反馈信息
     */
    @POST("system/feedback")
    fun feedback(@Body req: FeedbackReq): Observable<Result<Any?>>

    /**
     * 获取广告
     */
    @GET("system/getBannerAd")
    fun getBannerAd(): Observable<Result<MutableList<GetBannerAdReturnInfo>?>>

    /**
     * 发送验证码
     */
    @POST("system/sendVerificationCode")
    fun sendVerificationCode(@Body req: SendVerificationCodeReq): Observable<Result<Any?>>

    /**
     * 获取服务热线
     */
    @GET("system/getServicePhone")
    fun getServicePhone(): Observable<Result<Any?>>


    /**
     * 获取服务条款
     */
    @GET("system/serviceTerms")
    fun getServiceTerms(): Observable<Result<Any?>>


    /**
     * 获取服务协议
     */
    @GET("system/serviceAgreement")
    fun getServiceAgreement(): Observable<Result<GetServiceAgreementReturnInfo?>>

    /**
     * 检测更新
     */
    @GET("system/checkForUpdate")
    fun checkForUpdate(@Query("versionNo")versionNo:Int):Observable<Result<GetcheckForUpdateInfo?>>
}
