package com.syrelix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays Android's part for the services under test: runs what the app started, collects its local broadcasts. */
final class ServiceHost extends BroadcastReceiver {
    final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    ServiceHost(String... actions) {
        // The manager is a process-wide singleton: drop the one a previous test's services still listen on.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Creates the service that the app started next and hands it its start intent. */
    Service runNext() throws ClassNotFoundException {
        Intent next = shadowOf(app).getNextStartedService();
        Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
        return Robolectric.buildService(type, next).create().startCommand(0, 1).get();
    }

    /** Waits for the next broadcast of that action and takes it. */
    Intent await(String action) throws InterruptedException {
        Intent[] found = new Intent[1];
        until(() -> {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                    return received.remove(intent);
                }
            }
            return false;
        });
        return found[0];
    }

    /** Delivers main-thread work until the condition holds. */
    void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
