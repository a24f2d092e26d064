/*
 * Lets the user pick a number of installments from 1 to 36 on a screen stacked over the
 * authorization screen, and reports the choice through InstallmentListener before removing itself.
 * newInstance packs the listener and the current count into the arguments bundle, and onCreate
 * unpacks them. onCreateView then seeds the picker, and every picker move updates the tracked
 * count. Next reports the chosen count, remove reports removal, and both pop this screen from the
 * back stack.
 */
package pe.telteza.visanet.events.authorization;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import java.io.Serializable;

import pe.telteza.visanet.R;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.util.OnSingleClickListener;
import pe.telteza.visanet.view.MPOSParentFragment;

public class AuthorizationInstallmentFragment extends MPOSParentFragment {

    private static final String listenerKey = "Listener";
    private static final String valueKey = "Value";
    InstallmentListener listener;
    /**
     * The current choice. A 0 from the caller means none was chosen and becomes 1 when the view is
     * built.
     */
    int installments;

    public static AuthorizationInstallmentFragment newInstance(InstallmentListener listener, int noPayments) {
        AuthorizationInstallmentFragment fragment = new AuthorizationInstallmentFragment();
        Bundle args = new Bundle();
        args.putSerializable(listenerKey, listener);
        args.putInt(valueKey, noPayments);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Read only when arguments exist. Without them the listener stays null, and both
            // buttons just close the screen.
            listener = (InstallmentListener) getArguments().getSerializable(listenerKey);
            installments = getArguments().getInt(valueKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visanet_installment, container, false);
        view.findViewById(R.id.tvNext).setOnClickListener(nextClickListener);
        view.findViewById(R.id.tvRemoveInstallments).setOnClickListener(removeClickListener);
        final NumberPicker picker = (NumberPicker) view.findViewById(R.id.numberPicker);
        picker.setMaxValue(36);
        picker.setMinValue(1);
        if (installments == 0) {
            picker.setValue(1);
            installments = 1;
        } else {
            picker.setValue(installments);
        }
        // Wrapping is off, so scrolling stops at 1 and 36 instead of cycling.
        picker.setWrapSelectorWheel(false);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                installments = picker.getValue();
            }
        });
        return view;
    }

    OnSingleClickListener nextClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            // The value sent is whatever the picker last reported, or the seeded starting value if
            // it was never moved.
            if (listener != null)
                listener.onInstallmentSelected(installments);
            MPOSHelper.removeFragmentFromBackStack(getActivity());
        }
    };

    OnSingleClickListener removeClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            if (listener != null)
                listener.onInstallmentRemoved();
            MPOSHelper.removeFragmentFromBackStack(getActivity());
        }
    };

    /**
     * Extends Serializable because the listener is stored in the arguments bundle with
     * putSerializable.
     */
    public interface InstallmentListener extends Serializable {
        void onInstallmentSelected(int value);

        void onInstallmentRemoved();
    }
}
