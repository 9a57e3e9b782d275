/*
 * Runs the test feature of a unit test object and turns what the test leaves behind into results
 * for the notifier's listeners. A caller wraps an OSpace or OSpace object in a runner, sets the
 * object names, and calls run. isValidSelection both checks the element and stores the test script
 * it finds, and run uses that script when it launches. run opens each contributed results view
 * and, only if listeners exist, announces the start and attaches a job listener. That listener's
 * done callback reads the fTestResults feature, builds UnitTestResult objects, and reports either
 * the results or an error.
 */
package com.weldero.cside.util.unittest;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOScriptValue;
import com.weldero.oclipse.model.oscript.IOScriptVariable;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.model.oscript.ObjectName;
import com.weldero.oclipse.ui.util.RunScriptUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * A runner for running a unit test (which calls a UnitTest type object feature)
 * and returning the result to the registered unit test listeners.
 */
public class UnitTestRunner {
    /**
     * The base object every test object must inherit from; it is looked up on each object's own
     * script server.
     */
    private static final ObjectName UNITTEST_OBJECT = new ObjectName("UNITTEST::UnitTest");
    /**
     * The feature that performs the test; it is accepted only if it is a script feature.
     */
    private static final String TEST_SCRIPT_NAME = "0 Test";

    /**
     * The script feature that conducts the test
     */
    private IScriptFeature testScript;

    /**
     * The objects whose rule base is to be tested
     */
    private List<String> objectList;

    /**
     * This is the starting point from which the <i>objectList</i> was
     * determined. It is either an OSpace object or OSpace itself.
     */
    private IOScriptElement element;

    /**
     * The element is not checked here; isValidSelection later decides whether it can be run.
     */
    public UnitTestRunner(IOScriptElement element) {
        super();
        this.element = element;
    }

    /**
     * These names are passed to the script launcher and handed to listeners on start or error; the
     * field stays null unless this is called.
     */
    public void setObjectList(List<String> objectList) {
        this.objectList = objectList;
    }

