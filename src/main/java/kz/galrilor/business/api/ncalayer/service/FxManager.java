package kz.galrilor.business.api.ncalayer.service;

import java.util.concurrent.CountDownLatch;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Starts the JavaFX toolkit once per JVM and lets callers block until it can accept runLater
 * tasks.
 */
public class FxManager
{
    /**
     * Released once, by whichever path first sees the platform running or by a failed launch;
     * every waiter in ensureFxPlatformRunning parks on it.
     */
    private static final CountDownLatch FX_PLATFORM_STARTUP_LATCH = new CountDownLatch(1);
    private static volatile boolean fxPlatformStarted = false;

    private FxManager()
    {
    }

    public static void ensureFxPlatformRunning() throws InterruptedException
    {
        if (fxPlatformStarted) return;

        synchronized (FxManager.class)
        {
            if (fxPlatformStarted) return; // Double-checked locking

            try
            {
                // runLater throws IllegalStateException when the toolkit is not initialized, so
                // success here means the platform is already up.
                Platform.runLater(() -> {}); // Non-blocking check
                fxPlatformStarted = true;
                FX_PLATFORM_STARTUP_LATCH.countDown();
                System.out.println("JavaFX platform already running.");
                return;
            }
            catch (IllegalStateException e)
            {
                System.out.println("JavaFX platform not running, attempting to launch.");
                // Application.launch blocks for the whole FX lifetime, so it runs on its own
                // thread and the caller waits on the latch instead.
                new Thread(() ->
                {
                    try
                    {
                        Application.launch(ToolkitApplication.class); // Blocks until FX exits
                    }
                    catch (IllegalStateException ise)
                    {
                        // Another launch in this JVM already started FX, so the latch is released
                        // rather than leaving waiters blocked.
                        if (ise.getMessage() != null && ise.getMessage().contains("Application launch must not be called more than once"))
                        {
                            System.err.println("FX launch attempt resulted in 'already launched'. Assuming FX platform is available.");
                            if (FX_PLATFORM_STARTUP_LATCH.getCount() > 0)
                            {
                                fxPlatformStarted = true;
                                FX_PLATFORM_STARTUP_LATCH.countDown();
                            }
                        }
                        else
                        {
                            System.err.println("Unexpected JavaFX launch error: " + ise.getMessage());
                        }
                    }
                    finally
                    {
                        // A failed launch releases the waiters too; with fxPlatformStarted still
                        // false they throw. When FX ends after a normal start, the latch is already
                        // at zero.
                        FX_PLATFORM_STARTUP_LATCH.countDown();
                    }
                    // If another exception occurs during launch, fxPlatformStarted will remain false.
                }).start();
            }
        }

        // Wait for the latch, outside the class lock's critical section.
        FX_PLATFORM_STARTUP_LATCH.await();
        if (!fxPlatformStarted) throw new IllegalStateException("JavaFX platform failed to start");
        System.out.println("JavaFX platform is confirmed to be running.");
    }

    public static boolean isFxPlatformStarted()
    {
        return fxPlatformStarted;
    }

    public static void setFxPlatformStarted(boolean fxPlatformStarted)
    {
        FxManager.fxPlatformStarted = fxPlatformStarted;
    }

    public static class ToolkitApplication extends Application
    {
        @Override
        public void start(Stage primaryStage)
        {
            // Runs on the FX thread once the toolkit is ready, which is what unblocks the waiting
            // caller.
            FxManager.fxPlatformStarted = true;
            FxManager.FX_PLATFORM_STARTUP_LATCH.countDown();
        }
    }
}
