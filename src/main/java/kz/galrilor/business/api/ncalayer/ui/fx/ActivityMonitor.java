/*
 * Tracks two volatile flags, alive and window-opened, and reports each real change to one
 * registered Subscription with the full new pair of values. Each setter calls the subscriber only
 * when its own flag differs from the stored value. It prints any Throwable from that call instead
 * of propagating it, and stores the new value in finally, so a failing or missing subscriber never
 * blocks the update. If subscribe has not been called yet, the change call fails on the null
 * field, the failure is printed, and the flag is still stored.
 */
package kz.galrilor.business.api.ncalayer.ui.fx;

public class ActivityMonitor {
    private volatile boolean isAlive;
    private volatile boolean windowIsOpened;
    private Subscription subscription;

    public void subscribe(Subscription subscription) {
        this.subscription = subscription;
    }

    public void setWindowIsOpened(boolean windowIsOpened) {
        try {
            // Passes the stored isAlive with the new window value, so the subscriber sees the
            // state as it will be after this call.
            if (this.windowIsOpened != windowIsOpened) {
                this.subscription.change(this.isAlive, windowIsOpened);
            }
        } catch (Throwable t) {
            System.err.println(t.getMessage());
        } finally {
            this.windowIsOpened = windowIsOpened;
        }
    }

    public void setAlive(boolean alive) {
        try {
            // Mirrors setWindowIsOpened: the new alive value is paired with the current window
            // flag.
            if (this.isAlive != alive) {
                this.subscription.change(alive, this.windowIsOpened);
            }
        } catch (Throwable t) {
            System.err.println(t.getMessage());
        } finally {
            this.isAlive = alive;
        }
    }

    public interface Subscription {
        void change(boolean alive, boolean windowIsOpened);
    }
}
