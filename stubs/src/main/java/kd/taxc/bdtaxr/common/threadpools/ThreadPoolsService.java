// Stand-in for the tax base library's thread pool service: a submitted task runs at once, on the caller's thread.
package kd.taxc.bdtaxr.common.threadpools;

public class ThreadPoolsService {

    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    public boolean submit(Runnable task) {
        task.run();
        return true;
    }
}
