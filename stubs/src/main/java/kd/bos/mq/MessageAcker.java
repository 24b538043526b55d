// Stand-in for the platform, written from this project's calls.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);
}
