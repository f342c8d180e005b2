/*
 * Hosts a ZXing camera scanner and forwards every decoded code to RxBus, where QRScanActivity
 * handles it. The camera runs between onResume and onPause, and the host must call resume() to
 * restart the preview after each result.
 */
package im.lepu.babamu.view.discover

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.zxing.Result
import im.lepu.babamu.util.RxBus
import im.lepu.babamu.view.BaseFragment
import me.dm7.barcodescanner.zxing.ZXingScannerView

class ScanFragment: BaseFragment(), ZXingScannerView.ResultHandler {

    private lateinit var mScannerView: ZXingScannerView

    fun resume() {
        mScannerView.resumeCameraPreview(this)
    }

    override fun onResume() {
        super.onResume()
        mScannerView.setResultHandler(this)
        mScannerView.startCamera()
    }

    override fun onPause() {
        super.onPause()
        mScannerView.stopCamera()           // Stop camera on pause
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is created here, so mScannerView is set before onResume uses it.
        mScannerView = ZXingScannerView(activity)    // Programmatically initialize the scanner view
        return mScannerView
    }

    override fun handleResult(result: Result) {
        RxBus.send(result)
    }
}
