/*
 * Base fragment for the payment screens. It keeps a reference to its host MPOSParentActivity, set
 * from whichever onAttach overload runs, and offers casts to each concrete host activity. It can
 * also place a loading overlay over a FrameLayout or RelativeLayout root. createLoadingLayout must
 * run first, because the show, dismiss and visibility calls only log until the overlay exists.
 */
package pe.telteza.visanet.view;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pe.telteza.visanet.R;
import pe.telteza.visanet.events.authorization.AuthorizationActivity;
import pe.telteza.visanet.events.cancellation.CancellationActivity;
import pe.telteza.visanet.events.history.HistoryActivity;
import pe.telteza.visanet.events.initialization.InitializationActivity;
import pe.telteza.visanet.events.linkTerminal.LinkTerminalActivity;
import pe.telteza.visanet.events.login.LoginActivity;
import pe.telteza.visanet.manager.MPOSSessionObject;

public class MPOSParentFragment extends Fragment {

    private MPOSParentActivity activity;

    private View loadingLayout;
    private TextView loadingText;

    /**
     * Does nothing here. MPOSParentActivity.onCardRemoved calls it only when this fragment
     * implements ValidateCardListener.
     */
    protected void addValidationCardFragment() {
    }

    public void log(final String message) {
        if (MPOSSessionObject.IS_LOG_ENABLED) {
            Log.d("VisaNet", message);
        }
    }

    /**
     * Hook for Android Marshmallow and later
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any Activity host is cast, so attaching to an activity that is not an MPOSParentActivity
        // throws ClassCastException.
        if (context instanceof Activity) {
            activity = (MPOSParentActivity) context;
        }
    }

    /**
     * Hook for versions before Android Marshmallow
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Assigns only below M, since from M on the Context overload above sets the field.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.activity = (MPOSParentActivity) activity;
        }
    }

    protected boolean isOnlyNavigation() {
        return MPOSSessionObject.IS_ONLY_NAVIGATION;
    }

    public MPOSParentActivity getCurrentActivity() {
        return activity;
    }

    protected void createLoadingLayout(View mainLayout) {
        log(mainLayout.getClass().getCanonicalName());

        // No overlay is built for any other root type, so later show and dismiss calls just log
        // that it is missing.
        if (!(mainLayout instanceof FrameLayout || mainLayout instanceof RelativeLayout)) {
            log("Parent should be FrameLayout or RelativeLayout on " + getClass().getCanonicalName());
            return;
        }
        log("viewLoading was created on " + getClass().getCanonicalName());

        LayoutInflater inflaterSurvey = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the overlay's layout params come from the addView calls
        // below.
        loadingLayout = inflaterSurvey.inflate(R.layout.fragment_visanet_dialog_progress, null);

        // Adding at index getChildCount puts the overlay last, so it draws above every existing
        // child.
        if (mainLayout instanceof FrameLayout) {
            ((ViewGroup) mainLayout).addView(loadingLayout, ((FrameLayout) mainLayout).getChildCount());
        }

        if (mainLayout instanceof RelativeLayout) {
            //add view
            ((ViewGroup) mainLayout).addView(loadingLayout, ((RelativeLayout) mainLayout).getChildCount());

            // After addView these params are RelativeLayout params generated by the parent. They
            // are then centered and widened to fill it.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) loadingLayout.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            loadingLayout.setLayoutParams(params);
        }

        loadingText = (TextView) loadingLayout.findViewById(R.id.textDescription);
        String message = getString(R.string.msg_dialog_loading);
        loadingText.setText(message);
        // Starts hidden with the default loading text, which showLoadingLayout later replaces.
        loadingLayout.setVisibility(View.GONE);
    }

    protected void showEmptyLoadingLayout() {
        showLoadingLayout(null);
    }

    public void showLoadingLayout(String text) {
        if (loadingLayout != null) {
            log("ViewLoading is visible right now on " + getClass().getCanonicalName());
            loadingLayout.setVisibility(View.VISIBLE);
            // The given text replaces the default, so showEmptyLoadingLayout, which passes null,
            // leaves the text blank.
            loadingText.setText(text);
        } else {
            log("ViewLoading was not created on " + getClass().getCanonicalName());
        }
    }

    public void dismissLoadingLayout() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        } else {
            log("ViewLoading was not created");
        }
    }

    public boolean isLoadingVisible() {
        // Returns false when the overlay was never created.
        return loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Select the required parent between all the children
     */

    public AuthorizationActivity getAuthorizationActivity() {
        // Each of these casts throws ClassCastException when the host is another activity type,
        // and returns null before the fragment is attached.
        return ((AuthorizationActivity) activity);
    }

    public LinkTerminalActivity getLinkTerminalActivity() {
        return ((LinkTerminalActivity) activity);
    }

    public InitializationActivity getInitializationActivity() {
        return ((InitializationActivity) activity);
    }

    public CancellationActivity getCancellationActivity() {
        return ((CancellationActivity) activity);
    }

    public HistoryActivity getHistoryActivity() {
        return ((HistoryActivity) activity);
    }

    public LoginActivity getLoginActivity() {
        return ((LoginActivity) activity);
    }
}
