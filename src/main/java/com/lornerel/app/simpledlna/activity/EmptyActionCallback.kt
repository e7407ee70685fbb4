/*
 * Implements ActionCallback with empty success and failure handlers, so the result of an action is
 * dropped, as TpActivity does for play.
 */
package com.lornerel.app.simpledlna.activity

import com.lornerel.lib.screening.listener.ActionCallback

import org.fourthline.cling.model.action.ActionInvocation

class EmptyActionCallback internal constructor() : ActionCallback {
    override fun onSuccess(invocation: ActionInvocation<*>?) {
        //Empty
    }

    override fun onFailure(invocation: ActionInvocation<*>?, errorCode: Int, errorMsg: String?) {
    }
}
