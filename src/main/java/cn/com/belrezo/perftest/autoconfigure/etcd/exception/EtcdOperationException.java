/*
 * Unchecked failure type for etcd calls; the two-argument form keeps the underlying cause.
 */
package cn.com.belrezo.perftest.autoconfigure.etcd.exception;

/**
 * 操作etcd失败
 */
public class EtcdOperationException extends RuntimeException {

    public EtcdOperationException(String message) {
        super(message);
    }

    public EtcdOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
