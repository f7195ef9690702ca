/*
 * A shared base for the app's fragments. It keeps the Context received in onAttach so getContext
 * and getStringById do not depend on the framework's value. It tracks one dialog, which showDialog
 * creates and shows with a custom animation and which onPause may dismiss. finishFragment runs the
 * promo call and then pops the activity's back stack, and subclasses override it to intercept back
 * navigation.
 */
package com.calvetix.callrecorder.Fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.calvetix.R;
import com.calvetix.callrecorder.utils.AppPromoUtils;
import com.calvetix.callrecorder.utils.IntentUtils;

public abstract class BaseFragment extends Fragment {

    /**
     * Only the most recently created dialog is tracked, so onPause can dismiss just that one.
     */
    protected AlertDialog dialog = null;
    protected Context context = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    // Prefer the context saved in onAttach, fall back to the framework one
    @Override
    public Context getContext() {
        return context != null ? context : super.getContext();
    }

    @Override
    public void onPause() {
        // The dialog is dismissed only when the "enable_app_lock" preference is true; otherwise it
        // stays open across the pause.
        if (IntentUtils.getDefaultPreferences(getActivity()).getBoolean("enable_app_lock", false)
                && dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onPause();
    }

    public void showDialog(AlertDialog.Builder builder) {
        dialog = builder.create();
        if (dialog.getWindow() != null) {
            // windowAnimations is set before show() so the custom animation applies when the
            // dialog appears.
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        dialog.show();
    }

    public void finishFragment() {
        // The promo call runs before the back stack pop, using this fragment's context.
        AppPromoUtils.promoteAppDialog(getContext());
        getActivity().getSupportFragmentManager().popBackStack();
    }

    public void checkActivity() {
        try {
            getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getStringById(int res) {
        return getContext().getString(res);
    }
}
