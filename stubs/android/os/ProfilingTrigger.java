/* Stand-in for the API 36 platform class android.os.ProfilingTrigger, absent from the SDK 35 host. */
package android.os;

public final class ProfilingTrigger {
    public static final class Builder {
        public Builder(int triggerType) {
        }
    }
}
