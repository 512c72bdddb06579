/*
 * Keeps one back stack of fragment indices per page and swaps fragments into a single container
 * through the FragmentManager. Every navigation entry point ends in showPage. It first stores or
 * clears the outgoing fragment's saved state in fragmentStates, then updates the page's history
 * according to a flag, then reuses a fragment found by tag or creates one seeded with its stored
 * state. Pages and fragments are both indices into fragmentClasses, and an empty history peeks as
 * the page index itself. init must run before any navigation because it builds fragmentStates, and
 * saveState and init round-trip position, history and stored states through a Bundle.
 */
package io.nold.log;

import static io.nold.log.HelperUtils.logDebug;

import android.R.anim;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This navigator holds a history for every page. Pages have multiple fragments.
 * A page is responsible for an arbitrary set of sub-pages. History is fragment
 * granular.
 * 
 */
public abstract class FragmentNavigator {
	private static final String tag = FragmentNavigator.class.getSimpleName();

	protected Class pageClass;
	protected Class fragmentClass;
	/**
	 * Shared index space for pages and fragments; indexOfFragmentClass, tagFor and createFragment
	 * all resolve positions through this array.
	 */
	protected Class[] fragmentClasses;
	protected int pageCount;
	protected FragmentManager fragmentManager;
	protected int containerId;

	/**
	 * Current position; init sets both to -1 before the first showPage, so that call's save step
	 * gets index -1 and the bounds check skips it.
	 */
	protected int page;
	protected int fragment;
	protected Fragment currentFragment;

	/**
	 * The outer list is indexed by page, and each inner list is a stack whose last element is the
	 * top; fragmentStates below holds one optional saved state per slot returned by
	 * indexForPageAndFragment.
	 */
	protected ArrayList<ArrayList<Integer>> history; // history on fragment
														// indices
	protected Fragment.SavedState[] fragmentStates;

	public FragmentNavigator(FragmentManager fragmentManager, int containerId, int pageCount, Class pageClass, Class fragmentClass, Class... fragmentClasses) {
		this.pageCount = pageCount;
		this.fragmentManager = fragmentManager;
		this.fragmentClasses = fragmentClasses;
		this.containerId = containerId;
		this.pageClass = pageClass;
		this.fragmentClass = fragmentClass;
	}

	protected int indexForPage(int page) {
		logDebug(tag, "getIndexPage(" + page + ") -> " + page);
		return page;
	}

	/**
	 * The base mapping ignores page, so fragmentStates has one slot per fragment class shared by
	 * all pages; an override must stay within getFragmentCount or the bounds checks silently drop
	 * the state.
	 */
	protected int indexForPageAndFragment(int page, int fragment) {
		logDebug(tag, "getIndex(" + page + ", " + fragment + ") -> " + fragment);

		return fragment;
	}

	/**
	 * Peeks or pops this page's stack. With history [2, 5], popHistory(p, false) returns 5, and
	 * popHistory(p, true) removes 5, clears slot 5 and returns the new top 2. With [5] a delete
	 * returns p, because an empty stack reports the page index.
	 */
	protected int popHistory(int page, boolean delete) {
		ArrayList<Integer> history = getHistory().get(page);

		int value = page;

		if (!history.isEmpty()) {
			final int index = history.size() - 1;
			value = history.get(index);
			logDebug(tag, "popHistory of " + page + ": " + value);
			if (delete) {
				history.remove(index);
				logDebug(tag, "deleted");
				// Peeked after removal, so the caller gets the entry now on top and not the
				// removed one.
				int peekHistory = peekHistory(page);
				try {
					// Clears the removed entry's stored state, so returning to that fragment later
					// builds it without its old state.
					resetInMemory(page, value);
				} catch (Exception e) {
					e.printStackTrace();
				}
				value = peekHistory;
			}
		}
		return value;
	}

	protected int indexOfFragmentClass(Class clazz) {
		// Returns -1 when the class is not in fragmentClasses, and callers pass that on unchecked
		// as a page or fragment index.
		return Arrays.asList(fragmentClasses).indexOf(clazz);
	}

