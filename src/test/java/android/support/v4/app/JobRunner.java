package android.support.v4.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host stand-in for the system running a JobIntentService's jobs: Robolectric's JobScheduler only
 * keeps them pending. Installed for a service, it records each enqueued intent and runs it through
 * the service's onHandleWork on the main looper, as the system would start the job.
 */
public final class JobRunner extends JobIntentService.WorkEnqueuer {

    public final List<Intent> enqueued = new CopyOnWriteArrayList<>();
    private final Class<? extends JobIntentService> service;

    private JobRunner(Context context, Class<? extends JobIntentService> service) {
        super(context, new ComponentName(context, service));
        this.service = service;
    }

    public static JobRunner install(Context context, Class<? extends JobIntentService> service) {
        JobRunner runner = new JobRunner(context, service);
        JobIntentService.sClassWorkEnqueuer.put(runner.mComponentName, runner);
        return runner;
    }

    @Override
    void enqueueWork(final Intent work) {
        enqueued.add(work);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Robolectric.setupService(service).onHandleWork(work);
            }
        });
    }
}
