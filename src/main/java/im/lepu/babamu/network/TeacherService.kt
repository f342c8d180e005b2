/*
 * Declares the Retrofit endpoints a teacher account uses for its classes, picture books and
 * homework. Every GET call passes the login token as a query parameter, while addHomework sends an
 * AddHomeWorkReq body instead. Each method returns an RxJava Observable wrapping a Result, and the
 * request goes out only when that Observable is subscribed.
 */
package im.lepu.babamu.network

import im.lepu.babamu.bean.AddHomeWorkReq
import im.lepu.babamu.bean.BookResp
import im.lepu.babamu.bean.ClassResp
import im.lepu.babamu.bean.WorkDetailResp
import im.lepu.babamu.bean.WorkDoneDetailResp
import im.lepu.babamu.bean.WorkResp

import io.reactivex.Observable

import java.util.ArrayList

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * homeworkTime is sent as a plain String, so the caller must format it the way the server expects.
 * getPictureBooksByClassAndTime, getWorkDetail and isAddHomework all filter on it together with
 * classId, and isAddHomework reports its answer as the Int inside Result.
 */
interface TeacherService {

    /**
     * 老师按时间获得班级绘本列表
     */
    @GET("teacher/getPictureBooksByClassAndTime")
    fun getPictureBooksByClassAndTime(@Query("token") token: String,
                     @Query("classId") classId: Int,
                     @Query("homeworkTime") homeworkTime: String):
            Observable<Result<ArrayList<BookResp>>>

    /**
     * 老师获得班级作业列表
     */
    @GET("teacher/getHomeworksByClass")
    fun getWorkList(@Query("token") token: String,
                       @Query("classId") classId: Int):
            Observable<Result<ArrayList<WorkResp>>>

    /**
     * 老师获得我的班级列表
     */
    @GET("teacher/getMyClassList")
    fun getClassList(@Query("token") token: String):
            Observable<Result<ArrayList<ClassResp>>>

    /**
     * 老师获得某绘本作业详情
     */
    @GET("teacher/getHomeworkDetail")
    fun getWorkDetail(@Query("token") token: String,
                      @Query("homeworkPictureBookId") homeworkPictureBookId: Int,
                      @Query("classId") classId: Int,
                      @Query("homeworkTime") homeworkTime: String):
            Observable<Result<WorkDetailResp>>

    /**
     * 老师布置作业
     */
    @POST("teacher/addHomework")
    fun addHomework(@Body req: AddHomeWorkReq):
            Observable<Result<Any>>

    /**
     * 老师获得班级绘本列表
     */
    @GET("teacher/getPictureBooksByClass")
    fun getBookList(@Query("token") token: String,
                     @Query("classId") classId: Int):
            Observable<Result<ArrayList<BookResp>>>

    /**
     * 老师某班是否布置作业
     */
    @GET("teacher/isAddHomework")
    fun isAddHomework(@Query("token") token: String,
                    @Query("classId") classId: Int,
                    @Query("homeworkTime") homeworkTime: String):
            Observable<Result<Int>>

    /**
     * 老师获得已完成作业详情
     */
    @GET("teacher/getIsDoneHomeworkDetail")
    fun getIsDoneHomeworkDetail(@Query("token") token: String,
                      @Query("completionId") completionId: Int):
            Observable<Result<WorkDoneDetailResp>>
}
