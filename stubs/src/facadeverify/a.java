/*
 * Stand-in for the service client's callback type: the client calls onSuccess with the answer's
 * body, or onError with a code and a message. Not the real client library.
 */
package facadeverify;

public abstract class a {

    public abstract void onSuccess(int operationType, String response, Object object, String nodeName);

    public abstract void onError(int operationType, String errorNode, Object object, String nodeName);
}
