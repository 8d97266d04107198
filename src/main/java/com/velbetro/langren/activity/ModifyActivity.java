/*
 * Edits one line of text, either a signature or a name, and returns it to the caller. The "code"
 * extra picks the mode: 85 means signature, and any other value, including -1 when the extra is
 * absent, means name. A text watcher greys out or restores the submit button as the field empties
 * or fills. Submit returns the text under "des", with the result code set to that same request
 * code, and then closes the page.
 */
package com.velbetro.langren.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetro.langren.R;
import com.velbetro.langren.base.BaseActivity;
import com.velbetro.langren.constart.BaseApplication;

public class ModifyActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_return;
    private EditText et_modify;
    private Button btn_submit;
    private int request_code;
    /**
     * Flipped only when the field moves between empty and non-empty, so the button is restyled
     * only on those changes; onClick also checks it before submitting.
     */
    private boolean has_text = false;//判断输入框是否有内容


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify);
        BaseApplication.addActivity(this);
        initViews();
        bindListeners();
    }

    /**
     * 绑定监听
     */
    private void bindListeners() {
        et_modify.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the whole current field content instead of using the Editable passed in.
                String text = et_modify.getText().toString();
                if (text.length() > 0) {
                    if (!has_text) {
                        btn_submit.setClickable(true);
                        btn_submit.setTextColor(Color.BLACK);
                        has_text = true;
                    }
                } else {
                    if (text.length() == 0) {
                        btn_submit.setClickable(false);
                        btn_submit.setTextColor(Color.GRAY);
                        has_text = false;
                    }
                }
            }
        });
        btn_submit.setOnClickListener(this);
        iv_return.setOnClickListener(this);
    }

    private void initViews() {

        // -1 when the caller passed no code, which selects name mode below.
        request_code = getIntent().getIntExtra("code", -1);

        TextView tv_des = findViewById(R.id.tv_des);
        et_modify = findViewById(R.id.et_modify);
        btn_submit = findViewById(R.id.btn_submit);
        iv_return = findViewById(R.id.iv_return);

        // Starts disabled and grey because the field starts empty.
        btn_submit.setClickable(false);
        btn_submit.setTextColor(Color.GRAY);
        if (85 == request_code) {
            tv_des.setText("签名");
            et_modify.setHint("请输入签名");
        } else {
            tv_des.setText("换个名称，换个心情");
            et_modify.setHint("请输入名称");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                // Setting the click listener made the button clickable again, so an empty field is
                // refused here.
                if (!has_text) {
                    break;
                }
                String des = et_modify.getText().toString();
                Intent intent = new Intent();
                intent.putExtra("des", des);
                // The result code is the incoming request code; for example, 85 comes back as 85,
                // so the caller can tell a signature from a name.
                setResult(request_code, intent);
                // falls through: close the page after returning the result
            case R.id.iv_return:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the addActivity call in onCreate.
        BaseApplication.removeActivity(this);
        super.onDestroy();
    }
}
