// Stand-in for the platform, written from this project's calls.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Message queues: what is published is kept per topic for a reader. */
public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private static final Map<String, List<Object>> PUBLISHED = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String topic) {
        return new MessagePublisher() {
            public void publish(Object message) {
                PUBLISHED.computeIfAbsent(topic, k -> new ArrayList<>()).add(message);
            }

            public void close() {
            }
        };
    }

    /** The messages published to a topic, in order. */
    public static List<Object> getPublished(String topic) {
        return PUBLISHED.computeIfAbsent(topic, k -> new ArrayList<>());
    }

    public static void clear() {
        PUBLISHED.clear();
    }
}
