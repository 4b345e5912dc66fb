/*
 * Shows an AlertDialog whose button texts, message and params Bundle are packed into fragment
 * arguments by DialogBuilder.build and unpacked in onCreateDialog. onCreateDialog picks the
 * DialogContentListener, wires every button and key event to it, and asks it for optional title
 * and content views. show replaces any showing dialog under the same tag before adding this one,
 * and onStart reports the shown dialog to the listener. Callbacks receive the fragment tag as id,
 * together with the params Bundle, so one listener can serve several dialogs.
 */
package com.dalratix.pa.wirelessdcp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import app.scp.log.Logger;

/**
 * Dialog whose texts and params come from its argument Bundle. Content and button handling go to a
 * DialogContentListener chosen in onCreateDialog.
 */
public final class MessageDialogFragment extends DialogFragment {
    /**
     * Static, so one logger serves every dialog instance.
     */
    private static Logger log = new Logger("MyDialogFragment", true);

    public interface DialogContentListener {
        View onCreateTitleView(String id, Bundle data);
        View onCreateContentView(String id, LayoutInflater layoutInflater, Bundle data);
        void onPositiveClick(String id, Bundle bundle);
        void onNegativeClick(String id, Bundle bundle);
        void onNeutralClick(String id, Bundle bundle);
        void onDialogShown(String id, DialogInterface d);
        boolean onDialogKey(String id, DialogInterface d, int keyCode, KeyEvent event);
    }

    /**
     * Collects texts and params through chained setters. build turns them into an arguments
     * Bundle, which the framework keeps when it recreates the fragment, so the settings survive
     * that.
     */
    public static class DialogBuilder {
        private String positiveText;
        private String negativeText;
        private String neutralText;
        private String message;
        private Bundle params;
        private android.support.v4.app.Fragment targetFragment;
        private int requestCode;

        public DialogBuilder setPositiveText(String text) {
            positiveText = text;
            return this;
        }

        public DialogBuilder setNegativeText(String text) {
            negativeText = text;
            return this;
        }

        public DialogBuilder setNeutralText(String text) {
            neutralText = text;
            return this;
        }

        public DialogBuilder setMessage(String text) {
            message = text;
            return this;
        }

        public DialogBuilder setParams(Bundle data) {
            // new Bundle(data) copies the mappings, so later changes to the caller's Bundle don't
            // reach the dialog.
            params = new Bundle(data);
            return this;
        }


        /**
         * Only non-null texts are stored. A missing key means onCreateDialog adds no such button or message,
         * and these keys must match the ones read there.
         */
        public MessageDialogFragment build() {
            MessageDialogFragment f = new MessageDialogFragment();
            if (targetFragment != null) {
                f.setTargetFragment(targetFragment, requestCode);
            }
            Bundle args = new Bundle();
            if (positiveText != null)
                args.putString("positive_button_text", positiveText);
            if (negativeText != null)
                args.putString("negative_button_text", negativeText);
            if (neutralText != null)
                args.putString("neutral_button_text", neutralText);
            if (message != null)
                args.putString("message", message);
            if (params != null)
                args.putBundle("params", params);
            // Non-cancelable: the back key and outside touches don't dismiss it, so it closes
            // through a button or dismiss(). Key events still reach onDialogKey.
            f.setCancelable(false);
            f.setArguments(args);
            return f;
        }
    }

    /**
     * Dismisses an earlier dialog shown under the same tag. It returns quietly if no fragment is
     * found, if that fragment has no Dialog yet, or if the Dialog is not showing. The cast assumes
     * any fragment under this tag is a MessageDialogFragment.
     */
    private void dismissExisting(FragmentManager fragmentManager, String id) {
        MessageDialogFragment f = (MessageDialogFragment)fragmentManager.findFragmentByTag(id);
        if (f == null) {
            return;
        }

        Dialog d = f.getDialog();
        if (d == null) {
            return;
        }

        if (!d.isShowing()) {
            return;
        }

        log.debug("MyDialogFragment dismiss");
        f.dismiss();
    }

    /**
     * Set in onStart to the shown Dialog. onCreateDialog uses it to dismiss that dialog if this
     * instance builds a new one while the old one is still showing.
     */
    private Dialog dialog = null;
    private MessageDialogFragment.DialogContentListener contentListener;

