/*
 * Collects a new player's avatar, sex, region and nickname, then submits them through a chain of
 * requests that all report back to this activity's onSuccess and onFailure, told apart by request
 * code. The avatar comes from the camera or the gallery and is always passed through a crop
 * activity, which writes into an external-cache file named by fileName and pointed to by
 * pictureUri. submit checks the fields and uploads the image (26). The upload reply leads to
 * wolf.updateUser (25), and that reply leads to wolf.getUser (27). The getUser step saves the
 * profile, asks for the gift list (35), opens MainActivity and finishes.
 */
package com.velbetro.langren.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velbetro.langren.R;
import com.velbetro.langren.base.BaseActivity;
import com.velbetro.langren.bean.DateBean;
import com.velbetro.langren.bean.GiftBean;
import com.velbetro.langren.bean.UserInfo;
import com.velbetro.langren.constart.AppState;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.engine.handler.RequestManager;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.PrefUtil;
import com.velbetro.langren.utils.ToastUtils;
import com.velbetro.langren.utils.UserParser;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FillActivity extends BaseActivity implements View.OnClickListener, RequestManager.ResponseCallback {
    /**
     * Codes that onActivityResult uses to tell the three results apart; the camera and gallery
     * results both lead on to a crop request.
     */
    private static final int REQUEST_CAMERA = 0x11;
    private static final int REQUEST_PICK = 0x22;
    private static final int REQUEST_CROP = 0x33;

    private EditText nameInput;
    private Button cityButton;
    private ImageView pictureView;
    private AlertDialog pictureDialog;
    private AlertDialog cityDialog;
    private TextView maleText;
    private TextView femaleText;

    /**
     * Set only in startCrop, to the crop output file in the external cache; submit sends its path
     * to the upload.
     */
    private Uri pictureUri;
    /**
     * Current milliseconds plus ".jpg" for the gallery or ".jpeg" for the camera; the camera photo
     * and the crop output share this one cache file.
     */
    private String fileName;
    private NumberPicker cityPicker;


    /**
     * Stays -1 until a sex text is tapped; submit will not upload while it is -1, and the value is
     * sent as a bare number in updateUser.
     */
    private int sex = -1;// 0代表男生，1代表女生
    /**
     * Set only by the city dialog's ensure button, so it stays null until a city is confirmed.
     */
    private String region;// 地区
    private ProgressDialog progressDialog;
    /**
     * The picker's value is an index from 0 to length-1 into this array, e.g. value 5 gives 山西.
     */
    private String[] cities = {"北京", "上海", "天津", "重庆", "河北", "山西", "内蒙古", "辽宁", "吉林", "黑龙江", "江苏", "浙江",
            "安徽", "福建", "江西", "山东", "河南", "湖北", "湖南", "广东", "广西", "海南", "四川", "贵州", "云南", "西藏",
            "陕西", "甘肃", "宁夏", "青海", "新疆", "香港", "澳门", "台湾", "其他地区"};
    /**
     * Read in submit and kept so onSuccess can still build the updateUser request after the upload
     * reply arrives.
     */
    private String nick;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fill);
        BaseApplication.addActivity(this);
        initViews();
        bindListeners();
    }

    private void initViews() {
        pictureView = findViewById(R.id.iv_picture);
        cityButton = findViewById(R.id.bt_city);
        nameInput = findViewById(R.id.et_userName);
        maleText = findViewById(R.id.tv_nan);
        femaleText = findViewById(R.id.tv_nv);
    }

    private void bindListeners() {
        findViewById(R.id.iv_picture).setOnClickListener(this);
        maleText.setOnClickListener(this);
        femaleText.setOnClickListener(this);
        findViewById(R.id.bt_complete).setOnClickListener(this);
        findViewById(R.id.bt_city).setOnClickListener(this);
    }

    /**
     * One listener serves this activity's own views and the buttons inside both dialogs, which
     * showCityDialog and showPictureDialog register.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_picture:
                showPictureDialog();
                break;
            case R.id.tv_nan:
                // Highlights the chosen side and resets the other side's background, so only one
                // sex is marked at a time.
                sex = 0;
                maleText.setBackgroundResource(R.drawable.btn_nan_bg);
                femaleText.setBackgroundResource(R.drawable.btn_sex_bg);
                break;
            case R.id.tv_nv:
                sex = 1;
                maleText.setBackgroundResource(R.drawable.btn_sex_bg);
                femaleText.setBackgroundResource(R.drawable.btn_nv_bg);
                break;
            case R.id.bt_city:
                showCityDialog();
                break;
            case R.id.bt_complete:
                submit();
                break;
            // Ensure and cancel exist only in the city dialog, which also sets cityPicker, so
            // neither field is null here.
            case R.id.btn_ensure:
                //设置的时候就以字符串的形式显示出来
                region = cities[cityPicker.getValue()];
                cityButton.setText(region);
                cityDialog.dismiss();
                break;
            case R.id.btn_cancel:
                cityDialog.dismiss();
                break;
            // bt_1 and bt_2 exist only in the picture dialog; each closes the dialog after
            // launching its picker.
            case R.id.bt_1:
                takePhoto();
                pictureDialog.dismiss();
                break;
            case R.id.bt_2:
                pickFromGallery();
                pictureDialog.dismiss();
                break;
        }

    }

    /**
     * The dialog is built once and reused, so the picker keeps its last value between openings.
     */
    private void showCityDialog() {
        if (cityDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = View.inflate(this, R.layout.dialog_city, null);
            cityPicker = view.findViewById(R.id.numberPicker);
            //设置需要显示的数据,即数据表
            cityPicker.setDisplayedValues(cities);
            //最小可见数据
            cityPicker.setMinValue(0);
            //最大可见数据
            cityPicker.setMaxValue((cities.length - 1));

            view.findViewById(R.id.btn_ensure).setOnClickListener(this);
            view.findViewById(R.id.btn_cancel).setOnClickListener(this);
            builder.setView(view);

            cityDialog = builder.create();
            cityDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        cityDialog.show();
    }

    // 从相册选择一张照片
    private void pickFromGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            // The name is picked before the gallery opens because startCrop later writes its
            // output under it.
            fileName = System.currentTimeMillis() + ".jpg";
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, REQUEST_PICK);
        } catch (Exception e) {
            ToastUtils.show(this, "打开失败");
        }
    }

    // 拍摄一张照片
    private void takePhoto() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            fileName = System.currentTimeMillis() + ".jpeg";
            // 指定调用相机拍照后照片的储存路径
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(getExternalCacheDir(), fileName)));
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception e) {
            ToastUtils.show(this, "打开失败");
        }
    }

    // 提交数据
    private void submit() {
        // Shown before the checks run; each failed check dismisses it, while on the upload path it
        // stays open until onFailure or the end of the request chain.
        progressDialog = ProgressDialog.show(this, "请稍等...", "提交数据中...", true);
        progressDialog.setCancelable(false);

        // 获取昵称
        nick = nameInput.getText().toString();

        // Checks run in order, so only the first missing field is reported; pictureUri is tested
        // first, and because startCrop sets it from fileName, fileName is never null when the file
        // test runs.
        if (pictureUri == null || !new File(getExternalCacheDir(), fileName).exists()) {
            ToastUtils.show(this, "请选择上传头像");
            progressDialog.dismiss();
        } else if (sex == -1) {
            ToastUtils.show(this, "请选择性别");
            progressDialog.dismiss();
        } else if (TextUtils.isEmpty(region)) {
            ToastUtils.show(this, "请选择地区");
            progressDialog.dismiss();
        } else if (TextUtils.isEmpty(nick)) {
            ToastUtils.show(this, "给自己取个昵称");
            progressDialog.dismiss();

        } else {// 上传服务器
            // Request code 26 routes the upload reply to the first branch of onSuccess.
            RequestManager.getInstance().setCallback(this).uploadImage(pictureUri.getPath(), 26);
        }
    }

    private void showPictureDialog() {
        if (pictureDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = View.inflate(this, R.layout.dialog_img, null);

            Button picCamera = view.findViewById(R.id.bt_1);
            Button picPhoto = view.findViewById(R.id.bt_2);
            picCamera.setOnClickListener(this);
            picPhoto.setOnClickListener(this);
            picCamera.setText("打开相机");
            picPhoto.setText("打开相册");
            builder.setView(view);

            pictureDialog = builder.create();
            pictureDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        pictureDialog.show();
    }

    /**
     * The camera and gallery results both go to startCrop; the crop result shows the avatar only
     * when a data intent came back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CAMERA:
                try {
                    // No data URI is read here because the photo was written to the file named by
                    // EXTRA_OUTPUT, so the path is rebuilt from fileName.
                    startCrop(Uri.fromFile(new File(getExternalCacheDir(), fileName)));
                } catch (Exception e) {
                    ToastUtils.show(this, "获取数据失败");
                }
                break;
            case REQUEST_PICK:
                try {
                    // A gallery result without a data intent throws here, and the catch only
                    // prints the trace.
                    startCrop(data.getData());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                break;
            case REQUEST_CROP:
                if (data != null)
                    showPicture();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showPicture() {
        pictureView.setImageURI(pictureUri);
    }

    // 调用相册的裁剪功能
    public void startCrop(Uri uri) {
        pictureUri = Uri.fromFile(new File(getExternalCacheDir(), fileName));
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");// 设置裁剪
        intent.putExtra("aspectX", 1);// 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);// 输出图片大小
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);// 输出图片路径
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * First entry of the upload reply's imgs array, sent as img in updateUser.
     */
    private String imageUrl;

    //网络请求失败的回调
    @Override
    public void onFailure(Throwable throwable, int requestCode) {
        LogUtil.logWay(throwable.getMessage() + "---tm:" + requestCode);
        progressDialog.dismiss();
    }

    @Override
    public void onSuccess(Object result, int requestCode) {
        if (requestCode == 26) {//上传成功获取图片的名称,然后调用updateUser
            try {
                JSONObject object = new JSONObject((String) result);
                int code = object.getInt("code");

                if (code == 0) {//code が０であれば、正常
                    JSONArray imgs = object.getJSONArray("imgs");
                    imageUrl = imgs.get(0).toString();
                    LogUtil.logWay(imageUrl + "-----相片");
                    //上传图片成功
                    //这里调用了上传信息的接口，传递了图片的网址 imageUrl
                    String params = "[{\"nick\":" + JSONObject.quote(nick) + ",\"img\":\"" + imageUrl + "\",\"sex\":" + sex + ",\"region\":\"" + region + "\"}]";
                    RequestManager.getInstance().request("wolf.updateUser", params, 25);
                    LogUtil.logWay("wolf.updateUser -- " + "[{\"nick\":\"" + nick + "\",\"img\":\"" + imageUrl + "\",\"sex\":" + sex + ",\"region\":\"" + region + "\"}]");
                } else {
                    progressDialog.dismiss();
                    LogUtil.logWay("code：" + object.getString("code") + " msg:" + object.getString("msg"));
                }
            } catch (JSONException e) {
                progressDialog.dismiss();
                e.printStackTrace();
            }
        } else if (requestCode == 25) {//更新用户成功，然后调用getUser
            // Unlike codes 26 and 27, this reply arrives as a parsed DateBean; the outer code, the
            // msg "success" and the inner value code must all pass, or the chain stops with the
            // dialog closed.
            DateBean reply = (DateBean) result;

            if (reply.getCode() != 0 || !reply.getMsg().equals("success") || reply.getValue().getCode() != 0) {
                progressDialog.dismiss();
                return;
            }
            // The "current" preference is marked before the profile is fetched; a stored uid of 42
            // gives [{"id":42}].
            PrefUtil.putString(this, "current", "exist");
            String params = "[{\"id\":" + PrefUtil.getInt(this, "uid") + "}]";

            RequestManager.getInstance().setCallback(this).request("wolf.getUser", params, 27);


        } else if (requestCode == 27) {
            try {
                JSONObject object = new JSONObject((String) result);
                LogUtil.logWay((String) result);
                JSONObject value = object.getJSONObject("value");

                if (object.getInt("code") == 0 && object.getString("msg").equals("success") && value.getInt("code") == 0) {
                    UserInfo user = UserParser.parseUserInfo(value);

                    if (user == null) {
                        // A null parse result is thrown as a JSONException so that it takes the
                        // same catch path as malformed JSON.
                        throw new JSONException("解析失败");
                    } else {
                        LogUtil.logWay("获取个人信息");
                        AppState.saveUserInfo(this, user);
                    }
                    PrefUtil.putLong(this, "updateTime", System.currentTimeMillis());

                    // The gift request goes out before received is read, so it is already sent
                    // even if the dataList lookup below throws.
                    RequestManager.getInstance().setCallback(this).request("wolf.gifts", "", 35);
                    AppState.received = value.getJSONArray("dataList").getJSONObject(0).getString("received");
                    LogUtil.logWay(AppState.received);
                }
            } catch (JSONException e) {
                LogUtil.logWay("数据解析失败");
                e.printStackTrace();
            }
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            progressDialog.dismiss();
            finish();
        } else if (requestCode == 35) {//礼物列表，缓存到本地备用
            try {
                JSONObject value = new JSONObject((String) result).getJSONObject("value");
                AppState.giftList = new Gson().fromJson(value.getString("dataList"), new TypeToken<List<GiftBean>>() {}.getType());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * SignInActivity is started before the default back handling finishes this screen.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, SignInActivity.class));
        super.onBackPressed();

    }

    @Override
    protected void onDestroy() {
        BaseApplication.removeActivity(this);
        super.onDestroy();
    }
}
