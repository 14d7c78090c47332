/*
 * Runs a cron-scheduled job that collects delivery statuses with active mail triggers, builds one
 * mail per receiver and posts the mails in batches to the internal REST API. After construction,
 * the PostConstruct hook registers a config listener and schedules the job. Each config change
 * cancels the current schedule and starts a new one from the current cron value. A run reads
 * receivers and statuses from DeliveryStatusRepository, loads the matching notifications from
 * NotificationRepository and sends each batch through sendNotificationMails. It disables a batch's
 * triggers only when that send succeeded. _activeNotificationMailCron holds the current schedule
 * across these restarts.
 */
package de.braretix.notificationservice.business;

import static de.braretix.notificationservice.RestTemplateConfiguration.JUCO_SERVICE_INTERNAL_REST_OPERATIONS;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import de.braretix.notificationclient.model.NotificationMail;
import de.braretix.notificationclient.model.NotificationMailItem;
import de.braretix.notificationservice.model.ClusterPosition;
import de.braretix.notificationservice.model.NotificationStatus;
import de.braretix.notificationservice.persistence.DeliveryStatusRepository;
import de.braretix.notificationservice.persistence.NotificationRepository;
import de.braretix.notificationservice.persistence.model.DbDeliveryStatus;
import de.braretix.notificationservice.persistence.model.DbNotification;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;
import javax.annotation.ParametersAreNonnullByDefault;
import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;

/**
 * Schedules the notification mail job from the configured cron expression. The job sends one
 * mail per receiver with active mail triggers, batch by batch.
 */
@Service
@ParametersAreNonnullByDefault
class NotificationMailService {
    private static final Logger LOG = LoggerFactory.getLogger(NotificationMailService.class);
    private static final String NOTIFICATION_MAIL_CRON = "/just/notification/mailCron";

    /**
     * Handle of the current schedule. It is null until the first successful schedule and is
     * replaced on each restart.
     */
    private ScheduledFuture<?> _activeNotificationMailCron;
    private final TaskScheduler _taskScheduler;
    private final RestOperations _jucoServiceInternalRestOperations;
    private final NotificationConfigProperties _notificationConfigProperties;
    private final NotificationRepository _notificationRepository;
    private final DeliveryStatusRepository _deliveryStatusRepository;
    /**
     * Number of receivers handled per batch. It must be positive, because Lists.partition rejects
     * zero or negative sizes.
     */
    private final int _notificationMailReceiverBatchSize;
    /**
     * afterPropertiesSet uses this to decide whether this instance schedules the job at all.
     */
    private final ClusterPosition _clusterPosition;

    @Autowired
    NotificationMailService(@Qualifier("notificationMailJobTaskScheduler") final TaskScheduler taskScheduler,
            @Qualifier(JUCO_SERVICE_INTERNAL_REST_OPERATIONS) final RestOperations restOperations,
            final NotificationConfigProperties notificationConfigProperties,
            final NotificationRepository notificationRepository,
            final DeliveryStatusRepository deliveryStatusRepository,
            @Value("${service.notificationMailReceiverBatchSize:100}") final int notificationMailReceiverBatchSize,
            @Value("${service.cluster-position}") final ClusterPosition clusterPosition) {
        _taskScheduler = taskScheduler;
        _jucoServiceInternalRestOperations = restOperations;
        _notificationConfigProperties = notificationConfigProperties;
        _notificationRepository = notificationRepository;
        _deliveryStatusRepository = deliveryStatusRepository;
        _notificationMailReceiverBatchSize = notificationMailReceiverBatchSize;
        _clusterPosition = clusterPosition;
    }

    @PostConstruct
    void afterPropertiesSet() {
        // Only non-SECONDARY cluster positions schedule the job, so secondaries never send mails.
        if (_clusterPosition == ClusterPosition.SECONDARY) {
            return;
        }

        // The listener is registered before the first start, so later changes to the cron setting
        // reschedule the job.
        _notificationConfigProperties.addMailCronListener(this::startMailCron);
        startMailCron();
    }

    private void startMailCron() {
        if(_activeNotificationMailCron != null){
            // cancel(false) lets a run already in progress finish and only stops future runs.
            _activeNotificationMailCron.cancel(false);
            LOG.info("Active NotificationMailCron was canceled due to a Zookeeper change.");
        }

        // A missing setting and an empty value both mean no schedule. Because any previous schedule
        // was cancelled above, setting it to empty stops mailing.
        final String cronExpression = Objects.requireNonNullElse(_notificationConfigProperties.getMailCron(), "");
        if (cronExpression.isEmpty()) {
            LOG.info("Cron expression is empty. NotificationMailCron won't be started.");
            return;
        }
        // An invalid expression leaves no schedule at all, because the old one was already
        // cancelled above, and the error is only logged.
        try{
            LOG.info("Starting MailCron with {}.", cronExpression);
            // The method reference runs the whole job each time the trigger fires, on the
            // single-thread scheduler.
            _activeNotificationMailCron = _taskScheduler.schedule(this::sendUnreadNotificationMails, new CronTrigger(cronExpression));
        } catch(IllegalArgumentException e){
            LOG.error("An illegal argument exception was raised. Make sure the supplied cron expression is valid.", e);
        }
    }

