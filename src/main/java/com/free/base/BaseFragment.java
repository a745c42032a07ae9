/*
 * Fragment base that keeps at most one ProgressDialog. showLoadingDialog first dismisses any
 * earlier dialog, and onDestroyView dismisses the current one so it does not outlive the
 * fragment's view.
 */
package com.free.base;

import android.app.ProgressDialog;

import androidx.fragment.app.Fragment;

/**
 * Fragment base with a loading dialog and an active flag (true between onResume and onPause).
 */
public class BaseFragment extends Fragment {
    protected boolean active;
    private ProgressDialog loadingDialog;

    public void showLoadingDialog(int msgRes) {
        // Hiding first keeps a single dialog, so two calls in a row leave only the latest message
        // on screen.
        hideLoadingDialog();
        // A fragment with no activity shows nothing, though any old dialog has still been
        // dismissed.
        if (getActivity() == null) {
            return;
        }
        // Indeterminate and cancelable, so the user can close it with back.
        loadingDialog = ProgressDialog.show(getActivity(), null, getString(msgRes), true, true);
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    public void onPause() {
        active = false;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        hideLoadingDialog();
        super.onDestroyView();
    }
}
