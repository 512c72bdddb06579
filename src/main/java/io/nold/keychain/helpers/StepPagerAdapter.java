/*
 * Drives fragment navigation for a multi-page step flow on top of FragmentNavigator, choosing
 * slide animations per transition. It keeps a history list per page, indexed by the current page.
 * goBack pops that history and passes the current keychain fragment's device, account, relay, key
 * and workflow on to the fragment shown next. navigateTo first drops the target page's top history
 * entry and then shows the fragment without pushing history.
 */
package io.nold.keychain.helpers;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import io.nold.ble.KeyId;
import io.nold.keychain.App;
import io.nold.keychain.R;
import io.nold.keychain.fragments.BaseKeychainFragment;
import io.nold.log.FragmentNavigator;

public class StepPagerAdapter extends FragmentNavigator {

    public StepPagerAdapter(FragmentManager fm, int containerId, int pageCount, Class pageClass, Class fragmentClass, Class... fragmentClasses) {
        super(fm, containerId, pageCount, pageClass, fragmentClass, fragmentClasses);
    }

    public boolean isCurrentPageEmpty() {
        // False when the current page index has no history list yet; true only when a list exists
        // and holds no entries.
        return page >= history.size() ? false : history.get(page).size() <= 0;
    }

    @Override
    protected Context getContext() {
        // Uses the application context, so resources resolve without depending on any activity
        // being alive.
        return App.getInstance();
    }

    @Override
    protected void setTransitionAnimation(FragmentTransaction ft, int transit, int oldPage, int oldFragment, int newPage, int newFragment) {
        // The transit flag chooses a default animation. The page and fragment checks below then
        // override it, since a later setCustomAnimations call replaces the earlier one.
        switch (transit) {
            case FLAG_NAVIGATE:
                ft.setCustomAnimations(
                        R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_right, R.anim.slide_out_left
                );
                break;
            case FLAG_NAVIGATE_ONCE_NO_PUSH_HISTORY:
                ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                break;
            default:
                ft.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top, R.anim.slide_in_bottom, R.anim.slide_out_top);
                break;
        }
        // For example, moving from page 0 fragment 0 to page 1 fragment 1 always slides in from
        // the right, whatever the transit flag was.
        if (oldPage == 0 && oldFragment == 0 && newPage == 1 && newFragment == 1) {
            ft.setCustomAnimations(
                    R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_right, R.anim.slide_out_left
            );
        } else if (oldPage == 1 && oldFragment == 1 && newPage == 0 && newFragment == 0) {
            ft.setCustomAnimations(
                    android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                    android.R.anim.slide_in_left, android.R.anim.slide_out_right
            );
        } else if (oldPage == 2 && newPage == 0 || oldPage == 2 && newPage == 1) {
            ft.setCustomAnimations(
                    R.anim.slide_in_top, R.anim.slide_out_bottom,
                    R.anim.slide_in_top, R.anim.slide_out_bottom
            );
        }
    }

    @Override
    public void saveState(Bundle bundle) {
        super.saveState(bundle);
    }

    public void restoreState(Bundle bundle) {
        // Restoring re-runs the navigator's init with the saved Bundle instead of a dedicated
        // restore call.
        super.init(bundle);
    }

    public Class getNextClass() {
        // Indexes the fragment class table by the current fragment index.
        return fragmentClasses[fragment];
    }

    public Class getPreviousClass() {
        // Indexes the same table by the current page index, not the fragment index.
        return fragmentClasses[page];
    }

    public void navigateTo(Class fragmentClass, Bundle args) {
        // The top entry of the target page's history is dropped first; the page's new top, or the
        // page's own fragment once its history is empty, is then shown without a push.
        popHistory(indexOfFragmentClass(fragmentClass), true);
        showPageKeepHistory(fragmentClass, args);
    }

    @Override
    public boolean goBack(boolean reverse) {
        try {
            // Going back is handled only when the current page has history; otherwise false is
            // returned and the caller can handle the back press itself.
            if (getHistory().get(getPage()).size() > 0) {
                Bundle args = null;
                // Arguments are gathered only from BaseKeychainFragment instances; for other
                // fragments args stays null.
                if (currentFragment != null && currentFragment instanceof BaseKeychainFragment) {
                    BaseKeychainFragment fragment = (BaseKeychainFragment) currentFragment;
                    args = new Bundle();
                    String deviceAddress = fragment.getDeviceAddress();
                    if (deviceAddress != null) {
                        args.putString("device_address", deviceAddress);
                    }
                    String accountId = fragment.getAccountId();
                    if (accountId != null) {
                        args.putString("account_id", accountId);
                    }
                    int relay = fragment.getRelay();
                    // Relay is always copied, while the string, key and workflow values are added
                    // only when non-null.
                    args.putInt("relay", relay);
                    KeyId keyId = fragment.getKeyId();
                    if (keyId != null) {
                        args.putParcelable("key_id", keyId);
                    }
                    String workflow = fragment.getWorkflow();
                    if (workflow != null) {
                        args.putString("workflow", workflow);
                    }
                }
                // Pops the current page's history and shows the fragment beneath it with the
                // collected arguments; reverse is passed through to the navigator unchanged.
                popAndShow(getPage(), args, reverse);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also reached when popping throws, since the exception is only printed.
        return false;
    }
}