	/**
	 * Called before the fields change, so an override still sees the old position in this.page and
	 * this.fragment.
	 */
	protected void onTransition(int newPage, int newFragment, int oldPage, int oldFragment, Bundle passedArguments, int flag, boolean newFragmentCreation) {}

	public void navigate(int page, int fragment, Bundle arguments) {
		showPage(page, fragment, arguments, FLAG_NAVIGATE, false);
	}

	/**
	 * The order matters: the outgoing fragment's state is captured before the transaction replaces
	 * it, and history is updated before the fields move. loadIntoNewFragment both drops the
	 * outgoing state and forces a fresh fragment for the target.
	 */
	synchronized protected void showPage( int page, int fragment, Bundle arguments, int flag, boolean loadIntoNewFragment) {
		int oldPage = this.page;
		int oldFragment = this.fragment;

		onTransition(page, fragment, oldPage, oldFragment, arguments, flag, loadIntoNewFragment);

		if (loadIntoNewFragment) {
			try {
				resetInMemory(oldPage, oldFragment);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				saveFragmentInMemory(this.currentFragment, oldPage, oldFragment);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// record the target fragment in the page's history
		if (flag == FLAG_NAVIGATE) {
			pushHistory(page, fragment);
		}
		// push only if the peeked history value differs from the page index
		else if (flag == FLAG_NAVIGATE_FIX_BACK_NAVIGATIONS_BUG) {
			// For example, page 1 with an empty history peeks as 1, so nothing is pushed; a stack
			// whose top happens to equal the page index is treated the same way.
			if (popHistory(page, false) != page) {

				pushHistory(page, fragment);
			}

		}
		this.page = page;
		this.fragment = fragment;

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		String fragmentTag = tagFor(page, fragment);
		Fragment fragmentAtPosition = fragmentManager.findFragmentByTag(fragmentTag);

		logDebug(tag,
				"findFragmentByTag(" + fragmentTag + ") -> "
						+ (fragmentAtPosition != null ? "has fragment" : "fragment is null"));
		// A new instance is built when no fragment carries the tag or when one is forced;
		// otherwise the existing one is reused without a transaction.
		if (fragmentAtPosition == null || loadIntoNewFragment) {

			fragmentAtPosition = createFragment( fragment);
			currentFragment = fragmentAtPosition;
			// A null slot gives a fragment with no prior state; the state must be set before the
			// fragment is added.
			Fragment.SavedState fragmentState = fragmentStates[indexForPageAndFragment( page, fragment)];
			fragmentAtPosition.setInitialSavedState(fragmentState);

			if (arguments != null) {
				try {
					// Arguments can only be set on a fragment that is not yet added, so the check
					// guards the call.
					if (!fragmentAtPosition.isAdded()) {
						logDebug(tag, "set Arguments");
						fragmentAtPosition.setArguments(arguments);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			setTransitionAnimation(transaction, flag, oldPage, oldFragment, page, fragment);
			// Tagged with the same string used for lookup above, so a later showPage for this
			// position finds and reuses the fragment.
			transaction.replace(containerId, fragmentAtPosition, tagFor(page, fragment));
			transaction.commit();
		} else {
			currentFragment = fragmentAtPosition;
			// The reused fragment gets no arguments or stored state; onResume is invoked directly
			// only when it is visible.
			if (fragmentAtPosition.isVisible()) currentFragment.onResume();
		}
	}

	public void navigateFixAndClear(int page, int fragment, Bundle arguments, boolean loadIntoNewFragment) {
		showPage(page, fragment, arguments, FLAG_NAVIGATE_FIX_BACK_NAVIGATIONS_BUG, loadIntoNewFragment);
	}

	public void popAndShow(int page, Bundle arguments, boolean newFragmentCreation) {
		// Pops the page's top and shows the entry beneath it, and the flag keeps the shown
		// fragment from being pushed again.
		showPage(page, popHistory(page, true), arguments, FLAG_NAVIGATE_ONCE_NO_PUSH_HISTORY, newFragmentCreation);
	}

	public void resetAndShow(int page, Bundle arguments) {
		// After clearHistory the stack is empty, so the shown fragment index equals the page
		// index; for example, page 2 shows fragment 2.
		showPage(page, clearHistory(page), arguments, FLAG_NAVIGATE_ONCE_NO_PUSH_HISTORY, true);
	}

	public void showCurrentPage(Bundle arguments, boolean newFragmentInstance) {
		popAndShow(getPage(), arguments, newFragmentInstance);
	}

	/**
	 * Restores the position and history from the saved state, or starts at the
	 * default page and fragment, and shows it.
	 */
	public void init(Bundle savedInstanceState) {
		this.page = -1;
		this.fragment = -1;
		// Both defaults are positions in fragmentClasses, so the page and fragment classes must be
		// members of that array.
		int defaultPage = indexOfFragmentClass(pageClass);
		int defaultFragment = indexOfFragmentClass(fragmentClass);
		int startPage = HelperUtils.getInt(savedInstanceState, "index_page", defaultPage);
		int startFragment = HelperUtils.getInt(savedInstanceState, "index_fragment", defaultFragment);
		Log.d(tag, "index_fragment: " + startFragment);
		ArrayList<ArrayList<Integer>> emptyHistory = new ArrayList<ArrayList<Integer>>();
		for (int position = 0; position < pageCount; position++) {
			emptyHistory.add(new ArrayList<Integer>());
		}
		// With a bundle that lacks the key this yields null, and getHistory later rebuilds empty
		// stacks lazily.
		history = HelperUtils.getNestedIntList(savedInstanceState, "index_history", emptyHistory);
		fragmentStates = new Fragment.SavedState[getFragmentCount()];
		if (savedInstanceState != null) {
			logDebug(tag, "init");
			int current = indexForPageAndFragment(startPage, startFragment);
			for (int position = 0; position < fragmentStates.length; position++) {
				// Every slot except the one being shown is reloaded from the bundle, so the shown
				// position's slot stays null.
				if (position != current) {
					loadFragmentState(savedInstanceState, position);
				}
			}
		}
		try {
			// FLAG_RESET pushes nothing and uses the fade animation.
			showPage(startPage, startFragment, null, FLAG_RESET, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	protected void saveFragmentState(Bundle outState, int position) {

		// The bundle key is the fragment class's simple name, so two classes with the same simple
		// name share one key.
		String tag = tagFor(indexForPage(position), indexForFragment(position));
		if (fragmentStates[position] != null) {
			outState.putParcelable(tag, fragmentStates[position]);
			logDebug(FragmentNavigator.tag, "saved to bundle " + tag);
		}
	}

	/**
	 * Saves the state of the given fragment in memory.
	 * 
	 * @param page
	 *            the page of the fragment
	 */
	protected void saveFragmentInMemory(Fragment fragment, int page, int pos) {


		final int index = indexForPageAndFragment(page, pos);

		// The index may be -1 (before the first page is shown, or for an unknown class) or an
		// override's out-of-range value; such states are not stored.
		if (index >= 0 && index < fragmentStates.length) {
			String tag = tagFor(page, pos);

			// Only an attached fragment can have its instance state saved, so a null or detached
			// fragment leaves the slot unchanged.
			if (fragment != null && fragment.isAdded()) {
				fragmentStates[index] = fragmentManager.saveFragmentInstanceState(fragment);
				logDebug(FragmentNavigator.tag, "saved in memory " + tag);

			}
		}
	}

	/**
	 * This sets the transition animation. Subclasses may override it.
	 */
	protected void setTransitionAnimation(FragmentTransaction transaction, int mode,int oldPage, int oldfragment, int newPage, int newfragment) {
		int selectedResource;
		// Push-style navigation slides in from the left; FLAG_RESET,
		// FLAG_NAVIGATE_FIX_BACK_NAVIGATIONS_BUG and any other value fade in.
		switch (mode) {
		case FLAG_NAVIGATE:
			selectedResource = anim.slide_in_left;
			break;
		case FLAG_NAVIGATE_ONCE_NO_PUSH_HISTORY:
			selectedResource = anim.slide_in_left;
			break;
		default:
			selectedResource = anim.fade_in;
			break;
		}
		// The same enter resource serves forward and pop enter, and both exit animations fade out.
		transaction.setCustomAnimations( selectedResource, anim.fade_out,  selectedResource, anim.fade_out);
	}

	/**
	 * Values passed as the flag to showPage and setTransitionAnimation; showPage changes history
	 * only for FLAG_NAVIGATE and FLAG_NAVIGATE_FIX_BACK_NAVIGATIONS_BUG.
	 */
	public static final int FLAG_NAVIGATE = 0;
	public static final int FLAG_NAVIGATE_ONCE_NO_PUSH_HISTORY = 2;
	public static final int FLAG_NAVIGATE_FIX_BACK_NAVIGATIONS_BUG = 3;
	public static final int FLAG_RESET = 1;

	/**
	 * Optionally empties the target and current page stacks, seeds the target stack with
	 * parentFragmentClasses in the given order, and then shows a fresh target fragment without
	 * pushing it. goBack will then return through the parents from last to first.
	 */
	public synchronized void switchPage(Class pageClass, Class fragmentClass, Bundle args, boolean clearTargetPage, boolean clearCurrentPage, Class... parentFragmentClasses) {
		int currentPage = page;

		int newPage = indexOfFragmentClass(pageClass);
		int newPosition = indexOfFragmentClass(fragmentClass);

		// applyHardResetOnCurrentFragments
		if (clearTargetPage) {
			int position = 0;
			while (getHistory().get(newPage).size() > 0) {
				position = popHistory(newPage, true);
				// popHistory has already cleared the removed entry, and this call also clears the
				// slot of the value it returned, which is the new top or newPage once the stack is
				// empty.
				resetInMemory(newPage, position);
			}
		}
		if (clearCurrentPage) {
			// clearCurrentPage runs after the target is cleared, so when both are the same page
			// the second loop finds the stack already empty.
			while (getHistory().get(currentPage).size() > 0) {
				popHistory(currentPage, true);
			}
		}
		for (Class eachFragment : parentFragmentClasses) {
			int index = indexOfFragmentClass(eachFragment);
			pushHistory(newPage, index);
		}
		showPage(newPage, newPosition, args, FLAG_RESET, true);
	}

	/**
	 * Empties the target page's stack and clears each popped entry's state, seeds it with
	 * parentFragmentClasses, then navigates with a forced new fragment.
	 */
	public synchronized void resetPage(Class pageClass, Class fragmentClass,
			Bundle args, Class... parentFragmentClasses) {

		int newPage = indexOfFragmentClass(pageClass);
		int newPosition = indexOfFragmentClass(fragmentClass);

		// applyHardResetOnCurrentFragments
		int position = 0;
		while (getHistory().get(newPage).size() > 0) {
			if (getHistory().get(newPage).size() > 0) {
				// The top is read before popping, so the resetInMemory below clears the same slot
				// that popHistory has just cleared.
				position = getHistory().get(newPage).get(
						getHistory().get(newPage).size() - 1);
			}
			popHistory(newPage, true);
			resetInMemory(newPage, position);
		}

		// setup history
		for (int i = 0; i < parentFragmentClasses.length; i++) {
			int index = indexOfFragmentClass(parentFragmentClasses[i]);
			pushHistory(newPage, index);
		}
		// apply forward target
		navigateFixAndClear(newPage, newPosition, args, true);
	}

	/**
	 * Returns false both when the current page has no history and when navigation throws;
	 * otherwise it pops the top and shows the entry beneath.
	 */
	public boolean goBack(boolean loadIntoNewFragment) {
		boolean canGoBack = false;
		try {
			if (getHistory().get(getPage()).size() > 0) {
				popAndShow(getPage(), null, loadIntoNewFragment);
				canGoBack = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			canGoBack = false;
		}
		return canGoBack;
	}
	protected int indexForFragment(int position) {
		logDebug(tag, "getIndexFragment(" + position + ") -> " + position);
		return position;
	}

	protected void resetInMemory(int page, int pos) {


		// Same index mapping and bounds rule as saveFragmentInMemory; out-of-range positions are
		// ignored.
		final int index = indexForPageAndFragment(page, pos);

		if (index >= 0 && index < fragmentStates.length) {
			String tag = tagFor(page, pos);
			logDebug(FragmentNavigator.tag, "reset in memory " + tag);
			fragmentStates[index] = null;
			logDebug(FragmentNavigator.tag, "reseted in memory " + tag);

		}
	}

	/**
	 * First this method saves the current position and history, after that it
	 * saves all stored fragment states.
	 * 
	 * @param outState
	 *            the bundle, which will be saved
	 */
	public void saveState(Bundle outState) {
		{
			try {

				outState.putInt("index_page", this.page);
				outState.putInt("index_fragment", this.fragment);
				outState.putSerializable("index_history", history);

				// Captures the live fragment first so its latest state is part of the loop that
				// writes the slots to the bundle.
				saveFragmentInMemory(this.currentFragment, this.page, this.fragment);

				for (int position = 0; position < fragmentStates.length; position++) {
					saveFragmentState(outState, position);
				}

			} catch (Exception ignored) {
				ignored.printStackTrace();
			}
		}
	}

	protected void loadFragmentState(Bundle savedInstanceState, int position) {


		String tag = tagFor(indexForPage(position), indexForFragment(position));

		// A missing key or a null value leaves the slot untouched, so init's freshly allocated
		// null stays.
		if (savedInstanceState.containsKey(tag)) {

			Fragment.SavedState fragmentState = savedInstanceState
					.getParcelable(tag);
			if (fragmentState != null) {
				fragmentStates[position] = fragmentState;
				logDebug(FragmentNavigator.tag, "loaded savedState: " + tag);
			}
		}

	}



	public Fragment getCurrentFragment() {
		return currentFragment;
	}

	public void showClass(Class fragmentClass, Bundle args) {
		int position = indexOfFragmentClass(fragmentClass);
		int page = getPage();
		navigate(page, position, args);
	}

	protected abstract Context getContext();

	/**
	 * Instantiated by class name through the subclass's context with no arguments; showPage
	 * supplies state and arguments afterwards.
	 */
	protected Fragment createFragment(int position) {
		String name = getFragmentClassName(position);

		return Fragment.instantiate(getContext(), name);
	}

	protected String tagFor(int page, int position) {
		// page is not used; the tag depends only on the fragment class at that position.
		return fragmentClasses[position].getSimpleName();
	}

	/**
	 * Clears the history of the current page and shows it again.
	 */
	public void restoreCurrent(Bundle arguments) {
		resetAndShow(getPage(), arguments);
	}

	protected String getFragmentClassName(int position) {
		return fragmentClasses[position].getName();
	}

	public void showPageKeepHistory(Class fragmentClass, Bundle args) {
		int newPosition = indexOfFragmentClass(fragmentClass);
		// The class index serves as the page, and the fragment shown is that page's top entry, or
		// the page index when its stack is empty.
		int lastPosition = peekHistory(newPosition);
		showPage(newPosition, lastPosition, args, FLAG_RESET, false);
	}

	protected void pushHistory(int page, int position) {
		logDebug(tag, "pushHistory of " + page + ": " + position);
		getHistory().get(page).add(position);
	}

	protected int peekHistory(int position) {
		return popHistory(position, false);
	}

	protected ArrayList<ArrayList<Integer>> getHistory() {
		// Lazily built for access before init or after a restored bundle lacked the history key;
		// it holds pageCount empty stacks.
		if (history == null) {
			history = new ArrayList<ArrayList<Integer>>();
			for (int position = 0; position < pageCount; position++) {
				ArrayList<Integer> newHistory = new ArrayList<Integer>();
				
				history.add(newHistory);
			}
		}
		return history;
	}


	protected int getFragmentCount() {
		return fragmentClasses.length;
	}

	/**
	 * Each entry's stored state is cleared before the stack is emptied, and the peek of the empty
	 * stack returns the page index.
	 */
	protected int clearHistory(int page) {
		ArrayList<Integer> history = getHistory().get(page);
		for (int index : history) {
			resetInMemory(page, index);
		}
		history.clear();
		return peekHistory(page);
	}

	public int getPage() {
		return page;
	}
}
