/*
 * A bottom-anchored dialog collects a redeem code and passes the trimmed text to a registered
 * listener. onCreate styles the window, binds the views and wires their listeners. show then
 * focuses the input and opens the keyboard after a short delay. The redeem button stays disabled
 * and half-transparent until the field contains text.
 */
package com.selvifen.zoocast.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;

import com.selvifen.zoocast.R;

public class ZooCardRedeemDialog extends Dialog {

    private ImageButton btnBack;
    private EditText etRedeemCode;
    private Button btnRedeem;
    private OnRedeemListener onRedeemListener;

    public interface OnRedeemListener {
        void onRedeem(String code);
    }

    public void setOnRedeemListener(OnRedeemListener listener) {
        this.onRedeemListener = listener;
    }

    public ZooCardRedeemDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_zoo_card_redeem);

        // The transparent background lets the layout's own shape show through. Full width, wrapped
        // height and bottom gravity pin the dialog to the screen bottom, with the content behind
        // it dimmed by half.
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            window.getAttributes().windowAnimations = R.style.BottomSheetDialog;
            window.setDimAmount(0.5f);
        }

        initViews();
        setupListeners();
    }

    @Override
    public void show() {
        // On first display super.show triggers onCreate, which assigns etRedeemCode, so the
        // delayed post must come after this call or the field would still be null. The 300 ms
        // delay gives the window time to attach before the keyboard is requested.
        super.show();
        // 弹窗显示后自动聚焦输入框并弹出软键盘
        etRedeemCode.postDelayed(() -> {
            etRedeemCode.requestFocus();
            InputMethodManager imm = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(etRedeemCode, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);
    }

    private void initViews() {
        btnBack = findViewById(R.id.btn_back);
        etRedeemCode = findViewById(R.id.et_redeem_code);
        btnRedeem = findViewById(R.id.btn_redeem);
    }

    private void setupListeners() {
        btnBack.setOnClickListener(v -> {
            dismiss();
        });

        etRedeemCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Any character, including a space, enables the button. Input made only of
                // whitespace is caught at click time by trim instead.
                boolean hasText = s.length() > 0;
                btnRedeem.setEnabled(hasText);
                btnRedeem.setAlpha(hasText ? 1.0f : 0.5f);
            }
        });

        btnRedeem.setOnClickListener(v -> {
            // After trimming, an empty code or a missing listener makes the tap do nothing.
            // Nothing here dismisses the dialog, so it stays open after the listener runs.
            String redeemCode = etRedeemCode.getText().toString().trim();
            if (!redeemCode.isEmpty() && onRedeemListener != null) {
                onRedeemListener.onRedeem(redeemCode);
            }
        });

        // The button starts disabled because afterTextChanged fires only on an edit. Without this,
        // the empty field at open would leave the button enabled.
        btnRedeem.setEnabled(false);
        btnRedeem.setAlpha(0.5f);
    }
}
