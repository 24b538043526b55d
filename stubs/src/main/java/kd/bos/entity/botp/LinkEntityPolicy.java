// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.botp;

public class LinkEntityPolicy {
    private String sourceEntryKey;
    private String targetEntryKey;

    public String getSourceEntryKey() {
        return sourceEntryKey;
    }

    public void setSourceEntryKey(String sourceEntryKey) {
        this.sourceEntryKey = sourceEntryKey;
    }

    public String getTargetEntryKey() {
        return targetEntryKey;
    }

    public void setTargetEntryKey(String targetEntryKey) {
        this.targetEntryKey = targetEntryKey;
    }
}
