/*
 * Stand-in for the platform's reference check result: which entity refers to the base data.
 */
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {

    private final String refEntityKey;

    public BaseDataCheckRefrenceResult(String refEntityKey) {
        this.refEntityKey = refEntityKey;
    }

    public boolean isRefence() {
        return true;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }
}
