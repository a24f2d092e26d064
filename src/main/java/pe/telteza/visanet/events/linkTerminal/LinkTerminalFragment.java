/*
 * Connects to the pinpad as soon as its view is built, then decides whether the session already
 * holds the merchant for that pinpad. If the session has a merchant with an id and a stored pinpad
 * serial equal to the connected one, the activity completes at once with that merchant. Otherwise
 * the new pinpad data is stored in the session, a location is obtained, and the terminal is
 * checked with the service, whose merchant answer goes to the activity. Connection and service
 * failures go to LinkTerminalActivity.onLinkTerminalError as error codes.
 */
package pe.telteza.visanet.events.linkTerminal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import pe.telteza.visanet.R;
import pe.telteza.visanet.manager.Constants;
import pe.telteza.visanet.manager.MPOSConnection;
import pe.telteza.visanet.manager.MPOSError;
import pe.telteza.visanet.manager.MPOSMerchant;
import pe.telteza.visanet.manager.MPOSPinpadData;
import pe.telteza.visanet.manager.MPOSPinpadManager;
import pe.telteza.visanet.manager.MPOSSessionObject;
import pe.telteza.visanet.util.GPSTracker;
import pe.telteza.visanet.view.MPOSParentFragment;

public class LinkTerminalFragment extends MPOSParentFragment implements LinkTerminalListener {

    /**
     * These views are filled in onCreateView and changed by onLinkTerminalSuccessful once the
     * pinpad connects.
     */
    ImageView pinLogo;
    TextView initialIndicator;
    TextView message;

    public static LinkTerminalFragment newInstance() {
        return new LinkTerminalFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_visanet_link_terminal, container, false);
        // This prepares the loading overlay that showLoadingLayout and dismissLoadingLayout toggle
        // during the terminal check.
        createLoadingLayout(v);

        initialIndicator = v.findViewById(R.id.tvInitialIndicator);
        pinLogo = v.findViewById(R.id.ivInitialPinLogo);
        message = v.findViewById(R.id.tvMessage);

        // The connection starts only after the three views are found, because the success callback
        // writes to them.
        connectPinpad();

        return v;

    }

    private void connectPinpad() {
        MPOSPinpadManager.MPOSPinpadConnectionInterface mposPinpadConnectionInterface = new MPOSPinpadManager.MPOSPinpadConnectionInterface() {
            @Override
            public void onPinpadConnectionError(int errorCode) {
                // Connection errors skip the on-screen message and end the activity with the given
                // error code.
                getLinkTerminalActivity().onLinkTerminalError(errorCode);
            }

            @Override
            public void onPinpadConnected(MPOSPinpadData pinpadData) {
                onLinkTerminalSuccessful(pinpadData);
            }

            @Override
            public void onPinpadDisconnected() {
                // A disconnect is only logged and does not change the flow.
                log("PINPAD DESCONECTADOOOO");
            }
        };

        MPOSPinpadManager.getInstance().connect(mposPinpadConnectionInterface, getCurrentActivity());
    }

    @Override
    public void onLinkTerminalSuccessful(final MPOSPinpadData pinpadData) {
        pinLogo.setVisibility(View.VISIBLE);
        initialIndicator.setVisibility(View.GONE);
        message.setVisibility(View.VISIBLE);
        message.setText("Pinpad Enlazado - " + pinpadData.getSerial());

        MPOSMerchant mPOSMerchant = MPOSSessionObject.getInstance().getMposMerchant();
        MPOSPinpadData sessionMPOSPinpadData = MPOSSessionObject.getSessionObject().getMposPinpadData();

        // The server check is skipped only when the session merchant has an id and the stored
        // serial matches the connected one, ignoring case. For example, a stored "abc1" and a
        // connected "ABC1" match, so the session merchant is passed straight to
        // onLinkTerminalComplete.
        if (mPOSMerchant == null || mPOSMerchant.getMerchantId() == null
                || sessionMPOSPinpadData == null
                || sessionMPOSPinpadData.getSerial() == null
                || ! sessionMPOSPinpadData.getSerial().equalsIgnoreCase(pinpadData.getSerial())) {
            // The session takes the newly connected pinpad before the check, so the next
            // connection compares against this serial.
            MPOSSessionObject.getInstance().setMposPinpadData(pinpadData);
            showLoadingLayout(getCurrentActivity().getString(R.string.msg_dialog_checkTerminal));
            // The tracker is not kept. The terminal check starts only inside onUpdateLocation, so
            // the loading overlay stays up until a location arrives.
            GPSTracker gpsTracker = new GPSTracker(getCurrentActivity(), new GPSTracker.GetLocationInterface() {

                @Override
                public void onUpdateLocation(String latitude, String longitude) {
                    log("latitude: " + latitude);
                    log("longitude: " + longitude);
                    // The coordinates travel on the same pinpad data that is sent to
                    // serviceCheckTerminal.
                    pinpadData.setLatitude(latitude);
                    pinpadData.setLongitude(longitude);
                    checkTerminal(pinpadData);
                }
            });

        } else {
            getLinkTerminalActivity().onLinkTerminalComplete(mPOSMerchant);
        }
    }

    final void checkTerminal(final MPOSPinpadData pinpadData) {
        MPOSConnection.ServiceManagerListener serviceManagerListener = new MPOSConnection.ServiceManagerListener() {
            public void onMerchantLoaded(MPOSMerchant mPOSMerchant) {
                dismissLoadingLayout();
                getLinkTerminalActivity().onLinkTerminalComplete(mPOSMerchant);
            }

            @Override
            public void onServiceError(String message) {
                dismissLoadingLayout();
                // The service message is dropped, and every service error is reported as
                // CODE_MPOS_MESSAGE_NO_INTERNET.
                getLinkTerminalActivity().onLinkTerminalError(Constants.CODE_MPOS_MESSAGE_NO_INTERNET);
            }

            @Override
            public void onServiceResponse(Object response) {
                // The generic response is cast to MPOSMerchant and handled like a loaded merchant.
                onMerchantLoaded((MPOSMerchant) response);
            }
        };

        MPOSConnection.serviceCheckTerminal(pinpadData, serviceManagerListener);
    }

    @Override
    public void onLinkTerminalError(MPOSError mPOSError) {
        message.setVisibility(View.GONE);
    }
}
