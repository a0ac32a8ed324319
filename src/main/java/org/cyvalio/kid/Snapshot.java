/*
 * Immutable pair holding the queue backlog and the dropped-record count, as returned by
 * Kid.snapshot. toString prints them as {queueSize=.., discardNum=..}.
 */
package org.cyvalio.kid;

public class Snapshot {

    private final int queueSize;
    private final int discardNum;

    public Snapshot(int queueSize, int discardNum) {
        this.queueSize = queueSize;
        this.discardNum = discardNum;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public int getDiscardNum() {
        return discardNum;
    }

    @Override
    public String toString() {
        return "{queueSize=" + queueSize + ", discardNum=" + discardNum + "}";
    }

}
