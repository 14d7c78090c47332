// Stand-in for the maker's notification client library (not served by any registry), written from
// the service's calls: the instructions on `just.notification.dispatch`, told apart by "type".
package de.braretix.notificationclient.model

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(CreateNotificationInstruction::class, name = "CREATE"),
    JsonSubTypes.Type(ArchiveAllNotificationsInstruction::class, name = "ARCHIVE_ALL"),
    JsonSubTypes.Type(DeleteAllNotificationsInstruction::class, name = "DELETE_ALL"),
)
sealed interface Instruction

data class CreateNotificationInstruction(val notification: Notification) : Instruction

/** Archives the receiver's open, unmarked notifications of the target. */
data class ArchiveAllNotificationsInstruction(val targetId: String, val receiver: String) : Instruction

/** Deletes every notification of the target. */
data class DeleteAllNotificationsInstruction(val targetId: String) : Instruction
