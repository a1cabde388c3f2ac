/*
 * Stand-in for the Solralio payment SDK's commerce layer, which no registry serves: the reports of
 * the terminal, holding the SDK's report manager.
 */
package com.solralio.commerce.payment.reports;

public class ReportManager {
    private final com.solralio.payment_sdk.ReportManager mPsdkComponent;

    public ReportManager(com.solralio.payment_sdk.ReportManager reportManager) {
        mPsdkComponent = reportManager;
    }
}
