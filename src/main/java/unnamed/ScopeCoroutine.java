/*
 * Coroutine scope bound to a caller continuation: on completion the result goes through
 * recoverResult and resumes the delegate via its interceptor in cancellable mode, or directly when
 * resumed unintercepted. The delegate doubles as the caller frame for stack traces.
 */
package unnamed;

public class ScopeCoroutine extends CoroutineBase implements StackFrame {
    public final Resumable delegate;

    public ScopeCoroutine(Resumable resumable, CoroutineContextImpl context) {
        super(context, true);
        this.delegate = resumable;
    }

    // Resumes the caller through its dispatcher once this scope completes.
    @Override // unnamed.CoroutineBase
    public void afterCompletion(Object state) {
        Resumable intercepted = CoroutineUtils.intercepted(this.delegate);
        CoroutineUtils.resumeCancellable(CoroutineUtils.recoverResult(state), intercepted);
    }

    @Override // unnamed.CoroutineBase
    public final boolean isInterceptable() {
        return true;
    }

    @Override // unnamed.CoroutineBase
    public void resumeUnintercepted(Object state) {
        this.delegate.resumeWith(CoroutineUtils.recoverResult(state));
    }

    @Override // unnamed.StackFrame
    public final StackFrame getCallerFrame() {
        // A delegate that is not a StackFrame ends the frame chain with null.
        if (this.delegate instanceof StackFrame) {
            return (StackFrame) this.delegate;
        }
        return null;
    }
}
