package io.nekohasekai.sfa.ui.profile

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Decodes QR codes in the camera's frames through zxing, from the luminance (Y) plane; a frame
 * without a code is passed over, any other decoding failure is reported.
 */
class QRCodeAnalyzer(
    private val onSuccess: (Result) -> Any?,
    private val onFailure: (Exception) -> Any?,
) : ImageAnalysis.Analyzer {

    private val reader = QRCodeReader()
    private val hints = mapOf(DecodeHintType.TRY_HARDER to true)

    override fun analyze(image: ImageProxy) {
        try {
            val plane = image.planes[0]
            val buffer = plane.buffer
            val data = ByteArray(buffer.remaining()).also { buffer.get(it) }
            val source = PlanarYUVLuminanceSource(data, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
            onSuccess(reader.decode(BinaryBitmap(HybridBinarizer(source)), hints))
        } catch (e: NotFoundException) {
            // No code in this frame.
        } catch (e: Exception) {
            onFailure(e)
        } finally {
            reader.reset()
            image.close()
        }
    }
}
