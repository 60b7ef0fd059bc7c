/*
 * Stand-in for the barcode reader library's capture fragment, which no registry serves and which
 * drives the camera. It shows a plain placeholder where the camera preview would be. Reading a
 * code is the device's part: whoever plays the camera hands a Barcode to the host activity's
 * BarcodeScanningListener.
 */
package devliving.online.mvbarcodereader

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.vision.barcode.Barcode

class BarcodeCaptureFragment : Fragment() {

    interface BarcodeScanningListener {
        fun onBarcodeScanned(barcode: Barcode?)
        fun onBarcodesScanned(barcodes: List<Barcode>?)
        fun onBarcodeScanningFailed(reason: String?)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { setBackgroundColor(Color.DKGRAY) }

    companion object {
        /** formats are the Barcode format constants to read. */
        fun instantiate(args: Bundle?, formats: IntArray): BarcodeCaptureFragment =
            BarcodeCaptureFragment().apply {
                arguments = (args ?: Bundle()).apply { putIntArray("formats", formats) }
            }
    }
}
