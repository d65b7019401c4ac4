/*
 * Callback pair that reports a task's success or its failure, each with a string.
 */
package info.lantador.ebpocket;

public abstract interface AsyncTaskCallback {
	public abstract void onSuccessTask(String succ);

	public abstract void onFailedTask(String result);
}
