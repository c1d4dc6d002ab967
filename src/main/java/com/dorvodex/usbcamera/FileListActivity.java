/*
 * Shows the camera card's files in four tabs, with one fragment at a time for the selected tab and
 * an edit toggle that applies only to the two clip lists. onCreate switches the camera to playback
 * mode, wires the back button, the edit label and the tab views, and then opens the first tab.
 * showTab always leaves edit mode before it swaps fragments. setEditorMode is the only place that
 * changes isEditorMode and passes the new mode to FragmentEditorAction as 1 or 0. Both the back
 * button and the back key open the preview screen that fits the orientation and finish this one.
 */
package com.dorvodex.usbcamera;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dorvodex.usbcamera.utils.FragmentEditorAction;
import com.dorvodex.usbcamera.utils.ScreenUtils;

/**
 * The camera's files: a tab each for normal clips, locked clips, the launch list and pictures.
 * The edit button puts the clip lists into edit mode; back returns to the preview.
 */
public class FileListActivity extends Activity implements View.OnClickListener {

    /**
     * Holds the tab views in the order record, locked, launch and pictures; showTab marks exactly
     * one of them as selected.
     */
    private View[] mTabs;
    private TextView mTvEditor;
    private Fragment mCurrentFragment;
    /**
     * Set to true only by the edit label; showTab resets it to false for every new tab.
     */
    private boolean isEditorMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_list);
        // The lists read the camera's card, which it only gives in playback mode.
        UsbDeviceMgr.getInstance().switch2PlaybackMode();

        findViewById(R.id.id_Img_FileList_Back).setOnClickListener(this);
        mTvEditor = (TextView) findViewById(R.id.id_Tv_Editor);
        mTvEditor.setOnClickListener(this);
        mTabs = new View[]{findViewById(R.id.id_rl_record), findViewById(R.id.id_rl_record_protect),
                findViewById(R.id.id_rl_launch), findViewById(R.id.id_rl_pic)};
        for (View tab : mTabs) {
            tab.setOnClickListener(this);
        }
        // At this point mCurrentFragment is null and isEditorMode is false, so the
        // setEditorMode(false) inside showTab returns early.
        showTab(mTabs[0]);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_Img_FileList_Back) {
            backToPreview();
        } else if (v.getId() == R.id.id_Tv_Editor) {
            setEditorMode(!isEditorMode);
        } else if (!v.isSelected()) {
            showTab(v);
        }
    }

    private void showTab(View tab) {
        // This runs while mCurrentFragment still holds the old fragment, so the edit-off action
        // goes to the list being left, not to the new one.
        setEditorMode(false);
        for (View t : mTabs) {
            t.setSelected(t == tab);
        }
        if (tab.getId() == R.id.id_rl_record) {
            mCurrentFragment = new RecordFragment();
        } else if (tab.getId() == R.id.id_rl_record_protect) {
            mCurrentFragment = new RecordLockFragment();
        } else if (tab.getId() == R.id.id_rl_launch) {
            mCurrentFragment = new LaunchFragment();
        } else {
            mCurrentFragment = new PicFragment();
        }
        // Only the clip lists have an edit mode.
        mTvEditor.setVisibility(mCurrentFragment instanceof RecordFragment
                || mCurrentFragment instanceof RecordLockFragment ? View.VISIBLE : View.GONE);
        // replace removes whatever fragment content_layout held before; commit applies the change
        // asynchronously.
        getFragmentManager().beginTransaction().replace(R.id.content_layout, mCurrentFragment).commit();
    }

    private void setEditorMode(boolean editor) {
        // Returning when nothing changes stops the same action from being sent twice, for example
        // when showTab asks for false while already out of edit mode.
        if (editor == isEditorMode) {
            return;
        }
        isEditorMode = editor;
        // The label names what the next tap will do: cancel while editing, edit otherwise.
        mTvEditor.setText(editor ? R.string.back_play_cancel : R.string.back_play_editor);
        if (mCurrentFragment instanceof RecordFragment) {
            FragmentEditorAction.ActionRecordEditor(editor ? 1 : 0);
        } else if (mCurrentFragment instanceof RecordLockFragment) {
            FragmentEditorAction.ActionProtectEditor(editor ? 1 : 0);
        }
    }

    private void backToPreview() {
        // Picks the preview screen by the current orientation: Main3Activity in landscape,
        // Main3PActivity otherwise.
        if (ScreenUtils.isLandscape(this)) {
            startActivity(new Intent(this, Main3Activity.class));
        } else {
            startActivity(new Intent(this, Main3PActivity.class));
        }
        // Finishing here keeps this list off the back stack underneath the preview.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Does the same as the back button and returns true, so the default back handling does not
        // also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToPreview();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
