/*
 * Forwards each proxy call to target by finding the called method again on its interface as loaded
 * by MessageCallback's class loader. This way a proxy whose interface came from another loader
 * still reaches target's implementation.
 */
package app.media;

import app.webview.MessageCallback;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * InvocationHandler that reflectively calls the same-named method, with the
 * same parameter types, on the wrapped MessageCallback. The method's declaring
 * interface is resolved through MessageCallback's class loader. Exceptions
 * thrown by the target method are rethrown unwrapped.
 */
public final class ReflectiveInvocationHandler implements InvocationHandler {
    public final MessageCallback target;

    public ReflectiveInvocationHandler(MessageCallback target) { this.target = target; }

    @Override public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        ClassLoader cl = MessageCallback.class.getClassLoader();
        try {
            // The lookup needs the proxy method's parameter types to be the same Class objects
            // seen through cl; otherwise getDeclaredMethod throws and the call ends in the
            // RuntimeException below.
            Class<?> ifaceClass = Class.forName(
                    method.getDeclaringClass().getName(), true, cl);
            Method m = ifaceClass.getDeclaredMethod(
                    method.getName(), method.getParameterTypes());
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwrapping lets callers see the exception that target threw, not the reflective
            // wrapper.
            throw e.getTargetException();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Reflection failed for method " + method, e);
        }
    }
}
