/*
 * Throwable type for billing setup failures carrying a private error string.
 */
package com.elvalia.billinglib.client.error;

public final class BillingSetupError extends Throwable {

    private String error;

}
