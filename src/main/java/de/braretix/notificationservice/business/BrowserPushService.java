/*
 * Sends a browser push message telling the given profiles that their notifications changed, but
 * only while a ZooKeeper flag enables it. Each call reads the flag through ZookeeperService,
 * converts the profile ids to their string form and hands one message on a fixed topic to the push
 * producer. Failures are logged rather than thrown, so callers see no exception from a failed
 * dispatch.
 */
package de.braretix.notificationservice.business;

import com.google.common.collect.ImmutableSet;

import de.braretix.browserpushclient.BrowserPushProducer;
import de.braretix.browserpushclient.model.Message;
import de.braretix.notificationservice.persistence.model.ProfileId;

import java.util.Optional;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class BrowserPushService {
    static final String NOTIFICATION_PUSH_TOPIC = "notification";
    static final String BROWSER_PUSH_SERVICE_ENABLED_ZOOKEEPER_KEY = "/just/browser-push/browserPushServiceEnabled";
    private static final Logger LOG = LoggerFactory.getLogger(BrowserPushService.class);

    private final BrowserPushProducer _browserPushProducer;
    private final ZookeeperService _zookeeperService;

    @Autowired
    public BrowserPushService(final BrowserPushProducer browserPushProducer, final ZookeeperService zookeeperService) {
        _browserPushProducer = browserPushProducer;
        _zookeeperService = zookeeperService;
    }

    /**
     * Wraps the single receiver in a one-element set and takes the same path as the set version.
     */
    public void pushNotificationsUpdated(final ProfileId receiver) {
        pushNotificationsUpdated(ImmutableSet.of(receiver));
    }

    public void pushNotificationsUpdated(final Set<ProfileId> receivers) {
        // The flag is read on every call, so changing the node takes effect without a restart. A
        // missing node, missing data or any value other than "true" keeps pushing off.
        final Optional<Boolean> browserPushServiceEnabled = _zookeeperService.getBoolean(BROWSER_PUSH_SERVICE_ENABLED_ZOOKEEPER_KEY);
        if (!browserPushServiceEnabled.orElse(false)) {
            return;
        }
        // When the flag is on, an empty receiver set still produces a message with no receivers.
        final ImmutableSet<String> receiverStrings = receivers.stream()
                .map(ProfileId::toString)
                .collect(ImmutableSet.toImmutableSet());
        try {
            final Message message = new Message(NOTIFICATION_PUSH_TOPIC, receiverStrings, "NOTIFICATIONS_UPDATED", null);
            _browserPushProducer.dispatchMessage(message);
        } catch (RuntimeException e) {
            LOG.error("Failed to send new notification browser push message for receivers: {}\nError: {}", receivers, e);
        }
    }
}
