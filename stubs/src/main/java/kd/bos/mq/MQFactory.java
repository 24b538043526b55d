// Stand-in for the platform, written from this project's calls.
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.db.tx.TXHandle;

/**
 * Message queues: what is published is kept per topic for a reader, and handed to the consumer that
 * the apps' queue configuration (class path resources mq/queues.properties, queue = consumer class)
 * names, once the publishing transaction ends, in a request context of its own.
 */
public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private static final Map<String, List<Object>> PUBLISHED = new ConcurrentHashMap<>();
    private static final Set<String> UNACKED = ConcurrentHashMap.newKeySet();
    private static final Properties QUEUES = queues();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String topic) {
        return new MessagePublisher() {
            public void publish(Object message) {
                getPublished(topic).add(message);
                TXHandle.afterEnd(() -> deliver(topic, message));
            }

            public void close() {
            }
        };
    }

    private static void deliver(String topic, Object message) {
        String consumerClass = QUEUES.getProperty(topic);
        if (consumerClass == null) {
            return;
        }
        MessageConsumer consumer = (MessageConsumer) TypesContainer.getOrRegisterSingletonInstance(consumerClass);
        String messageId = UUID.randomUUID().toString();
        UNACKED.add(messageId);
        RequestContext caller = RequestContext.get();
        RequestContext own = caller.copy();
        own.setRequestId(UUID.randomUUID().toString());
        RequestContext.set(own);
        try {
            consumer.onMessage(message, messageId, false, UNACKED::remove);
        } finally {
            RequestContext.set(caller);
        }
    }

    private static Properties queues() {
        Properties queues = new Properties();
        try {
            for (URL url : Collections.list(MQFactory.class.getClassLoader().getResources("mq/queues.properties"))) {
                try (InputStream in = url.openStream()) {
                    queues.load(in);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return queues;
    }

    /** The messages published to a topic, in order. */
    public static List<Object> getPublished(String topic) {
        return PUBLISHED.computeIfAbsent(topic, k -> new ArrayList<>());
    }

    /** The ids of delivered messages that their consumer has not acknowledged. */
    public static Set<String> getUnacked() {
        return UNACKED;
    }

    public static void clear() {
        PUBLISHED.clear();
        UNACKED.clear();
    }
}
