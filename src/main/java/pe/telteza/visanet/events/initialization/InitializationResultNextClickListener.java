/*
 * Ends the initialization flow from the result screen by telling the activity the outcome.
 */
package pe.telteza.visanet.events.initialization;

import android.view.View;

import pe.telteza.visanet.util.OnSingleClickListener;

/**
 * InitializationResultNextClickListener Listener that reports the Initialization result to the activity
 *
 */
class InitializationResultNextClickListener extends OnSingleClickListener {
    final InitializationResultFragment fragment;

    InitializationResultNextClickListener(InitializationResultFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSingleClick(View view) {
        // Reads the same success flag that chose the screen's texts, so "Ingresar" reports ready
        // and "Terminar" reports failure.
        if (this.fragment.success) {
            fragment.getInitializationActivity().onInitializationReady();
        } else {
            fragment.getInitializationActivity().onInitializationFailed();
        }
    }
}
