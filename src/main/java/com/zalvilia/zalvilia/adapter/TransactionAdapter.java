/*
 * Binds a list of Transaction entries to rows built from single_transaction, filling three text
 * views per row: the purpose, the amount after a rupee sign, and the type. Row taps go to a
 * listener as the tapped position. The list passed to the constructor is the one read by every
 * bind and by getItemCount.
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
import com.zalvilia.zalvilia.class_file.Transaction;

import java.util.List;

/**
 * Rows of the wallet history: purpose, amount, and credit or debit.
 */
public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {

    private Context mContext;
    private List<Transaction> mTransaction;
    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public TransactionAdapter(Context context, List<Transaction> transaction) {
        mContext = context;
        mTransaction = transaction;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.single_transaction, parent, false);
        return new TransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
        Transaction transaction = mTransaction.get(position);
        holder.single_transaction_purpose.setText(transaction.getPurpose());
        // The amount stays the stored string and only gets a prefix: "50" shows as "₹ 50". A
        // missing amount shows as "₹ null" by string concatenation.
        holder.single_transaction_amount.setText("₹ " + transaction.getAmount());
        // The type is shown as stored, such as "credit" or "debit", with no mapping to another
        // label.
        holder.single_transaction_type.setText(transaction.getType());
    }

    @Override
    public int getItemCount() {
        return mTransaction.size();
    }

    public class TransactionViewHolder extends RecyclerView.ViewHolder {

        TextView single_transaction_purpose, single_transaction_amount, single_transaction_type;

        TransactionViewHolder(@NonNull View itemView) {
            super(itemView);
            single_transaction_purpose = itemView.findViewById(R.id.single_transaction_purpose);
            single_transaction_amount = itemView.findViewById(R.id.single_transaction_amount);
            single_transaction_type = itemView.findViewById(R.id.single_transaction_type);
            // The position is read at tap time, so it follows inserts and removals made after the
            // row was created.
            itemView.setOnClickListener(view -> mListener.onItemClick(getAdapterPosition()));
        }
    }
}
