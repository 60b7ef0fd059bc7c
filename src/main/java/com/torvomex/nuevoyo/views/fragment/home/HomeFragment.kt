/*
 * Shows a tappable card that flips between a front and a back face, and draws a stored card code
 * as an EAN-13 barcode on the back. onCreateView captures the card views; onActivityCreated then
 * loads the animators, sets camera distance, wires the click handlers and draws the barcode.
 * mShowingBack is the shared flag that decides which face each flip animates out and which it
 * animates in, and onResume uses it to return the card to its front. A wallet button forwards its
 * clicks to a WalletListener, which onAttach looks up on the parent fragment or the host activity.
 */
package com.torvomex.nuevoyo.views.fragment.home

import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.utils.SharedPreferences

class HomeFragment : Fragment() {

    /**
     * Implemented by the parent fragment or the host activity; onAttach finds the implementer and
     * the wallet button calls it.
     */
    interface WalletListener {
        fun onWalletClicked()
    }

    private lateinit var fragManager: FragmentManager
    private lateinit var mContext: Context
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var listener: WalletListener


    private lateinit var mSetRightOut: AnimatorSet
    private lateinit var mSetLeftIn: AnimatorSet
    /**
     * True while the back face is shown; each flip reads it to choose the animator targets, then
     * sets the opposite value.
     */
    private var mShowingBack: Boolean = false

    private lateinit var mCardFrontLayout: View
    private lateinit var mCardBackLayout: View
    private lateinit var mCardLayout: View
    private lateinit var mImageCodeLayout: View