    /**
     * Nothing happens unless isValidSelection succeeds, and that call is also what fills
     * testScript for the launch at the end.
     */
    public void run() {
        if (isValidSelection()) {
            IExtensionRegistry reg = Platform.getExtensionRegistry();
            // Every contribution to this extension point is treated as a view to open, using its
            // id attribute as the view identifier; the loop variable hides the element field only
            // inside this loop.
            IConfigurationElement[] elements = reg.getConfigurationElementsFor("com.weldero.cside.ounitTestView");
            for (IConfigurationElement element : elements) {
                String viewID = element.getAttribute("id");
                IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                // Without an active window or page the view is skipped and the tests still run.
                if (win != null) {
                    IWorkbenchPage page = win.getActivePage();
                    if (page != null) {

                        try {
                            page.showView(viewID);
                        } catch (PartInitException e) {
                            // A view that fails to open is only logged; the test run continues.
                            HLogger.getLogger().error("Cannot open view '%s'", viewID);
                            HLogger.getLogger().error(e);
                        }
                    }
                }

            }

            // Stays null when nobody listens, so the script then runs with no completion callback
            // and no start event is sent.
            IJobChangeListener scriptListener = null;
            if (UnitTestNotifier.getInstance().hasListerners()) {
                scriptListener = new IJobChangeListener() {

                    public void sleeping(IJobChangeEvent event) {
                    }

                    public void scheduled(IJobChangeEvent event) {
                    }

                    public void running(IJobChangeEvent event) {
                    }

                    // Called when the script job ends; the results are read back from the test
                    // object's fTestResults feature, not from the event.
                    public void done(IJobChangeEvent event) {
                        IOSpaceObject testObject = null;
                        // For an OSpace, the first orphan inheriting the unit test base object is
                        // the test object; otherwise the element itself is.
                        if (element instanceof IOSpace) {
                            testObject = getUnitTestOrphan((IOSpace) element);
                        } else {
                            testObject = (IOSpaceObject) element;
                        }

                        // No test object was found in the OSpace, so an error is reported with no
                        // object.
                        if (testObject == null) {
                            UnitTestNotifier.getInstance().notifyListenersOfError(null, objectList);
                            return;
                        }
                        // fTestResults is expected to hold a 'children' entry, with one child per
                        // test case whose 'attributes' kids form one UnitTestResult, and an
                        // 'attributes' entry whose errmsg describes a failure of the run as a
                        // whole.
                        IFeature fTestResults = testObject.getFeature("fTestResults");
                        if (fTestResults != null) {
                            List<UnitTestResult> resultSet = new ArrayList<UnitTestResult>();
                            boolean success = true;
                            for (IOScriptVariable fTestResultsChildren : getVariableKids(fTestResults.getVariable())) {
                                if (varNameMatch(fTestResultsChildren, "children")) {
                                    for (IOScriptVariable thisTestResult : getVariableKids(fTestResultsChildren)) {
                                        for (IOScriptVariable thisTestResultVariable : getVariableKids(thisTestResult)) {
                                            if (varNameMatch(thisTestResultVariable, "attributes")) {
                                                UnitTestResult result = new UnitTestResult(
                                                        getVariableKids(thisTestResultVariable));

                                                // Results whose executed flag is not true, or whose
                                                // name came in shorter than three characters, are
                                                // dropped here.
                                                if (result.validResult()) {
                                                    resultSet.add(result);
                                                }
                                            }
                                        }
                                    }
                                } else if (varNameMatch(fTestResultsChildren, "attributes")) {
                                    String errMsg = "";
                                    for (IOScriptVariable thisTestResult : getVariableKids(fTestResultsChildren)) {
                                        if (varNameMatch(thisTestResult, "errmsg")) {
                                            errMsg = thisTestResult.getValue().getValueString();
                                            // The raw string includes its quote characters, so two
                                            // characters or fewer count as empty; a five-character
                                            // quoted Bad becomes Bad once the first and last
                                            // characters are removed, escaped quotes become
                                            // quotes, and literal \n becomes a newline.
                                            if (errMsg.length() > 2) {
                                                errMsg = errMsg.substring(1, errMsg.length() - 1).trim().replace(
                                                            "\\'", "'").replace("\\n", "\n");
                                                // A non-empty run error marks the run as failed so
                                                // collected results are not delivered; the error is
                                                // shown and listeners are told each time such an
                                                // errmsg is met.
                                                success = false;
                                                OclipsePlugin.logAndShowError(Messages.Runner_UnitTestExecutionFailure
                                                            + errMsg);

                                                UnitTestNotifier.getInstance().notifyListenersOfError(testObject,
                                                            objectList);
                                            }
                                        }
                                    }
                                }
                            }

                            // Results go out only when at least one valid result exists and no run
                            // error occurred; an error-free run with no valid results is reported
                            // as an error, while a failed run was already reported above.
                            if (resultSet.size() > 0 && success) {
                                UnitTestNotifier.getInstance().notifyListeners(resultSet);
                            } else if (success) {
                                UnitTestNotifier.getInstance().notifyListenersOfError(testObject, objectList);
                            }
                        } else {
                            // The test object has no fTestResults feature, so an error is
                            // reported.
                            UnitTestNotifier.getInstance().notifyListenersOfError(testObject, objectList);
                        }
                    }

                    public void awake(IJobChangeEvent event) {
                    }

                    public void aboutToRun(IJobChangeEvent event) {
                    }
                };
                // isValidSelection has just found a matching orphan, so the start event names the
                // same test object that done will look up.
                IOSpaceObject testObject = null;
                if (element instanceof IOSpace) {
                    testObject = getUnitTestOrphan((IOSpace) element);
                } else {
                    testObject = (IOSpaceObject) element;
                }
                UnitTestNotifier.getInstance().notifyListenersOfStart(testObject, objectList);
            }
            // Hands the stored test script, the object names and the possibly null listener to the
            // script launcher; the progress label is the message text followed by the element
            // name.
            RunScriptUtil.runScriptFeature(this.testScript, objectList, scriptListener, Messages.Runner_ExecutingTests
                    + this.element.getName());
        }

    }

