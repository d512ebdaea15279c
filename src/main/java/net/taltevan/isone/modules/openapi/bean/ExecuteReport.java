/*
 * Counts items added, updated and skipped during a run; each counter starts at zero and changes
 * only by the amounts passed to its inc method.
 */
package net.taltevan.isone.modules.openapi.bean;

public class ExecuteReport {

	private int totalAddSuccess=0;
	private int totalUpdateSuccess=0;
	private int totalSkip=0;

	public int getTotalAddSuccess() {
		return totalAddSuccess;
	}

	public void incTotalAddSuccess(int incrementCount) {
		this.totalAddSuccess+=incrementCount;
	}

	public int getTotalUpdateSuccess() {
		return totalUpdateSuccess;
	}

	public void incTotalUpdateSuccess(int incrementCount) {
		this.totalUpdateSuccess+=incrementCount;
	}

	public int getTotalSkip() {
		return totalSkip;
	}

	public void incTotalSkip(int incrementCount) {
		this.totalSkip+=incrementCount;
	}
}
