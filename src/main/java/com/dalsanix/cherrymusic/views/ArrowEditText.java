/*
 * Wraps an EditText and an arrow image, both from an inflated layout, in a RelativeLayout. The
 * arrow shows only while the text field has focus, and text, hint, input type and focus requests
 * pass through to the inner field.
 */
package com.dalsanix.cherrymusic.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dalsanix.cherrymusic.R;

public class ArrowEditText extends RelativeLayout{
	
	private EditText mEditText;
	private ArrowImageView mImageArrow;
	
	public ArrowEditText(Context context) {
		super(context);
	}
	
	public ArrowEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflates the layout into this view and finds the field and the arrow that every
		// delegating method below uses.
		LayoutInflater.from(context).inflate(R.layout.layout_edit_text, this);
		mEditText = (EditText) findViewById(R.id.edit_text);
		mImageArrow = (ArrowImageView) findViewById(R.id.image_arrow);
		
		mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// GONE rather than INVISIBLE, so the arrow takes no space in the layout while the
				// field is unfocused.
				if (hasFocus) {
					mImageArrow.setVisibility(View.VISIBLE);
				}else {
					mImageArrow.setVisibility(View.GONE);
				}
			}
		});
	}
	
	public void setImage(int drawableID) {
		mImageArrow.setImageResource(drawableID);
	}

	public ArrowEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public String getText() {
		return mEditText.getText().toString();
	}
	
	public void setText(String text) {
		mEditText.setText(text);
	}
	
	public void focusInput() {
		mEditText.requestFocus();
	}
	
	public void setHint(String hint) {
		mEditText.setHint(hint);
	}
	
	public void setHint(int hint) {
		mEditText.setHint(hint);
	}
	
	public void setInputType(int inputType) {
		mEditText.setInputType(inputType);
	}

}