    /**
     * contentListener is assigned in onCreateDialog. It must already be set here, or this call throws.
     */
    @Override
    public void onStart() {
        super.onStart();
        log.debug("MyDialogFragment start");
        dialog = getDialog();
        contentListener.onDialogShown(getTag(), getDialog());
    }

    /**
     * Dismissing first means this method leaves at most one showing dialog per tag. The commit is
     * asynchronous, so the dialog appears once the FragmentManager runs its pending transactions,
     * not when this returns.
     */
    public void show(FragmentManager fragmentManager, String id) {
        log.debug("MyDialogFragment show");
        dismissExisting(fragmentManager, id);
        android.support.v4.app.FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(this, id);
        ft.commit();
    }

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        log.debug("MyDialogFragment onCreateDialog");
        if (dialog == null) {
            log.debug("dialog null");
        } else if (!dialog.isShowing()) {
            log.debug("dialog not showing");
        } else {
            dialog.dismiss();
            log.debug("dialog dismiss");
        }
        // Listener lookup order is the target fragment first, then the activity. The no-op fallback means every later
        // listener call can skip null checks.
        if(getTargetFragment()!= null && getTargetFragment() instanceof DialogContentListener) {
            contentListener = (DialogContentListener)getTargetFragment();
        } else if(getActivity() instanceof DialogContentListener) {
            contentListener = (DialogContentListener)getActivity();
        } else {
            contentListener = new DialogContentListener() {
                @Override
                public void onDialogShown(String id, DialogInterface d) {
                }
                @Override
                public boolean onDialogKey(String id, DialogInterface dialog, int keyCode, KeyEvent event) {
                    return false;
                }
                @Override
                public void onPositiveClick(String id, Bundle params) {
                }
                @Override
                public void onNegativeClick(String id, Bundle params) {
                }
                @Override
                public void onNeutralClick(String id, Bundle params) {
                }

                @Override
                public View onCreateContentView(String id, LayoutInflater layoutInflater, Bundle data) {
                    return null;
                }
                @Override
                public TextView onCreateTitleView(String id, Bundle data) {
                    return null;
                }
            };
        }

        // Each button listener reads contentListener and the "params" Bundle at click time. When
        // no params were set, that Bundle argument is null. AlertDialog also dismisses the dialog
        // after a button click.
        DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                contentListener.onPositiveClick(getTag(), getArguments().getBundle("params"));
            }
        };

        DialogInterface.OnClickListener negativeButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                contentListener.onNegativeClick(getTag(), getArguments().getBundle("params"));
            }
        };

        DialogInterface.OnClickListener neutralButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                contentListener.onNeutralClick(getTag(), getArguments().getBundle("params"));
            }
        };

        // Returning true from onDialogKey consumes the key. The no-op listener returns false,
        // which leaves default key handling in place.
        DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return contentListener.onDialogKey(getTag(), dialog, keyCode, event);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final Bundle args = getArguments();
        if (args != null) {
            // For example, a builder given only the positive text "OK" yields a single-button
            // dialog with no message.
            if (args.containsKey("positive_button_text")) {
                builder.setPositiveButton(args.getString("positive_button_text"),
                        positiveButtonListener);
            }
            if (args.containsKey("negative_button_text")) {
                builder.setNegativeButton(args.getString("negative_button_text"),
                        negativeButtonListener);
            }
            if (args.containsKey("neutral_button_text")) {
                builder.setNeutralButton(args.getString("neutral_button_text"),
                        neutralButtonListener);
            }
            if (args.containsKey("message")) {
                builder.setMessage(args.getString("message"));
            }
        }

        builder.setOnKeyListener(keyListener);

        // A null title view leaves the builder without a custom title. Likewise, a null content
        // view leaves only the message, if there is one.
        View titleView = contentListener.onCreateTitleView(getTag(), getArguments().getBundle("params"));
        if (titleView != null) {
            builder.setCustomTitle(titleView);
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View contentView = contentListener.onCreateContentView(getTag(), inflater, getArguments().getBundle("params"));
        if (contentView != null) {
            builder.setView(contentView);
        }

		// DialogFragment shows the dialog created here. Its reference is captured later, in
		// onStart, not at this point.
		return builder.create();
	}
}
