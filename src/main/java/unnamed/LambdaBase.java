/*
 * Base of the function objects: the number of arguments they take.
 */
package unnamed;

public abstract class LambdaBase {
    public final int arity;

    protected LambdaBase(int arity) {
        this.arity = arity;
    }
}