    /**
     * Returns the child variables of a variable's value, or a new empty list when the variable,
     * its value or its children are missing, so the nested loops in done never receive null.
     */
    private List<IOScriptVariable> getVariableKids(IOScriptVariable parent) {
        if (parent != null) {
            IOScriptValue val = parent.getValue();
            if (val != null && val.hasChildren()) {
                return val.getChildren();
            }
        }
        return new ArrayList<IOScriptVariable>();
    }

    /**
     * Case-insensitive name test that is false for a null variable or a null name.
     */
    private boolean varNameMatch(IOScriptVariable var, String name) {
        if (var != null) {
            String varName = var.getName();
            if (varName != null) {
                if (varName.toLowerCase().equalsIgnoreCase(name)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Besides answering, this stores testScript through isUnitTestObject, so run must call it
     * before launching; any element that is neither an OSpace nor an OSpace object is rejected.
     */
    public boolean isValidSelection() {
        if (this.element instanceof IOSpace) {
            return isTestOSpace((IOSpace) element);
        } else if (this.element instanceof IOSpaceObject) {
            return isUnitTestObject((IOSpaceObject) this.element);
        }
        return false;
    }

    /**
     *
     * @param ospace
     * @return <code>IOSpaceObject</code> - the first orphan that inherits from
     *         <code>UNITTEST::UnitTest</code>, or null if there is none
     */
    private IOSpaceObject getUnitTestOrphan(IOSpace ospace) {
        // Orphans are checked in the order the OSpace returns them and the first match wins;
        // testScript ends up as that orphan's test feature.
        IOSpaceObject orphan;
        for (Iterator<?> iterator = ospace.getOrphans().iterator(); iterator.hasNext();) {
            // Each orphan is cast to an OSpace object; an orphan of any other kind would throw
            // ClassCastException here.
            orphan = (IOSpaceObject) iterator.next();
            if (isUnitTestObject(orphan)) {
                return orphan;
            }
        }
        return null;
    }

    /**
     *
     * @param ospace
     * @return boolean - true if any object of the the
     *         <code>UNITTEST::UnitTest.</code> mixin exist in the OSpace.
     */
    private boolean isTestOSpace(IOSpace ospace) {
        if (getUnitTestOrphan(ospace) != null) {
            return true;
        }
        return false;
    }

    /**
     * @param object
     * @return boolean - true if the object inherits from the
     *         <code>UNITTEST::UnitTest.</code> object.
     */
    private boolean isUnitTestObject(IOSpaceObject object) {
        IOSpaceObject unitTestObject;
        // If the object's server has no such base object, the instanceof check fails and the
        // answer is false.
        unitTestObject = getUnitTestObject(object.getOScriptServer());
        if (unitTestObject instanceof IOSpaceObject) {
            IOSpaceObject ancestor = object;
            // Walks the inheritance chain from the object itself upward until getInheritedParent
            // returns null, so the base object itself also qualifies.
            while (ancestor != null) {
                if (ancestor.equals(unitTestObject)) {
                    // The test feature is read from the original object, not from the matching
                    // ancestor, and must be a script feature; when it is, it is stored for run.
                    IFeature testFeature = object.getFeature(TEST_SCRIPT_NAME);
                    if (!(testFeature instanceof IScriptFeature)) {
                        return false;
                    }
                    this.testScript = (IScriptFeature) testFeature;
                    if (this.testScript != null) {
                        return true;
                    } else {
                        return false;
                    }
                }
                ancestor = ancestor.getInheritedParent();
            }
        }
        return false;
    }

    private IOSpaceObject getUnitTestObject(IOScriptServer server) {
        return server.getOSpaceObject(UNITTEST_OBJECT);
    }
}
