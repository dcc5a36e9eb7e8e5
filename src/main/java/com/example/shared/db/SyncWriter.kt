/*
 * Writes one server sync pull into the local database inside a single transaction. It upserts the
 * customer profile, each contract followed by its schedules, then payments, notifications and the
 * payment account. Finally it records the same timestamp for five sync domains. Every written row
 * carries the caller's syncedAt, so all rows from one pull share one stamp.
 */
package com.example.shared.db

import com.example.shared.api.customer.SyncPull

object SyncWriter {
    /**
     * This method only inserts or updates rows. Rows that are missing from the pull are not
     * deleted here.
     */
    fun writeBootstrap(db: VinePlusDatabase, pull: SyncPull, syncedAt: String) {
        val q = db.vinePlusDatabaseQueries
        // The writes are grouped in the transaction so that an exception partway through is not
        // left committed as a half-applied pull.
        db.transaction {
            // The profile is optional. When it is null, the stored customer row is left untouched.
            pull.profile?.let { p ->
                q.upsertCustomer(
                    id = p.id, customer_no = p.customerNo, first_name = p.firstName, last_name = p.lastName,
                    full_name = p.fullName, phone = p.phone, email = p.email, gender = p.gender, dob = p.dob,
                    occupation = p.occupation, address = p.address, city = p.city, state = p.state,
                    status = p.status, image_url = p.imageUrl, calendar_reminder_initiated_at = p.calendarReminderInitiatedAt,
                    updated_at = p.updatedAt, synced_at = syncedAt,
                )
            }
            // Each contract is written before its schedules. The schedules take contract_id from
            // the parent c.id, not from the schedule object.
            pull.contracts.forEach { c ->
                q.upsertContract(
                    id = c.id, contract_no = c.contractNo, product_name = c.productName, product_model = c.productModel,
                    status = c.status, outstanding_balance_naira = c.outstandingBalanceNaira, total_amount_naira = c.totalAmountNaira,
                    total_paid_naira = c.totalPaidNaira, weekly_amount_naira = c.weeklyAmountNaira, progress_percent = c.progressPercent,
                    paid_count = c.paidCount, pending_count = c.pendingCount, tenure_weeks = c.tenureWeeks,
                    next_due_date_short = c.nextDueDateShort, updated_at = c.updatedAt, synced_at = syncedAt,
                )
                // A null schedules list counts as empty, so that contract's existing schedule rows
                // are not touched.
                c.schedules.orEmpty().forEach { s ->
                    q.upsertSchedule(
                        id = s.id, contract_id = c.id, week_number = s.weekNumber, due_date = s.dueDate,
                        due_date_short = s.dueDateShort, amount_kobo = s.amountKobo, amount_naira = s.amountNaira,
                        paid_amount_kobo = s.paidAmountKobo, paid_amount_naira = s.paidAmountNaira,
                        status = s.status, paid_at = s.paidAt, updated_at = s.updatedAt, synced_at = syncedAt,
                    )
                }
            }
            // The server id is stored as server_id, separate from payment_no.
            pull.payments.forEach { p ->
                q.upsertPayment(
                    payment_no = p.paymentNo, server_id = p.id, amount_naira = p.amountNaira,
                    status = p.status, method = p.method, reference = p.reference,
                    created_at = p.createdAt, verified_at = p.verifiedAt, updated_at = p.updatedAt, synced_at = syncedAt,
                )
            }
            // Booleans are written as 1L/0L. sys_notified is set to 0 on every pulled notification.
            pull.notifications.forEach { n ->
                q.upsertNotification(
                    id = n.id, type = n.type, category = n.category, title = n.title, body = n.body,
                    action_url = n.actionUrl, action_required = if (n.actionRequired) 1L else 0L,
                    priority = n.priority, read = if (n.read) 1L else 0L, read_at = n.readAt,
                    created_at = n.createdAt, updated_at = n.updatedAt, synced_at = syncedAt,
                    sys_notified = 0,
                )
            }
            // Arguments are passed by position, so their order must match the query's parameter
            // order.
            pull.paymentAccount?.let { a ->
                q.upsertPaymentAccount(a.accountNumber, a.accountName, a.bankName, syncedAt)
            }
            // All five domains get syncedAt whatever the pull carried. For example, a pull with a
            // null profile still marks "profile" as synced.
            listOf("profile", "dashboard", "contracts", "payments", "notifications").forEach { key ->
                q.upsertSyncState(domain = key, last_synced_at = syncedAt)
            }
        }
    }
}
