package com.weldero.cside.util.unittest;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.model.oscript.IOScriptValue;
import com.weldero.oclipse.model.oscript.IOScriptVariable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The result from an individual test case of a given object.
 * <p>Object <code>Predicate.Close</code> (OSpace object for which the test
 * feature is called) returns an oResult object like this:
 * <pre>
 * Predicate: 0 Blank: NotEmpty: [0] Test Case TRUE-1 is OK&blank;
 * anInteger=1
 * errMsg=null
 * baseObj=OBJECT {1:197428}
 * t_result_attributes=OBJECT {0:0:102:0}
 * microseconds=97
 * 0=Predicate
 * Implied Parent=OrderStatus
 * idePath=Predicate
 * execTime=1343771040
 * 1=Close
 * ideName='Close'
 * Implied Feature=NotEmpty
 * baseType=3
 * require3=TRUE
 * require1=TRUE
 * require2=TRUE
 * errCode=NuNonSerializableData
 * notes=[0] Test Case TRUE-1 is OK
 * executed=TRUE
 * ok=TRUE
 * mySelf=OBJECT {0:0}
 * objId=0
 * </pre>
 * <p>
 *
 * <ul>
 * <li>anInteger = the degree [1..3] of keyword indent consumed - you can
 * ignore this attribute</li>
 *
 * <li>idePath = "Predicate" - returns the <b>Feature</b> that initiated the
 * request (i.e. that of the mySelf object).</li>
 *
 * <li>execTime = 1343771040 - the date as seconds since 1970 (1/1/1970) when
 * the test was completed.</li>
 *
 * <li>ideName = 'Close' - the object name of the test result set.</li>
 *
 * <li>Implied Feature = method name invoked.</li>
 *
 * <li>notes = [0] Test Case TRUE-1 is OK - the description from the object's
 * keyword array for the method call.</li>
 *
 * <li>ok = TRUE|FALSE - general test status.</li>
 * <li>microseconds = 97 = <b>Time</b> in microseconds spent processing request
 * (i.e. actual method run time).</li>
 * <li>objId=0 - not really useful to us</li>
 *
 * </ul>
 */
public class UnitTestResult {
    private String errMsg;
    private Date execTime;
    private long duration;
    private boolean passed;
    private String ideName;
    private boolean validResult;
    /**
     * Shared by all instances, and formats in the JVM default time zone.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Reads result attributes by name, compared in lower case. Unknown names are ignored, and
     * entries with a null name or value are skipped. A field whose attribute is absent keeps its
     * default, so a result without executed=TRUE stays invalid.
     */
    public UnitTestResult(List<IOScriptVariable> resultValues) {
        for (IOScriptVariable thisVariable : resultValues) {
            String varName = thisVariable.getName();
            if (varName == null) {
                HLogger.getLogger().warn("Bad name for variable: %s", thisVariable);
                continue;
            } else {
                varName = varName.toLowerCase();
            }

            String varVal = "";
            IOScriptValue val = thisVariable.getValue();
            if (val == null) {
                HLogger.getLogger().warn("Bad value for variable: %s", varName);
                continue;
            } else {
                varVal = val.getValueString();
            }

            if (varName.equals("errmsg")) {
                errMsg = varVal;
                // The value arrives quoted. The first and last characters are dropped and runs of
                // whitespace collapse, e.g. "'a   b'" gives "a b". Shorter values are kept as they
                // are.
                if (errMsg.length() < 2) {
                    HLogger.getLogger().error("Bad errMsg: %s", varVal);
                } else {
                    errMsg = errMsg.substring(1, errMsg.length() - 1).replaceAll(
                            "\\s{2,}", " ");
                }
            } else if (varName.equals("exectime")) {
                try {
                    Long ticks = Long.valueOf(varVal);
                    // Seconds to milliseconds: 1343771040 becomes 1343771040000. An unparsable
                    // value falls back to the epoch.
                    execTime = new Date(1000 * ticks); // Java expects ticks in
                                                       // milliseconds
                } catch (NumberFormatException e) {
                    execTime = new Date(0);
                    HLogger.getLogger().warn("Bad execTime: %s", varVal);
                }
            } else if (varName.equals("executed")) {
                // Boolean.valueOf is true only for "true" in any case, so "TRUE" counts and
                // anything else is false.
                validResult = Boolean.valueOf(varVal);
            } else if (varName.equals("microseconds")) {
                try {
                    duration = Long.valueOf(varVal);
                } catch (NumberFormatException e) {
                    // -1 marks an unparsable time, and duration() then shows "-0.001".
                    duration = -1;
                    HLogger.getLogger().warn("Bad microseconds: %s", varVal);
                }
            } else if (varName.equals("idename")) {
                ideName = varVal;
                // A quoted name shorter than three characters, such as "''", holds no name. The
                // result is marked invalid and the remaining attributes are not read.
                if (ideName.length() < 3) {
                    HLogger.getLogger().error("Bad name: %s", ideName);
                    validResult = false;
                    break;
                } else {
                    // "'Close'" gives "Close", and escaped quotes are unescaped.
                    ideName = ideName.substring(1, ideName.length() - 1).replace("\\'",
                            "'");
                }
            } else if (varName.equals("ok")) {
                passed = Boolean.valueOf(varVal);
            }
        }
    }

    /**
     * Whether test was executed. We will filter out non-test feature
     * invocations within a test object (e.g. helper methods).
     * @return boolean
     */
    public boolean validResult() {
        return this.validResult;
    }

    public boolean passed() {
        return this.passed;
    }

    public String ideName() {
        return this.ideName;
    }

    public String execTime() {
        return format.format(this.execTime);
    }

    public String duration() {
        // Microseconds to milliseconds with three decimals in the default locale: 97 gives
        // "0.097".
        return String.format("%.3f", duration / 1000.0);
    }

    public String errMsg() {
        return this.errMsg;
    }

    @Override
    public String toString() {
        String ret = "";
        if (this.passed) {
            // Uses the raw Date and microsecond values, not the formatted getters.
            ret = ideName + " passed @ " + execTime + ": (" + duration + " microseconds)";
        } else {
            ret = ideName + " failed @ " + execTime + " [ " + errMsg + " ] :(" + duration + " microseconds)";
        }
        return ret;
    }
}
