/*
 * Shows the current batch's operations fetched from the history service, and a long press on a row
 * opens an action dialog. From the dialog an authorized operation can be cancelled through the
 * host activity, and any non-denied operation can have its voucher fetched. The fetched voucher is
 * stored in the activity's mposResponseBean, which later screens read. loadData runs on creation
 * and is called again by the activity after a successful cancellation, so statuses refresh.
 */
package pe.telteza.visanet.events.history;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import pe.telteza.visanet.R;
import pe.telteza.visanet.events.VoucherTransactionFragment;
import pe.telteza.visanet.manager.MPOSConnection;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSResponseBean;
import pe.telteza.visanet.manager.MPOSSessionObject;
import pe.telteza.visanet.view.MPOSParentFragment;

/**
 * Fragment que muestra la lista de transacciones
 * realizadas con un cierto numero de lote.
 */
public class HistoryFragment extends MPOSParentFragment {

    TextView batchTitle;
    RecyclerView historyRecycler;
    LinearLayoutManager layoutManager;
    HistoryAdapter adapter;

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_visanet_history, container, false);
        createLoadingLayout(rootView);
        batchTitle = (TextView) rootView.findViewById(R.id.tvTitle);
        historyRecycler = (RecyclerView) rootView.findViewById(R.id.rvHistory);
        layoutManager = new LinearLayoutManager(getContext());
        historyRecycler.setLayoutManager(layoutManager);
        // The adapter starts empty; the list arrives later in loadData's callback.
        adapter = new HistoryAdapter(getCurrentActivity());
        historyRecycler.setAdapter(adapter);
        adapter.setOnLongItemClickListener(new HistoryAdapter.OnLongItemClickListener() {
            public void onLongItemClick(View view, int position) {
                // Looks the entity up in the adapter's current list by the row's position.
                HistoryEntity historyEntity = (HistoryEntity) adapter.getHistoryList().get(position);
                showOperationDialog(historyEntity);
            }
        });
        loadData();
        return rootView;
    }

    public void loadData() {
        // While the loading layout is visible, the activity ignores back presses until a callback
        // dismisses it.
        showLoadingLayout(getCurrentActivity().getString(R.string.msg_dialog_loading));
        MPOSConnection.serviceHistory(MPOSSessionObject.getInstance().getMposMerchant(), new MPOSConnection.ServiceManagerListener() {
            public void onServiceError(String errorMessage) {
                dismissLoadingLayout();
                MPOSHelper.showAlertDialog(getCurrentActivity(), errorMessage);
            }

            public void onServiceResponse(Object object) {
                onHistoryLoaded((HistoryHeaderEntity)object);
            }

            public void onHistoryLoaded(HistoryHeaderEntity response) {
                dismissLoadingLayout();
                // A null response clears the list and leaves the title alone. Otherwise the batch
                // number must parse as an int and is padded to three digits, e.g. "7" gives "Lote
                // 007".
                if (response != null) {
                    adapter.setHistoryList(response.getOperations());
                    batchTitle.setText("Lote " + String.format("%03d", Integer.parseInt(response.getBatchNumber())));
                } else {
                    adapter.setHistoryList(new ArrayList());
                }
                // Needed because setHistoryList only swaps the reference without notifying the
                // view.
                adapter.notifyDataSetChanged();
            }
        });
    }

    final void showOperationDialog(final HistoryEntity entity) {
        // Denied operations open no dialog at all.
        if (!entity.getStatusType().equalsIgnoreCase("DENIED")) {
            final Dialog dialog = new Dialog(getCurrentActivity());
            dialog.setContentView(R.layout.dialog_visanet_history);
            dialog.setTitle("VisaNet");
            // Looks up the platform's own alertTitle view to center the title; if it is not found,
            // the title keeps its default gravity.
            int id = getCurrentActivity().getResources().getIdentifier("alertTitle", "id", "android");
            TextView mTitleTextView = (TextView) dialog.findViewById(id);
            if (mTitleTextView != null)
                mTitleTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            Button buttonAnular = (Button) dialog.findViewById(R.id.buttonCancelTransaction);
            Button buttonVoucher = (Button) dialog.findViewById(R.id.buttonVoucher);
            Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
            // When a voucher is not required, the button is relabelled, and loadVoucher skips the
            // voucher screen for the same flag.
            if (!MPOSSessionObject.isVoucherRequired()) {
                buttonVoucher.setText("Obtener Voucher");
            }
            // Only authorized operations can be cancelled; refunded ones get just the voucher and
            // close buttons.
            if (entity.getStatusType().equalsIgnoreCase("AUTHORIZED")) {
                buttonAnular.setVisibility(View.VISIBLE);
            } else {
                buttonAnular.setVisibility(View.GONE);
            }
            buttonAnular.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.cancel();
                    getHistoryActivity().onCancellationSelected(entity.getTicketNumber());
                }
            });

            buttonVoucher.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.cancel();
                    // The refunded flag is passed on to the voucher screen, and the required flag,
                    // read again at click time, decides whether that screen is shown at all.
                    loadVoucher(entity.getTransactionUUID(), MPOSSessionObject.isVoucherRequired(), (entity.getStatusType().equalsIgnoreCase("REFUNDED")));
                }
            });
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            dialog.show();
        }
    }

    /**
     * Fetches one transaction's voucher for the session merchant; an error only shows a message
     * and leaves the list in place.
     */
    public void loadVoucher(String transactionUuid, final boolean withVoucher, final boolean isRefunded) {
        showLoadingLayout(getCurrentActivity().getString(R.string.msg_dialog_loading));
        MPOSConnection.serviceGetVoucher(transactionUuid, MPOSSessionObject.getInstance().getMposMerchant(), new MPOSConnection.ServiceManagerListener() {
            public void onServiceError(String errorMessage) {
                dismissLoadingLayout();
                MPOSHelper.showAlertDialog(getCurrentActivity(), errorMessage);
            }

            public void onServiceResponse(Object object) {
                onVoucherLoaded((MPOSResponseBean) object);
            }

            public void onVoucherLoaded(MPOSResponseBean voucherResponse) {
                dismissLoadingLayout();

                // Stored on the activity before either branch runs; the email fragment reads it
                // from there later.
                getHistoryActivity().mposResponseBean = voucherResponse;
                // When a voucher is required, the voucher screen is pushed on top of the list;
                // otherwise the transaction ends as successful at once, e.g. required false goes
                // straight to onTransactionSuccessful.
                if (withVoucher) {
                    VoucherTransactionFragment newFragment = VoucherTransactionFragment.newInstance(isRefunded, true);
                    MPOSHelper.addFragmentToBackStack(getCurrentActivity(), newFragment);
                } else {
                    getHistoryActivity().onTransactionSuccessful();
                }

            }
        });
    }
}
