/*
 * Binds a list of Message objects to RecyclerView rows, choosing a layout from each message's type
 * code and styling message rows as outgoing or incoming. getItemViewType passes the type to
 * onCreateViewHolder, which inflates the matching layout into a ViewHolder. onBindViewHolder then
 * fills the text views, decides direction by comparing the sender with VtrActivity.nick, and
 * aligns message rows through setAlignment. The adapter keeps the caller's list itself rather than
 * a copy, so setSeen edits the shared Message objects and the labels appear at the next bind.
 */
package com.obteto.vtr.vtr;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obteto.vtr.R;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {

    private List<Message> mMessages;
    public String seen = "";

    /**
     * context is not stored; views are inflated from the parent's context in onCreateViewHolder.
     */
    public MessageAdapter(Context context, List<Message> messages) {
        mMessages = messages;
    }


    /**
     * Gives the fixed seen label to each row whose msgid matches and clears it on every other row
     * that has an id; rows with a null msgid keep their label. msgid must be non-null whenever any
     * row carries an id, since equals is called on it. Only the models change, so rows show the
     * result when next bound.
     */
    public void setSeen(String msgid) {
        for (Message m : mMessages) {
            String curr_msgid = m.getMsgid();
            if (curr_msgid != null) {
                if (msgid.equals(curr_msgid))
                    m.seen = "L\u00e1tta";
                else
                    m.seen = "";
            }
        }
    }

    /**
     * Marks labels exactly as the one-argument form does; the seen argument is only stored in the
     * field and does not change which text the rows get.
     */
    public void setSeen(String msgid, String seen) {
        this.seen = seen;
        for (Message m : mMessages) {
            String curr_msgid = m.getMsgid();
            if (curr_msgid != null) {
                if (msgid.equals(curr_msgid))
                    m.seen = "L\u00e1tta";
                else
                    m.seen = "";
            }
        }
    }

    @Override
    public MessageAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // i is the view type from getItemViewType, that is a Message type code; only the three
        // constants below map to a layout resource.
        int layout = -1;
        switch (i) {
            case Message.TYPE_MESSAGE:
                layout = R.layout.item_message;
                break;
            case Message.TYPE_LOG:
                layout = R.layout.item_log;
                break;
            case Message.TYPE_ACTION:
                layout = R.layout.item_action;
                break;
        }
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(layout, viewGroup, false);
        // The type is kept in the holder so binding can tell message rows from log and action
        // rows.
        return new MessageAdapter.ViewHolder(v, i);
    }

    @Override
    public void onBindViewHolder(MessageAdapter.ViewHolder viewHolder, final int i) {
        Message message = mMessages.get(i);
        viewHolder.setMessage(message.getMessage());
        viewHolder.setUsername(message.getUsername());
        viewHolder.setDate(message.getDate());
        // Holders are recycled, so incoming is reset on every bind. Rows whose username equals the
        // current nick count as outgoing; log rows have no username.
        if (VtrActivity.nick.equals(message.getUsername()))
            viewHolder.setIncoming(false);
        else viewHolder.setIncoming(true);
        // Only message rows are aligned. setAlignment reads contentWithBG, content, mMessageView
        // and mUsernameView without null checks, so that layout must contain all four. It runs
        // after setIncoming so it sees this row's direction.
        if (viewHolder.mType == Message.TYPE_MESSAGE) {
            setAlignment(viewHolder);

        }
        // The seen text shows only on outgoing rows; incoming rows are cleared so a recycled
        // holder never keeps an earlier row's label.
        if (!viewHolder.incoming)
            viewHolder.setSeen(message.seen);
        else
            viewHolder.setSeen("");

    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    /**
     * Walks the whole list and keeps the latest TYPE_MESSAGE entry, skipping log and action rows;
     * returns null for an empty list or one without message rows.
     */
    public Message getLastMessage() {
        Message last = null;
        for (Message m : mMessages) {
            if (m.getType() == Message.TYPE_MESSAGE) {
                last = m;
            }
        }
        return last;
    }

    @Override
    public int getItemViewType(int position) {
        // This value reaches onCreateViewHolder as its view-type argument.
        return mMessages.get(position).getType();
    }

    /**
     * Looks up the row's child views once, at creation. A lookup gives null when the inflated
     * layout lacks that id, which is why each setter checks for null before writing.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mUsernameView;
        /**
         * Fixed at creation, since RecyclerView rebinds a holder only to rows of the same view
         * type.
         */
        public int mType;
        private TextView seen;
        private TextView mMessageView;
        private TextView mDateView;
        /**
         * Rewritten on every bind; true means the row's username differs from the current nick.
         */
        public boolean incoming;
        private LinearLayout contentWithBG;
        private LinearLayout content;

        public ViewHolder(View itemView, int type) {
            super(itemView);

            mUsernameView = (TextView) itemView.findViewById(R.id.username);
            mMessageView = (TextView) itemView.findViewById(R.id.message);
            mDateView = (TextView) itemView.findViewById(R.id.datum);
            seen = (TextView) itemView.findViewById(R.id.seen);
            contentWithBG = (LinearLayout) itemView.findViewById(R.id.contentWithBackground);
            content = (LinearLayout) itemView.findViewById(R.id.content);
            this.incoming = false;
            mType = type;
        }

        public void setUsername(String username) {
            if (null != mUsernameView) {
                mUsernameView.setText(username);
            }
        }

        public void setMessage(String message) {
            if (null != mMessageView) {
                mMessageView.setText(message);
            }
        }

        public void setDate(String date) {
            if (null != mDateView) {
                mDateView.setText(date);
            }
        }


        public void setSeen(String date) {
            if (null != seen) {
                seen.setText(date);
            }
        }

        public void setIncoming(boolean incoming) {
            this.incoming = incoming;
        }
    }

    /**
     * Outgoing rows get the outgoing background, right gravity with a right margin of 20 and black
     * text; incoming rows get the mirror image with white text. Each branch sets both margins and
     * removes the opposite RelativeLayout rule (addRule with 0 clears it), because a recycled
     * holder may still carry the other direction's settings.
     */
    private void setAlignment(MessageAdapter.ViewHolder holder) {
        if (!holder.incoming) {
            holder.contentWithBG.setBackgroundResource(R.drawable.outgoing_message_bg);

            // The casts assume contentWithBG and the text views sit in LinearLayouts and content
            // in a RelativeLayout; any other parent type throws ClassCastException.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            layoutParams.rightMargin = 20;
            layoutParams.leftMargin = 0;
            holder.contentWithBG.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.content.setLayoutParams(lp);

            layoutParams = (LinearLayout.LayoutParams) holder.mMessageView.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            holder.mMessageView.setLayoutParams(layoutParams);
            holder.mMessageView.setTextColor(Color.BLACK);

            layoutParams = (LinearLayout.LayoutParams) holder.mUsernameView.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            layoutParams.rightMargin = 5;
            layoutParams.leftMargin = 0;
            holder.mUsernameView.setLayoutParams(layoutParams);
        } else {
            holder.contentWithBG.setBackgroundResource(R.drawable.incoming_message_bg);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            layoutParams.leftMargin = 20;
            layoutParams.rightMargin = 0;
            holder.contentWithBG.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.content.setLayoutParams(lp);

            layoutParams = (LinearLayout.LayoutParams) holder.mMessageView.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            holder.mMessageView.setLayoutParams(layoutParams);
            holder.mMessageView.setTextColor(Color.WHITE);

            layoutParams = (LinearLayout.LayoutParams) holder.mUsernameView.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            layoutParams.leftMargin = 5;
            layoutParams.rightMargin = 0;
            holder.mUsernameView.setLayoutParams(layoutParams);
        }
    }
}
