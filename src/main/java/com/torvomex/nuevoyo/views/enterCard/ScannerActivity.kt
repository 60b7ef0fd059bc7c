/*
 * Shows a barcode capture fragment limited to EAN-13 and returns the first decoded value to the
 * caller. The value is saved in shared preferences as the card code, and the screen finishes with
 * RESULT_OK, or with RESULT_CANCELED when nothing was decoded. The result Intent carries no
 * extras, so callers must read the code from preferences. TYPE_MAP gives readable names for
 * barcode format constants.
 */
package com.torvomex.nuevoyo.views.enterCard

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.vision.barcode.Barcode
import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.utils.SharedPreferences

import devliving.online.mvbarcodereader.BarcodeCaptureFragment

class ScannerActivity: AppCompatActivity(), BarcodeCaptureFragment.BarcodeScanningListener {

    /**
     * Filled in onCreate, before any scan callback can read it through getBarcodeFormatName.
     */
    private var TYPE_MAP = HashMap<Int, String> ()
    private lateinit var sharedPreferences : SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_scanner)
        sharedPreferences = SharedPreferences(this)
        TYPE_MAP.put(Barcode.ALL_FORMATS, "All Formats")
        TYPE_MAP.put(Barcode.AZTEC, "Aztec")
        TYPE_MAP.put(Barcode.CALENDAR_EVENT, "Calendar Event")
        TYPE_MAP.put(Barcode.CODABAR, "Codabar")
        TYPE_MAP.put(Barcode.CODE_39, "Code 39")
        TYPE_MAP.put(Barcode.CODE_93, "Code 93")
        TYPE_MAP.put(Barcode.CODE_128, "Code 128")
        TYPE_MAP.put(Barcode.CONTACT_INFO, "Contact Info")
        TYPE_MAP.put(Barcode.DATA_MATRIX, "Data Matrix")
        TYPE_MAP.put(Barcode.DRIVER_LICENSE, "Drivers License")
        TYPE_MAP.put(Barcode.EAN_8, "EAN 8")
        TYPE_MAP.put(Barcode.EAN_13, "EAN 13")
        TYPE_MAP.put(Barcode.EMAIL, "Email")
        TYPE_MAP.put(Barcode.GEO, "Geo")
        TYPE_MAP.put(Barcode.ISBN, "ISBN")
        TYPE_MAP.put(Barcode.ITF, "ITF")
        TYPE_MAP.put(Barcode.PDF417, "PDF 417")
        TYPE_MAP.put(Barcode.PHONE, "Phone")
        TYPE_MAP.put(Barcode.QR_CODE, "QR Code")
        TYPE_MAP.put(Barcode.PRODUCT, "Product")
        TYPE_MAP.put(Barcode.SMS, "SMS")
        TYPE_MAP.put(Barcode.UPC_A, "UPC A")
        TYPE_MAP.put(Barcode.UPC_E, "UPC E")
        TYPE_MAP.put(Barcode.TEXT, "Text")
        TYPE_MAP.put(Barcode.URL, "URL")
        // A recreated screen gets its scanner back from the saved state.
        if (savedInstanceState == null)
            addFragment()
        findViewById<ImageView>(R.id.close_btn).setOnClickListener {
            finish()
        }

    }

    private fun addFragment() {
        // The format array holds only EAN_13, so only that symbology is requested from the capture
        // fragment.
        val fragment = BarcodeCaptureFragment.instantiate(null, intArrayOf(Barcode.EAN_13))
        supportFragmentManager.beginTransaction()
            .add(R.id.container, fragment)
            .commit()
    }

    /**
     * Returns the name stored for format in onCreate.
     */
    private fun getBarcodeFormatName(format: Int): String {
        val name = TYPE_MAP[format]
        return name!!
    }

    /**
     * A null barcode leaves any earlier stored code untouched; callers read it only after
     * RESULT_OK.
     */
    private fun callbackActivity(result : Int, barcode: String?) {
        val returnIntent = Intent()

        if(barcode !=null)
            sharedPreferences.cardCode = barcode

        setResult(result,returnIntent)
        finish()
    }

    /**
     * With several barcodes, each is logged but only the first raw value is returned; a null or
     * empty list cancels.
     */
    override fun onBarcodesScanned(barcodes: List<Barcode>?) {
        Log.d("->","onBarcodesScanned")
        if (barcodes != null && !barcodes.isEmpty()) {
            for (barcode in barcodes) {
                Log.d("BARCODE-SCANNER","got barcodes")
                val s = "Type: "+getBarcodeFormatName(barcode.format)+"\nData: "+barcode.rawValue+"\n\n"
                Log.d("barcode.rawValue", barcode.rawValue)
            }
            callbackActivity(Activity.RESULT_OK,barcodes.get(0).rawValue)

        } else {
            Log.d("BARCODE-SCANNER","got NULL barcodes")

            callbackActivity(Activity.RESULT_CANCELED, null)

        }
    }

    /**
     * Failure only logs; the screen stays open for another attempt.
     */
    override fun onBarcodeScanningFailed(reason: String?) {

        Log.d("->","onBarcodeScanningFailed, reason: "+reason);
    }

    /**
     * finish() does not stop execution, so the log after callbackActivity still runs.
     */
    override fun onBarcodeScanned(barcode: Barcode?) {
        Log.d("->","onBarcodeScanned");

        if (barcode != null) {
            Log.d("BARCODE-SCANNER","got barcode")

            val s = "Type: "+getBarcodeFormatName(barcode.format)+"valueFormat: "+getBarcodeFormatName(barcode.valueFormat)+"\nData: "+barcode.rawValue+"\n\n"

            callbackActivity(Activity.RESULT_OK, barcode.rawValue)


            Log.d("barcode.rawValue", barcode.rawValue)

        } else {
            Log.d("BARCODE-SCANNER","got NULL")
            callbackActivity(Activity.RESULT_CANCELED, null)


        }
    }

}
