/*
 * Shows the chosen members as rows of name and phone, each with a delete control. A delete changes
 * memberList here and then tells the owning screen through the Handler given to the constructor,
 * so the screen's own list can follow.
 */
package com.ralvelix.shop.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvelix.shop.R;
import com.ralvelix.shop.model.Member;

import java.util.ArrayList;

/**
 * Adapter for the members chosen for a send. A row's delete control removes the row from
 * memberList and then sends message 1 with arg1 = the row's position, so that the screen removes
 * the same member from its own list.
 */
public class AlreadySelectedMemAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Handler handler;
    /**
     * Public and filled by the caller, who must call notifyDataSetChanged after changing it.
     */
    public ArrayList<Member> memberList = new ArrayList<>();

    public AlreadySelectedMemAdapter(Context context, Handler handler) {
        this.handler = handler;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return memberList.size();
    }

    @Override
    public Object getItem(int position) {
        return memberList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so the row is sized by the ListView when it is attached.
            convertView = inflater.inflate(R.layout.activity_item_selected_member, null);
            holder = new ViewHolder();
            holder.tv_alias = (TextView) convertView.findViewById(R.id.tv_alias);
            holder.tv_telephone = (TextView) convertView.findViewById(R.id.tv_telephone);
            holder.tv_delete_member = (TextView) convertView.findViewById(R.id.tv_delete_member);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The position indexes memberList directly, so the row shows whatever member is at that
        // index now.
        Member member = memberList.get(position);
        holder.tv_alias.setText(member.getUserName());
        holder.tv_telephone.setText(member.getCellPhone());
        // The listener is replaced on every bind because rows are recycled; each listener captures
        // the position of the row it was bound for.
        holder.tv_delete_member.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, deleting row 1 of 3 removes index 1, and the old index 2 becomes 1;
                // the message carries arg1 = 1, so the screen must remove the same index to stay
                // aligned.
                memberList.remove(position);
                // The message has what = 1, and arg1 is set before it is sent.
                Message msg = handler.obtainMessage(1);
                msg.arg1 = position;
                handler.sendMessage(msg);
            }
        });
        return convertView;
    }

    /**
     * Holds the three looked-up views so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        private TextView tv_alias;
        private TextView tv_telephone;
        private TextView tv_delete_member;
    }
}
