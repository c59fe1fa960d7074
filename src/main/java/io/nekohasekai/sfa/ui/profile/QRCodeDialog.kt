package io.nekohasekai.sfa.ui.profile

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import io.nekohasekai.sfa.databinding.FragmentQrcodeDialogBinding

/** Shows a text, a profile's import link, as a QR code to scan with another device. */
class QRCodeDialog : BottomSheetDialogFragment() {

    companion object {
        private const val ARG_TEXT = "text"
        private const val SIZE = 512

        fun newInstance(text: String) = QRCodeDialog().apply { arguments = Bundle().apply { putString(ARG_TEXT, text) } }

        fun encode(text: String): Bitmap {
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE)
            val pixels = IntArray(SIZE * SIZE) { if (matrix[it % SIZE, it / SIZE]) Color.BLACK else Color.WHITE }
            return Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentQrcodeDialogBinding.inflate(inflater, container, false)
        binding.qrCode.setImageBitmap(encode(requireArguments().getString(ARG_TEXT)!!))
        return binding.root
    }
}
