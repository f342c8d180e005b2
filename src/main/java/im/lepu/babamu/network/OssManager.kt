/*
 * Builds one OSS client on first use, from an endpoint and key pair read from JVM system
 * properties with fallback values.
 */
package im.lepu.babamu.network

import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider
import im.lepu.babamu.App

/**
 * The Aliyun OSS client of bucket "babamu", where recordings, avatars and feedback pictures go.
 */
object OssManager {
    // settings: runs point them at the stand-in server of stubs/
    private val endpoint = System.getProperty("babamu.oss", "https://oss-cn-hangzhou.aliyuncs.com")
    private val accessKeyId = System.getProperty("babamu.oss.keyId", "")
    private val accessKeySecret = System.getProperty("babamu.oss.keySecret", "")

    /**
     * Renames the getter on the JVM to oss() so it doesn't clash with the getOss() function below,
     * which returns the same lazily built client.
     */
    @get:JvmName("oss")
    val oss: OSS by lazy {
        OSSClient(App.INSTANCE, endpoint, OSSPlainTextAKSKCredentialProvider(accessKeyId, accessKeySecret))
    }

    fun getOss() = oss
}
