// Stand-in for the game (Minecraft 1.20.1, intermediary names): the client.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static class_310 instance;

    public final class_327 field_1772 = new class_327();
    public final class_309 field_1774 = new class_309();
    public class_746 field_1724;
    public class_437 field_1755;
    private final class_320 session;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public class_310(class_320 session) {
        this.session = session;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_320 method_1548() {
        return session;
    }

    /** Opens the screen, laid out for a 427x240 scaled window; null means no screen (in game). */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, 427, 240);
    }

    /** Queues a task for the client thread; the start runs the queue after each input line. */
    public void execute(Runnable task) {
        // This always queues, even on the client thread, where the game can run the task at once.
        tasks.add(task);
    }

    public void method_5383() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                System.out.println("Error executing task: " + e);
            }
        }
    }
}
