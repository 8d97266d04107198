/*
 * Lets the user edit their profile (avatar, nickname, sign, sex and region) and sends the changes
 * to the server. Nickname and sign come back from ModifyActivity, and sex and region come from two
 * picker dialogs. A new avatar goes through the system picker and then the crop screen. Submitting
 * runs a chain of requests: an optional image upload (tag 26), then wolf.updateUser (25), then
 * wolf.getUser (27). onSuccess routes each result by its tag and starts the next step, and the
 * last step replaces AppState.currentUser and saves it to preferences.
 */
package com.velbetro.langren.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.velbetro.langren.R;
import com.velbetro.langren.base.BaseActivity;
import com.velbetro.langren.bean.DateBean;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.PrefUtil;
import com.velbetro.langren.utils.ToastUtils;
import com.velbetro.langren.utils.UserParser;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料编辑界面
 *
 */
public class DatumActivity extends BaseActivity implements View.OnClickListener ,RequestManager.ResponseCallback{

    /**
     * Request codes for ModifyActivity. Each is also sent as the "code" extra, so that screen
     * knows which field it edits, and the result comes back under the same code in
     * onActivityResult.
     */
    public static final int REQUEST_NICK = 0x44;
    public static final int REQUEST_SIGN = 0x55;
    /** 设置图片请求码*/
    private static final int REQUEST_PICK_IMAGE = 0x22;

    /**
     * Tags the system crop activity started by cropImage. Its result only triggers showing the
     * image at cropOutputUri.
     */
    private static final int REQUEST_CROP = 0x33;

    /** 显示用户名*/
    private TextView nickView;
    /** 显示用户签名 */
    private TextView signView;
    /** 头像*/
    private SimpleDraweeView avatarView;
    /** 显示用户性别 */
    private TextView sexView;
    /** 显示用户地域 */
    private TextView cityView;
    /** 地域与性别选择控件 */
    private NumberPicker valuePicker;
    /** 城市选择窗口 */
    private AlertDialog cityDialog;
    /** 性别选择窗口 */
    private AlertDialog sexDialog;
    /** 图片保存路径 */
    private Uri cropOutputUri;
    /**
     * A millisecond-timestamp name chosen in pickImage, which cropImage then uses as the crop
     * output file in the external cache dir.
     */
    private String photoFileName;
    /** 提交按钮 */
    private Button submitButton;

    /**
     * The picker value equals the array index, so the chosen entry's text is stored in city and
     * sent as region.
     */
    private String[] cities = {"北京","上海","天津","重庆","河北","山西","内蒙古","辽宁","吉林","黑龙江","江苏",
    "浙江","安徽","福建","江西","山东","河南","湖北","湖南","广东","广西","海南","四川","贵州","云南","西藏",
    "陕西","甘肃","宁夏","青海","新疆","香港","澳门","台湾","其他地区"};

    private String[] sexArray = {"男","女"};

    /**
     * -1 means no sex was picked in this session, and submitUserInfo then leaves sex out.
     * Otherwise it holds picker index 0 or 1, matching sexArray.
     */
    private int sex = -1;

    private String city;

    /**
     * Tells the shared btn_ensure and btn_cancel handling which dialog is open. The rl_sex and
     * rl_city clicks set it before their dialog shows.
     */
    private boolean isSelectSex= false;

    /**
     * Values gathered in this session. Each is sent only when non-empty, so unchanged fields stay
     * out of the update. updateAvatarUrl is filled from the upload response.
     */
    private String newNick;
    private String newSign;
    private String updateAvatarUrl;

