/*
 * Wraps AsyncTask so that subclasses only implement load(). Its value, or the message of the
 * exception it threw, is kept on the worker and routed on the main thread to onComplete or
 * onError; a cancelled task reaches onCancelled instead.
 */
package com.zenneTix.molek;

import android.os.AsyncTask;

/**
 * Loads something in the background and hands the result, a failure or a cancellation to its
 * listener on the main thread.
 */
public abstract class LoadTask<Params> extends AsyncTask<Params, Void, Object> {

    /**
     * The listener of a LoadTask. Only the result must be handled: a failure that is not handled
     * completes with no result.
     */
    public abstract static class LoadAdapter {
        public abstract void onComplete(Object result);

        public void onCancelled() {
        }

        public void onError(String message) {
            // Unless onError is overridden, a null result can mean either a load that returned
            // null or a failure.
            onComplete(null);
        }
    }

    private final LoadAdapter listener;
    private String error;

    protected LoadTask(LoadAdapter listener) {
        this.listener = listener;
    }

    /**
     * Runs on the worker thread; an exception ends the task with onError.
     */
    protected abstract Object load(Params param) throws Exception;

    @SafeVarargs
    @Override
    protected final Object doInBackground(Params... params) {
        try {
            // Only the first parameter is passed on; when there are none, load gets null.
            return load(params.length > 0 ? params[0] : null);
        } catch (Exception e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (error != null) {
            listener.onError(error);
        } else {
            listener.onComplete(result);
        }
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }
}
