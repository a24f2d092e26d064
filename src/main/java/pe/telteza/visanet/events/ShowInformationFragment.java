/*
 * Shows a title and a description in a closable panel. newInstance puts both strings in the
 * fragment's arguments, where the framework keeps them when the fragment is recreated. onCreate
 * copies them into fields, and onCreateView binds them to the text views. The close button pops
 * the fragment off the current activity's back stack.
 */
package pe.telteza.visanet.events;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pe.telteza.visanet.R;
import pe.telteza.visanet.manager.Constants;
import pe.telteza.visanet.manager.MPOSHelper;
import pe.telteza.visanet.util.OnSingleClickListener;
import pe.telteza.visanet.view.MPOSParentFragment;

public class ShowInformationFragment extends MPOSParentFragment {

    String title;
    String description;

    public static ShowInformationFragment newInstance(String title, String description){
        ShowInformationFragment fragment = new ShowInformationFragment();
        Bundle args = new Bundle();
        args.putString(Constants.PARAM_TITLE, title);
        args.putString(Constants.PARAM_DESCRIPTION, description);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments both fields stay null, and the text views show empty text.
        if (getArguments() != null) {
            title = (String) getArguments().get(Constants.PARAM_TITLE);
            description = (String) getArguments().get(Constants.PARAM_DESCRIPTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_show_information, container, false);
        // The close listener is an OnSingleClickListener rather than a plain OnClickListener.
        view.findViewById(R.id.buttonClose).setOnClickListener(closeListener);
        ((TextView)view.findViewById(R.id.textTitle)).setText(title);
        ((TextView)view.findViewById(R.id.textDescription)).setText(description);
        return view;
    }

    /**
     * The listener is created when the fragment is constructed, and it removes this fragment by
     * way of the current activity's back stack.
     */
    OnSingleClickListener closeListener  = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            MPOSHelper.removeFragmentFromBackStack(getCurrentActivity());
        }
    };

}
