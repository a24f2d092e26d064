/*
 * Shows whether initialization succeeded, and on success also asks the backend to check the
 * terminal. The outcome arrives as an argument from newInstance and is read in onCreate.
 * bindResult then chooses the texts and image for the outcome. InitializationResultServiceListener
 * stores the merchant returned by the check. The action button goes to
 * InitializationResultNextClickListener, which reads success to decide how the activity ends.
 */
package pe.telteza.visanet.events.initialization;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import pe.telteza.visanet.R;
import pe.telteza.visanet.manager.Constants;
import pe.telteza.visanet.manager.MPOSConnection;
import pe.telteza.visanet.manager.MPOSPinpadData;
import pe.telteza.visanet.manager.MPOSSessionObject;
import pe.telteza.visanet.util.OnSingleClickListener;
import pe.telteza.visanet.view.MPOSParentFragment;

/**
 * InitializationResultFragment View to show the result of the Pinpad Initialization
 *
 */
public class InitializationResultFragment extends MPOSParentFragment {
    ImageView resultImage;
    TextView titleText, statusText, actionButton;
    OnSingleClickListener nextClickListener = new InitializationResultNextClickListener(this);
    /**
     * Read by InitializationResultNextClickListener; it stays false if no arguments were set.
     */
    boolean success;

    /**
     * The Boolean is unboxed by putBoolean, so passing null throws NullPointerException.
     */
    public static InitializationResultFragment newInstance(Boolean success) {
        InitializationResultFragment fragment = new InitializationResultFragment();
        Bundle args = new Bundle();
        args.putBoolean(Constants.PARAM_RESULT, success);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored in the arguments so the value survives the fragment being recreated.
        if (getArguments() != null) {
            this.success = getArguments().getBoolean(Constants.PARAM_RESULT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_visanet_initialization_result, container, false);
        super.createLoadingLayout(view);

        // tvNext is both the click target and actionButton, whose label bindResult sets.
        view.findViewById(R.id.tvNext).setOnClickListener(nextClickListener);
        actionButton = (TextView) view.findViewById(R.id.tvNext);
        statusText = (TextView) view.findViewById(R.id.tvStatus);
        titleText = (TextView) view.findViewById(R.id.tvTitle);
        resultImage = (ImageView) view.findViewById(R.id.imageResult);
        // Must run after every view is found, because it writes to all four.
        bindResult();

        return view;
    }

    private void bindResult() {
        // The success screen starts the terminal check while showing loading;
        // InitializationResultServiceListener dismisses it on response or error. The failure
        // screen makes no call.
        if (this.success) {
            MPOSPinpadData pinpadData = MPOSSessionObject.getInstance().getMposPinpadData();
            showLoadingLayout(getCurrentActivity().getString(R.string.msg_dialog_loading));
            MPOSConnection.serviceCheckTerminal(pinpadData, new InitializationResultServiceListener(this));

            statusText.setText("INICIALIZADO");
            titleText.setText("Ud. está listo para empezar a recibir pagos");
            actionButton.setText("Ingresar");
            resultImage.setImageResource(R.drawable.correcto);
        } else {
            statusText.setText("NO INICIALIZADO");
            titleText.setText("Error, no se pudo inicializar");
            actionButton.setText("Terminar");
            resultImage.setImageResource(R.drawable.incorrecto);
        }
    }
}