    /**
     * A non-cancelable dialog opened by submit. Every ending of the upload, update and re-fetch
     * chain dismisses it.
     */
    private ProgressDialog progressDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datum);
        BaseApplication.addActivity(this);
        bindViews();
        bindClicks();
    }


    private void bindClicks() {
        findViewById(R.id.rl_img).setOnClickListener(this);
        findViewById(R.id.rl_userName).setOnClickListener(this);
        findViewById(R.id.rl_sex).setOnClickListener(this);
        findViewById(R.id.rl_city).setOnClickListener(this);
        findViewById(R.id.rl_sign).setOnClickListener(this);
        findViewById(R.id.iv_return).setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    private void bindViews() {
        nickView = findViewById(R.id.tv_userName);
        sexView = findViewById(R.id.tv_sex);
        cityView = findViewById(R.id.tv_city);
        signView = findViewById(R.id.tv_sign);
        avatarView = findViewById(R.id.iv_img);
        submitButton = findViewById(R.id.btn_submit);

        // showUserInfo reads AppState.currentUser, so it must be set before this screen opens.
        showUserInfo();
    }

    private void showUserInfo() {
        nickView.setText(AppState.currentUser.getNick());
        // Sex 0 shows 男 and any other value shows 女, matching index 0 of sexArray.
        sexView.setText(AppState.currentUser.getSex() == 0 ? "男": "女");
        cityView.setText(AppState.currentUser.getRegion());
        // An empty sign is shown as 无.
        signView.setText(TextUtils.isEmpty(AppState.currentUser.getSign()) ? "无" : AppState.currentUser.getSign());
        avatarView.setImageURI(AppState.currentUser.getImg());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
            case R.id.btn_submit:
                submit();
                break;
            case R.id.rl_img:
                pickImage();
                break;
            case R.id.rl_userName:
            case R.id.rl_sign:
                // Both rows open ModifyActivity. The code chosen from the clicked row tells
                // ModifyActivity and onActivityResult which field is being edited.
                int requestCode ;
                if (v.getId() == R.id.rl_sign) {
                    requestCode = REQUEST_SIGN;
                } else {
                    requestCode = REQUEST_NICK;
                }

                Intent intent = new Intent(this, ModifyActivity.class);
                intent.putExtra("code", requestCode);
                startActivityForResult(intent, requestCode);
                break;
            case R.id.rl_sex:
                isSelectSex = true;
                showSexDialog();
                break;
            case R.id.rl_city:
                isSelectSex = false;
                showCityDialog();
                break;
            // Both dialogs register their btn_ensure and btn_cancel here. isSelectSex decides
            // which value, label and dialog the picker value applies to.
            case R.id.btn_ensure:
                if (isSelectSex) {
                    sex = valuePicker.getValue();
                    sexView.setText(sexArray[sex]);
                    sexDialog.dismiss();
                } else {
                    city = cities[valuePicker.getValue()];
                    cityView.setText(city);
                    cityDialog.dismiss();
                }
                // Any confirmed pick reveals the submit button.
                submitButton.setVisibility(View.VISIBLE);

                break;
            case R.id.btn_cancel:
                if (isSelectSex) {
                    sexDialog.dismiss();
                } else {
                    cityDialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts the chain upload (26), update (25), re-fetch (27), and the progress dialog stays up
     * until one step ends it.
     */
    private void submit() {
        progressDialog = ProgressDialog.show(this,"请稍等...","提交数据中...",true);
        progressDialog.setCancelable(false);
        // cropOutputUri is assigned when the crop starts. When the crop wrote its file, the image is
        // uploaded first and its returned URL goes into the update.
        if (cropOutputUri != null && new File(cropOutputUri.getPath()).exists()) {
            RequestManager.getInstance().setCallback(this).uploadImage(cropOutputUri.getPath(),26);
        } else {
            submitUserInfo();
        }

    }


    /**
     * 选择图片
     */
    private void pickImage() {

        Intent choseImageIntent = new Intent(Intent.ACTION_PICK,null);

        photoFileName = System.currentTimeMillis() + ".jpg";
        choseImageIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(choseImageIntent, REQUEST_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with null data are ignored entirely, including the submit button reveal.
        if (data != null) {
            switch (requestCode) {
                case REQUEST_PICK_IMAGE:
                    try {
                        // Passes the picked image URI on to the crop. A NullPointerException is
                        // only printed, so no crop starts and cropOutputUri keeps its earlier
                        // value.
                        cropImage(data.getData());
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_CROP:
                    showCroppedImage();
                    break;
                case REQUEST_NICK:
                    newNick = data.getStringExtra("des");
                    // An empty "des" leaves the label unchanged. newNick then holds the empty
                    // value, which submitUserInfo skips.
                    if (!TextUtils.isEmpty(newNick)) {
                        nickView.setText(newNick);
                    }
                    break;
                case REQUEST_SIGN:
                    newSign = data.getStringExtra("des");
                    if (!TextUtils.isEmpty(newSign)) {
                        signView.setText(newSign);
                    }
                    break;
            }
            submitButton.setVisibility(View.VISIBLE);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void cropImage(Uri uri) {
        // Set before the crop starts. submit later checks whether this file exists to decide
        // whether to upload an avatar.
        cropOutputUri = Uri.fromFile(new File(getExternalCacheDir(),photoFileName));

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // Requests a 1:1 crop scaled to 500x500, written as JPEG to cropOutputUri instead of being
        // returned in the result intent.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 500);
        intent.putExtra("outputY", 500);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, REQUEST_CROP);
    }

    private void showCroppedImage() {
        avatarView.setImageURI(cropOutputUri);
    }

    /**
     * 显示城市选择窗口
     */
    private void showCityDialog() {
        // Each dialog is built once and reused, so later calls only show it.
        if (cityDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View contentView = View.inflate(this,R.layout.dialog_city,null);
            valuePicker = contentView.findViewById(R.id.numberPicker);
            valuePicker.setDisplayedValues(cities);
            valuePicker.setMinValue(0);
            // The range 0..length-1 makes the picker value a direct index into cities.
            valuePicker.setMaxValue(cities.length - 1);
            contentView.findViewById(R.id.btn_ensure).setOnClickListener(this);
            contentView.findViewById(R.id.btn_cancel).setOnClickListener(this);
            builder.setView(contentView);
            cityDialog = builder.create();
            cityDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        cityDialog.show();
        // 两个窗口共用一个选择控件引用，显示时切换到当前窗口的控件
        valuePicker = cityDialog.findViewById(R.id.numberPicker);
    }

    /**
     * 显示性别选择窗口
     */
    private void showSexDialog() {
        if (sexDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The sex dialog reuses the dialog_city layout, with its picker limited to indices
            // 0..1.
            View contentView = View.inflate(this,R.layout.dialog_city,null);
            valuePicker = contentView.findViewById(R.id.numberPicker);
            valuePicker.setDisplayedValues(sexArray);
            valuePicker.setMinValue(0);
            valuePicker.setMaxValue(sexArray.length - 1);
            contentView.findViewById(R.id.btn_ensure).setOnClickListener(this);
            contentView.findViewById(R.id.btn_cancel).setOnClickListener(this);
            builder.setView(contentView);
            sexDialog = builder.create();
            sexDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        sexDialog.show();
        valuePicker = sexDialog.findViewById(R.id.numberPicker);
    }

    @Override
    public void onFailure(Throwable error, int requestCode) {
        ToastUtils.show(this, "提交失败");
        progressDialog.dismiss();
    }

    @Override
    public void onSuccess(Object result, int requestCode) {

        // requestCode is the tag given when the request was made, not an activity request code.
        switch (requestCode) {
            // Result of wolf.updateUser, delivered as a DateBean.
            case 25:
                try {
                    DateBean dateBean = (DateBean) result;
                    // All three success markers must show success to trigger the re-fetch. A
                    // missing msg or value throws and reports failure.
                    if (dateBean.getCode() == 0 && dateBean.getMsg().equals("success") && dateBean.getValue().getCode() == 0) {
                        //重新获取用户信息
                        RequestManager.getInstance().setCallback(this).request("wolf.getUser",
                                "[{\"id\":" + AppState.currentUser.getId() + "}]", 27);
                    } else {
                        progressDialog.dismiss();
                        ToastUtils.show(this, "提交失败");
                    }
                    LogUtil.logWay("提交信息：\nwolf.getUser\n" + "[{\"id\":" + AppState.currentUser.getId() + "}]");
                } catch (Exception e) {
                    progressDialog.dismiss();
                    ToastUtils.show(this, "编辑操作失败");
                    e.printStackTrace();
                }
                break;
            case 26://上传头像
                try{
                    // The upload response is a JSON string, and the first entry of its "imgs"
                    // array becomes the avatar URL sent in the update.
                    JSONObject jsonObject = new JSONObject((String) result);
                    if(jsonObject.getInt("code") == 0){
                        updateAvatarUrl = jsonObject.getJSONArray("imgs").get(0).toString();
                        LogUtil.logWay(updateAvatarUrl+ "-----相片");
                        submitUserInfo();
                        // Leaves the switch here, skipping the failure handling below.
                        break;
                    }

                    // A non-zero code closes the dialog and only logs code and msg, with no toast.
                    progressDialog.dismiss();
                    LogUtil.logWay("code："+jsonObject.getString("code") + " msg:" + jsonObject.getString("msg"));
                }catch(Exception e){
                    progressDialog.dismiss();
                    ToastUtils.show(this, "编辑操作失败");
                    e.printStackTrace();
                }
                break;

            case 27:
                try {
                    JSONObject jsonObject = new JSONObject((String) result);
                    JSONObject valueObj = jsonObject.getJSONObject("value");
                    LogUtil.logWay("个人信息数据：" + result);
                    // As for request 25, all three markers must show success here.
                    if(jsonObject.getInt("code") == 0 &&
                            jsonObject.getString("msg").equals("success") && valueObj.getInt("code") == 0){

                        // A null parse result is thrown as JSONException so that the catch reports
                        // the failure.
                        UserInfo userInfo = UserParser.parseUserInfo(valueObj);
                        if (userInfo == null) {
                            throw new JSONException("解析失败");
                        }

                        // The new user replaces the global state and is saved, so other screens
                        // show the edited values.
                        AppState.currentUser = userInfo;
                        PrefUtil.saveUserInfo(this, userInfo);
                        ToastUtils.show(this, "编辑成功");
                    } else {
                        ToastUtils.show(this, "提交失败");
                    }
                    progressDialog.dismiss();
                } catch (Exception e) {
                    progressDialog.dismiss();
                    ToastUtils.show(this, "编辑操作失败");
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Builds the one-element JSON array for wolf.updateUser by concatenation, holding only fields
     * changed this session. Example: newNick "A" and sex 1 give "[{" + "\"nick\":\"A\"," +
     * "\"sex\":1," and then, with the trailing comma removed, [{"nick":"A","sex":1}]. With nothing
     * changed the result is [{}].
     */
    private void submitUserInfo() {

        StringBuilder paramsBuilder = new StringBuilder();
        paramsBuilder.append("[{");
        if (!TextUtils.isEmpty(newNick)) {
            // JSONObject.quote adds the surrounding quotes and escapes the free text.
            paramsBuilder.append("\"nick\":" + JSONObject.quote(newNick) + ",");
        }
        if (!TextUtils.isEmpty(updateAvatarUrl)) {
            paramsBuilder.append("\"img\":\"" + updateAvatarUrl + "\",");
        }
        if (!TextUtils.isEmpty(newSign)) {
            paramsBuilder.append("\"sign\":" + JSONObject.quote(newSign) + ",");
        }
        if (sex != -1) {
            paramsBuilder.append("\"sex\":" + sex + ",");
        }
        if (!TextUtils.isEmpty(city)) {
            // Region is appended last, so it carries no trailing comma.
            paramsBuilder.append("\"region\":\"" + city + "\"");
        }
        // Removes the comma left by the last field when region is absent. With nothing added the
        // last char is '{' and nothing is removed.
        if (paramsBuilder.charAt(paramsBuilder.length() - 1) == ',') {
            paramsBuilder.deleteCharAt(paramsBuilder.length() - 1);
        }
        paramsBuilder.append("}]");
        LogUtil.logWay("提交信息：\nwolf.updateUser\n" + paramsBuilder.toString());

        RequestManager.getInstance().setCallback(this).request("wolf.updateUser",
                paramsBuilder.toString(), 25);
    }

    @Override
    protected void onDestroy() {
        BaseApplication.removeActivity(this);
        super.onDestroy();
    }
}
