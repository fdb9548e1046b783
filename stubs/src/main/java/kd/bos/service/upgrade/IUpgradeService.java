// Stand-in for the host platform's upgrade service: what the host runs when an app's data is upgraded.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
