/*
 * Wraps a single child style fragment inside a container that is made at run time. onCreateView
 * inflates the layout and appends a RelativeLayout with a generated id as the slot. If a child was
 * set beforehand through setChildFragment, it is committed into that slot. switchTo later replaces
 * the slot's content through the child fragment manager, with slide animations chosen by
 * direction, and only then records the new fragment as current. Both paths give the child the root
 * view's left and right padding before attaching it, and onStatus passes each channel update to
 * whichever child is current.
 */
package com.dalratix.pa.wirelessdcp;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

/**
 * Hosts one child StyleFragmentBase inside a generated container and forwards status updates to the
 * current child.
 */
public class CompositeStyleFragment extends StyleFragmentBase {
    /**
     * The fragment shown in the slot. Set before the view exists via setChildFragment, then
     * replaced by switchTo once its transaction has been committed without error.
     */
    private StyleFragmentBase childFragment;
    /**
     * Slot created in onCreateView. Its generated id is the target of every replace, so switchTo
     * depends on onCreateView having run first.
     */
    RelativeLayout container;

    public CompositeStyleFragment() {
        new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) { log.debug("aaaa"); }
            public void onAnimationRepeat(Animation animation) { log.debug("aaaa"); }
            public void onAnimationEnd(Animation animation)    { log.debug("aaaa"); }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_style_b1, container, false);

        this.container = new RelativeLayout(rootView.getContext());
        // The container has no id in the layout resource, so it gets a generated one; the fragment
        // manager needs an id to place the child.
        this.container.setId(View.generateViewId());
        ((ViewGroup)rootView).addView(this.container);

        if (childFragment != null) {
            // The child keeps these host paddings and shifts its touch hit tests by them, since
            // its touch coordinates include the host's inset.
            childFragment.setHostPaddingLeft(rootView.getPaddingLeft());
            childFragment.setHostPaddingRight(rootView.getPaddingRight());
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(this.container.getId(), childFragment);
            transaction.commit();
        }
        return rootView;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Uses whatever animation the base class supplies; the attached listener only logs each
        // phase and does not change the animation.
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        if (null != animation) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { log.debug("aaaa"); }
                @Override
                public void onAnimationRepeat(Animation animation) { log.debug("aaaa"); }
                @Override
                public void onAnimationEnd(Animation animation) { log.debug("aaaa"); }
            });
        }
        return animation;
    }

    @Override
    public void onStatus(int channel, String value) {
        // Requires a current child. Channel numbers pass through unchanged and are interpreted by
        // the child, for example 4 to 7 in EnabledStyleFragment.
        childFragment.onStatus(channel, value);
    }

    void setChildFragment(StyleFragmentBase fragment) { childFragment = fragment; }
    StyleFragmentBase getChildFragment() { return childFragment; }

    /**
     * forward selects the slide direction, animate decides whether any custom animations are set,
     * and fragment becomes the new child only if its transaction is committed without an
     * exception.
     */
    public void switchTo(boolean forward, int option, boolean animate, StyleFragmentBase fragment) {
        if (fragment == null) return;
        fragment.setHostPaddingLeft(rootView.getPaddingLeft());
        fragment.setHostPaddingRight(rootView.getPaddingRight());

        if (forward == true) {
            try {
                if (fragment == null) return;
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                if (animate) {
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                    // The first pair animates this replace, moving left. The second pair, moving
                    // right, is what the transaction would use if it were popped.
                    transaction.setCustomAnimations(R.anim.fragment_change_move_left_in, R.anim.fragment_change_move_left_out,
                            R.anim.fragment_change_move_right_in, R.anim.fragment_change_move_right_out);
                }
                transaction.replace(this.container.getId(), fragment);
                transaction.commit();
            } catch (Exception ex) {
                // On failure, childFragment still points at the previous child, so status updates
                // keep going there.
                log.error(ex.getMessage());
                return;
            }
        } else {
            try {
                if (fragment == null) return;
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                if (animate) {
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                    // A backward switch mirrors the forward order of the pairs, so the new
                    // fragment slides in to the right.
                    transaction.setCustomAnimations(R.anim.fragment_change_move_right_in, R.anim.fragment_change_move_right_out,
                            R.anim.fragment_change_move_left_in, R.anim.fragment_change_move_left_out);
                }
                transaction.replace(this.container.getId(), fragment);
                transaction.commit();
            } catch (Exception ex) {
                log.error(ex.getMessage());
                return;
            }
        }
        try {
            // The current child is updated only after the commit has been scheduled; an exception
            // above returns before reaching this line.
            childFragment = fragment;
        } catch (Exception ex) {
            log.error(ex.getMessage());
        }
    }
}
