// Stand-in for Cling's ActionInvocation (the Cling UPnP library is not served): one UPnP action
// as the screening library sent it, with its input and output arguments and any failure.
package org.fourthline.cling.model.action;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActionInvocation<S> {
    private final String actionName;
    private final Map<String, String> input = new LinkedHashMap<>(), output = new LinkedHashMap<>();
    private int failureCode;
    private String failureMessage;

    public ActionInvocation(String actionName) { this.actionName = actionName; }

    public String getActionName() { return actionName; }

    /** Arguments in the order they are sent. */
    public Map<String, String> getInput() { return input; }

    public Map<String, String> getOutput() { return output; }

    public boolean isFailed() { return failureMessage != null; }

    public int getFailureCode() { return failureCode; }

    public String getFailureMessage() { return failureMessage; }

    public void setFailure(int code, String message) {
        failureCode = code;
        failureMessage = message == null ? "" : message;
    }
}
