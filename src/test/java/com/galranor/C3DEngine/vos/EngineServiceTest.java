/*
 * Checks that EngineService and EngineBackgroundService are declared, can be created and started,
 * and refuse binding.
 */
package com.galranor.C3DEngine.vos;

import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineServiceTest {

    @Test
    public void servicesAreDeclaredStartAndRefuseBinding() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> type : List.of(EngineService.class, EngineBackgroundService.class)) {
            Intent intent = new Intent(app, type);
            // getServiceInfo throws NameNotFoundException if the service is not declared in the
            // manifest, which fails the test.
            app.getPackageManager().getServiceInfo(new ComponentName(app, type), 0);
            // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1.
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            // onBind must return null, so the service cannot be bound.
            assertNull(service.onBind(intent));
        }
    }
}
