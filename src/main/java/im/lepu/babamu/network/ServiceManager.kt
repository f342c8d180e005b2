/*
 * Builds one shared Retrofit instance when this object is first accessed, using a base URL read
 * from a system property with a fallback. It exposes one lazily created proxy per service
 * interface. All proxies share the same OkHttp client, Gson conversion and RxJava2 Observable call
 * adaptation. Because createRetrofit reads App.INSTANCE, the application must be initialized
 * before any service is first touched.
 */
package im.lepu.babamu.network

import android.content.pm.ApplicationInfo
import android.util.Log
import com.orhanobut.logger.Logger
import im.lepu.babamu.App
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object ServiceManager {
    // a setting: runs point it at the stand-in server of stubs/
    private val baseAPIURL = System.getProperty("babamu.api", "https://api.app.example/api/")

    /**
     * Built eagerly during object initialization. It must stay below baseAPIURL, because object
     * properties initialize in declaration order, and if it were placed above, createRetrofit
     * would see a null URL.
     */
    private val retrofit = createRetrofit()

    private fun createRetrofit(): Retrofit {
        //日志显示级别: bodies carry passwords, codes and tokens, so only a debuggable build logs them
        val debuggable = App.INSTANCE.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        // BODY logs request and response headers plus full bodies; NONE makes the interceptor log
        // nothing.
        val level = if (debuggable) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        //新建log拦截器
        val loggingInterceptor = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { message ->
            if (message.startsWith("{") && message.endsWith("}")) {
                Logger.json(message)
            } else {
                Log.e("Babamu", "\u2551 $message")
            }
        })
        loggingInterceptor.level = level
        // 120000 ms gives a two-minute read timeout. retryOnConnectionFailure lets OkHttp retry
        // quietly after connectivity failures.
        val client = OkHttpClient.Builder().readTimeout(120000L, TimeUnit.MILLISECONDS)
                .addInterceptor(loggingInterceptor).retryOnConnectionFailure(true)
                .build()


        // Retrofit rejects a base URL whose path does not end in '/'. The fallback does end in
        // '/', but a property value without the trailing slash makes build throw.
        return Retrofit.Builder().baseUrl(baseAPIURL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
    }

    /**
     * Each proxy is created once, on first read, and reused afterward. The by lazy default is
     * synchronized, so concurrent first reads get the same instance.
     */
    val userService: UserService by lazy {
        retrofit.create(UserService::class.java)
    }

    val systemService: SystemService by lazy {
        retrofit.create(SystemService::class.java)
    }

    val mallService: MallService by lazy {
        retrofit.create(MallService::class.java)
    }

    val homeworkService: HomeworkService by lazy {
        retrofit.create(HomeworkService::class.java)
    }
    val pictureBookService: PictureBookService by lazy {
        retrofit.create(PictureBookService::class.java)
    }
    val moErDuoService: MoErDuoService by lazy {
        retrofit.create(MoErDuoService::class.java);
    }
    val teacherService: TeacherService by lazy {
        retrofit.create(TeacherService::class.java);
    }
    val productService: ProductService by lazy {
        retrofit.create(ProductService::class.java);
    }

    val friendService: FriendService by lazy {
        retrofit.create(FriendService::class.java)
    }

    val groupService: GroupService by lazy {
        retrofit.create(GroupService::class.java)
    }
}
