/*
 * Second registration step: shows the phone number passed in arguments, reads the verification
 * code and gates the resend button behind a countdown. The host activity must implement
 * OnRegister2Listener, which onAttach checks. Next-step and resend clicks are forwarded to it. A
 * resend restarts the countdown, which disables the button until onFinish enables it again. The
 * view is built once and cached, and the timer is cancelled in onDetach.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.views.ArrowEditText;

public class Register2Fragment extends BaseFragment implements View.OnClickListener {

    /**
     * Countdown length in milliseconds; with a 1000 ms tick, the button counts down in whole
     * seconds from 90.
     */
    private static final int MAX_TIME = 90000;// 重发验证码倒计时
    private static final String ARG_NUMBER = "number";

    private String mNumber;

    private ArrowEditText mEditText;
    private CountDownTimer mTimer;
    private Button mResendAuthCodeBtn;
    private View mRootView;
    private OnRegister2Listener mListener;


    /**
     * Keeping the number in arguments lets it be restored when the framework recreates the
     * fragment.
     */
    public static Register2Fragment newInstance(String number) {
        Register2Fragment fragment = new Register2Fragment();
        Bundle args = new Bundle();
        args.putString(ARG_NUMBER, number);
        fragment.setArguments(args);
        return fragment;
    }

    public Register2Fragment() {
    }

    @Override
    String classNameString() {
        return "Register2Fragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mNumber = getArguments().getString(ARG_NUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_register2, container, false);

            TextView textNumber = (TextView) mRootView.findViewById(R.id.text_number);
            mEditText = (ArrowEditText) mRootView.findViewById(R.id.edit_auth_code);
            mResendAuthCodeBtn = (Button) mRootView.findViewById(R.id.btn_resend_code);
            // 下一步
            View btnNextStep = mRootView.findViewById(R.id.btn_next_step);
            btnNextStep.setOnClickListener(this);
            // Sets the disabled look right away; startCountDown below sets it again, which is
            // harmless.
            setBtnDisable();

            // 重发验证码
            mResendAuthCodeBtn.setOnClickListener(this);

            mRootView.findViewById(R.id.btn_back).setOnClickListener(this);

            textNumber.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            textNumber.setText(mNumber);

            initEdit();
            // Inside the null check, so the first countdown starts only when the view is first
            // built and not on each recreation.
            startCountDown();
        }
        // Detaches a reused view from its old container before it is returned again.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation, so the code field takes focus each time the step is shown.
        mEditText.focusInput();
    }

    private void initEdit() {
        mEditText.setImage(R.drawable.ic_edit_auth_code);
        mEditText.setHint(R.string.hint_auth_code);
        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    private void startCountDown() {
        setBtnDisable();
        mTimer = new CountDownTimer(MAX_TIME, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 45,500 ms remaining shows 45.
                updateBtnText((int) (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                onTimeEnd();
            }
        };
        mTimer.start();
    }

    private void updateBtnText(int time) {
        String text = getString(R.string.time_to_resend_auth_code, time);
        mResendAuthCodeBtn.setText(text);
    }

    /**
     * When the countdown ends the label changes and the button can be pressed again.
     */
    private void onTimeEnd() {
        mResendAuthCodeBtn.setText(R.string.resend_auth_code);
        setBtnEnable();
    }

    private void setBtnDisable() {
        mResendAuthCodeBtn.setEnabled(false);
        // Disabled look is a bordered background with dark text; setBtnEnable switches to a solid
        // dark background with white text.
        mResendAuthCodeBtn.setBackgroundResource(R.drawable.bg_border);
        mResendAuthCodeBtn.setTextColor(getResources().getColor(R.color.black_80));
    }

    private void setBtnEnable() {
        mResendAuthCodeBtn.setEnabled(true);
        mResendAuthCodeBtn.setBackgroundColor(getResources().getColor(R.color.black_80));
        mResendAuthCodeBtn.setTextColor(getResources().getColor(android.R.color.white));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a clearer message if the host activity does not implement the
            // callback.
            mListener = (OnRegister2Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRegister2Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Stops the timer so onTick and onFinish do not touch views or resources after the
        // fragment has detached.
        if (mTimer != null) mTimer.cancel();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.btn_next_step:
                String code = mEditText.getText();
                // Only checks that the code is non-empty; what happens to the code is up to the
                // listener.
                if (!TextUtils.isEmpty(code)) {
                    if (mListener != null) {
                        mListener.onRegister2NextStep(mNumber, code);
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.auth_code_null, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_resend_code:
                // The countdown restarts only when a listener received the resend request.
                if (mListener != null) {
                    mListener.onRegister2ResendAuthCode(mNumber);
                    startCountDown();
                }
                break;
        }
    }

    public interface OnRegister2Listener {
        void onRegister2NextStep(String number, String authCode);

        void onRegister2ResendAuthCode(String number);
    }

}
