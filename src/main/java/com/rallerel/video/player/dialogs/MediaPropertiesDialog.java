/*
 * Shows a centered dialog listing a video's name, location, duration, size and resolution, all
 * taken from a VideoInfo whose text is already formatted. The constructor keeps the info and calls
 * show immediately, and show runs onCreate. onCreate inflates the layout, fills each field through
 * fillInfo and then widens the window. Pressing OK closes it.
 */
package com.rallerel.video.player.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.rallerel.video.player.R;
import com.rallerel.video.player.c.MediaUtils;
import com.rallerel.video.player.models.VideoInfo;

public class MediaPropertiesDialog extends Dialog implements
        View.OnClickListener {

    public Activity activity;
    VideoInfo info;

    public MediaPropertiesDialog(Activity activity, VideoInfo info) {
        super(activity);
        this.activity = activity;
        // info is set before show because onCreate, which runs from show, reads it.
        this.info = info;
        show();
    }


    /**
     * The window takes 92 percent of the screen width. For example, a 720 px screen gives 720 - 57
     * = 663, using integer division.
     */
    public void setDialogWidth() {

        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.width = activity.getResources().getDisplayMetrics().widthPixels - (activity.getResources().getDisplayMetrics().widthPixels * 8 / 100);
        window.setAttributes(windowParams);
    }

    /**
     * Copies each VideoInfo string into its TextView as is, without reformatting. Only the title
     * is derived, through MediaUtils.baseName.
     */
    public void fillInfo(VideoInfo info) {
        TextView dialog_title = (TextView) findViewById(R.id.dialog_title);
        // The title is the file name without its extension.
        dialog_title.setText(MediaUtils.baseName(info.getFileName()));

        TextView file_name = (TextView) findViewById(R.id.file_name);
        file_name.setText(info.getFileName());

        TextView file_location = (TextView) findViewById(R.id.file_location);
        file_location.setText(info.getLocation());

        TextView file_duration = (TextView) findViewById(R.id.file_duration);
        file_duration.setText(info.getDuration());

        TextView file_size = (TextView) findViewById(R.id.file_size);
        file_size.setText(info.getSize());

        TextView file_resolution = (TextView) findViewById(R.id.file_resolution);
        file_resolution.setText(info.getResolution());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The feature request must precede setContentView, which Android enforces by throwing.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.media_file_properties_dialog);
        View ok_button = findViewById(R.id.ok_button);
        ok_button.setOnClickListener(this);
        fillInfo(this.info);
        // Sizing comes after the content and fields are set.
        setDialogWidth();
        setCancelable(true);

    }

    @Override
    public void onClick(View v) {
        // This listener is set only on the OK button, so any click ends in dismiss.
        switch (v.getId()) {
            case R.id.ok_button:
                break;

        }
        dismiss();
    }
}
