// Stand-in for the Zendesk SDK callback type (com.zendesk.service); not the real library.
package com.zendesk.service;

public abstract class ZendeskCallback<T> {

    public abstract void onSuccess(T result);

    public abstract void onError(ErrorResponse error);
}
