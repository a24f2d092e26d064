/*
 * Collects the cardholder's signature after an authorization and shows the amount from the stored
 * response. On Next, an empty pad shows the error label. Otherwise the signature bitmap is passed
 * through MPOSHelper.encodeTobase64 and saved as the response's process data, and the DNI screen
 * replaces this one. After the first layout pass, the content is rotated on portrait phones, while
 * non-phone devices get a horizontal floating dialog.
 */
package pe.telteza.visanet.events.authorization;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import pe.telteza.visanet.R;
import com.github.gcacace.signaturepad.views.SignaturePad;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.manager.MPOSResponseBean;
import pe.telteza.visanet.util.DisplayHelper;
import pe.telteza.visanet.util.OnSingleClickListener;
import pe.telteza.visanet.view.MPOSParentFragment;

public class AuthorizationSignatureFragment extends MPOSParentFragment {

    TextView totalLabel, errorMessageLabel;
    ImageView cleanButton;
    SignaturePad signaturePad;

    public static AuthorizationSignatureFragment newInstance() {
        return new AuthorizationSignatureFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visanet_authorization_signature, container, false);
        view.findViewById(R.id.tvNext).setOnClickListener(nextClickListener);
        errorMessageLabel = (TextView) view.findViewById(R.id.tvErrorMessage);
        cleanButton = (ImageView) view.findViewById(R.id.ivSignClean);
        totalLabel = (TextView) view.findViewById(R.id.tvTotal);
        signaturePad = (SignaturePad) view.findViewById(R.id.spSignature);
        registerLayoutListener(view);
        bindTotal();
        return view;
    }

    private void bindTotal() {
        MPOSResponseBean mposResponseBean = getAuthorizationActivity().mposResponseBean;
        // The currency label and amount are joined with no separator. The response must already be
        // on the activity when the view is built, since it is read here without a check.
        totalLabel.setText(mposResponseBean.getCurrencyLabel() + mposResponseBean.getTransactionAmount());
        cleanButton.setOnClickListener(clearClickListener);
    }

    View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clearing the pad also hides any earlier empty-signature error.
            errorMessageLabel.setVisibility(View.INVISIBLE);
            signaturePad.clear();
        }
    };

    OnSingleClickListener nextClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            if (signaturePad.isEmpty())
                errorMessageLabel.setVisibility(View.VISIBLE);
            else {
                errorMessageLabel.setVisibility(View.INVISIBLE);
                // The encoded signature is stored on the shared response bean before navigating,
                // so it is set by the time the DNI screen opens.
                getAuthorizationActivity().mposResponseBean.setProcessData(MPOSHelper.encodeTobase64(signaturePad.getSignatureBitmap()));
                AuthorizationDNIFragment fragment = AuthorizationDNIFragment.newInstance();
                MPOSHelper.replaceFragmentToBackStack(getCurrentActivity(), fragment);
            }
        }
    };


    private void registerLayoutListener(final View contentView) {
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the orientation handling runs
                // once. Before API 16 (JELLY_BEAN) the removal method is
                // removeGlobalOnLayoutListener; from API 16 on it is removeOnGlobalLayoutListener.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else
                    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int orientation = getActivity().getResources().getConfiguration().orientation;
                boolean isPhone = MPOSHelper.isPhone(getCurrentActivity());
                // Only phones in portrait are rotated, by -270 degrees. Non-phone devices are
                // never rotated and are instead made a horizontal floating dialog.
                if (orientation == Configuration.ORIENTATION_PORTRAIT && isPhone)
                    DisplayHelper.rotateView(contentView, -270);
                if (!isPhone)
                    MPOSHelper.makeFloatingDialogHorizontal(getCurrentActivity());
            }
        });
    }
}
