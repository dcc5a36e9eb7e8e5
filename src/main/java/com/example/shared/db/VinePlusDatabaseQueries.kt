/*
 * Gives typed read access and write operations over a local SQLite store of customer, contract,
 * schedule, payment, notification, outbox, sync state, push log, meta and payment account rows.
 * Each read comes in two forms: a generic one that hands the row's columns, in SELECT order, to a
 * caller's mapper, and a plain one that passes a mapper building the row class. Reads without
 * parameters are built with SQLDelight's Query factory. Reads with parameters use private inner
 * Query subclasses that bind the argument on every execution. Every write runs one statement on
 * the shared driver and then calls notifyQueries with the table it touched, so live queries
 * listening on that table run again.
 */
package com.example.shared.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, which supplies transaction and notifyQueries; the one SqlDriver passed
 * in carries every statement and listener here, so all queries and writes share its connection and
 * change notifications.
 */
public class VinePlusDatabaseQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper gets the 18 columns by position, matching the SELECT list. Columns 0 (id) and 17
   * (synced_at) are unwrapped with !!, so a NULL in either throws NullPointerException while
   * mapping; every other column may arrive as null. LIMIT 1 caps the result at one row, and the
   * statement has no ORDER BY. The tables array names customer, so the query is told to re-run
   * after any write that calls notifyQueries with that name.
   */
  public fun <T : Any> selectCustomer(mapper: (
    id: Long,
    customer_no: String?,
    first_name: String?,
    last_name: String?,
    full_name: String?,
    phone: String?,
    email: String?,
    gender: String?,
    dob: String?,
    occupation: String?,
    address: String?,
    city: String?,
    state: String?,
    status: String?,
    image_url: String?,
    calendar_reminder_initiated_at: String?,
    updated_at: String?,
    synced_at: String,
  ) -> T): Query<T> = Query(1_449_687_435, arrayOf("customer"), driver, "VinePlusDatabase.sq",
      "selectCustomer", """
  |SELECT customer.id, customer.customer_no, customer.first_name, customer.last_name, customer.full_name, customer.phone, customer.email, customer.gender, customer.dob, customer.occupation, customer.address, customer.city, customer.state, customer.status, customer.image_url, customer.calendar_reminder_initiated_at, customer.updated_at, customer.synced_at FROM customer LIMIT 1
  """.trimMargin(), { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17)!!
    )
  }
  )

  /**
   * Passes a lambda that forwards each column unchanged, in the same order, to the Customer
   * constructor; adding a column means changing the SELECT, the cursor reads and this argument
   * list together.
   */
  public fun selectCustomer(): Query<Customer> = selectCustomer { id, customer_no, first_name,
      last_name, full_name, phone, email, gender, dob, occupation, address, city, state, status,
      image_url, calendar_reminder_initiated_at, updated_at, synced_at ->
    Customer(
      id,
      customer_no,
      first_name,
      last_name,
      full_name,
      phone,
      email,
      gender,
      dob,
      occupation,
      address,
      city,
      state,
      status,
      image_url,
      calendar_reminder_initiated_at,
      updated_at,
      synced_at
    )
  }

  /**
   * Rows come back highest id first. Column 9 is read with getDouble and columns 10 to 12 with
   * getLong, so those columns must hold numbers. Only id (0) and synced_at (15) are required to be
   * non-null; a NULL there throws during mapping.
   */
  public fun <T : Any> selectAllContracts(mapper: (
    id: Long,
    contract_no: String?,
    product_name: String?,
    product_model: String?,
    status: String?,
    outstanding_balance_naira: String?,
    total_amount_naira: String?,
    total_paid_naira: String?,
    weekly_amount_naira: String?,
    progress_percent: Double?,
    paid_count: Long?,
    pending_count: Long?,
    tenure_weeks: Long?,
    next_due_date_short: String?,
    updated_at: String?,
    synced_at: String,
  ) -> T): Query<T> = Query(-2_024_908_755, arrayOf("contract"), driver, "VinePlusDatabase.sq",
      "selectAllContracts", """
  |SELECT contract.id, contract.contract_no, contract.product_name, contract.product_model, contract.status, contract.outstanding_balance_naira, contract.total_amount_naira, contract.total_paid_naira, contract.weekly_amount_naira, contract.progress_percent, contract.paid_count, contract.pending_count, contract.tenure_weeks, contract.next_due_date_short, contract.updated_at, contract.synced_at FROM contract ORDER BY id DESC
  """.trimMargin(), { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getDouble(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)!!
    )
  }
  )

  /**
   * Builds Contract from the 16 columns in SELECT order; selectContractById produces the same
   * shape, so both reads yield interchangeable Contract values.
   */
  public fun selectAllContracts(): Query<Contract> = selectAllContracts { id, contract_no,
      product_name, product_model, status, outstanding_balance_naira, total_amount_naira,
      total_paid_naira, weekly_amount_naira, progress_percent, paid_count, pending_count,
      tenure_weeks, next_due_date_short, updated_at, synced_at ->
    Contract(
      id,
      contract_no,
      product_name,
      product_model,
      status,
      outstanding_balance_naira,
      total_amount_naira,
      total_paid_naira,
      weekly_amount_naira,
      progress_percent,
      paid_count,
      pending_count,
      tenure_weeks,
      next_due_date_short,
      updated_at,
      synced_at
    )
  }

  /**
   * Uses SelectContractByIdQuery rather than the Query factory because the id must be bound as a
   * parameter; the cursor mapping is the same as selectAllContracts, column for column. An id with
   * no row gives an empty result rather than an error.
   */
  public fun <T : Any> selectContractById(id: Long, mapper: (
    id: Long,
    contract_no: String?,
    product_name: String?,
    product_model: String?,
    status: String?,
    outstanding_balance_naira: String?,
    total_amount_naira: String?,
    total_paid_naira: String?,
    weekly_amount_naira: String?,
    progress_percent: Double?,
    paid_count: Long?,
    pending_count: Long?,
    tenure_weeks: Long?,
    next_due_date_short: String?,
    updated_at: String?,
    synced_at: String,
  ) -> T): Query<T> = SelectContractByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getDouble(9),
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)!!
    )
  }

  /**
   * Returns at most one row per id only if the contract table holds one row per id; the WHERE
   * clause itself does not limit the count.
   */
  public fun selectContractById(id: Long): Query<Contract> = selectContractById(id) {
      // The lambda's first parameter is named id_ because id already names the function argument;
      // reusing id would shadow it.
      id_, contract_no, product_name, product_model, status, outstanding_balance_naira,
      total_amount_naira, total_paid_naira, weekly_amount_naira, progress_percent, paid_count,
      pending_count, tenure_weeks, next_due_date_short, updated_at, synced_at ->
    Contract(
      id_,
      contract_no,
      product_name,
      product_model,
      status,
      outstanding_balance_naira,
      total_amount_naira,
      total_paid_naira,
      weekly_amount_naira,
      progress_percent,
      paid_count,
      pending_count,
      tenure_weeks,
      next_due_date_short,
      updated_at,
      synced_at
    )
  }

  /**
   * Payments are keyed in the mapper by payment_no, the one required text column besides
   * synced_at. ORDER BY created_at DESC compares stored values, so created_at text sorts by
   * character order, and in SQLite rows with NULL created_at come last in descending order.
   */
  public fun <T : Any> selectAllPayments(mapper: (
    payment_no: String,
    server_id: Long?,
    amount_naira: String?,
    status: String?,
    method: String?,
    reference: String?,
    created_at: String?,
    verified_at: String?,
    updated_at: String?,
    synced_at: String,
  ) -> T): Query<T> = Query(775_931_681, arrayOf("payment"), driver, "VinePlusDatabase.sq",
      "selectAllPayments", """
  |SELECT payment.payment_no, payment.server_id, payment.amount_naira, payment.status, payment.method, payment.reference, payment.created_at, payment.verified_at, payment.updated_at, payment.synced_at FROM payment ORDER BY created_at DESC
  """.trimMargin(), { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9)!!
    )
  }
  )

  /**
   * Forwards all ten columns, in order, to the Payment constructor.
   */
  public fun selectAllPayments(): Query<Payment> = selectAllPayments { payment_no, server_id,
      amount_naira, status, method, reference, created_at, verified_at, updated_at, synced_at ->
    Payment(
      payment_no,
      server_id,
      amount_naira,
      status,
      method,
      reference,
      created_at,
      verified_at,
      updated_at,
      synced_at
    )
  }

  /**
   * action_required, read and sys_notified are unwrapped with !!, so they must never be NULL; the
   * write methods here store them as 0 and 1 flags. priority may be null. Rows come highest id
   * first.
   */
  public fun <T : Any> selectAllNotifications(mapper: (
    id: Long,
    type: String?,
    category: String?,
    title: String?,
    body: String?,
    action_url: String?,
    action_required: Long,
    priority: Long?,
    read: Long,
    read_at: String?,
    created_at: String?,
    updated_at: String?,
    synced_at: String,
    sys_notified: Long,
  ) -> T): Query<T> = Query(1_952_036_212, arrayOf("notification"), driver, "VinePlusDatabase.sq",
      "selectAllNotifications", """
  |SELECT notification.id, notification.type, notification.category, notification.title, notification.body, notification.action_url, notification.action_required, notification.priority, notification.read, notification.read_at, notification.created_at, notification.updated_at, notification.synced_at, notification.sys_notified FROM notification ORDER BY id DESC
  """.trimMargin(), { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getLong(13)!!
    )
  }
  )

  /**
   * Builds Notification from the 14 columns in SELECT order; selectPendingSystemNotifications uses
   * the same mapping.
   */
  public fun selectAllNotifications(): Query<Notification> = selectAllNotifications { id, type,
      category, title, body, action_url, action_required, priority, read, read_at, created_at,
      updated_at, synced_at, sys_notified ->
    Notification(
      id,
      type,
      category,
      title,
      body,
      action_url,
      action_required,
      priority,
      read,
      read_at,
      created_at,
      updated_at,
      synced_at,
      sys_notified
    )
  }

  /**
   * COUNT(*) always yields exactly one row, 0 for an empty table, so the !! on column 0 has a
   * value to unwrap. Because it listens on notification, a markNotificationRead call makes this
   * count re-run; for example, 3 unread rows drop to 2 after one is marked.
   */
  public fun selectUnreadCount(): Query<Long> = Query(-1_851_593_261, arrayOf("notification"),
      driver, "VinePlusDatabase.sq", "selectUnreadCount",
      "SELECT COUNT(*) FROM notification WHERE read = 0") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Selects rows that are both unread and not yet system-notified, highest id first. A row leaves
   * this result once markNotificationSystemNotified sets sys_notified to 1 or markNotificationRead
   * sets read to 1, so marking each row after handling it keeps it from coming back.
   */
  public fun <T : Any> selectPendingSystemNotifications(mapper: (
    id: Long,
    type: String?,
    category: String?,
    title: String?,
    body: String?,
    action_url: String?,
    action_required: Long,
    priority: Long?,
    read: Long,
    read_at: String?,
    created_at: String?,
    updated_at: String?,
    synced_at: String,
    sys_notified: Long,
  ) -> T): Query<T> = Query(1_223_389_263, arrayOf("notification"), driver,
      "VinePlusDatabase.sq", "selectPendingSystemNotifications", """
  |SELECT notification.id, notification.type, notification.category, notification.title, notification.body, notification.action_url, notification.action_required, notification.priority, notification.read, notification.read_at, notification.created_at, notification.updated_at, notification.synced_at, notification.sys_notified FROM notification WHERE read = 0 AND sys_notified = 0 ORDER BY id DESC
  """.trimMargin(), { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12)!!,
      cursor.getLong(13)!!
    )
  }
  )

  /**
   * Same Notification mapping as selectAllNotifications, applied to the filtered rows.
   */
  public fun selectPendingSystemNotifications(): Query<Notification> =
      selectPendingSystemNotifications { id, type, category, title, body, action_url,
      action_required, priority, read, read_at, created_at, updated_at, synced_at, sys_notified ->
    Notification(
      id,
      type,
      category,
      title,
      body,
      action_url,
      action_required,
      priority,
      read,
      read_at,
      created_at,
      updated_at,
      synced_at,
      sys_notified
    )
  }

  /**
   * Returns the outbox rows whose status is still 'pending', lowest id first, so entries come back
   * in insertion order. Rows that markOutboxFailed touched keep status 'pending' and therefore
   * still appear here; only markOutboxSent or deleteOutboxById removes a row from this list.
   * client_id, method, path, status, attempts and created_at are unwrapped with !!.
   */
  public fun <T : Any> selectPendingOutbox(mapper: (
    id: Long,
    client_id: String,
    method: String,
    path: String,
    body_json: String?,
    status: String,
    attempts: Long,
    last_error: String?,
    created_at: String,
    sent_at: String?,
    last_attempt_at: String?,
  ) -> T): Query<T> = Query(1_772_852_903, arrayOf("outbox"), driver, "VinePlusDatabase.sq",
      "selectPendingOutbox", """
  |SELECT outbox.id, outbox.client_id, outbox.method, outbox.path, outbox.body_json, outbox.status, outbox.attempts, outbox.last_error, outbox.created_at, outbox.sent_at, outbox.last_attempt_at FROM outbox WHERE status = 'pending' ORDER BY id ASC
  """.trimMargin(), { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getString(9),
      cursor.getString(10)
    )
  }
  )

  /**
   * Forwards the 11 outbox columns, in order, to the Outbox constructor.
   */
  public fun selectPendingOutbox(): Query<Outbox> = selectPendingOutbox { id, client_id, method,
      path, body_json, status, attempts, last_error, created_at, sent_at, last_attempt_at ->
    Outbox(
      id,
      client_id,
      method,
      path,
      body_json,
      status,
      attempts,
      last_error,
      created_at,
      sent_at,
      last_attempt_at
    )
  }

  /**
   * Counts the same rows selectPendingOutbox returns; COUNT(*) always gives one row, 0 when
   * nothing is pending.
   */
  public fun selectOutboxCount(): Query<Long> = Query(-1_176_086_907, arrayOf("outbox"), driver,
      "VinePlusDatabase.sq", "selectOutboxCount", """
  |SELECT COUNT(*) FROM outbox WHERE status = 'pending'
  """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Reads every stored domain with its last_synced_at, in no set order; both columns are unwrapped
   * with !!, so NULL in either throws.
   */
  public fun <T : Any> selectSyncState(mapper: (domain: String, last_synced_at: String) -> T):
      Query<T> = Query(862_543_529, arrayOf("sync_state"), driver, "VinePlusDatabase.sq",
      "selectSyncState", """
  |SELECT sync_state.domain, sync_state.last_synced_at FROM sync_state
  """.trimMargin(), { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }
  )

  /**
   * Builds Sync_state from the domain and last_synced_at columns.
   */
  public fun selectSyncState(): Query<Sync_state> = selectSyncState { domain, last_synced_at ->
    Sync_state(
      domain,
      last_synced_at
    )
  }

  /**
   * Returns only the last_synced_at text. A domain with no row yields an empty result, which
   * callers see as null from executeAsOneOrNull, while a row holding NULL last_synced_at throws on
   * the !!.
   */
  public fun selectSyncStateByDomain(domain: String): Query<String> =
      SelectSyncStateByDomainQuery(domain) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Looks up a push_log row by client_id with LIMIT 1, so a caller can check whether a result was
   * already recorded for that client_id; result_json may be null.
   */
  public fun <T : Any> selectPushLog(client_id: String, mapper: (
    id: Long,
    client_id: String,
    result_json: String?,
    created_at: String,
  ) -> T): Query<T> = SelectPushLogQuery(client_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!
    )
  }

  /**
   * The lambda names its second parameter client_id_ because client_id is already the function
   * argument.
   */
  public fun selectPushLog(client_id: String): Query<Push_log> = selectPushLog(client_id) { id,
      client_id_, result_json, created_at ->
    Push_log(
      id,
      client_id_,
      result_json,
      created_at
    )
  }

  /**
   * The value column is passed to the mapper as value_, and it may be null. A key with no row
   * gives an empty result, while a row storing NULL gives one result whose value_ is null, so the
   * two cases stay distinct.
   */
  public fun <T : Any> selectMeta(key: String, mapper: (value_: String?) -> T): Query<T> =
      SelectMetaQuery(key) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  /**
   * Wraps the single value column in SelectMeta, keeping a NULL value as SelectMeta(null).
   */
  public fun selectMeta(key: String): Query<SelectMeta> = selectMeta(key) { value_ ->
    SelectMeta(
      value_
    )
  }

  /**
   * Returns one contract's schedule rows ordered by week_number. id and contract_id are unwrapped
   * with !!; the kobo amounts are read as Long and the naira amounts as String, so each amount
   * arrives in two columns.
   */
  public fun <T : Any> selectSchedulesByContract(contract_id: Long, mapper: (
    id: Long,
    contract_id: Long,
    week_number: Long?,
    due_date: String?,
    due_date_short: String?,
    amount_kobo: Long?,
    amount_naira: String?,
    paid_amount_kobo: Long?,
    paid_amount_naira: String?,
    status: String?,
    paid_at: String?,
    updated_at: String?,
    synced_at: String,
  ) -> T): Query<T> = SelectSchedulesByContractQuery(contract_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12)!!
    )
  }

  /**
   * contract_id_ avoids shadowing the contract_id argument; the columns go to Schedule in SELECT
   * order.
   */
  public fun selectSchedulesByContract(contract_id: Long): Query<Schedule> =
      selectSchedulesByContract(contract_id) { id, contract_id_, week_number, due_date,
      due_date_short, amount_kobo, amount_naira, paid_amount_kobo, paid_amount_naira, status,
      paid_at, updated_at, synced_at ->
    Schedule(
      id,
      contract_id_,
      week_number,
      due_date,
      due_date_short,
      amount_kobo,
      amount_naira,
      paid_amount_kobo,
      paid_amount_naira,
      status,
      paid_at,
      updated_at,
      synced_at
    )
  }

  /**
   * Orders by contract_id and then week_number, both ascending, so each contract's rows come
   * grouped together with weeks in order. For example, contract 5 weeks 1 and 2 come before
   * contract 7 week 1.
   */
  public fun <T : Any> selectAllSchedules(mapper: (
    id: Long,
    contract_id: Long,
    week_number: Long?,
    due_date: String?,
    due_date_short: String?,
    amount_kobo: Long?,
    amount_naira: String?,
    paid_amount_kobo: Long?,
    paid_amount_naira: String?,
    status: String?,
    paid_at: String?,
    updated_at: String?,
    synced_at: String,
  ) -> T): Query<T> = Query(-1_790_113_976, arrayOf("schedule"), driver, "VinePlusDatabase.sq",
      "selectAllSchedules", """
  |SELECT schedule.id, schedule.contract_id, schedule.week_number, schedule.due_date, schedule.due_date_short, schedule.amount_kobo, schedule.amount_naira, schedule.paid_amount_kobo, schedule.paid_amount_naira, schedule.status, schedule.paid_at, schedule.updated_at, schedule.synced_at FROM schedule ORDER BY contract_id, week_number ASC
  """.trimMargin(), { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12)!!
    )
  }
  )

  /**
   * Same Schedule mapping as selectSchedulesByContract, over the whole table.
   */
  public fun selectAllSchedules(): Query<Schedule> = selectAllSchedules { id, contract_id,
      week_number, due_date, due_date_short, amount_kobo, amount_naira, paid_amount_kobo,
      paid_amount_naira, status, paid_at, updated_at, synced_at ->
    Schedule(
      id,
      contract_id,
      week_number,
      due_date,
      due_date_short,
      amount_kobo,
      amount_naira,
      paid_amount_kobo,
      paid_amount_naira,
      status,
      paid_at,
      updated_at,
      synced_at
    )
  }

  /**
   * LIMIT 1 returns at most one account row; upsertPaymentAccount always writes id 1, so rows
   * written through it share that id.
   */
  public fun <T : Any> selectPaymentAccount(mapper: (
    id: Long,
    account_number: String?,
    account_name: String?,
    bank_name: String?,
    synced_at: String,
  ) -> T): Query<T> = Query(326_697_268, arrayOf("payment_account"), driver,
      "VinePlusDatabase.sq", "selectPaymentAccount", """
  |SELECT payment_account.id, payment_account.account_number, payment_account.account_name, payment_account.bank_name, payment_account.synced_at FROM payment_account LIMIT 1
  """.trimMargin(), { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4)!!
    )
  }
  )

  /**
   * Forwards the five columns, in order, to Payment_account.
   */
  public fun selectPaymentAccount(): Query<Payment_account> = selectPaymentAccount { id,
      account_number, account_name, bank_name, synced_at ->
    Payment_account(
      id,
      account_number,
      account_name,
      bank_name,
      synced_at
    )
  }

  /**
   * INSERT OR REPLACE means a row that conflicts on a unique key is deleted and the new one
   * inserted, so every column takes the passed value and none keeps its old one. The result holds
   * the driver's affected-row count.
   */
  public fun upsertCustomer(
    id: Long?,
    customer_no: String?,
    first_name: String?,
    last_name: String?,
    full_name: String?,
    phone: String?,
    email: String?,
    gender: String?,
    dob: String?,
    occupation: String?,
    address: String?,
    city: String?,
    state: String?,
    status: String?,
    image_url: String?,
    calendar_reminder_initiated_at: String?,
    updated_at: String?,
    synced_at: String,
  ): QueryResult<Long> {
    // The integer first argument is handed to both driver.execute and notifyQueries here; 18 is
    // the parameter count and must equal the number of placeholders. trimMargin removes each
    // line's indentation up to the | before the SQL reaches the driver.
    val result = driver.execute(-538_019_138, """
        |INSERT OR REPLACE INTO customer(
        |    id, customer_no, first_name, last_name, full_name, phone, email,
        |    gender, dob, occupation, address, city, state, status,
        |    image_url, calendar_reminder_initiated_at, updated_at, synced_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 18) {
          // Binder indexes start at 0 and must follow the column list order; a null id binds SQL
          // NULL.
          bindLong(0, id)
          bindString(1, customer_no)
          bindString(2, first_name)
          bindString(3, last_name)
          bindString(4, full_name)
          bindString(5, phone)
          bindString(6, email)
          bindString(7, gender)
          bindString(8, dob)
          bindString(9, occupation)
          bindString(10, address)
          bindString(11, city)
          bindString(12, state)
          bindString(13, status)
          bindString(14, image_url)
          bindString(15, calendar_reminder_initiated_at)
          bindString(16, updated_at)
          // synced_at is the only non-null parameter; every other binding may pass null through to
          // the column.
          bindString(17, synced_at)
        }
    // Runs after the write so listeners on customer, such as a live selectCustomer, see the new
    // row. Inside a transaction, TransacterImpl holds the notification until the transaction
    // finishes.
    notifyQueries(-538_019_138) { emit ->
      emit("customer")
    }
    // The QueryResult is returned unchanged for the caller to read the affected-row count.
    return result
  }

  /**
   * Removes every customer row; an empty table gives a count of 0, and listeners on customer are
   * still notified.
   */
  public fun deleteCustomer(): QueryResult<Long> {
    val result = driver.execute(-1_555_584_198, """DELETE FROM customer""", 0)
    notifyQueries(-1_555_584_198) { emit ->
      emit("customer")
    }
    return result
  }

  /**
   * Same replace-on-conflict behaviour as upsertCustomer, over the 16 contract columns.
   */
  public fun upsertContract(
    id: Long?,
    contract_no: String?,
    product_name: String?,
    product_model: String?,
    status: String?,
    outstanding_balance_naira: String?,
    total_amount_naira: String?,
    total_paid_naira: String?,
    weekly_amount_naira: String?,
    progress_percent: Double?,
    paid_count: Long?,
    pending_count: Long?,
    tenure_weeks: Long?,
    next_due_date_short: String?,
    updated_at: String?,
    synced_at: String,
  ): QueryResult<Long> {
    // 16 placeholders match the 16 bindings that follow; the count and order must stay in step
    // with the column list.
    val result = driver.execute(-1_711_141_902, """
        |INSERT OR REPLACE INTO contract(
        |    id, contract_no, product_name, product_model, status, outstanding_balance_naira,
        |    total_amount_naira, total_paid_naira, weekly_amount_naira, progress_percent,
        |    paid_count, pending_count, tenure_weeks,
        |    next_due_date_short, updated_at, synced_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 16) {
          bindLong(0, id)
          bindString(1, contract_no)
          bindString(2, product_name)
          bindString(3, product_model)
          bindString(4, status)
          bindString(5, outstanding_balance_naira)
          bindString(6, total_amount_naira)
          bindString(7, total_paid_naira)
          bindString(8, weekly_amount_naira)
          // progress_percent is bound as a double to match the getDouble read in the contract
          // queries; paid_count, pending_count and tenure_weeks go in as longs.
          bindDouble(9, progress_percent)
          bindLong(10, paid_count)
          bindLong(11, pending_count)
          bindLong(12, tenure_weeks)
          bindString(13, next_due_date_short)
          bindString(14, updated_at)
          bindString(15, synced_at)
        }
    // Notifies the contract table, which covers both selectAllContracts and any live
    // SelectContractByIdQuery.
    notifyQueries(-1_711_141_902) { emit ->
      emit("contract")
    }
    return result
  }

  /**
   * Clears all contracts; schedule rows are left alone and must be cleared with
   * deleteAllSchedules.
   */
  public fun deleteAllContracts(): QueryResult<Long> {
    val result = driver.execute(147_790_428, """DELETE FROM contract""", 0)
    notifyQueries(147_790_428) { emit ->
      emit("contract")
    }
    return result
  }

  /**
   * The replace-on-conflict rule applies to payment rows; payment_no is the one required key-like
   * argument, and server_id may be null.
   */
  public fun upsertPayment(
    payment_no: String,
    server_id: Long?,
    amount_naira: String?,
    status: String?,
    method: String?,
    reference: String?,
    created_at: String?,
    verified_at: String?,
    updated_at: String?,
    synced_at: String,
  ): QueryResult<Long> {
    // Ten placeholders bound in column order, with server_id as a long and the rest as text.
    val result = driver.execute(2_085_903_142, """
        |INSERT OR REPLACE INTO payment(
        |    payment_no, server_id, amount_naira, status, method, reference,
        |    created_at, verified_at, updated_at, synced_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 10) {
          bindString(0, payment_no)
          bindLong(1, server_id)
          bindString(2, amount_naira)
          bindString(3, status)
          bindString(4, method)
          bindString(5, reference)
          bindString(6, created_at)
          bindString(7, verified_at)
          bindString(8, updated_at)
          bindString(9, synced_at)
        }
    notifyQueries(2_085_903_142) { emit ->
      emit("payment")
    }
    return result
  }

  /**
   * Removes every payment row and notifies payment listeners.
   */
  public fun deleteAllPayments(): QueryResult<Long> {
    val result = driver.execute(-678_001_902, """DELETE FROM payment""", 0)
    notifyQueries(-678_001_902) { emit ->
      emit("payment")
    }
    return result
  }

  /**
   * Sets only the read flag; read_at is not touched by this statement. An id with no row updates
   * nothing and the count is 0. The row then leaves selectUnreadCount and
   * selectPendingSystemNotifications.
   */
  public fun markNotificationRead(id: Long): QueryResult<Long> {
    val result = driver.execute(-425_351_713, """UPDATE notification SET read = 1 WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(-425_351_713) { emit ->
      emit("notification")
    }
    return result
  }

  /**
   * Sets sys_notified to 1 so the row no longer appears in selectPendingSystemNotifications, while
   * its read flag stays as it was.
   */
  public fun markNotificationSystemNotified(id: Long): QueryResult<Long> {
    val result = driver.execute(-131_320_336,
        """UPDATE notification SET sys_notified = 1 WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(-131_320_336) { emit ->
      emit("notification")
    }
    return result
  }

  /**
   * Replacing a row overwrites read and sys_notified with whatever is passed. A caller rewriting
   * an existing notification must therefore pass its current flags, or the row can reappear as
   * unread or un-notified.
   */
  public fun upsertNotification(
    id: Long?,
    type: String?,
    category: String?,
    title: String?,
    body: String?,
    action_url: String?,
    action_required: Long,
    priority: Long?,
    read: Long,
    read_at: String?,
    created_at: String?,
    updated_at: String?,
    synced_at: String,
    sys_notified: Long,
  ): QueryResult<Long> {
    // Fourteen placeholders; the flags at indexes 6, 8 and 13 are bound as longs.
    val result = driver.execute(-393_276_469, """
        |INSERT OR REPLACE INTO notification(
        |    id, type, category, title, body, action_url, action_required, priority,
        |    read, read_at, created_at, updated_at, synced_at, sys_notified
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 14) {
          bindLong(0, id)
          bindString(1, type)
          bindString(2, category)
          bindString(3, title)
          bindString(4, body)
          bindString(5, action_url)
          bindLong(6, action_required)
          bindLong(7, priority)
          bindLong(8, read)
          bindString(9, read_at)
          bindString(10, created_at)
          bindString(11, updated_at)
          bindString(12, synced_at)
          bindLong(13, sys_notified)
        }
    notifyQueries(-393_276_469) { emit ->
      emit("notification")
    }
    return result
  }

  /**
   * Clears all notifications, so selectUnreadCount becomes 0 after the re-run.
   */
  public fun deleteAllNotifications(): QueryResult<Long> {
    val result = driver.execute(-432_027_613, """DELETE FROM notification""", 0)
    notifyQueries(-432_027_613) { emit ->
      emit("notification")
    }
    return result
  }

  /**
   * Queues a request with status fixed to 'pending' and attempts to 0 inside the SQL, so callers
   * cannot start an entry in another state. id is left out of the column list, so the database
   * assigns it, and the rising ids give selectPendingOutbox its order.
   */
  public fun insertOutbox(
    client_id: String,
    method: String,
    path: String,
    body_json: String?,
    created_at: String,
  ): QueryResult<Long> {
    // A plain INSERT, not INSERT OR REPLACE, so a unique-constraint conflict fails the statement
    // rather than overwriting a row.
    val result = driver.execute(1_686_237_351, """
        |INSERT INTO outbox(client_id, method, path, body_json, status, attempts, created_at)
        |VALUES (?, ?, ?, ?, 'pending', 0, ?)
        """.trimMargin(), 5) {
          bindString(0, client_id)
          bindString(1, method)
          bindString(2, path)
          bindString(3, body_json)
          bindString(4, created_at)
        }
    notifyQueries(1_686_237_351) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * Moves the entry to status 'sent', which drops it from selectPendingOutbox and
   * selectOutboxCount. The stored sent_at is what deleteSentOutbox compares later; a null sent_at
   * never satisfies sent_at < ?, so such a row is never purged by that method.
   */
  public fun markOutboxSent(sent_at: String?, id: Long): QueryResult<Long> {
    val result = driver.execute(1_771_217_971,
        """UPDATE outbox SET status = 'sent', sent_at = ? WHERE id = ?""", 2) {
          bindString(0, sent_at)
          bindLong(1, id)
        }
    notifyQueries(1_771_217_971) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * Leaves status unchanged, so a pending entry stays pending and is returned again for retry.
   * attempts goes up by one in SQL, for example 2 to 3, and the error and attempt time are
   * overwritten with the latest values.
   */
  public fun markOutboxFailed(
    last_error: String?,
    last_attempt_at: String?,
    id: Long,
  ): QueryResult<Long> {
    // attempts + 1 is computed by the database, so the stored count need not be read first.
    val result = driver.execute(957_394_456,
        """UPDATE outbox SET last_error = ?, attempts = attempts + 1, last_attempt_at = ? WHERE id = ?""",
        3) {
          bindString(0, last_error)
          bindString(1, last_attempt_at)
          bindLong(2, id)
        }
    notifyQueries(957_394_456) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * Increments attempts without recording an error or time, unlike markOutboxFailed.
   */
  public fun incrementOutboxAttempts(id: Long): QueryResult<Long> {
    val result = driver.execute(820_863_489, """UPDATE outbox SET attempts = attempts + 1 WHERE id = ?""",
        1) {
          bindLong(0, id)
        }
    notifyQueries(820_863_489) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * Removes the entry whatever its status; an unknown id deletes nothing.
   */
  public fun deleteOutboxById(id: Long): QueryResult<Long> {
    val result = driver.execute(330_781_067, """DELETE FROM outbox WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(330_781_067) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * Deletes only entries already marked 'sent' whose sent_at is strictly earlier than the cutoff;
   * pending entries are never removed here. Values are compared as stored, so text timestamps
   * compare by character order. A null cutoff matches no rows, since comparing with NULL is never
   * true.
   */
  public fun deleteSentOutbox(sent_at: String?): QueryResult<Long> {
    val result = driver.execute(-1_294_970_415,
        """DELETE FROM outbox WHERE status = 'sent' AND sent_at < ?""", 1) {
          bindString(0, sent_at)
        }
    notifyQueries(-1_294_970_415) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * Replaces the stored time for the domain on conflict; selectSyncStateByDomain reads the value
   * back.
   */
  public fun upsertSyncState(domain: String, last_synced_at: String): QueryResult<Long> {
    val result = driver.execute(-626_818_090,
        """INSERT OR REPLACE INTO sync_state(domain, last_synced_at) VALUES (?, ?)""", 2) {
          bindString(0, domain)
          bindString(1, last_synced_at)
        }
    notifyQueries(-626_818_090) { emit ->
      emit("sync_state")
    }
    return result
  }

  /**
   * Clears every domain's sync time, so selectSyncStateByDomain returns no row for any domain
   * afterwards.
   */
  public fun deleteAllSyncState(): QueryResult<Long> {
    val result = driver.execute(1_026_763_633, """DELETE FROM sync_state""", 0)
    notifyQueries(1_026_763_633) { emit ->
      emit("sync_state")
    }
    return result
  }

  /**
   * A plain INSERT, so recording the same client_id twice can add a second row, and selectPushLog
   * then returns just one of them.
   */
  public fun insertPushLog(
    client_id: String,
    result_json: String?,
    created_at: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_620_475_424,
        """INSERT INTO push_log(client_id, result_json, created_at) VALUES (?, ?, ?)""", 3) {
          bindString(0, client_id)
          bindString(1, result_json)
          bindString(2, created_at)
        }
    notifyQueries(1_620_475_424) { emit ->
      emit("push_log")
    }
    return result
  }

  /**
   * Deletes rows whose created_at is strictly earlier than the cutoff, so a row equal to it stays.
   */
  public fun deleteOldPushLog(created_at: String): QueryResult<Long> {
    val result = driver.execute(-1_324_109_313, """DELETE FROM push_log WHERE created_at < ?""", 1) {
          bindString(0, created_at)
        }
    notifyQueries(-1_324_109_313) { emit ->
      emit("push_log")
    }
    return result
  }

  /**
   * The Kotlin parameter value_ binds to the column named value; a null value_ stores NULL, which
   * selectMeta returns as SelectMeta(null) rather than no row.
   */
  public fun upsertMeta(key: String, value_: String?): QueryResult<Long> {
    val result = driver.execute(1_081_114_853,
        """INSERT OR REPLACE INTO meta(key, value) VALUES (?, ?)""", 2) {
          bindString(0, key)
          bindString(1, value_)
        }
    notifyQueries(1_081_114_853) { emit ->
      emit("meta")
    }
    return result
  }

  /**
   * Removing the key makes selectMeta return an empty result for it.
   */
  public fun deleteMeta(key: String): QueryResult<Long> {
    val result = driver.execute(-737_325_215, """DELETE FROM meta WHERE key = ?""", 1) {
          bindString(0, key)
        }
    notifyQueries(-737_325_215) { emit ->
      emit("meta")
    }
    return result
  }

  /**
   * Replace-on-conflict write of one schedule row; contract_id and synced_at are the required
   * arguments.
   */
  public fun upsertSchedule(
    id: Long?,
    contract_id: Long,
    week_number: Long?,
    due_date: String?,
    due_date_short: String?,
    amount_kobo: Long?,
    amount_naira: String?,
    paid_amount_kobo: Long?,
    paid_amount_naira: String?,
    status: String?,
    paid_at: String?,
    updated_at: String?,
    synced_at: String,
  ): QueryResult<Long> {
    // Thirteen placeholders; amounts in kobo bind as longs and naira amounts as text, matching the
    // reads.
    val result = driver.execute(-1_842_115_209, """
        |INSERT OR REPLACE INTO schedule(
        |    id, contract_id, week_number, due_date, due_date_short,
        |    amount_kobo, amount_naira, paid_amount_kobo, paid_amount_naira,
        |    status, paid_at, updated_at, synced_at
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          bindLong(0, id)
          bindLong(1, contract_id)
          bindLong(2, week_number)
          bindString(3, due_date)
          bindString(4, due_date_short)
          bindLong(5, amount_kobo)
          bindString(6, amount_naira)
          bindLong(7, paid_amount_kobo)
          bindString(8, paid_amount_naira)
          bindString(9, status)
          bindString(10, paid_at)
          bindString(11, updated_at)
          bindString(12, synced_at)
        }
    notifyQueries(-1_842_115_209) { emit ->
      emit("schedule")
    }
    return result
  }

  /**
   * Removes every schedule row for all contracts and notifies schedule listeners.
   */
  public fun deleteAllSchedules(): QueryResult<Long> {
    val result = driver.execute(382_585_207, """DELETE FROM schedule""", 0)
    notifyQueries(382_585_207) { emit ->
      emit("schedule")
    }
    return result
  }

  /**
   * id is the literal 1 in the SQL, so every row this method writes has id 1, and under a unique
   * id each call replaces the previous account.
   */
  public fun upsertPaymentAccount(
    account_number: String?,
    account_name: String?,
    bank_name: String?,
    synced_at: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_352_142_887, """
        |INSERT OR REPLACE INTO payment_account(id, account_number, account_name, bank_name, synced_at)
        |VALUES (1, ?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, account_number)
          bindString(1, account_name)
          bindString(2, bank_name)
          bindString(3, synced_at)
        }
    notifyQueries(1_352_142_887) { emit ->
      emit("payment_account")
    }
    return result
  }

  /**
   * Clears the account table, so selectPaymentAccount returns an empty result.
   */
  public fun deletePaymentAccount(): QueryResult<Long> {
    val result = driver.execute(936_506_275, """DELETE FROM payment_account""", 0)
    notifyQueries(936_506_275) { emit ->
      emit("payment_account")
    }
    return result
  }

  /**
   * Inner class so it can reach the enclosing driver. It keeps the bound id as a field, and each
   * execute binds that same id again.
   */
  private inner class SelectContractByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Subscribes on the contract table, the name every contract write passes to notifyQueries, so
     * those writes trigger this query's listener.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("contract", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("contract", listener = listener)
    }

    /**
     * Re-runs the contract SELECT filtered by id. The mapper passed here is supplied by Query's
     * own execute methods and wraps the row mapper given to the constructor.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(168_452_913, """
    |SELECT contract.id, contract.contract_no, contract.product_name, contract.product_model, contract.status, contract.outstanding_balance_naira, contract.total_amount_naira, contract.total_paid_naira, contract.weekly_amount_naira, contract.progress_percent, contract.paid_count, contract.pending_count, contract.tenure_weeks, contract.next_due_date_short, contract.updated_at, contract.synced_at FROM contract WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, id)
    }

    /**
     * Label used when the query is printed or logged.
     */
    override fun toString(): String = "VinePlusDatabase.sq:selectContractById"
  }

  /**
   * Holds client_id and binds it on each run; subscribes to push_log changes.
   */
  private inner class SelectPushLogQuery<out T : Any>(
    public val client_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("push_log", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("push_log", listener = listener)
    }

    /**
     * LIMIT 1 keeps at most one row even when several share the client_id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_439_528_323, """
    |SELECT push_log.id, push_log.client_id, push_log.result_json, push_log.created_at FROM push_log WHERE client_id = ? LIMIT 1
    """.trimMargin(), mapper, 1) {
      bindString(0, client_id)
    }

    override fun toString(): String = "VinePlusDatabase.sq:selectPushLog"
  }

  /**
   * Holds the key and listens on meta, so upsertMeta and deleteMeta make it run again.
   */
  private inner class SelectMetaQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("meta", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("meta", listener = listener)
    }

    /**
     * Selects only the value column, which becomes column 0 for selectMeta's cursor read.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(137_096_754, """SELECT value FROM meta WHERE key = ?""", mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "VinePlusDatabase.sq:selectMeta"
  }

  /**
   * Holds contract_id and listens on schedule, so any schedule write, including one for another
   * contract, makes it run again.
   */
  private inner class SelectSchedulesByContractQuery<out T : Any>(
    public val contract_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("schedule", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("schedule", listener = listener)
    }

    /**
     * Filters by contract and sorts by week_number, so weeks come in ascending order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_092_205_416, """
    |SELECT schedule.id, schedule.contract_id, schedule.week_number, schedule.due_date, schedule.due_date_short, schedule.amount_kobo, schedule.amount_naira, schedule.paid_amount_kobo, schedule.paid_amount_naira, schedule.status, schedule.paid_at, schedule.updated_at, schedule.synced_at FROM schedule WHERE contract_id = ? ORDER BY week_number ASC
    """.trimMargin(), mapper, 1) {
      bindLong(0, contract_id)
    }

    override fun toString(): String = "VinePlusDatabase.sq:selectSchedulesByContract"
  }

  /**
   * Holds the domain and listens on sync_state, so upsertSyncState and deleteAllSyncState make it
   * run again.
   */
  private inner class SelectSyncStateByDomainQuery<out T : Any>(
    public val domain: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sync_state", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sync_state", listener = listener)
    }

    /**
     * Reads only last_synced_at, which selectSyncStateByDomain reads as column 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-7_276_092, """SELECT last_synced_at FROM sync_state WHERE domain = ?""",
        mapper, 1) {
      bindString(0, domain)
    }

    override fun toString(): String = "VinePlusDatabase.sq:selectSyncStateByDomain"
  }
}
