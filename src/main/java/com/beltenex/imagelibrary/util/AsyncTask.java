package com.beltenex.imagelibrary.util;

/**
 * The image library's task base: the platform's AsyncTask, so the tasks of the library and of
 * its users run on the platform's shared pool ({@link #THREAD_POOL_EXECUTOR}) and deliver
 * onPostExecute on the main thread.
 *
 * @param <Params> the type of the parameters sent to the task
 * @param <Progress> the type of the progress units
 * @param <Result> the type of the result
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
