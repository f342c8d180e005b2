/*
 * Declares the homework endpoints for Retrofit: a token-and-type query for the list, and a POST
 * that submits homework and answers with a PayHomeworkResp.
 */
package im.lepu.babamu.network

import im.lepu.babamu.bean.GetMyHomeworkListResp
import im.lepu.babamu.bean.PayHomeworkReq
import im.lepu.babamu.bean.PayHomeworkResp

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * type goes into the query string as its number, here 0 or 1.
 */
interface HomeworkService {

    /**
     * 我的作业列表，type 0未完成 1已完成
     */
    @GET("homework/getMyHomeworkList")
    fun getMyHomeworkList(@Query("token") token: String,
                          @Query("type") type: Int):
            Observable<Result<List<GetMyHomeworkListResp>>>

    /**
     * 交作业
     */
    @POST("homework/payHomework")
    fun payHomework(@Body req: PayHomeworkReq):
            Observable<Result<PayHomeworkResp>>
}
