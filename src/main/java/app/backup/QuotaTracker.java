package app.backup;

public class QuotaTracker {
    private long reservedBytes;
    private long totalBytes;
    private long usedBytes;

    // free space after keeping a 5 MB margin, never below zero
    private long getAvailableBytes() {
        // 5242880 bytes is 5 MiB; total 100 MiB with 90 MiB reserved leaves 5 MiB.
        long result = (totalBytes - reservedBytes) - 5242880;
        if (result < 0) {
            return 0;
        }
        return result;
    }

    private boolean exceedsAvailable(long bytes) {
        return bytes > getAvailableBytes();
    }

    public void addUsed(long delta) {
        usedBytes += delta;
    }

    // true when adding deltaBytes to the used amount would exceed the available space
    public boolean canStore(long deltaBytes) {
        return exceedsAvailable(usedBytes + deltaBytes);
    }

    /**
     * Replaces the quota only; usedBytes keeps its running total from addUsed.
     */
    public void setQuota(long newTotal, long newReserved) {
        totalBytes = newTotal;
        reservedBytes = newReserved;
    }
}
