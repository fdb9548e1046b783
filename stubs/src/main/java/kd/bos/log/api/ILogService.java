// Stand-in for the host platform's application log service.
package kd.bos.log.api;

public interface ILogService {

    void addLog(AppLogInfo info);
}
