/*
 * Full-screen, zoomable viewer for a local image whose path comes in the "headerUrl" extra. With
 * no path it shows a load-failure toast and stays empty. Otherwise it decodes a sampled bitmap for
 * logging and loads the file through a Fresco controller into a PhotoDraweeView. When the final
 * image is set, the view's zoom bounds are updated to the image's pixel size.
 */
package com.velbetro.langren.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;
import com.velbetro.langren.R;
import com.velbetro.langren.base.BaseActivity;
import com.velbetro.langren.constart.BaseApplication;
import com.velbetro.langren.utils.BitmapUtil;
import com.velbetro.langren.utils.DensityUtils;
import com.velbetro.langren.utils.FileUtils;
import com.velbetro.langren.utils.LogUtil;

import java.io.File;

import me.relex.photodraweeview.PhotoDraweeView;

/***
 * @class: ZoomActivity
 * @desc: 图片缩放查看界面
 */

public class ZoomActivity extends BaseActivity {

    private PhotoDraweeView photoView;
    private ImageView backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApplication.addActivity(this);
        setContentView(R.layout.fragment_zoom_image);
        this.photoView = (PhotoDraweeView)this.findViewById(R.id.iv_spot);
        this.backButton = (ImageView)this.findViewById(R.id.iv_return);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // A missing or empty path only shows a toast; the back button still works.
        if(TextUtils.isEmpty(this.getIntent().getStringExtra("headerUrl"))){
            Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show();
        }else{
            LogUtil.logWay("shuju:"+this.getIntent().getStringExtra("headerUrl"));
            String imagePath = getIntent().getStringExtra("headerUrl");
            // When the sampled decode gives null but the file exists, the image is decoded again
            // at a 640 x 960 scale.
            if(loadScaledBitmap(imagePath)==null && new File(imagePath).exists()){
                BitmapUtil.decodeScaleImage(imagePath,640,960);
            }
            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
            // The extra is treated as a file path and turned into a file URI, so only local images
            // can load.
            controllerBuilder.setUri("file://" + imagePath);
            // Passing the old controller lets Fresco reuse it instead of building the view's state
            // from scratch.
            controllerBuilder.setOldController(photoView.getController());
            controllerBuilder.setControllerListener(new BaseControllerListener() {
                @Override
                public void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
                    updateViewSize(id, (ImageInfo) imageInfo, anim);
                }

                // Runs the base handling first, then gives the view the image's real width and
                // height so zoom and scroll fit it. It skips this if no image info arrived.
                public void updateViewSize(String id, ImageInfo imageInfo, Animatable anim) {
                    super.onFinalImageSet(id, imageInfo, anim);
                    if (imageInfo == null || photoView == null) {
                        return;
                    }
                    photoView.update(imageInfo.getWidth(), imageInfo.getHeight());
                }
            });
            photoView.setController(controllerBuilder.build());
        }
    }

    private Bitmap loadScaledBitmap(String filePath) {
        // Target size is a third of the screen minus 5 px in each direction, for example 355 x 635
        // on a 1080 x 1920 screen.
        Bitmap bitmap = FileUtils.decodeSampledBitmap(filePath,
                DensityUtils.getInstance().getScreenWidth() / 3 - 5,
                DensityUtils.getInstance().getScreenHeight() / 3 - 5);

        LogUtil.logWay("图片位置1：" + bitmap);

        return bitmap;
    }

    @Override
    protected void onDestroy() {
        BaseApplication.removeActivity(this);
        super.onDestroy();
    }
}
