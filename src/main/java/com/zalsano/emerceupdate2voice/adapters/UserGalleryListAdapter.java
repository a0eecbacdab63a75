/*
 * Shows a cursor of user albums as rows with a title and, for the current user only, edit and
 * remove buttons. bindView stores each row's album id and title in tags on the buttons, and one
 * shared click listener reads them back. The listener either renames the album through a text
 * dialog or deletes it after a confirmation dialog. Both actions run a UserGalleryTask, and on
 * success they call the UpdateInterface set by the owner so the list can be refreshed. No dialog
 * opens without a network connection.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;
import com.zalsano.emerceupdate2voice.interfaces.UpdateInterface;
import com.zalsano.emerceupdate2voice.network.Network;
import com.zalsano.emerceupdate2voice.tasks.UserGalleryTask;
import com.zalsano.emerceupdate2voice.utils.LFUtils;
import com.zalsano.emerceupdate2voice.utils.ViewUtils;
import com.zalsano.emerceupdate2voice.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class UserGalleryListAdapter extends CursorAdapter {

    /**
     * Optional callback run after a successful rename or delete; it may be null and is checked
     * before each call.
     */
    private UpdateInterface updateInterface;

    public void setUpdateInterface(UpdateInterface updateInterface) {
        this.updateInterface = updateInterface;
    }

    public UserGalleryListAdapter(Context context, Cursor c, boolean currentUser) {
        // Passing true asks CursorAdapter to requery automatically when the cursor's content
        // changes.
        super(context, c, true);
        inflater = LayoutInflater.from(context);
        this.context = context;
        // currentUser decides in newView whether the edit and remove buttons are shown.
        this.currentUser = currentUser;
    }

    public class ViewHolder {
        public TextView title;
        public ImageView image;
        public ImageView edit;
        public ImageView remove;
    }

    private LayoutInflater inflater;
    private boolean currentUser;
    private Context context;

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // newView runs only for fresh rows, so the listener and button visibility are set once
        // here; neither depends on the cursor position.
        View view = inflater.inflate(R.layout.user_album_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.image = (ImageView) view.findViewById(R.id.image);
        holder.edit = (ImageView) view.findViewById(R.id.edit);
        holder.edit.setOnClickListener(onClickListener);
        holder.remove = (ImageView) view.findViewById(R.id.remove);
        holder.remove.setOnClickListener(onClickListener);
        // For another user's albums both buttons are removed from the layout, so the shared
        // listener never fires for them.
        if (!currentUser) {
            holder.remove.setVisibility(View.GONE);
            holder.edit.setVisibility(View.GONE);
        }
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // Columns are looked up by name on every bind, so the cursor must contain "title" and
        // "_id"; a missing column gives index -1 and the read fails.
        String title = cursor.getString(cursor.getColumnIndex("title"));
        holder.title.setText(title);
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        // Both buttons carry the album id as an Integer tag, which onClick unboxes with an int
        // cast.
        holder.remove.setTag(id);
        holder.edit.setTag(id);
        // The title goes under a keyed tag so it does not overwrite the id tag. Only the edit
        // button gets it, so reading it from the remove button yields null.
        holder.edit.setTag(com.zalsano.emerceupdate2voice.R.id.title, title);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The network is checked before any tag is read or any dialog is built.
            if (!Network.isNetworkAvailable(context)) {
                CancelableSnackBar.make(null, context, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show();
                return;
            }

            // Unboxes the Integer id stored by bindView.
            final int albumId = (int) v.getTag();
            final String albumTitle = (String) v.getTag(com.zalsano.emerceupdate2voice.R.id.title);

            // The helper is needed only to read the interactive colour. It is released in finally
            // as soon as the dialog is shown, before the user answers; the dialog callbacks do not
            // use it.
            final SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                int interactiveColor = LFUtils.getInteractiveColor(databaseHelper);

                switch (v.getId()) {
                    case R.id.edit:

                        // A TextInputLayout wraps the editor, with left and right padding equal to
                        // base_margin.
                        TextInputLayout il = new TextInputLayout(context);
                        int padding = (int) context.getResources().getDimension(com.zalsano.emerceupdate2voice.R.dimen.base_margin);
                        il.setPadding(padding, 0, padding, 0);
                        final TextInputEditText editText = new TextInputEditText(context);
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        editText.setText(albumTitle);
                        // Places the cursor after the existing title; for a title of "Summer" it
                        // ends up at 6.
                        editText.setSelection(albumTitle.length());
                        ViewUtils.initEditText(editText, interactiveColor);
                        il.addView(editText);

                        new AlertDialog.Builder(context)
                                .setTitle(R.string.gallery_edit_album)
                                .setNegativeButton(com.zalsano.emerceupdate2voice.R.string.cancel, null)
                                .setView(il)
                                .setCancelable(false)
                                .setPositiveButton(com.zalsano.emerceupdate2voice.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Empty input leaves the album unchanged, yet the dialog
                                        // still closes because a positive button always dismisses
                                        // it.
                                        if(!TextUtils.isEmpty(editText.getText().toString())) {
                                            // An anonymous subclass overrides onPostExecute. It
                                            // calls super first so the task's own result handling
                                            // runs, then notifies the callback only on success.
                                            new UserGalleryTask(context, UserGalleryTask.Type.UPDATE_ALBUM, albumId, editText.getText().toString(), null, true) {
                                                @Override
                                                protected void onPostExecute(UserGalleryTask.Result result) {
                                                    super.onPostExecute(result);
                                                    if (result.isSuccess() && updateInterface != null) {
                                                        updateInterface.update();
                                                    }
                                                }
                                            }.execute();
                                        }
                                    }
                                })
                                .create()
                                .show();
                        break;
                    case R.id.remove:
                        // The network is tested again here before the delete confirmation is
                        // shown.
                        if (!Network.isNetworkAvailable(context)) {
                            CancelableSnackBar.make(null, context, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show();
                            return;
                        }
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.delete_album_title)
                                .setMessage(R.string.delete_album_message)
                                .setNegativeButton(com.zalsano.emerceupdate2voice.R.string.cancel, null)
                                .setCancelable(false)
                                .setPositiveButton(com.zalsano.emerceupdate2voice.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Deleting needs only the album id, so the title and the
                                        // following argument are null.
                                        new UserGalleryTask(context, UserGalleryTask.Type.DELETE_ALBUM, albumId, null, null, true) {
                                            @Override
                                            protected void onPostExecute(UserGalleryTask.Result result) {
                                                super.onPostExecute(result);
                                                if (result.isSuccess() && updateInterface != null) {
                                                    updateInterface.update();
                                                }
                                            }
                                        }.execute();
                                    }
                                })
                                .create()
                                .show();
                        break;
                }
            } finally {
                // Releases the helper obtained above, whichever branch ran.
                if (databaseHelper != null) {
                    OpenHelperManager.releaseHelper();
                }
            }

        }
    };

}
