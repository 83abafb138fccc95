package cn.com.belrezo.perftest.autoconfigure.agent.core.interceptor.enhance;

/**
 * Lets a before hook skip the original method: after defineReturnValue the method is not called and
 * the given value is returned instead.
 */
public class MethodInterceptResult {
    private boolean isContinue = true;

    private Object ret = null;

    public void defineReturnValue(Object ret) {
        this.isContinue = false;
        this.ret = ret;
    }

    public boolean isContinue() {
        return isContinue;
    }

    public Object _ret() {
        return ret;
    }
}
