package com.elvalia.billinglib.datasource.error

/**
 * Error raised when purchases fail to load.
 */
class PurchaseLoadingError(private val errorMessage: String) : Throwable(errorMessage)
