/*
 * Declares the points-mall endpoints for Retrofit. All three are GET calls keyed by the token, and
 * only the detail call adds a commodityId.
 */
package im.lepu.babamu.network

import im.lepu.babamu.bean.GetBillsReturnInfo
import im.lepu.babamu.bean.GetCommoditiesReturnInfo
import im.lepu.babamu.bean.GetCommodityDetailReturnInfo

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Each Observable is cold: resubscribing sends the request again rather than replaying the last
 * reply.
 */
interface MallService {

    /**
     * 积分商城商品列表
     */
    @GET("mall/getCommodities")
    fun getCommodities(@Query("token") token: String):
            Observable<Result<GetCommoditiesReturnInfo>>

    /**
     * 巴巴币账单
     */
    @GET("mall/getBills")
    fun getBills(@Query("token") token: String):
            Observable<Result<GetBillsReturnInfo>>

    /**
     * 商品详情
     */
    @GET("mall/getCommodityDetail")
    fun getCommodityDetail(@Query("token") token: String,
                           @Query("commodityId") commodityId: Int):
            Observable<Result<GetCommodityDetailReturnInfo>>
}
