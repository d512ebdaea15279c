package net.taltevan.isone.base.init;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.core.io.Resource;

/**
 * Runs the background processes (classes with run(String[] args)) on their intervals. The schedule
 * is a text file, one entry a line: interval in seconds, class name, then the args; '#' starts a
 * comment. Started and stopped with the Spring context.
 */
public class ProcessScheduler {

    private Resource schedule;
    private ScheduledExecutorService executor;

    public void setSchedule(Resource schedule) {
        this.schedule = schedule;
    }

    public void start() throws Exception {
        executor = Executors.newScheduledThreadPool(4);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(schedule.getInputStream(), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null;) {
                String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
                if (parts.length < 2) {
                    continue;
                }
                long seconds = Long.parseLong(parts[0]);
                String[] args = Arrays.copyOfRange(parts, 2, parts.length);
                Method run;
                Object target = null;
                try {
                    run = Class.forName(parts[1]).getMethod("run", String[].class);
                    if (!Modifier.isStatic(run.getModifiers())) {
                        target = run.getDeclaringClass().getDeclaredConstructor().newInstance();
                    }
                } catch (Exception e) {
                    System.out.println("schedule: skipped " + parts[1] + ": " + e);
                    continue;
                }
                System.out.println("schedule: every " + seconds + "s " + parts[1] + " " + String.join(" ", args));
                final Method method = run;
                final Object instance = target;
                executor.scheduleWithFixedDelay(() -> {
                    try {
                        method.invoke(instance, (Object) args);
                    } catch (Throwable t) {
                        System.out.println("schedule: " + method.getDeclaringClass().getName() + " failed: " + t);
                    }
                }, seconds, seconds, TimeUnit.SECONDS);
            }
        }
    }

    public void stop() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }
}