    private lateinit var mSetGrow: Animation

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_home, container, false)
        mCardBackLayout = view.findViewById<FrameLayout>(R.id.card_back)
        mCardFrontLayout = view.findViewById<FrameLayout>(R.id.card_front)
        mCardLayout = view.findViewById<FrameLayout>(R.id.card_container)
        mImageCodeLayout = view.findViewById<LinearLayout>(R.id.image_code_container)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d("HomeFragment", "created")

        // Setup runs only when a context is present. The order matters: the animators and
        // preferences must exist before the click handlers can fire and before generateCodeImage
        // reads the stored code.
        if (context != null) {
            mContext = requireContext()
            fragManager = childFragmentManager

            sharedPreferences = SharedPreferences(mContext)
            // The barcode container starts hidden and is shown only while the back face is up.
            mImageCodeLayout.visibility = View.INVISIBLE

            loadAnimations()
            changeCameraDistance()
            setCardClick()
            generateCodeImage()
            onWalletClick()
        }
    }

    override fun onResume() {
        // Flipping before super.onResume means a resumed fragment shows the front face with the
        // barcode hidden.
        shouldFlipToFront()
        super.onResume()
    }

    private fun onWalletClick() {
        view!!.findViewById<ImageView>(R.id.wallet_btn).setOnClickListener {
            listener.onWalletClicked()
        }
    }

    private fun loadAnimations() {
        mSetRightOut = AnimatorInflater.loadAnimator(mContext, R.animator.card_flip_out) as AnimatorSet
        mSetLeftIn = AnimatorInflater.loadAnimator(mContext, R.animator.card_flip_in) as AnimatorSet
        mSetGrow = AnimationUtils.loadAnimation(mContext, R.anim.grow_shrink)
    }

    private fun changeCameraDistance() {
        // The distance scales with screen density, so a density of 2.0 gives 16000. A larger
        // camera distance flattens the perspective of the rotation.
        val scale = resources.displayMetrics.density * 8000
        mCardFrontLayout.cameraDistance = scale
        mCardBackLayout.cameraDistance = scale
        Log.d("scale", scale.toString())
    }

    private fun setCardClick() {
        mCardLayout.setOnClickListener {
            Log.d("enter", "mCardLayout onclick")
            if (mShowingBack) {
                flipToFront()
            } else {
                // The front face animates out and the back face animates in. The back is made
                // visible before its animator starts, so it can be seen as it rotates in.
                mSetRightOut.setTarget(mCardFrontLayout)
                mCardBackLayout.visibility = View.VISIBLE
                mSetLeftIn.setTarget(mCardBackLayout)
                mSetRightOut.start()
                mSetLeftIn.start()
                mShowingBack = true
                // The grow-shrink animation plays on the barcode container as it appears.
                mImageCodeLayout.startAnimation(mSetGrow)
                mImageCodeLayout.visibility = View.VISIBLE
            }
        }
        // Tapping the barcode itself also returns the card to its front.
        mImageCodeLayout.setOnClickListener {
            flipToFront()
        }
    }

    /**
     * Public so callers can reset the card; it does nothing when the front is already showing.
     */
    fun shouldFlipToFront() {
        if (mShowingBack) {
            flipToFront()
        }
    }

    /**
     * The same two animator sets are reused with their targets swapped. The back view's visibility
     * is left to the animator, and only the barcode container is hidden here.
     */
    private fun flipToFront() {
        mSetRightOut.setTarget(mCardBackLayout)
        mSetLeftIn.setTarget(mCardFrontLayout)
        mSetRightOut.start()
        mSetLeftIn.start()
        mShowingBack = false
        mImageCodeLayout.visibility = View.INVISIBLE
    }

    private fun generateCodeImage() {
        //Get code content
        if (sharedPreferences.cardCode == "") {
            //Meaning no code has been set yet
            val code = "6601001801302"
            sharedPreferences.cardCode = code
        }
        val codeContent = sharedPreferences.cardCode
        //Convert content to barcode bitmap
        val width = 200
        val height = 100
        Log.d("width", "" + width + " height: " + height)
        //Set bitmap on view
        view!!.findViewById<ImageView>(R.id.image_code)
            .setImageBitmap(encodeAsBitmap(codeContent, BarcodeFormat.EAN_13, width, height))
        view!!.findViewById<TextView>(R.id.code_text).setText(codeContent)
    }

    /**
     * MultiFormatWriter chooses the writer for the given format. If it throws
     * IllegalArgumentException, the method returns null and setImageBitmap then clears the image.
     */
    private fun encodeAsBitmap(contents: String, format: BarcodeFormat, img_width: Int, img_height: Int): Bitmap? {
        val hints = HashMap<EncodeHintType, Any>()
        hints[EncodeHintType.CHARACTER_SET] = "UTF-8"

        val writer = MultiFormatWriter()
        var result: BitMatrix
        try {
            result = writer.encode(contents, format, img_width, img_height, hints)
        } catch (iae: IllegalArgumentException) {
            // Unsupported format
            return null
        }

        val w = result.width
        val h = result.height
        // Pixels are stored row by row, so pixel (x, y) lands at index y*w + x. With w = 200,
        // pixel (5, 2) goes to index 405.
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            val offset = y * w
            for (x in 0 until w) {
                pixels[offset + x] = if (result[x, y]) Color.BLACK else Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // The stride is w, which matches the row-by-row layout of the pixels array.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        return bitmap
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If neither the parent fragment nor the activity implements the interface, listener stays
        // unassigned.
        if (getInterface(HomeFragment.WalletListener::class.java, this) != null) {
            listener = getInterface(HomeFragment.WalletListener::class.java, this)!!
        }
    }

    /**
     * The parent fragment is checked first, so an implementing parent fragment takes priority over
     * the activity.
     */
    private fun <T> getInterface(interfaceClass: Class<T>, thisFragment: Fragment): T? {
        var fragment: Fragment? = thisFragment.parentFragment
        if (fragment != null && interfaceClass.isAssignableFrom(fragment.javaClass)) {
            Log.d("getInterface", "enter fragment")
            return interfaceClass.cast(fragment)
        }
        val activity = thisFragment.activity
        if (activity != null && interfaceClass.isAssignableFrom(activity.javaClass)) {
            Log.d("getInterface", "enter activity")
            return interfaceClass.cast(activity)
        }
        return null
    }


}
