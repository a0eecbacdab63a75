/*
 * getView reuses a recycled row or inflates a new one, attaching the single invite listener only
 * at inflation, then refreshes every field from the MMUserModel at that position. Each optional
 * view has its visibility set on every bind, both ways, so recycled rows never keep a previous
 * user's badges. The invite button carries the user's id as its tag, which the shared listener
 * reads to start SendInviteActivity.
 */
package com.zalsano.emerceupdate2voice.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.emerceupdate2voice.R;
import com.zalsano.emerceupdate2voice.activities.SendInviteActivity;
import com.zalsano.emerceupdate2voice.loaders.AsyncImageLoader;
import com.zalsano.emerceupdate2voice.models.mainmodels.MMUserModel;

import java.util.List;

/**
 * Chat partners: avatar, name, position and company, the number of unread messages and a star
 * for favourites; the score shows when scores are enabled, and an invite button (to
 * SendInviteActivity) when invitations are enabled.
 */
public class ChatListAdapter extends ArrayAdapter<MMUserModel> {

    private LayoutInflater inflater;
    /**
     * Both flags are fixed for the adapter's life, since nothing shown changes them after
     * construction.
     */
    private boolean invitationsEnabled;
    private boolean scoreEnabled;

    public ChatListAdapter(Context context, List<MMUserModel> users, boolean invitationsEnabled, boolean scoreEnabled) {
        // Resource 0 because getView always inflates chat_list_row itself.
        super(context, 0, users);
        inflater = LayoutInflater.from(context);
        this.invitationsEnabled = invitationsEnabled;
        this.scoreEnabled = scoreEnabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.chat_list_row, parent, false);
            // Attached once per inflated row; the tag set on each bind decides which user it
            // invites.
            view.findViewById(R.id.invite).setOnClickListener(inviteClickListener);
        }
        MMUserModel user = getItem(position);
        ((TextView) view.findViewById(R.id.title)).setText(user.getFullName());

        StringBuilder subTitle = new StringBuilder();
        // Example: position "Engineer" and no company gives "Engineer"; both present gives
        // "Engineer, " plus the company; neither hides the line.
        if (!TextUtils.isEmpty(user.getPosition())) {
            subTitle.append(user.getPosition());
        }
        if (!TextUtils.isEmpty(user.getCompany())) {
            subTitle.append(subTitle.length() == 0 ? "" : ", ").append(user.getCompany());
        }
        TextView subTitleView = (TextView) view.findViewById(R.id.sub_title);
        subTitleView.setText(subTitle);
        subTitleView.setVisibility(subTitle.length() == 0 ? View.GONE : View.VISIBLE);

        TextView score = (TextView) view.findViewById(R.id.score);
        // The text is set even when scores are disabled and the view is hidden.
        score.setText(getContext().getString(R.string.chat_list_score, user.getScore()));
        score.setVisibility(scoreEnabled ? View.VISIBLE : View.GONE);

        TextView unread = (TextView) view.findViewById(R.id.unread);
        // A count of 0 hides the badge.
        unread.setText(String.valueOf(user.getChatCount()));
        unread.setVisibility(user.getChatCount() > 0 ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.favorite).setVisibility(user.isFavorite() ? View.VISIBLE : View.GONE);

        View invite = view.findViewById(R.id.invite);
        // The listener reads this tag back with an Integer cast.
        invite.setTag(user.getId());
        invite.setVisibility(invitationsEnabled ? View.VISIBLE : View.GONE);

        ImageView image = (ImageView) view.findViewById(R.id.image);
        // Cleared so a recycled row does not show the previous user's avatar while the new one
        // loads.
        image.setImageBitmap(null);
        AsyncImageLoader.displayImage(image, user.getImageId());
        return view;
    }

    private View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), SendInviteActivity.class).putExtra("invitedId", (Integer) view.getTag());
            // Activities start the invite for result with request code 0; any other context starts
            // it without a result.
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).startActivityForResult(intent, 0);
            } else {
                getContext().startActivity(intent);
            }
        }
    };
}
