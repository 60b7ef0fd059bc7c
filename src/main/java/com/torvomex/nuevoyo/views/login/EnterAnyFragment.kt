package com.torvomex.nuevoyo.views.login

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.utils.SharedPreferences
import com.torvomex.nuevoyo.utils.Tools
import com.torvomex.nuevoyo.utils.convertDate2String
import com.torvomex.nuevoyo.utils.convertString2Date
import com.torvomex.nuevoyo.utils.diffDates
import com.torvomex.nuevoyo.utils.makeDialogWithoutTitle
import kotlinx.android.synthetic.main.layout_enter_phone.*
import java.util.Calendar
import java.util.Locale

/**
 * This holds the layout type: 1 for phone, 2 for pin, 3 for card. It reads as 0 when no arguments
 * are set.
 */
private const val ARG_TYPE = "type"

/**
 * This is for showing and handling a phone, pin or card input for the buttons
 * when the user has to decide if it needs to enter a phone number, or a card data
 */
class EnterAnyFragment : Fragment() {
    private var layoutType: Int = 0
    private lateinit var listener: BtnListener
    lateinit var sharedPreferences: SharedPreferences
    var timeUntilFinish: Long? = null
    private var timer: CountDownTimer? = null

    /**
     * @see [Fragment]
     * Recover the type, in order to create the same layout but with different texts and actions
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            layoutType = it.getInt(ARG_TYPE)
        }
    }

    /**
     * @see [Fragment.onCreateView]
     * It always inflates the layout for phone, other types adjust it afterwards
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_enter_phone, container, false)
    }

    /**
     * Initialize of the layout and button listener, and change the type if necessary
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d("EnterAnyFragment", "created type: $layoutType")
        context?.let {
            sharedPreferences = SharedPreferences(it)

            // Only types 2 (pin) and 3 (card) relabel the shared phone layout. Type 1 keeps it as
            // inflated.
            if (layoutType > 1) {
                initializeOtherLayout()
            }

            initializeControls()

            // Resend requests are reported with -1 in place of a layout type.
            resend_tv.setOnClickListener {
                listener.onButtonClicked(-1, et_enter_phone.text.toString())
            }
        }
    }

    /**
     * Add a listener that validates when this should be interactive or not
     */
    private fun initializeControls() {
        et_enter_phone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val neededLength = when (layoutType) {
                    1 -> 9
                    2 -> 3
                    3 -> 10
                    else -> 0
                }
                validateNeedsTimer(neededLength)
                // The click handler is replaced on every text change, so the button does nothing
                // until the text has changed at least once.
                ok_button.setOnClickListener {
                    // Phone and pin submissions need a network check first. Card submissions are
                    // passed on without one.
                    if (layoutType < 3) {
                        if (hasInternetConnection()) {
                            if (layoutType == 1) {
                                sharedPreferences.timerShown = true
                                timeUntilFinish = sharedPreferences.timer
                                // A stored timer of 0 means no countdown is pending, so a fresh
                                // one of 300000 ms (shown as "05:00") starts.
                                if (timeUntilFinish != null && timeUntilFinish == 0L) {
                                    timeUntilFinish = 300000L
                                }
                                startTimer(timeUntilFinish!!)

                                resend_tv.visibility = View.VISIBLE
                            }
                            listener.onButtonClicked(layoutType, et_enter_phone.text.toString())
                        }
                    } else {
                        listener.onButtonClicked(layoutType, et_enter_phone.text.toString())
                    }
                }
            }
        })
    }

    /**
     * Make sure the user has Internet connection, show alert if it doesn't
     * @return true if connected, false if no
     */
    private fun hasInternetConnection(): Boolean {
        return if (Tools.connectedToNetwork()) {
            true
        } else {
            makeDialogWithoutTitle(requireContext(), getString(R.string.alert_error_message_no_internet), false)
            false
        }
    }

    /**
     * Changes all text related to the layout, especially for handling pin or card
     */
    private fun initializeOtherLayout() {
        var imageResource = 0
        var hintResource = 0
        // The pin is limited to 4 characters and the card number to 25. Phone input has no length
        // filter set here.
        var maxNumber = 4

        if (layoutType == 2) {
            instructions_tv.text = getString(R.string.enter_pin_instructions)
            imageResource = R.drawable.ic_pin
            hintResource = R.string.enter_pin
        } else {
            instructions_tv.visibility = View.INVISIBLE
            maxNumber = 25
            imageResource = R.drawable.ic_card
            hintResource = R.string.card_number
        }

        val fArray = arrayOfNulls<InputFilter>(1)
        fArray[0] = InputFilter.LengthFilter(maxNumber)
        et_enter_phone.filters = fArray

        nuevoyo_text_image.setImageResource(imageResource)
        et_enter_phone.setHint(hintResource)
        ok_button.text = getString(R.string.validate)
    }

    /**
     * Validate that the button should be enabled, if the type is phone it has to check if the timer was shown
     * @param neededLength the text of the edit text must be longer than this to enable the button
     */
    private fun validateNeedsTimer(neededLength: Int) {
        if (layoutType == 1) {
            if (sharedPreferences.isTimerShown && sharedPreferences.timeDate != "") {
                val currentTime = Calendar.getInstance().time
                convertString2Date(sharedPreferences.timeDate)?.let {
                    // This resumes a countdown that was saved in onPause, subtracting the time
                    // elapsed since then. For example, with 300000 saved and 120000 elapsed, it
                    // restarts with 180000. The return leaves the button disabled while the timer
                    // runs.
                    if (sharedPreferences.timer != 0L) {
                        val diff = diffDates(currentTime, it)
                        if (diff != null && diff < sharedPreferences.timer) {
                            startTimer(sharedPreferences.timer - diff)
                            return
                        }
                        // The saved countdown has run out, so the next send starts a full one.
                        sharedPreferences.timer = 0L
                    }
                }
            }
        }
        // The length must be strictly greater than neededLength. Type 1 needs at least 10
        // characters. Type 2 needs exactly 4, because the filter caps it at 4. Type 3 needs 11 to
        // 25.
        ok_button.isEnabled = et_enter_phone.text.length > neededLength
    }

    /**
     * Start a countdown timer to show minutes until user can send another message
     * @param timeUntil for how long
     */
    private fun startTimer(timeUntil: Long) {
        resend_tv.visibility = View.VISIBLE
        // A running countdown gives way to the new one.
        timer?.cancel()
        timer = object : CountDownTimer(timeUntil, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // The timer can outlive the view, and the synthetic lookup returns null once the
                // view is gone.
                if (ok_button != null) {
                    // The first value is whole minutes and the second is leftover seconds. For
                    // example, 125000 ms gives 2 and 5, shown as "02:05".
                    val seconds = (millisUntilFinished / 1000 / 60).toInt()
                    val minutes = (millisUntilFinished / 1000 % 60).toInt()
                    ok_button.text = String.format(Locale.getDefault(), "%02d:%02d", seconds, minutes)
                    ok_button.isEnabled = false
                    timeUntilFinish = millisUntilFinished
                }
            }

            override fun onFinish() {
                if (ok_button != null) {
                    resend_tv.visibility = View.INVISIBLE
                    ok_button.text = resources.getString(R.string.ok)
                    ok_button.isEnabled = true
                    timeUntilFinish = 0L
                    // Storing 0 stops validateNeedsTimer from resuming a finished countdown.
                    sharedPreferences.timer = timeUntilFinish!!
                }
            }
        }
        timer!!.start()
    }

    /**
     * Register the timer, in case of leaving and coming back
     */
    override fun onPause() {
        super.onPause()
        // This saves the remaining time and a timestamp, so the countdown can continue with the
        // elapsed time taken off when the fragment returns.
        if (layoutType == 1 && timeUntilFinish != null) {
            val currentDate = Calendar.getInstance()
            val timeString = convertDate2String(currentDate.time, true)

            sharedPreferences.timeDate = timeString ?: ""
            sharedPreferences.timer = timeUntilFinish!!
            if (timeUntilFinish == null || timeUntilFinish != 0L) {
                sharedPreferences.timerShown = true
            } else {
                sharedPreferences.timerShown = false
            }
        }
    }

    /**
     * The countdown ends with the view; onPause saved what was left, for the next view to resume.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        timer?.cancel()
    }

    /**
     * Set the listener for the button
     */
    fun setOnBtnListener(callback: EnterAnyFragment.BtnListener) {
        listener = callback
    }

    /**
     * @see Fragment.onAttach
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement BtnListener, or attaching fails. setOnBtnListener can replace
        // the listener afterwards.
        listener = if (context is BtnListener) {
            context
        } else {
            throw ClassCastException("$context must implement OptionListener.")

        }
    }

    /**
     * For listening to the button action
     */
    interface BtnListener {
        fun onButtonClicked(layoutType: Int, inputString: String)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of this fragment using the provided parameters.
         *
         * @param type layout type of the fragment
         * @return A new instance of fragment EnterAnyFragment.
         */
        fun newInstance(type: Int): EnterAnyFragment {
            val fragment = EnterAnyFragment()
            val args = Bundle()
            args.putInt(ARG_TYPE, type)
            fragment.arguments = args
            return fragment
        }
    }
}
