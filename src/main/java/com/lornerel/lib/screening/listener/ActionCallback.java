package com.lornerel.lib.screening.listener;

import org.fourthline.cling.model.action.ActionInvocation;

/** Result of one UPnP action, on the main thread. */
public interface ActionCallback {
    void onSuccess(ActionInvocation<?> invocation);

    /** errorCode: the UPnP error code of a SOAP fault, the HTTP status, or -1. */
    void onFailure(ActionInvocation<?> invocation, int errorCode, String errorMsg);
}
