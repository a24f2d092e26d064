/*
 * Binds a list of history operations to RecyclerView rows, formatting the ticket number, amount
 * and status of each one. The list is set from outside, and the owner must call
 * notifyDataSetChanged after replacing it. A long press on a row reports its layout position to
 * the listener, which looks the item up in that same list. Elements are cast to HistoryEntity, so
 * the list must hold only those.
 */
package pe.telteza.visanet.events.history;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import pe.telteza.visanet.R;
import pe.telteza.visanet.manager.Constants;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryEntityViewHolder> {

    /**
     * Status colors are resolved once, from the context given to the constructor.
     */
    int titleBarColor, orangeTextColor;
    /**
     * Raw list that may be null until it is set; getItemCount treats null as empty.
     */
    List historyList;
    /**
     * Each adapter holds its own listener, so a destroyed screen's listener goes with its adapter.
     */
    OnLongItemClickListener longItemClickListener;

    public void setOnLongItemClickListener(OnLongItemClickListener lil) {
        longItemClickListener = lil;
    }

    public interface OnLongItemClickListener {
        void onLongItemClick(final View view, final int position);
    }

    public List getHistoryList() {
        return historyList;
    }

    public void setHistoryList(List historyList) {
        this.historyList = historyList;
    }

    public HistoryAdapter(Context context) {
        titleBarColor = ContextCompat.getColor(context, R.color.visanet_blue_titlebar);
        orangeTextColor = ContextCompat.getColor(context, R.color.visanet_orange_text);
    }

    @Override
    public HistoryEntityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_visanet_history, parent, false);
        return new HistoryEntityViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(HistoryEntityViewHolder holder, int position) {
        HistoryEntity historyEntity = (HistoryEntity) historyList.get(position);

        // The ticket number must parse as an int and is zero-padded to four digits, e.g. "37"
        // becomes "0037".
        holder.tvTicketNumber.setText(String.format("%04d", Integer.parseInt(historyEntity.getTicketNumber())));
        holder.tvTransactionLocalDate.setText(historyEntity.getTransactionLocalDate());
        holder.tvTransactionLocalTime.setText(historyEntity.getTransactionLocalTime());
        // The amount string is parsed as a float, formatted with the shared decimal format and
        // prefixed by the currency label and a space.
        holder.tvTransactionAmount.setText(historyEntity.getCurrencyLabel() + " " +
                Constants.DECIMAL_FORMAT.format(Float.parseFloat(historyEntity.getTransactionAmount())));
        holder.tvBankName.setText(historyEntity.getBank());
        holder.tvMerchantReferenceNumber.setText(historyEntity.getMerchantReference());
        String transactionStatus = historyEntity.getStatusType();
        // Status is matched case-insensitively: authorized uses the title-bar color, refunded and
        // denied use the orange color, and any other value leaves the text and color untouched.
        if (transactionStatus.equalsIgnoreCase("AUTHORIZED")) {
            holder.tvTransactionStatus.setText("AUTORIZADO");
            holder.tvTransactionStatus.setTextColor(titleBarColor);
        } else if (transactionStatus.equalsIgnoreCase("REFUNDED")) {
            holder.tvTransactionStatus.setText("ANULADO");
            holder.tvTransactionStatus.setTextColor(orangeTextColor);
        } else if (transactionStatus.equalsIgnoreCase("DENIED")) {
            holder.tvTransactionStatus.setTextColor(orangeTextColor);
            holder.tvTransactionStatus.setText("DENEGADO");
        }

        holder.tvTrack2.setText(historyEntity.getTrack2());
    }


    public class HistoryEntityViewHolder extends RecyclerView.ViewHolder {
        protected TextView tvTicketNumber, tvTransactionLocalDate, tvTransactionLocalTime,
                tvTransactionAmount, tvBankName, tvTrack2, tvTransactionStatus, tvMerchantReferenceNumber;

        public HistoryEntityViewHolder(final View view) {
            super(view);
            this.tvTicketNumber = (TextView) view.findViewById(R.id.tvTicketNumber);
            this.tvTransactionLocalDate = (TextView) view.findViewById(R.id.tvTransactionLocalDate);
            this.tvTransactionLocalTime = (TextView) view.findViewById(R.id.tvTransactionLocalTime);
            this.tvTransactionAmount = (TextView) view.findViewById(R.id.tvTransactionAmount);
            this.tvBankName = (TextView) view.findViewById(R.id.tvBankName);
            this.tvTrack2 = (TextView) view.findViewById(R.id.tvTrack2);
            this.tvTransactionStatus = (TextView) view.findViewById(R.id.tvTransactionStatus);
            this.tvMerchantReferenceNumber = (TextView) view.findViewById(R.id.tvMerchantReferenceNumber);
            // The listener field is read at press time, so a listener set after rows are created
            // still applies.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (longItemClickListener != null) {
                        // Passes the layout position, meaning the position as currently drawn,
                        // which the listener uses as an index into the list.
                        longItemClickListener.onLongItemClick(view, HistoryEntityViewHolder.this.getLayoutPosition());
                    }
                    // Returning false leaves the long press unconsumed, so other handling of it
                    // can still run.
                    return false;
                }
            });
        }
    }

    public int getItemCount() {
        // Zero for a null or empty list, otherwise the list's size.
        return historyList != null && historyList.size() > 0 ? historyList.size() : 0;
    }

}
