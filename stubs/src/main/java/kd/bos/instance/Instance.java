// Stand-in for the host platform's instance information: the app and cluster this process serves.
package kd.bos.instance;

public class Instance {

    public static String getAppName() {
        return System.getProperty("appName", "til");
    }

    public static String getClusterName() {
        return System.getProperty("clusterName", "local");
    }
}
