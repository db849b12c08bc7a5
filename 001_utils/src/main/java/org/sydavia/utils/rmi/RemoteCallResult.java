package org.sydavia.utils.rmi;

/**
 * Result of a call sent by {@link OutgoingConnection#sendCall(int, Object[])}: wait for it, then
 * read the result or the exception.
 */
public final class RemoteCallResult {

    private boolean completed;
    private Object result;
    private Throwable exception;

    public synchronized void complete(Object result, Throwable exception) {
        this.result = result;
        this.exception = exception;
        this.completed = true;
        notifyAll();
    }

    public Object getResult() {
        return result;
    }

    public Throwable getException() {
        return exception;
    }

    public synchronized void waitForCompletion() throws InterruptedException {
        while (!completed) {
            wait();
        }
    }
}
