/*
 * Offers an app update, downloads the APK with FileDownloader, and then opens the system installer
 * for it. The update button has two roles, chosen by the downloaded flag. The first tap starts the
 * download and swaps the text and button for a progress bar. After the completed callback sets the
 * flag, the next tap checks the file and opens the installer. The download callbacks update views
 * built in onCreateDialog, and the key listener swallows back and menu presses in every mode.
 */
package com.velbetro.langren.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velbetro.langren.R;
import com.velbetro.langren.base.BaseDialog;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.Arrays;

@SuppressLint("ValidFragment")
public class UpdateDialog extends BaseDialog implements View.OnClickListener {

    private ImageView closeIcon;
    private TextView titleText;
    private TextView descText;
    private TextView progressText;
    private Button updateButton;
    private ProgressBar progressBar;
    private String versionName;
    private String description;
    private String downloadUrl;
    /**
     * When true, the close icon starts hidden; completion makes it visible again.
     */
    private boolean forceUpdate;
    /**
     * Stays false until the completed callback runs; it decides whether the update button
     * downloads or installs.
     */
    private boolean downloaded = false;
    private String apkPath;

    @SuppressLint("ValidFragment")
    public UpdateDialog(String vName, String des, String downloadUrl, boolean force) {
        versionName = vName;
        description = des;
        this.downloadUrl = downloadUrl;
        forceUpdate = force;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogContainer = getActivity().getLayoutInflater().inflate(R.layout.dialog_update, null);
        builder.setView(dialogContainer);
        AlertDialog dialog = builder.create();
        // Together with the key listener below, this stops outside touches and the back key from
        // closing the dialog.
        dialog.setCanceledOnTouchOutside(false);
        closeIcon = (ImageView) dialogContainer.findViewById(R.id.iv_close);
        closeIcon.setVisibility(forceUpdate ? View.GONE : View.VISIBLE);
        closeIcon.setOnClickListener(this);

        titleText = (TextView) dialogContainer.findViewById(R.id.tv_title);
        titleText.setText("发现新版本，" + versionName + "来了");
        descText = (TextView) dialogContainer.findViewById(R.id.tv_des);
        descText.setText(description);

        updateButton = (Button) dialogContainer.findViewById(R.id.btn_update);
        updateButton.setOnClickListener(this);
        progressBar = (ProgressBar) dialogContainer.findViewById(R.id.pb_progressbar);
        progressText = (TextView) dialogContainer.findViewById(R.id.tv_progress);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true marks back and menu as handled, so the dialog ignores them; other
                // keys get default handling.
                return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU;
            }
        });
        return dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.btn_update:
                if (!downloaded) {
                    // The file is named after versionName at the root of external storage, so the
                    // same version name always maps to the same path.
                    apkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + versionName + ".apk";
                    Toast.makeText(getActivity(), "升级中...", Toast.LENGTH_SHORT).show();

                    // Hiding the button during the download keeps it from starting a second one.
                    // The close icon returns only on completion.
                    closeIcon.setVisibility(View.GONE);
                    descText.setVisibility(View.GONE);
                    updateButton.setVisibility(View.GONE);

                    progressBar.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.VISIBLE);
                    progressText.setText("0%");

                    FileDownloader.getImpl().create(downloadUrl).setPath(apkPath).setListener(new FileDownloadListener() {
                        @Override
                        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            progressBar.setMax(100);
                            // The percent is computed in double before truncating: 1,500,000 of
                            // 6,000,000 bytes gives 25.0, shown as 25%.
                            progressText.setText((int) ((double) soFarBytes / totalBytes * 100.0) + "%");
                        }

                        @Override
                        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            // Truncation means 999 of 1000 bytes shows 99%, so only completed
                            // shows 100.
                            int percent = (int) ((double) soFarBytes / totalBytes * 100.0);
                            progressBar.setProgress(percent);
                            progressText.setText(percent + "%");
                        }

                        @Override
                        protected void completed(BaseDownloadTask task) {
                            progressBar.setMax(100);
                            progressBar.setProgress(100);
                            progressText.setText("下载结束");
                            // The button comes back as the install button, and downloaded sends
                            // the next tap to the install branch.
                            updateButton.setText("安装");
                            updateButton.setVisibility(View.VISIBLE);
                            closeIcon.setVisibility(View.VISIBLE);
                            downloaded = true;
                        }

                        @Override
                        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        }

                        @Override
                        protected void error(BaseDownloadTask task, Throwable e) {
                            // A failed download closes the dialog and leaves downloaded false.
                            dismiss();
                            Toast.makeText(getActivity(), "下载失败", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        protected void warn(BaseDownloadTask task) {

                        }
                    }).start();
                } else {
                    // The archive must have the same package name and signatures as the running
                    // app. Otherwise the file is deleted and the dialog closes with a failure
                    // toast.
                    if (!matchesInstalledPackage(apkPath)) {
                        new File(apkPath).delete();
                        dismiss();
                        Toast.makeText(getActivity(), "下载失败", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    // ACTION_VIEW with the package-archive MIME type hands the file to the system
                    // package installer.
                    install.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
                    getActivity().startActivity(install);
                }
                break;
        }
    }

    /**
     * Returns false when the archive cannot be parsed or has no signatures, when this app's
     * package is not found, or when the package names or signature arrays differ. Arrays.equals
     * compares the signatures element by element, in order.
     */
    private boolean matchesInstalledPackage(String path) {
        PackageManager pm = getActivity().getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
            return own.packageName.equals(archive.packageName)
                    && Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
