/*
 * Result channel: onSuccess carries a result object, onFailure a message.
 */
package com.galratro.core.interfaces;

public interface UnionCallBack {

    void onSuccess(Object o);

    void onFailure(String msg);
}
