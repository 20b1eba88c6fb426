/*
 * Stand-in of the host platform's business exception (unchecked): it fails the operation with its message.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
