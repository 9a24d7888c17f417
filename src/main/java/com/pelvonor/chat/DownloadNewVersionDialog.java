package com.pelvonor.chat;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

/**
 * Shows the progress of downloading a new app version: a bar and the percentage. It cannot be
 * cancelled by the user; the downloader closes it when the file is in or the download failed.
 */
public class DownloadNewVersionDialog extends AppCompatDialog {

    private final ProgressBar progressBar;
    private final TextView progressText;

    public DownloadNewVersionDialog(Context context) {
        super(context, R.style.dialog);
        setContentView(R.layout.dialog_download_new_version);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setGravity(Gravity.CENTER);
            window.setDimAmount(0.6f);
        }
        progressBar = findViewById(R.id.download_progress_bar);
        progressText = findViewById(R.id.download_progress_text);
    }

    /**
     * @param progress percent done, 0 to 100
     */
    public void setProgress(int progress) {
        int value = Math.max(0, Math.min(100, progress));
        progressBar.setProgress(value);
        progressText.setText(value + "%");
    }
}
