/*
 * Runs a four-digit pass-code pad in three modes, chosen by the action argument: checking the
 * stored code to unlock, checking it to turn the lock off, and setting a new code. onCreate maps
 * the action, and whether a code is already saved, to a starting state. Each digit button feeds
 * addPinDigit, which builds a string after the fourth digit and calls checkPin. A code being
 * verified is checked at once. The setting steps run in ProcessPinRunnable after a 300 ms delay,
 * moving from confirming the old code to entering and retyping the new one. Results go to the
 * shared preferences, MainActivity's lockState and the optional PassCodeListener.
 */
package com.calvetix.callrecorder.Fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetix.R;
import com.calvetix.callrecorder.MainActivity;
import com.calvetix.callrecorder.utils.IntentUtils;
import com.calvetix.callrecorder.view.ToastHelper;

public class PassCodeFragment extends BaseFragment {
    /**
     * The state codes are only compared with each other, in a switch or with ==.
     */
    public static final int STATE_CONFIRM_OLD = 88;
    public static final int STATE_ENTER_NEW = 89;
    public static final int STATE_RETYPE = 96;
    public static final int STATE_VERIFY = 97;
    public static final String ACTION_SET_PASSWORD = "action_set_password";
    public static final String ACTION_ENTER_PASSWORD = "action_enter_password";
    public static final String ACTION_DISABLE_PASS = "action_disable_pass";
    /**
     * Index i holds the button for digit i, so the index is the digit passed to addPinDigit.
     */
    private Button[] digitButtons = new Button[10];
    private Toolbar toolbar;
    private String passAction;
    private ImageView[] pinCircles = new ImageView[4];
    /**
     * Holds the digits of the current attempt. Only the first pinCount entries are current; older
     * ones are overwritten as new digits arrive.
     */
    private int[] pinDigits = new int[4];
    /**
     * enteredPin holds the first or only code typed, and retypedPin holds the confirmation typed
     * in STATE_RETYPE. Both are rebuilt from pinDigits when the fourth digit lands.
     */
    private String enteredPin = "";
    private String retypedPin = "";
    /**
     * Read once in onCreate; a null or empty value means no code has been set yet.
     */
    private String savedPassword;
    private SharedPreferences preferences;
    private PassCodeListener listener;
    private int pinCount = 0;
    /**
     * This default stays for any action other than the three handled in onCreate.
     */
    private int state = STATE_ENTER_NEW;
    private TextView titleView;
    private Vibrator vibrator;

