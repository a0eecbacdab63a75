package com.zalsano.emerceupdate2voice.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.core.Global;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.models.mainmodels.TimeLineMessageModel;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.SendTimeLineMessageTask;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Writes a timeline message of the "event_id" extra, or edits the one of the "id" extra: its text,
 * its images (picked from the gallery; on an edit they replace the old ones) and its timeline tags.
 * Send posts it through SendTimeLineMessageTask and closes with RESULT_OK.
 */
public class TimeLineNewMessageActivity extends BaseActivity {

    private static final int REQUEST_IMAGE = 4;

    private int messageId;
    private int eventId;
    private EditText message;
    private LinearLayout newImages;
    private ArrayList<Uri> images = new ArrayList<>();
    private HashSet<Integer> tagIds = new HashSet<>();

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.select_image:
                    startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE);
                    break;
                case R.id.send:
                    send();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        messageId = getIntent().getIntExtra("id", -1);
        eventId = getIntent().getIntExtra(ARG_EVENT_ID, 0);
        message = (EditText) findViewById(R.id.message);
        newImages = (LinearLayout) findViewById(R.id.new_images);
        findViewById(R.id.select_image).setOnClickListener(onClickListener);
        findViewById(R.id.send).setOnClickListener(onClickListener);
        LinearLayout tagsContainer = (LinearLayout) findViewById(R.id.tags_container);

        SQLiteDataHelper helper = getHelperInternal(this);
        Cursor tags = null;
        try {
            int interactiveColor = LFUtils.getInteractiveColor(helper);
            ViewUtils.initEditText(message, interactiveColor);
            if (messageId != -1) {
                TimeLineMessageModel model = helper.getTimeLineMessagesDAO().queryForId(messageId);
                if (model != null) {
                    message.setText(model.getMessage());
                }
                ViewUtils.createTimelineImages(this, helper, messageId, (ViewGroup) findViewById(R.id.images_container));
                HashSet<Integer> ids = helper.getPreparedQueries().getTagsIdsForItem(Global.currentLanguage,
                        messageId, 66, true, -1, false);
                if (ids != null) {
                    tagIds.addAll(ids);
                }
            }

            // One check box per timeline tag.
            tags = helper.getPreparedQueries().tagsByIds(66, Global.currentLanguage, null, -1, false,
                    true, true, false, "T._id", "localizedTagsTitle");
            while (tags.moveToNext()) {
                final int tagId = tags.getInt(0);
                CheckBox checkBox = new CheckBox(this);
                checkBox.setText(tags.getString(1));
                checkBox.setChecked(tagIds.contains(tagId));
                ViewUtils.initCheckBox(checkBox, interactiveColor);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            tagIds.add(tagId);
                        } else {
                            tagIds.remove(tagId);
                        }
                    }
                });
                tagsContainer.addView(checkBox);
            }
            findViewById(R.id.tags_title).setVisibility(tagsContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        } finally {
            if (tags != null) {
                tags.close();
            }
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    private void send() {
        String text = message.getText().toString().trim();
        if (text.isEmpty()) {
            message.setError(getString(R.string.error_message_body_empty));
            return;
        }
        if (!Network.isNetworkAvailable(this)) {
            CancelableSnackBar.make(getView(), this, R.string.network_unavailable, Snackbar.LENGTH_LONG).show();
            return;
        }
        final CustomProgressDialog progress = new CustomProgressDialog(this);
        progress.setCancelable(false);
        // Without added images an edited message keeps its own.
        new SendTimeLineMessageTask(this, messageId, eventId, text, images.isEmpty() ? null : images, tagIds) {
            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                progress.dismiss();
                if (success) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            images.add(data.getData());
            // Added images take the place of the message's old ones.
            findViewById(R.id.images_container).setVisibility(View.GONE);
            ImageView image = new ImageView(this);
            image.setAdjustViewBounds(true);
            image.setImageURI(data.getData());
            newImages.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_time_line_new_message;
    }
}
