/*
 * Shows one image at full width and lets the user save it. initViews reads the URL from the "img"
 * extra and sizes the view as a square of the display width. A long press opens a small dialog
 * whose button calls loadImage, which fetches the decoded bitmap through the Fresco pipeline and
 * passes it to saveBitmap to be written as a JPEG. The dialog field is shared: it is built on the
 * first long press, reused after that, and dismissed by the fetch callbacks. The back key closes
 * the page without a transition.
 */
package com.velbetro.langren.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.velbetro.langren.R;
import com.velbetro.langren.base.BaseActivity;
import com.velbetro.langren.utils.DensityUtils;
import com.velbetro.langren.utils.LogUtil;
import com.velbetro.langren.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;

public class ImageActivity extends BaseActivity {

    private SimpleDraweeView iv_img;
    private String url;
    private Dialog dialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        initViews();
        bindLongClick();
    }

    /**
     * 绑定长按事件
     */
    private void bindLongClick() {
        // The dialog and its button are built on the first long press only; later long presses
        // reuse them.
        iv_img.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                LogUtil.logWay("长按图片");
                if (dialog == null){
                    dialog = new Dialog(ImageActivity.this);
                    Button button = new Button(ImageActivity.this);
                    button.setText("保存图片");
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(10,10,10,10);
                    button.setLayoutParams(layoutParams);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // url is the field set in initViews, so the file saved is the image
                            // shown on screen.
                            loadImage(Uri.parse(url));
                        }
                    });
                    dialog.setContentView(button);
                    // A transparent window background leaves only the button visible.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                dialog.show();
                // The window width is set after show() on every long press: 260 dp converted by
                // DensityUtils, with the height wrapping the button.
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = DensityUtils.getInstance().dpToPx(260.0f);
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(params);
                // Returning false reports the long click as not consumed.
                return false;
            }
        });
    }

    private void loadImage(final Uri uri) {
        // Progressive rendering is enabled on the request used both for the fetch and for the
        // controller below.
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();
        // The immediate UI-thread executor runs both callbacks on the main thread, where
        // dismissing the dialog and showing toasts take place.
        Fresco.getImagePipeline().fetchDecodedImage(imageRequest,this).subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(@Nullable Bitmap bitmap) {
                // The bitmap is only valid during this call, so it is saved here, on the main thread.
                dialog.dismiss();
                saveBitmap(bitmap);
            }

            @Override
            protected void onFailureImpl(DataSource dataSource) {
                dialog.dismiss();
                ToastUtils.show(ImageActivity.this,"保存失败");
            }
        }, UiThreadImmediateExecutorService.getInstance());
        // Besides the fetch, a drawee hierarchy with a 300 ms fade and a progress bar is built, a
        // controller is set up over the same request, and that controller's onClick is invoked.
        GenericDraweeHierarchy genericDraweeHierarchy = new GenericDraweeHierarchyBuilder(getResources())
                .setFadeDuration(300)
                .setProgressBarImage(new ProgressBarDrawable())
                .build();
        DraweeHolder draweeHolder = DraweeHolder.create(genericDraweeHierarchy,this);
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        controllerBuilder.setOldController(draweeHolder.getController());
        controllerBuilder.setImageRequest(imageRequest);
        PipelineDraweeController controller = (PipelineDraweeController) controllerBuilder.build();
        controller.onClick();
    }

    private void saveBitmap(Bitmap bitmap){
        // A "langren" folder at the root of external storage; mkdir creates only this single
        // level.
        File file = new File(Environment.getExternalStorageDirectory(),"langren");
        if (!file.exists()){
            file.mkdir();
        }
        // A millisecond timestamp names each file, so repeated saves create new files unless two
        // fall in the same millisecond.
        String fileName = System.currentTimeMillis()+".jpg";
        file = new File(file,fileName);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // Quality 100 is the highest JPEG quality. Any error while opening, writing or closing
            // the file prints the stack trace and shows the failure toast.
            bitmap.compress(Bitmap.CompressFormat.JPEG,100,fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            ToastUtils.show(this,"保存成功，保存到："+file.getAbsolutePath());
        } catch (Exception e){
            e.printStackTrace();
            ToastUtils.show(this,"保存失败");
        }
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        iv_img = (SimpleDraweeView) findViewById(R.id.iv_img);
        url = getIntent().getStringExtra("img");
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Width and height both equal the display width, so a 1080 px wide screen gives a 1080 x
        // 1080 view, centred vertically in its RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(manager.getDefaultDisplay().getWidth(),manager.getDefaultDisplay().getWidth());
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iv_img.setLayoutParams(layoutParams);
        iv_img.setImageURI(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the page with no animation and returns false; every other key goes to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            overridePendingTransition(0,0);
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }
}
