// Stand-in for the platform, written from this project's calls.
package kd.bos.mq;

/** An app's consumer of a queue, named for it in the app's queue configuration. */
public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
