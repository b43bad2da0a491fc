/*
 * Tests of FlowEmitter's yield after a value is sent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class FlowEmitterTest {
    @Test
    public void emitOnADispatcherThatSchedulesNothingCompletes() {
        List<Object> sent = new ArrayList<>();
        // Records the unwrapped value of each emission and returns UnitValue as its result.
        FlowSource source = (value, completion) -> {
            sent.add(((FlowValueWrapper) value).value);
            return UnitValue.INSTANCE;
        };
        // Like an unconfined dispatcher: no dispatch is needed, and a yield only marks the policy.
        ContinuationDispatcher unconfined = new ContinuationDispatcher() {
            @Override
            public boolean isDispatchNeeded() {
                return false;
            }

            // Never runs the task. It only sets the flag on the policy found in the context.
            @Override
            public void dispatch(CoroutineContextImpl context, Runnable task) {
                ((DefaultDispatcherPolicy) context.get(DefaultDispatcherPolicy.KEY)).dispatcherWasUnconfined = true;
            }
        };
        // The caller's context holds only this dispatcher. invokeSuspend passes its result through
        // unchanged.
        ContinuationImpl caller = new ContinuationImpl(null, new CoroutineContextImpl(Map.of(CoroutineContextImpl.DISPATCHER_KEY, unconfined))) {
            @Override
            public Object invokeSuspend(Object result) {
                return result;
            }
        };
        // emit must return UnitValue on this dispatcher, and the source must have received "v"
        // exactly once.
        assertSame(UnitValue.INSTANCE, new FlowEmitter(source, 8).emit("v", caller));
        assertEquals(List.of("v"), sent);
    }
}
