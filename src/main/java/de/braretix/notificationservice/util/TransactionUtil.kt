package de.braretix.notificationservice.util

import org.springframework.transaction.support.TransactionSynchronization
import org.springframework.transaction.support.TransactionSynchronizationManager

/**
 * Runs the block once the surrounding transaction has committed, and not at all on a rollback.
 * Without a transaction the block runs at once.
 */
fun afterCommit(block: () -> Unit) {
    if (TransactionSynchronizationManager.isSynchronizationActive()) {
        TransactionSynchronizationManager.registerSynchronization(object : TransactionSynchronization {
            override fun afterCommit() = block()
        })
    } else {
        block()
    }
}
