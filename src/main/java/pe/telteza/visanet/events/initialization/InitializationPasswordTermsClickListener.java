/*
 * Opens the terms and conditions screen when the password screen's agreement text is tapped.
 */
package pe.telteza.visanet.events.initialization;

import android.view.View;

import pe.telteza.visanet.util.OnSingleClickListener;

/**
 * InitializationPasswordTermsClickListener View Terms and Condition
 *
 */
class InitializationPasswordTermsClickListener extends OnSingleClickListener {
    final InitializationPasswordFragment fragment;

    InitializationPasswordTermsClickListener(InitializationPasswordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSingleClick(View view) {
        // Goes through the fragment, which builds and adds the terms screen itself.
        fragment.showTermsAgreement();
    }
}
