package raltelor.com.brandpromo.Utils;

public interface ICallbackEvent<T,E> {
	
	/**
	 * Called with the response
	 * @param response the received response
	 */
	void onCompleted(T response);
	/**
	 * Called with the error
	 * @param e the error
	 */
	void onError(E e);
}
