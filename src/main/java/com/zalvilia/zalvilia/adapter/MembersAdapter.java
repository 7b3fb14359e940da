/*
 * Binds a list of MembersDetails to RecyclerView rows built from single_member, numbering each
 * name by its place in the list. Row taps go to a listener as the tapped position. The adapter
 * keeps the list reference it is given, so binding and getItemCount read that same list.
 */
package com.zalvilia.zalvilia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvilia.zalvilia.R;
import com.zalvilia.zalvilia.class_file.MembersDetails;

import java.util.List;

/**
 * Rows of the downline lists: "<n>. <fname> <lname>", n counting from 1.
 */
public class MembersAdapter extends RecyclerView.Adapter<MembersAdapter.MembersViewHolder> {

    private Context mContext;
    private List<MembersDetails> mDetails;
    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public MembersAdapter(Context context, List<MembersDetails> details) {
        mContext = context;
        mDetails = details;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public MembersViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.single_member, parent, false);
        return new MembersViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MembersViewHolder holder, int position) {
        MembersDetails details = mDetails.get(position);
        // Numbers start at 1: the entry at position 1 with fname "Beta" and lname "Member" reads
        // "2. Beta Member".
        holder.single_members_name.setText((position + 1) + ". " + details.getFname() + " " + details.getLname());
    }

    @Override
    public int getItemCount() {
        return mDetails.size();
    }

    public class MembersViewHolder extends RecyclerView.ViewHolder {

        TextView single_members_name;

        MembersViewHolder(@NonNull View itemView) {
            super(itemView);
            single_members_name = itemView.findViewById(R.id.single_members_name);
            // getAdapterPosition is read at tap time, so the listener gets the row's current place
            // in the data, or RecyclerView.NO_POSITION while the row is bound to none.
            itemView.setOnClickListener(view -> mListener.onItemClick(getAdapterPosition()));
        }
    }
}
