/*
 * Checks what the starter job does. On start it starts the policy service, or the monitor service
 * once monitor components are applied. On stop it sends a restart broadcast addressed to the app's
 * start receiver. A minimal engine is started and the job is created again before each test.
 */
package com.drarotec.policy.application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import com.drarotec.policy.monitor.CogMonitorService;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CogApplication.class)
public class CogAcornServiceStarterJobServiceTest {
    private Application app;
    private CogAcornServiceStarterJobService job;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        CogApplication.startMinimalAcorn(app);
        job = Robolectric.buildService(CogAcornServiceStarterJobService.class).create().get();
    }

    /**
     * Creates the service and registers its binder with Robolectric, so a bind to that component
     * connects to this instance; the caller must destroy the returned controller.
     */
    private <T extends Service> ServiceController<T> bindable(Class<T> serviceClass) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                controller.get().onBind(new Intent(app, serviceClass)));
        return controller;
    }

    @Test
    public void theJobStartsThePolicyService() {
        ServiceController<AgsService> policy = bindable(AgsService.class);
        try {
            // The job runs with null parameters; the test expects it to start the service without
            // them.
            job.onStartJob(null);
            assertEquals(AgsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        } finally {
            policy.destroy();
        }
    }

    @Test
    public void inMonitorModeTheJobStartsTheMonitorService() {
        // Monitor components are applied before the job runs, so the job must start the monitor
        // service instead of the policy service.
        ServiceLauncher.applyMonitorComponents();
        ServiceController<CogMonitorService> monitor = bindable(CogMonitorService.class);
        try {
            job.onStartJob(null);
            assertEquals(CogMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        } finally {
            monitor.destroy();
        }
    }

    @Test
    public void aStoppedJobAsksForARestart() {
        job.onStopJob(null);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is checked, so earlier ones don't matter; an empty list throws
        // here.
        Intent restart = sent.get(sent.size() - 1);
        assertEquals("com.cogosense.action.RESTART_SERVICE", restart.getAction());
        // The restart is explicit, addressed to the start receiver component.
        assertEquals(new ComponentName(app, CogAppStartReceiver.class), restart.getComponent());
    }
}
