/*
 * Collects one line of text for the caller: send returns the trimmed text when anything is left,
 * and close returns nothing.
 */
package com.dalsanix.cherrymusic.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dalsanix.cherrymusic.R;

/**
 * Text input screen started for a result: RESULT_OK carries the text as the String extra
 * "input"; closing gives RESULT_CANCELED.
 */
public class InputActivity extends BaseActivity implements View.OnClickListener {

    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input);

        editText = (EditText) findViewById(R.id.edit_text);
        // Focus goes to the field at once, so typing can start without a tap.
        editText.requestFocus();
        findViewById(R.id.btn_send).setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);
    }

    @Override
    String classNameString() {
        return "InputActivity";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.btn_send:
                // Trimming first makes input of only spaces count as empty: "   " shows the
                // input_empty toast and the screen stays open for another try.
                String text = editText.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    Toast.makeText(this, R.string.input_empty, Toast.LENGTH_SHORT).show();
                } else {
                    // Finishing right after setResult hands the text back at once.
                    setResult(RESULT_OK, new Intent().putExtra("input", text));
                    finish();
                }
                break;
        }
    }
}
