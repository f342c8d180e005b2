/*
 * Declares the product endpoints for Retrofit. GETs read a product's detail and comments, and the
 * user's own, viewed and favourite products. POSTs like, favourite, comment on, delete, rank or
 * create a product. GETs carry the token and ids as query parameters; each POST sends its request
 * object as the body. Every call returns a cold Observable that sends the request once per
 * subscription and emits the reply wrapped in Result.
 */
package im.lepu.babamu.network

import im.lepu.babamu.bean.AddToRankingListReq
import im.lepu.babamu.bean.AddToRankingListResp
import im.lepu.babamu.bean.CommentDelReq
import im.lepu.babamu.bean.CommentListResp
import im.lepu.babamu.bean.CommentProductReq
import im.lepu.babamu.bean.CreateProductReq
import im.lepu.babamu.bean.DeleteProductReq
import im.lepu.babamu.bean.GetFavoriteProductListReturnInfo
import im.lepu.babamu.bean.GetHistoryProductsReturnInfo
import im.lepu.babamu.bean.LikeProductReq
import im.lepu.babamu.bean.ProductDetailResp
import im.lepu.babamu.bean.getMyProductsReturnInfo

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * likeProduct and favoriteProduct post the same LikeProductReq to different paths, so only the
 * path tells which toggle is meant. createProduct answers with a bare Int inside Result and
 * addToRankingList with an AddToRankingListResp. The other POSTs return Result<Any?> with no typed
 * data.
 */
interface ProductService {

    /**
     * 作品详情
     */
    @GET("product/getProductDetail")
    fun getProductDetail(@Query("token") token: String,
                         @Query("productId") productId: Int):
            Observable<Result<ProductDetailResp>>

    /**
     * 点赞或取消点赞作品
     */
    @POST("product/likeProduct")
    fun likeProduct(@Body req: LikeProductReq):
            Observable<Result<Any?>>

    /**
     * 收藏或取消收藏作品
     */
    @POST("product/favoriteProduct")
    fun favoriteProduct(@Body req: LikeProductReq):
            Observable<Result<Any?>>

    /**
     * 评论作品
     */
    @POST("product/commentProduct")
    fun commentProduct(@Body req: CommentProductReq):
            Observable<Result<Any?>>

    /**
     * 删除评论
     */
    @POST("product/deleteProductComment")
    fun deleteProductComment(@Body req: CommentDelReq):
            Observable<Result<Any?>>

    /**
     * 删除我的作品
     */
    @POST("product/deleteProduct")
    fun deleteProduct(@Body req: DeleteProductReq):
            Observable<Result<Any?>>

    /**
     * 作品评论列表
     */
    @GET("product/getProductComments")
    fun getProductComments(@Query("token") token: String,
                           @Query("productId") productId: Int):
            Observable<Result<List<CommentListResp>>>

    /**
     * 我的作品
     */
    @GET("product/getMyProducts")
    fun getMyProducts(@Query("token") token: String):
            Observable<Result<List<getMyProductsReturnInfo>>>

    /**
     * 作品浏览历史
     */
    @GET("product/getHistoryProducts")
    fun getHistoryProducts(@Query("token") token: String):
            Observable<Result<List<GetHistoryProductsReturnInfo>>>

    /**
     * 收藏的作品
     */
    @GET("product/getFavoriteProductList")
    fun getFavoriteProductList(@Query("token") token: String):
            Observable<Result<List<GetFavoriteProductListReturnInfo>>>

    /**
     * 作品打榜
     */
    @POST("product/addToRankingList")
    fun addToRankingList(@Body req: AddToRankingListReq):
            Observable<Result<AddToRankingListResp>>

    /**
     * 开始跟读时创建作品，返回作品id
     */
    @POST("product/createProduct")
    fun createProduct(@Body req: CreateProductReq):
            Observable<Result<Int>>
}
