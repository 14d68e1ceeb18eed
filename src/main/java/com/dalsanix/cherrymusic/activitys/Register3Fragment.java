/*
 * Final registration step: asks for a password twice, checks it, then passes the number, auth code
 * and password from its arguments to the host's OnRegister3Listener. When the host is a
 * RegisterActivity, its type decides the button label. Type 0 shows sign-in. Any other type shows
 * OK and hides the register info text. The view is built once and cached across onCreateView
 * calls.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.views.ArrowEditText;

public class Register3Fragment extends BaseFragment implements View.OnClickListener {
	
    private static final String ARG_NUMBER = "number";
    private static final String ARG_AUTH_CODE = "auth_code";

    private String mNumber;
    private String mAuthCode;

    private ArrowEditText mEditPassword;
    private ArrowEditText mEditConfirm;
    private View mRootView;
    private OnRegister3Listener mListener;

    /**
     * Number and code from the earlier steps travel in the arguments and are restored in onCreate.
     */
    public static Register3Fragment newInstance(String number, String auth_code) {
        Register3Fragment fragment = new Register3Fragment();
        Bundle args = new Bundle();
        args.putString(ARG_NUMBER, number);
        args.putString(ARG_AUTH_CODE, auth_code);
        fragment.setArguments(args);
        return fragment;
    }

    public Register3Fragment() {
    }

    @Override
    String classNameString() {
        return "Register3Fragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mNumber = getArguments().getString(ARG_NUMBER);
            mAuthCode = getArguments().getString(ARG_AUTH_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_register3, container, false);

            mEditPassword = (ArrowEditText) mRootView.findViewById(R.id.edit_text1);
            mEditConfirm = (ArrowEditText) mRootView.findViewById(R.id.edit_text2);
            initEdit();

            Button btnSignIn = (Button) mRootView.findViewById(R.id.btn_sign_in);
            btnSignIn.setOnClickListener(this);
            mRootView.findViewById(R.id.btn_back).setOnClickListener(this);
            // If the host is not a RegisterActivity, the button keeps the label from the layout.
            if (getActivity() instanceof RegisterActivity) {
                int type = ((RegisterActivity) getActivity()).getType();
                if (type == 0) {
                    btnSignIn.setText(R.string.sign_in);
                } else {
                    btnSignIn.setText(R.string.ok);
                    mRootView.findViewById(R.id.text_register_info).setVisibility(View.INVISIBLE);
                }
            }
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEditPassword.focusInput();
    }

    private void initEdit() {
        mEditPassword.setImage(R.drawable.ic_edit_password);
        mEditConfirm.setImage(R.drawable.ic_edit_password);

        mEditPassword.setHint(R.string.hint_setup_password);
        mEditConfirm.setHint(R.string.hint_confirm_password);

        // Password variation masks both fields' input.
        mEditPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mEditConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast if the host activity does not implement the sign-up callback.
            mListener = (OnRegister3Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnRegister3Listener");
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a click arriving after detach is not forwarded.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.btn_sign_in:
                onSignUpClick();
                break;
        }
    }

    private void onSignUpClick() {
        // Validation failures show their own toast and focus, so this just stops.
        if (!checkInputPassword()) {
            return;
        }

        // 回调接口
        if (mListener != null) {
            // Sends the first field's text, which checkInputPassword has just accepted.
            mListener.onRegister3SignUp(mNumber, mAuthCode, mEditPassword.getText());
        }
    }

    /**
     * Checks in order: password present, then confirmation present and equal, then length at least
     * 6. "abcdef" vs "abcdeg" fails the match check first; "abc" twice passes both and fails the
     * length check, which reuses the setup hint as its message.
     */
    private boolean checkInputPassword() {
        String pwd = mEditPassword.getText();
        if (TextUtils.isEmpty(pwd)) {
            mEditPassword.requestFocus();
            Toast.makeText(getActivity(), R.string.input_password, Toast.LENGTH_SHORT).show();
            return false;
        }
        String confirm = mEditConfirm.getText();
        if (TextUtils.isEmpty(confirm) || !pwd.equals(confirm)) {
            mEditConfirm.requestFocus();
            Toast.makeText(getActivity(), R.string.confirm_password_no_right, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (pwd.length() < 6) {
            mEditPassword.requestFocus();
            Toast.makeText(getActivity(), R.string.hint_setup_password, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public interface OnRegister3Listener {
        void onRegister3SignUp(String number, String authCode, String password);
    }
}
