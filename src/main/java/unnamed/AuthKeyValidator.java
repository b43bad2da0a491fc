/*
 * Four-argument suspend lambda that turns the connection state and the current machine and auth
 * keys held in its current* fields into an AuthStatus error, or null when nothing is wrong; it
 * never suspends. Checks run in order: Running gives a status with both values null,
 * NeedsMachineAuth reports needs_machine_auth, a differing auth key reports invalid_auth_key with
 * that key, and a differing machine key reports invalid_auth_key without one. Null keys skip their
 * check.
 */
package unnamed;

import com.lannodor.ipn.ui.model.Ipn;

public final class AuthKeyValidator extends SuspendBlock implements QuadFunction {
    public Ipn.State currentState;
    public String currentMachineKey;
    public String currentAuthKey;
    public final String expectedAuthKey;
    public final String expectedMachineKey;

    public AuthKeyValidator(String expectedAuthKey, String expectedMachineKey, ParentContinuation continuation) {
        super(4, continuation);
        this.expectedAuthKey = expectedAuthKey;
        this.expectedMachineKey = expectedMachineKey;
    }

    @Override // unnamed.SuspendBlock
    public final Object invokeSuspend(Object result) {
        Checks.throwOnFailure(result);
        Ipn.State state = this.currentState;
        String machineKey = this.currentMachineKey;
        String authKey = this.currentAuthKey;
        if (state == Ipn.State.Running) {
            return new AuthStatus(null, null);
        }
        if (state == Ipn.State.NeedsMachineAuth) {
            return new AuthStatus("needs_machine_auth", null);
        }
        if (authKey != null && !authKey.equals(this.expectedAuthKey)) {
            return new AuthStatus("invalid_auth_key", authKey);
        }
        if (machineKey == null || machineKey.equals(this.expectedMachineKey)) {
            return null;
        }
        return new AuthStatus("invalid_auth_key", null);
    }
}
