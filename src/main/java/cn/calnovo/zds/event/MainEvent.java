/*
 * Carries one connection flag, fixed by the constructor and only read afterwards through its
 * getter.
 */
package cn.calnovo.zds.event;

public class MainEvent {
    private boolean isConnect;

    public MainEvent(boolean isConnect) {
        this.isConnect = isConnect;
    }

    public boolean isConnect() {
        return isConnect;
    }
}
