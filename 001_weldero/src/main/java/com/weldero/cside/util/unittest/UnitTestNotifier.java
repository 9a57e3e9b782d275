/*
 * Relays unit test start, failure and completion events to every registered listener. One shared
 * instance holds the listener set and is created on the first getInstance call. The runner calls
 * notifyListenersOfStart before launching the tests, then notifyListeners or
 * notifyListenersOfError when the job ends.
 */
package com.weldero.cside.util.unittest;

import com.weldero.oclipse.model.oscript.IOSpaceObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UnitTestNotifier {
    /**
     * A set, so registering the same listener twice still notifies it once per event; notification
     * order is not defined.
     */
    private Set<IUnitTestListener> listeners = new HashSet<IUnitTestListener>();
    private static UnitTestNotifier INSTANCE;

    private UnitTestNotifier() {

    }

    public static UnitTestNotifier getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UnitTestNotifier();
        }
        return INSTANCE;
    }

    public void notifyListeners(List<UnitTestResult> results) {
        for (IUnitTestListener listener : listeners) {
            listener.testsComplete(results);
        }
    }

    public void notifyListenersOfError(IOSpaceObject element, List<String> testNames) {
        for (IUnitTestListener listener : listeners) {
            listener.testsFailed(element, testNames);
        }
    }

    public void notifyListenersOfStart(IOSpaceObject element, List<String> testNames) {
        for (IUnitTestListener listener : listeners) {
            listener.testsCommenced(element, testNames);
        }
    }

    public void addListener(IUnitTestListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IUnitTestListener listener) {
        listeners.remove(listener);
    }

    public void removeAllListeners() {
        listeners.removeAll(listeners);
    }

    /**
     * True when at least one listener is registered; the runner builds its job listener and sends
     * the start event only in that case.
     */
    public boolean hasListerners() {
        if (listeners.size() > 0) {
            return true;
        } else {
            return false;
        }
    }
}
