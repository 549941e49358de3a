/*
 * Shows a centered dialog with a folder's name, parent location, total duration, total size and
 * file count. The constructor stores the folder and calls show at once, and show runs onCreate.
 * onCreate loads the layout, fills the fields from the stored folder and then sizes the window. A
 * click on the OK button dismisses the dialog.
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
import com.rallerel.video.player.models.FolderItem;
import com.rallerel.video.player.c.MediaUtils;

public class FolderPropertiesDialog extends Dialog implements
        View.OnClickListener {

    public Activity activity;
    FolderItem folder;

    public FolderPropertiesDialog(Activity activity, FolderItem folder) {
        super(activity);
        this.activity = activity;
        // The folder must be assigned before show, because show runs onCreate, which reads it.
        this.folder = folder;
        show();
    }


    /**
     * Sets the width to the screen width minus 8 percent, using integer math. For example, 1080 px
     * gives 1080 - 86 = 994.
     */
    public void setDialogWidth() {

        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.width = activity.getResources().getDisplayMetrics().widthPixels - (activity.getResources().getDisplayMetrics().widthPixels * 8 / 100);
        window.setAttributes(windowParams);
    }

    public void fillFolderInfo(FolderItem folder) {
        TextView dialog_title = (TextView) findViewById(R.id.dialog_title);
        dialog_title.setText(folder.getName());

        TextView file_location = (TextView) findViewById(R.id.file_location);
        // The location is the path cut before its last '/'. For example, /sdcard/Movies gives
        // /sdcard.
        file_location.setText(folder.getPath().substring(0, folder.getPath().lastIndexOf("/")));

        TextView file_duration = (TextView) findViewById(R.id.file_duration);
        file_duration.setText(MediaUtils.formatTime(folder.getTotalDuration()));

        TextView file_size = (TextView) findViewById(R.id.file_size);
        file_size.setText(MediaUtils.formatFileSize(folder.getTotalSize()));

        TextView no_of_files = (TextView) findViewById(R.id.no_of_files);
        // Appending "" turns the int count into text, because setText with a plain int would treat
        // it as a resource id.
        no_of_files.setText(folder.getCount() + "");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.media_folder_properties_dialog);
        View ok_button = findViewById(R.id.ok_button);
        ok_button.setOnClickListener(this);
        fillFolderInfo(this.folder);
        setDialogWidth();
        setCancelable(true);

    }

    @Override
    public void onClick(View v) {
        // Only the OK button has this listener, so the switch does nothing and every click
        // dismisses the dialog.
        switch (v.getId()) {
            case R.id.ok_button:
                break;

        }
        dismiss();
    }
}
