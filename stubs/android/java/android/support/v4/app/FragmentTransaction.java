// Stand-in for the support library's FragmentTransaction: adds or replaces fragments when committed.
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {

    private final FragmentManager manager;
    private final List<Object[]> operations = new ArrayList<>();
    private boolean addToBackStack;

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        operations.add(new Object[] {false, containerViewId, fragment});
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        operations.add(new Object[] {true, containerViewId, fragment});
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        addToBackStack = true;
        return this;
    }

    /**
     * Runs at once and returns 0; the library defers the work and returns the back-stack id, else
     * a negative number.
     */
    public int commit() {
        for (Object[] operation : operations)
            if ((Boolean) operation[0])
                manager.replace((Integer) operation[1], (Fragment) operation[2], addToBackStack);
            else
                manager.add((Integer) operation[1], (Fragment) operation[2]);
        return 0;
    }
}
