// Stand-in for the support library's FragmentManager: shows fragments in their containers, runs their lifecycle
// and keeps the back stack of replaced ones. Transactions run when committed.
package android.support.v4.app;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FragmentManager {

    private final FragmentActivity activity;
    private final Fragment parent;
    private final Map<Fragment, Integer> added = new LinkedHashMap<>();
    private final Deque<Fragment[]> backStack = new ArrayDeque<>();

    /** @param parent the fragment whose view holds the containers, or null for the activity's */
    FragmentManager(FragmentActivity activity, Fragment parent) {
        this.activity = activity;
        this.parent = parent;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public List<Fragment> getFragments() {
        return new ArrayList<>(added.keySet());
    }

    public Fragment findFragmentById(int containerId) {
        Fragment found = null;
        for (Map.Entry<Fragment, Integer> entry : added.entrySet())
            if (entry.getValue() == containerId)
                found = entry.getKey();
        return found;
    }

    /**
     * Pops at once; the library's popBackStack only schedules it.
     */
    public void popBackStack() {
        popBackStackImmediate();
    }

    public boolean popBackStackImmediate() {
        if (backStack.isEmpty())
            return false;
        Fragment[] entry = backStack.pop();
        int containerId = added.get(entry[1]);
        remove(entry[1]);
        if (entry[0] != null)
            add(containerId, entry[0]);
        return true;
    }

    public int getBackStackEntryCount() {
        return backStack.size();
    }

    void replace(int containerId, Fragment fragment, boolean addToBackStack) {
        Fragment previous = findFragmentById(containerId);
        if (previous != null)
            remove(previous);
        if (addToBackStack)
            backStack.push(new Fragment[] {previous, fragment});
        add(containerId, fragment);
    }

    void add(int containerId, Fragment fragment) {
        add((ViewGroup) (parent != null ? parent.view.findViewById(containerId) : activity.findViewById(containerId)), fragment);
    }

    /**
     * Only onCreateView, onActivityCreated and, if the host is resumed, onResume run here; the
     * library also calls onAttach, onCreate, onViewCreated and onStart.
     */
    void add(ViewGroup container, Fragment fragment) {
        fragment.activity = parent != null ? parent.activity : activity;
        added.put(fragment, container.getId());
        fragment.view = fragment.onCreateView(LayoutInflater.from(fragment.activity), container, null);
        if (fragment.view != null)
            container.addView(fragment.view);
        fragment.onActivityCreated(null);
        if (parent != null ? parent.resumed : activity.resumed)
            resume(fragment);
    }

    /**
     * Removal calls only onPause and onDestroyView; the library also calls onStop, and onDestroy
     * and onDetach unless the fragment stays on the back stack.
     */
    void remove(Fragment fragment) {
        pause(fragment);
        for (Fragment child : fragment.getChildFragmentManager().getFragments())
            fragment.getChildFragmentManager().remove(child);
        fragment.onDestroyView();
        if (fragment.view != null && fragment.view.getParent() != null)
            ((ViewGroup) fragment.view.getParent()).removeView(fragment.view);
        fragment.view = null;
        added.remove(fragment);
    }

    void resume(Fragment fragment) {
        if (!fragment.resumed) {
            fragment.resumed = true;
            fragment.onResume();
            for (Fragment child : fragment.getChildFragmentManager().getFragments())
                resume(child);
        }
    }

    void pause(Fragment fragment) {
        if (fragment.resumed) {
            for (Fragment child : fragment.getChildFragmentManager().getFragments())
                pause(child);
            fragment.resumed = false;
            fragment.onPause();
        }
    }
}
