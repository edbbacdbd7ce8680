// Stand-in for the billing SDK's result callback (the SDK can't be had here).
package cn.egame.terminal.paysdk;

public interface EgamePayListener {
	void payCancel(String alias);

	void paySuccess(String alias);

	void payFailed(String alias, int errorCode);
}