    public static PassCodeFragment newInstance(String action, PassCodeListener listener) {
        Bundle args = new Bundle();
        args.putString("extra_pass_action", action);
        PassCodeFragment fragment = new PassCodeFragment();
        fragment.setArguments(args);
        // The listener lives only in a field, not in the arguments, so a fragment the framework
        // recreates from its arguments has none; every use checks for null.
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = IntentUtils.getDefaultPreferences(getActivity());
        savedPassword = preferences.getString("password", null);
        passAction = getArguments().getString("extra_pass_action");

        // Both verify actions start in STATE_VERIFY. Setting a code starts by confirming the
        // current one when one is saved; an empty saved value goes straight to STATE_ENTER_NEW.
        if (ACTION_ENTER_PASSWORD.equals(passAction)) {
            state = STATE_VERIFY;
        }  else if (passAction.equals(ACTION_DISABLE_PASS)) {
            state = STATE_VERIFY;
        }
        if (ACTION_SET_PASSWORD.equals(passAction)) {
            if (TextUtils.isEmpty(savedPassword)) {
                state = STATE_ENTER_NEW;
            } else {
                state = STATE_CONFIRM_OLD;
            }
        }

        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pass_code, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view);
        setupViews(view);
    }

    private void setupToolbar(View rootView) {
        toolbar = rootView.findViewById(R.id.toolbar);
        // The unlock screen has no toolbar and so no back arrow. The other actions get a title and
        // a back arrow that leads to finishFragment.
        if (passAction.equals(ACTION_ENTER_PASSWORD)) {
            toolbar.setVisibility(View.GONE);
        } else {
            if (passAction.equals(ACTION_SET_PASSWORD)) {
                toolbar.setTitle(R.string.title_set_password);
            } else if (passAction.equals(ACTION_DISABLE_PASS)) {
                toolbar.setTitle(R.string.title_disable_app_lock);
            }
            toolbar.setNavigationIcon(R.drawable.ic_back);
            toolbar.setNavigationOnClickListener(new NavigationClickListener());
        }
    }

    private void setupViews(View rootView) {
        titleView = rootView.findViewById(R.id.text_title);
        // Only the starting states need a title here; STATE_RETYPE is reached later, and
        // ProcessPinRunnable sets its title.
        switch (state) {
            case STATE_ENTER_NEW: {
                titleView.setText(R.string.enter_new_password);
                break;
            }
            case STATE_CONFIRM_OLD: {
                titleView.setText(R.string.enter_current_password);
                break;
            }
            case STATE_VERIFY: {
                titleView.setText(R.string.title_enter_password);
                break;
            }
        }

        digitButtons[0] = rootView.findViewById(R.id.btn_0);
        digitButtons[1] = rootView.findViewById(R.id.btn_1);
        digitButtons[2] = rootView.findViewById(R.id.btn_2);
        digitButtons[3] = rootView.findViewById(R.id.btn_3);
        digitButtons[4] = rootView.findViewById(R.id.btn_4);
        digitButtons[5] = rootView.findViewById(R.id.btn_5);
        digitButtons[6] = rootView.findViewById(R.id.btn_6);
        digitButtons[7] = rootView.findViewById(R.id.btn_7);
        digitButtons[8] = rootView.findViewById(R.id.btn_8);
        digitButtons[9] = rootView.findViewById(R.id.btn_9);

        pinCircles[0] = rootView.findViewById(R.id.image_circle_1);
        pinCircles[1] = rootView.findViewById(R.id.image_circle_2);
        pinCircles[2] = rootView.findViewById(R.id.image_circle_3);
        pinCircles[3] = rootView.findViewById(R.id.image_circle_4);

        // The first matching state set wins, so the empty set, which matches anything, must come
        // last. The result is dark gray while pressed and white otherwise.
        int states[][] = {{android.R.attr.state_pressed}, {}};
        int colors[] = {Color.DKGRAY, Color.WHITE};
        ColorStateList colorList = new ColorStateList(states, colors);
        TextView deleteBtn = rootView.findViewById(R.id.btn_del);
        deleteBtn.setTextColor(colorList);

        int i = 0;
        while (i < 10) {
            // A fresh final copy is made on each pass, so each listener captures its own digit
            // rather than the changing loop counter.
            final int index = i;
            digitButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPinDigit(index);
                }
            });
            i++;
        }

        deleteBtn.setOnClickListener(new DeleteDigitClickListener());
    }

    private void addPinDigit(int digit) {
        // Presses after the fourth digit are ignored until pinCount is reset. On the fourth digit,
        // the string for the current state is cleared and rebuilt by appending each int: digits 1,
        // 0, 2, 9 give "1029".
        if (pinCount < pinCircles.length) {
            pinCircles[pinCount].setImageResource(R.drawable.circle);
            pinDigits[pinCount] = digit;
            pinCount++;
            if (pinCount == 4) {
                if (state != STATE_RETYPE) {
                    enteredPin = "";
                } else {
                    retypedPin = "";
                }

                for (int pin : pinDigits) {
                    if (state == STATE_RETYPE) {
                        retypedPin += pin;
                    } else {
                        enteredPin += pin;
                    }
                }

                checkPin();
            }
        }
    }

    private void checkPin() {
        // In STATE_VERIFY the code is checked at once. Every other state hands off to
        // ProcessPinRunnable after 300 ms, so the fourth filled circle stays visible before the
        // circles are emptied. Meanwhile pinCount stays at 4, so further digit presses are
        // ignored.
        if (state != STATE_VERIFY) {
            new Handler().postDelayed(new ProcessPinRunnable(), 300);
        } else {
            if (!enteredPin.equals(savedPassword)) {
                // A wrong code empties the circles after the same delay and shows a toast with a
                // 300 ms vibration. The state stays STATE_VERIFY for another try.
                new Handler().postDelayed(new ResetPinRunnable(), 300);
                ToastHelper.show(getActivity(), getString(R.string.msg_password_wrong), Toast.LENGTH_SHORT);
                vibrator.vibrate(300);
            } else {
                if (ACTION_ENTER_PASSWORD.equals(passAction)) {
                    // A correct unlock sets the shared lock state and hands control to the host,
                    // which must be a MainActivity for the cast to hold. The circles are not reset
                    // on this path.
                    MainActivity.lockState = MainActivity.STATE_SPLASH;

                    ((MainActivity) getActivity()).onPasswordEntered();

                } else if (ACTION_DISABLE_PASS.equals(passAction)) {
                    // Turning the lock off clears the enable flag and removes the stored code,
                    // then notifies the listener and returns to the previous screen.
                    MainActivity.lockState = MainActivity.STATE_NO_LOCK;
                    preferences.edit().putBoolean("enable_app_lock", false).apply();
                    preferences.edit().putString("password", null).apply();
                    ToastHelper.show(getActivity(), getString(R.string.msg_disable_app_lock), Toast.LENGTH_SHORT);
                    if (listener != null) {
                        listener.onPasswordDisabled();
                    }
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        }

    }

    @Override
    public void finishFragment() {
        // On the unlock screen, back closes the whole host activity instead of stepping back
        // through fragments.
        if (ACTION_ENTER_PASSWORD.equals(passAction)) {
            getActivity().finish();
        } else {
            super.finishFragment();
        }
    }

    class ProcessPinRunnable implements Runnable {
        @Override
        public void run() {
            // Advances the setting flow. ENTER_NEW always moves to RETYPE. RETYPE either saves the
            // code or, on a mismatch, starts the new code over. CONFIRM_OLD moves on only when the
            // saved code matches, and otherwise stays for another try.
            switch (state) {
                case STATE_ENTER_NEW:
                    state = STATE_RETYPE;
                    titleView.setText(R.string.retype_password);
                    break;
                case STATE_RETYPE:
                    if (!enteredPin.equals(retypedPin)) {
                        ToastHelper.show(getActivity(), getString(R.string.msg_retype_pass_not_match), Toast.LENGTH_SHORT);
                        state = STATE_ENTER_NEW;
                        titleView.setText(R.string.enter_new_password);
                        vibrator.vibrate(300);
                    } else {
                        if (listener != null) {
                            listener.onPasswordSet();
                        }
                        ToastHelper.show(getActivity(), getString(R.string.msg_set_password_success), Toast.LENGTH_SHORT);
                        // On a match, the lock state is set, the retyped code is stored, the lock
                        // is enabled and the screen closes. The listener has already been told
                        // before these writes.
                        MainActivity.lockState = MainActivity.STATE_SPLASH;
                        preferences.edit().putString("password", retypedPin).apply();
                        preferences.edit().putBoolean("enable_app_lock", true).apply();
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                    break;
                case STATE_CONFIRM_OLD:
                    if (!enteredPin.equals(savedPassword)) {
                        ToastHelper.show(getActivity(), getString(R.string.msg_password_wrong), Toast.LENGTH_SHORT);
                        vibrator.vibrate(300);
                    } else {
                        state = STATE_ENTER_NEW;
                        titleView.setText(R.string.enter_new_password);
                    }
                    break;
            }
            // This reset runs for every state, so each attempt starts from four empty circles.
            for (int i = 0; i < pinCircles.length; i++) {
                pinCircles[i].setImageResource(R.drawable.border_circle);
            }
            pinCount = 0;
        }
    }

    class ResetPinRunnable implements Runnable {
        @Override
        public void run() {
            for (int i = 0; i < pinCircles.length; i++) {
                pinCircles[i].setImageResource(R.drawable.border_circle);
            }
            pinCount = 0;
        }
    }

    class DeleteDigitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Only the circle and the count go back; the digit left in pinDigits is overwritten by
            // the next press.
            if (pinCount > 0) {
                pinCircles[pinCount - 1].setImageResource(R.drawable.border_circle);
                pinCount--;
            }
        }
    }

    class NavigationClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finishFragment();
        }
    }

    public interface PassCodeListener {
        void onPasswordSet();

        void onPasswordDisabled();
    }


}
