package im.lepu.babamu.event

import com.google.zxing.Result

//二维码识别的事件
data class QRCodeParseEvent(val result: Result?)