    @VisibleForTesting
    void sendNotificationMails(final List<NotificationMail> notificationMails) throws RestClientException {
        LOG.info(String.format("Trying to send %d notification mails.", notificationMails.size()));

        final ResponseEntity<Void> response = _jucoServiceInternalRestOperations.postForEntity("/notification/mail", notificationMails, Void.class);
        // RestTemplate already throws a RestClientException subclass for error statuses. This
        // check also rejects success codes other than 200, such as 201 or 204, so the caller
        // treats them as failures and keeps the triggers active.
        if (response.getStatusCode() != HttpStatus.OK) {
            throw new RestClientException("Failed to send notification mails. Juco Internal REST API returned StatusCode: " + response.getStatusCode().value());
        }
        LOG.info("Successfully sent notification mails.");
    }

    @VisibleForTesting
    void sendUnreadNotificationMails() {
        // Create a list of all receivers with unprocessed mail triggers
        final List<String> receivers = _deliveryStatusRepository.distinctReceivers();
        // Example: 250 receivers with batch size 100 give batches of 100, 100 and 50. Each batch
        // is queried, sent and disabled on its own, so a failed send in one batch does not stop
        // the later ones.
        Lists.partition(receivers, _notificationMailReceiverBatchSize).forEach(receiverBatch -> {
            // Create a list of all delivery status entities with active triggers
            final List<DbDeliveryStatus> statusBatch = _deliveryStatusRepository.getStatusWithActiveTriggerForReceivers(receiverBatch);
            // Build a map from receivers to all of their delivery status entities to trigger the notification mail for
            final Map<String, List<DbDeliveryStatus>> statusBatchByReceiver = statusBatch.stream()
                    .collect(Collectors.groupingBy(DbDeliveryStatus::getReceiverId));
            // Fetch a map of counts of all open notifications for all receivers in the batch
            final Map<String, Integer> countsBatch = _deliveryStatusRepository.countByReceiverIdsAndStatusAsMap(
                    ImmutableSet.copyOf(receiverBatch), NotificationStatus.OPEN);
            // Find all affected notification entities
            final ImmutableMap<UUID, DbNotification> notifications = _notificationRepository.findByIds(
                    statusBatch.stream()
                            .map(DbDeliveryStatus::getNotificationId)
                            .collect(ImmutableSet.toImmutableSet()));

            // Build list of notification mails ready to schedule.
            final List<NotificationMail> mails = statusBatchByReceiver.entrySet().stream()
                    .map(entry -> {
                        final String receiverId = entry.getKey();
                        final List<NotificationMailItem> mailItems = entry.getValue().stream()
                                .map(ds -> getNotificationMailItem(notifications.get(ds.getNotificationId())))
                                .filter(Predicates.notNull())
                                .sorted(Comparator.comparing(NotificationMailItem::getTimestamp).reversed())
                                .collect(Collectors.toList());
                        final int additionalMailCount;
                        if (countsBatch.containsKey(receiverId)) {
                            // Example: 7 open notifications and 3 items in the mail give an
                            // additional count of 4.
                            additionalMailCount = countsBatch.get(receiverId) - mailItems.size();
                        } else {
                            // A receiver with no entry in the count map gets 0.
                            additionalMailCount = 0;
                        }
                        return new NotificationMail(receiverId, mailItems, additionalMailCount);
                    }).collect(Collectors.toList());

            try {
                // The list is posted even when it is empty.
                sendNotificationMails(mails);
                // This runs only after a successful send. On failure the triggers stay active, so
                // the same statuses are picked up again on the next run. Statuses whose
                // notification was missing are also disabled here, although they appeared in no
                // mail.
                _deliveryStatusRepository.disableMailTriggers(statusBatch);
            } catch (RestClientException e) {
                LOG.error("Error while sending NotificationMails", e);
            }
        });
    }

    @CheckForNull
    private static NotificationMailItem getNotificationMailItem(final DbNotification notification) {
        if (notification == null) {
            return null;
        }
        return new NotificationMailItem(notification.getAppId(), notification.getDefaultTitle(),
                notification.getDefaultText(), notification.getTimestamp(), notification.getLocalizedTitle(),
                notification.getLocalizedText(), notification.getDefaultSecondaryText(), notification.getLocalizedSecondaryText());
    }
}
