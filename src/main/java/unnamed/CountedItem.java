/*
 * Abstract count-and-item holder whose static increment adds one through getCount and setCount.
 */
package unnamed;

public abstract class CountedItem {
    public abstract int getCount();

    public abstract void setCount(int count);

    public abstract Object getItem();

    public static void increment(CountedItem counter) {
        counter.setCount(counter.getCount() + 1);
    }
}
