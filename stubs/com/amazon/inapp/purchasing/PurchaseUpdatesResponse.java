// Stand-in for the Amazon In-App Purchasing SDK (v1) class com.amazon.inapp.purchasing.PurchaseUpdatesResponse (not served here).
package com.amazon.inapp.purchasing;

import java.util.Set;

public final class PurchaseUpdatesResponse {

	public enum PurchaseUpdatesRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final String requestId;
	private final String userId;
	private final PurchaseUpdatesRequestStatus status;
	private final Set<Receipt> receipts;
	private final Set<String> revokedSkus;

	public PurchaseUpdatesResponse(String requestId, String userId, PurchaseUpdatesRequestStatus status,
			Set<Receipt> receipts, Set<String> revokedSkus) {
		this.requestId = requestId;
		this.userId = userId;
		this.status = status;
		this.receipts = receipts;
		this.revokedSkus = revokedSkus;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getUserId() {
		return userId;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return status;
	}

	/** The receipts of the items the user owns. */
	public Set<Receipt> getReceipts() {
		return receipts;
	}

	/** The SKUs whose purchase was taken back. */
	public Set<String> getRevokedSkus() {
		return revokedSkus;
	}
}
